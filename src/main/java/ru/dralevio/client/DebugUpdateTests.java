/*
 * Runs on-device checks of the app-update path and of settings surviving an update, counting each
 * passed step in one static counter. run verifies a signed manifest and a fixture APK, copies the
 * fixture into the update file provider, and tests the provider's URI, intents and declared
 * permission. It then starts MainActivity twice and reads its updater's private fields by
 * reflection. prepare stores known settings before an update, verifyPersistence reads them back
 * afterwards, and cleanup resets them and deletes the files. run, prepare and verifyPersistence
 * each reset the counter and return it.
 */
package ru.dralevio.client;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;

final class DebugUpdateTests {
    private static final String SYNTHETIC = "https://provider.example/sub/aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa/";
    /**
     * Ordinal of the last step started; check bumps it before testing, and some steps bump it
     * directly to count a step that passed by not throwing.
     */
    private static volatile int checks;

    /**
     * Lets a caller that caught a failure read the ordinal of the failing step, since the counter
     * stops there.
     */
    static int assertionIndex() {
        return checks;
    }

    /**
     * Counts first, then throws AssertionError, an Error, so the catch (Exception) blocks below do
     * not swallow it; the third step failing gives update_assertion_3.
     */
    private static void check(boolean assertion) {
        checks++;
        if (!assertion) {
            throw new AssertionError("update_assertion_" + checks);
        }
    }

    static int run(Instrumentation instrumentation, Context context) throws Exception {
        checks = 0;
        File manifestFile = new File(context.getFilesDir(), "qa-update-manifest.json");
        File fixture = new File(context.getFilesDir(), "qa-update.apk");
        // Both inputs must already be in the private files directory, and the manifest is capped
        // at UpdateManifest.MAX_ENVELOPE bytes before it is read whole.
        check(manifestFile.isFile() && manifestFile.length() <= UpdateManifest.MAX_ENVELOPE);
        check(fixture.isFile());
        String publicKey;
        // Reads the bundled key in 1 KiB chunks, aborts with UPDATE_KEY once the total would pass
        // 4096 bytes, then decodes it as US-ASCII and trims it.
        try (InputStream input = context.getAssets().open("updates/public-key.txt")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (output.size() + read > 4096) {
                    throw new IOException("UPDATE_KEY");
                }
                output.write(buffer, 0, read);
            }
            publicKey = new String(output.toByteArray(), StandardCharsets.US_ASCII).trim();
        }
        UpdateManifest manifest = UpdateManifest.verify(Files.readAllBytes(manifestFile.toPath()), publicKey);
        check(manifest.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT));
        // A failed verify throws out of run, so reaching the increment below counts the step.
        UpdatePackageVerifier.verify(context, fixture, manifest);
        checks++;
        boolean rejectedTamper = false;
        try {
            // The installed app's own APK must not pass against the same manifest; any exception
            // counts as the rejection.
            UpdatePackageVerifier.verify(context, new File(context.getApplicationInfo().sourceDir), manifest);
        } catch (Exception expected) {
            rejectedTamper = true;
        }
        check(rejectedTamper);
        // Creates the directory if absent, then copies the fixture with the manifest's size and
        // SHA-256 and a control that never cancels and ignores progress.
        File file = UpdateFileProvider.file(context);
        file.getParentFile().mkdirs();
        try (InputStream input = new FileInputStream(fixture);
             OutputStream output = new FileOutputStream(file)) {
            UpdateTransfer.copy(input, output, manifest.size, manifest.sha256,
                    new UpdateTransfer.Control() {
                        @Override
                        public boolean cancelled() {
                            return false;
                        }

                        @Override
                        public void progress(long downloaded) {
                        }
                    });
        }
        checks++;
        // The URI must report the APK MIME type and the manifest size, both through a read
        // descriptor and through the OpenableColumns.SIZE column.
        Uri uri = UpdateFileProvider.uri(context);
        check("application/vnd.android.package-archive".equals(context.getContentResolver().getType(uri)));
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            check(descriptor != null && descriptor.getStatSize() == manifest.size);
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            check(cursor != null && cursor.moveToFirst() && cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)) == manifest.size);
        }
        // Opening for write must throw; a null or returned descriptor leaves the flag false and
        // fails the next check, the increment only advancing the ordinal.
        boolean rejectedWrite = false;
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "w")) {
            if (descriptor != null) checks++;
        } catch (Exception expected) {
            rejectedWrite = true;
        }
        check(rejectedWrite);
        // A path with .. under the updates authority must be refused the same way.
        boolean rejectedSibling = false;
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(
                Uri.parse("content://" + context.getPackageName() + ".updates/../access-v1.bin"), "r")) {
            if (descriptor != null) checks++;
        } catch (Exception expected) {
            rejectedSibling = true;
        }
        check(rejectedSibling);
        // The provider must resolve, be unexported and be able to grant per-URI permissions.
        ProviderInfo provider = context.getPackageManager()
                .resolveContentProvider(context.getPackageName() + ".updates", 0);
        check(provider != null && !provider.exported && provider.grantUriPermissions);
        // Install intent: view the provider URI with a read grant and no write grant.
        Intent install = UpdatePackageVerifier.installIntent(context);
        check(Intent.ACTION_VIEW.equals(install.getAction()));
        check(uri.equals(install.getData()));
        check((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        check((install.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0);
        Intent permission = UpdatePackageVerifier.permissionIntent(context);
        check(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(permission.getAction()));
        check(permission.getData().toString().equals("package:" + context.getPackageName()));
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        check(packageInfo.requestedPermissions != null && Arrays.asList(packageInfo.requestedPermissions)
                .contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
        // Only needs to return without throwing; its answer is ignored.
        context.getPackageManager().canRequestPackageInstalls();
        checks++;
        // offer.json goes beside the update file before the activity starts, and the old task is
        // cleared so a fresh MainActivity runs.
        Files.copy(manifestFile.toPath(), new File(file.getParentFile(), "offer.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Activity activity = instrumentation.startActivitySync(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        try {
            // After the updater is ready and idle, the banner must be visible and the action text
            // must contain the expected label; reflection failures become qa_update_ui, while a
            // failed check stays an AssertionError.
            awaitReady(instrumentation, activity);
            check(!TunnelSession.current().active());
            final Activity first = activity;
            instrumentation.runOnMainSync(() -> {
                try {
                    Object updater = field(first, "updater", MainActivity.class);
                    View banner = (View) field(updater, "banner", AppUpdater.class);
                    check(banner.getVisibility() == View.VISIBLE);
                    Button action = (Button) field(updater, "action", AppUpdater.class);
                    check(action.getText().toString().contains("Установить"));
                } catch (Exception exception) {
                    throw new IllegalStateException("qa_update_ui");
                }
            });
            // commit writes synchronously, so the flag is stored before the activity is finished
            // and recreated.
            context.getSharedPreferences("app_update_state", Context.MODE_PRIVATE).edit()
                    .putBoolean("awaiting_permission", true).commit();
            instrumentation.runOnMainSync(first::finish);
            instrumentation.waitForIdleSync();
            activity = instrumentation.startActivitySync(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            awaitReady(instrumentation, activity);
            // After recreation the downloaded file keeps its size, and both the stored flag and
            // the updater's field must be cleared; the false default also lets a missing key pass.
            check(UpdateFileProvider.file(context).length() == manifest.size);
            check(!TunnelSession.current().active());
            check(!context.getSharedPreferences("app_update_state", Context.MODE_PRIVATE)
                    .getBoolean("awaiting_permission", false));
            final Activity second = activity;
            instrumentation.runOnMainSync(() -> {
                try {
                    Object updater = field(second, "updater", MainActivity.class);
                    check(!(Boolean) field(updater, "awaitingPermission", AppUpdater.class));
                } catch (Exception exception) {
                    throw new IllegalStateException("qa_update_permission_return");
                }
            });
        } finally {
            // activity holds the second instance once started, else the first, so the current one
            // is finished even when a step fails.
            final Activity last = activity;
            instrumentation.runOnMainSync(last::finish);
            instrumentation.waitForIdleSync();
        }
        return checks;
    }

    /**
     * Reads a field declared on exactly type, not an inherited one, bypassing access checks; a
     * null owner or missing field throws.
     */
    private static Object field(Object owner, String name, Class<?> type) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Polls every 100 ms for up to 45 s of elapsedRealtime, reading ready and busy on the main
     * thread. Any exception, such as updater not yet set, is ignored and the poll repeats; success
     * counts one step, timeout fails through check(false).
     */
    private static void awaitReady(Instrumentation instrumentation, Activity activity) throws Exception {
        long deadline = SystemClock.elapsedRealtime() + 45_000L;
        while (SystemClock.elapsedRealtime() < deadline) {
            boolean[] ready = {false};
            instrumentation.runOnMainSync(() -> {
                try {
                    Object updater = field(activity, "updater", MainActivity.class);
                    ready[0] = (Boolean) field(updater, "ready", AppUpdater.class) &&
                            !(Boolean) field(updater, "busy", AppUpdater.class);
                } catch (Exception ignored) {
                }
            });
            if (ready[0]) {
                checks++;
                return;
            }
            Thread.sleep(100);
        }
        check(false);
    }

    /**
     * Needs no stored access and no active tunnel, then stores the fixed access string under a new
     * write ticket, two-service routing, RESERVE mode and the true flag, and records this build's
     * version code.
     */
    static int prepare(Context context) throws Exception {
        checks = 0;
        AccessStore access = new AccessStore(context);
        check(access.read() == null);
        check(!TunnelSession.current().active());
        check(access.saveIfCurrent(SYNTHETIC, AccessStore.writeTicket()));
        check(new RoutingStore(context).save(RoutingPolicy.selected(
                new HashSet<>(Arrays.asList("youtube", "whatsapp")))));
        check(new TransportStore(context).mode(ConnectionMode.RESERVE));
        check(new TransportStore(context).save(true));
        context.getSharedPreferences("qa_update_persistence", Context.MODE_PRIVATE)
                .edit()
                .putInt("previous_code", BuildConfig.VERSION_CODE)
                .commit();
        return checks;
    }

    static int verifyPersistence(Context context) throws Exception {
        checks = 0;
        // The installed update must be newer than the code prepare stored. A missing value
        // defaults to Integer.MAX_VALUE, which fails this check.
        check(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
                > context.getSharedPreferences("qa_update_persistence", Context.MODE_PRIVATE)
                .getInt("previous_code", Integer.MAX_VALUE));
        // The rest expect what prepare stored: the same access string, non-full routing with the
        // same two services, RESERVE mode, a true compatibility() and no tunnel.
        check(SYNTHETIC.equals(new AccessStore(context).read()));
        RoutingPolicy routing = new RoutingStore(context).read();
        check(!routing.full && routing.services.equals(new HashSet<>(
                Arrays.asList("youtube", "whatsapp"))));
        check(new TransportStore(context).mode() == ConnectionMode.RESERVE);
        check(new TransportStore(context).compatibility());
        check(!TunnelSession.current().active());
        return checks;
    }

    /**
     * Restores full routing, AUTO mode and the false flag, clears access, and deletes the
     * fixtures, the update file and offer.json; delete results are ignored, so absent files pass.
     */
    static void cleanup(Context context) throws Exception {
        new AccessStore(context).clear();
        new RoutingStore(context).save(RoutingPolicy.full());
        new TransportStore(context).mode(ConnectionMode.AUTO);
        new TransportStore(context).save(false);
        context.getSharedPreferences("qa_update_persistence", Context.MODE_PRIVATE).edit().clear().commit();
        for (String name : new String[]{"qa-update-manifest.json", "qa-update.apk"}) {
            new File(context.getFilesDir(), name).delete();
        }
        File promoted = UpdateFileProvider.file(context);
        promoted.delete();
        new File(promoted.getParentFile(), "offer.json").delete();
    }
}
