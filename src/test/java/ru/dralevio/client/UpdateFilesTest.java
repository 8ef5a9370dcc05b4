/*
 * Tests the update install path under Robolectric. It covers the content provider that exposes the
 * downloaded APK, the check that a candidate APK is this package at the offered version with the
 * installed signer, and inspection that hashes a newer APK. The package manager shadow stands in
 * for APK parsing, so each test registers the PackageInfo a path should parse to. Before every
 * test the installed app is made version 13, signed by OURS.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateFilesTest {
    /**
     * OURS signs the installed app; OTHER stands for any foreign signer.
     */
    private static final Signature OURS = new Signature(new byte[]{1, 2, 3}), OTHER = new Signature(new byte[]{4, 5, 6});
    private Context app;
    private String name;

    @Before
    public void signInstalledApp() {
        app = RuntimeEnvironment.getApplication();
        name = app.getPackageName();
        // The mutable info is the shadow's own record, so the version and signer set here are what
        // later lookups of the installed package see.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(name);
        installed.setLongVersionCode(13);
        installed.signingInfo = signed(OURS);
    }

    private static SigningInfo signed(Signature signature) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{signature});
        return info;
    }

    /** Registers what the host would parse out of an APK at that path. */
    private File apk(String file, String packageName, int code, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(code);
        info.signingInfo = signed(signature);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 26;
        File apk = new File(app.getFilesDir(), file);
        // No real APK is built; the shadow answers for this exact path string, which is why each
        // test writes its bytes to the returned File.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        return apk;
    }

    @Test
    public void providerServesTheOneFileReadOnly() throws Exception {
        File file = UpdateFileProvider.file(app);
        // The provider's file may sit in a directory that does not exist yet on a fresh host.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1000]);
        // What a path climbing out of "updates" would reach if it were honoured.
        Files.write(new File(app.getCacheDir(), "access-v1.bin").toPath(), new byte[7]);
        ContentResolver resolver = app.getContentResolver();
        Uri uri = UpdateFileProvider.uri(app);
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
            // 1000 zero bytes were written, so both the descriptor's stat size and the cursor's
            // SIZE column must read 1000.
            assertEquals(1000, descriptor.getStatSize());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(1000, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // The provider allows read access to its one file only. A write mode, a path climbing out
        // with "..", another file name, insert and delete must all fail.
        assertThrows(Exception.class, () -> resolver.openFileDescriptor(uri, "w"));
        for (String path : new String[]{"../access-v1.bin", "other.apk"}) {
            Uri other = Uri.parse("content://" + name + ".updates/" + path);
            assertThrows(Exception.class, () -> resolver.openFileDescriptor(other, "r"));
        }
        assertThrows(Exception.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(Exception.class, () -> resolver.delete(uri, null, null));
        // The install intent carries exactly the read-grant flag, with no write grant and no other
        // flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, UpdatePackageVerifier.installIntent(app).getFlags());
    }

    @Test
    public void verifyNeedsThisPackageTheOfferedVersionAndOurSigner() throws Exception {
        // The manifest constructor is reached through reflection and made accessible, so a
        // version-14 manifest is built without a signed envelope.
        Constructor<UpdateManifest> constructor = UpdateManifest.class.getDeclaredConstructor(
                int.class, String.class, String.class, long.class, String.class, int.class, String.class);
        constructor.setAccessible(true);
        UpdateManifest manifest = constructor.newInstance(14, "0.14.0-test", "", 1000L, "", 26, "");
        // Matches on all three: this package name, the offered code 14 and the installed app's
        // OURS signer.
        UpdatePackageVerifier.verify(app, apk("good.apk", name, 14, OURS), manifest);
        // Each of these breaks one rule: another package name, code 15 instead of 14, the OTHER
        // signer, or the installed app's own APK at its source path.
        for (File wrong : new File[]{apk("package.apk", name + ".other", 14, OURS), apk("version.apk", name, 15, OURS),
                apk("signer.apk", name, 14, OTHER), new File(app.getApplicationInfo().sourceDir)}) {
            assertThrows(wrong.getName(), Exception.class, () -> UpdatePackageVerifier.verify(app, wrong, manifest));
        }
    }

    @Test
    public void inspectHashesANewerApkAndStopsWhenCancelled() throws Exception {
        File apk = apk("newer.apk", name, 14, OURS);
        byte[] bytes = "apk".getBytes();
        Files.write(apk.toPath(), bytes);
        PrivateUpdatePackageVerifier.Info info = PrivateUpdatePackageVerifier.inspect(app, apk, control(false));
        assertEquals(14, info.code);
        assertEquals(UpdateTransfer.hex(MessageDigest.getInstance("SHA-256").digest(bytes)), info.sha256);
        // With cancelled() true the same call throws InterruptedIOException instead of returning.
        assertThrows(InterruptedIOException.class, () -> PrivateUpdatePackageVerifier.inspect(app, apk, control(true)));
        // Code 13 equals the installed version set in signInstalledApp, so inspect must refuse it
        // as not newer.
        File same = apk("same.apk", name, 13, OURS);
        Files.write(same.toPath(), bytes);
        assertThrows(Exception.class, () -> PrivateUpdatePackageVerifier.inspect(app, same, control(false)));
    }

    private static UpdateTransfer.Control control(boolean cancelled) {
        return new UpdateTransfer.Control() {
            @Override public boolean cancelled() { return cancelled; }
            @Override public void progress(long downloaded) {}
        };
    }
}
