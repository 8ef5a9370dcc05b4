/*
 * Confirms a downloaded APK before it goes to the installer, and builds the intents that start the
 * install or open the install permission setting. verify parses the archive with the signer flag
 * chosen by SDK level. It requires this package, the manifest's exact version code and the
 * installed app's signer set. signers is shared with PrivateUpdatePackageVerifier, and
 * installIntent points at UpdateFileProvider's one URI.
 */
package ru.dralevio.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Checks that a downloaded APK is exactly the offered build of this app before it is installed. */
final class UpdatePackageVerifier {
    /** signingInfo exists from API 28; older releases only fill the deprecated signatures. */
    @SuppressWarnings("deprecation")
    static final int SIGNERS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;

    /**
     * The hash already ties the file to the signed manifest; this also ties it to this package,
     * the offered version code and the installed app's signer, so a wrong file never reaches the
     * installer.
     */
    @SuppressWarnings("deprecation")
    static void verify(Context context, File file, UpdateManifest manifest) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), SIGNERS);
        // The version code must equal the manifest's, not merely exceed the installed one, so a
        // file older or newer than offered is refused. A failed parse gives a null archive and the
        // same error.
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.versionCode != manifest.versionCode
                || !signers(archive).equals(signers(manager.getPackageInfo(context.getPackageName(), SIGNERS))))
            throw new IOException("UPDATE_PACKAGE");
    }

    /** The current signers, compared as a set so their order does not matter. */
    @SuppressWarnings("deprecation")
    static Set<Signature> signers(PackageInfo info) throws IOException {
        // From API 28 the content signers of signingInfo are used, and a null signingInfo counts
        // as unsigned.
        Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        // An unsigned archive must not match by comparing two empty sets.
        if (values == null || values.length == 0) throw new IOException("UPDATE_SIGNER");
        // Set equality compares Signature values by their bytes, so two packages with the same
        // certificates match in whatever order they list them.
        return new HashSet<>(Arrays.asList(values));
    }

    /** The installer gets read access to the one served file and nothing more. */
    static Intent installIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(UpdateFileProvider.uri(context), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    static Intent permissionIntent(Context context) {
        // Opens this app's own page of the install-unknown-apps setting through a package: URI.
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
    }
}
