/*
 * Validates an APK the user picked for the private update path and returns its version facts, with
 * a size and SHA-256 taken from one full read. inspect first streams the file through
 * PrivateUpdateTransfer.copy into a sink that drops every byte, so only the Result's size and hash
 * remain. It then has PackageManager parse the archive and compares it with the installed package
 * through UpdatePackageVerifier.signers. A file of another package, an equal or lower version
 * code, or a different signer set ends in IOException PRIVATE_UPDATE_PACKAGE.
 */
package ru.dralevio.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Checks a user-picked APK: there is no signed manifest here, so the installed app's signer and a
 * higher version code are what make the file acceptable.
 */
final class PrivateUpdatePackageVerifier {
    /**
     * What inspect learned: code and version come from the archive, minOs from its minSdkVersion,
     * and size and sha256 from the hashing pass.
     */
    static final class Info {
        final int code, minOs;
        final String version, sha256;
        final long size;

        Info(int code, String version, int minOs, long size, String sha256) {
            this.code = code; this.version = version; this.minOs = minOs; this.size = size; this.sha256 = sha256;
        }
    }

    /**
     * Hashes first, so the returned size and SHA-256 let the updater notice a file that changed
     * between preparation and install.
     */
    @SuppressWarnings("deprecation")
    static Info inspect(Context context, File file, UpdateTransfer.Control control) throws Exception {
        PrivateUpdateTransfer.Result hashed;
        try (InputStream input = new FileInputStream(file)) {
            hashed = PrivateUpdateTransfer.copy(input, new OutputStream() {
                @Override public void write(int value) {}
                @Override public void write(byte[] value, int off, int len) {}
            }, file.length(), control);
        }
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), UpdatePackageVerifier.SIGNERS);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), UpdatePackageVerifier.SIGNERS);
        // Example: with installed version code 13, an archive with 14 passes and one with 13 is
        // refused. A null applicationInfo is refused here because minSdkVersion is read from it
        // below.
        if (archive == null || archive.applicationInfo == null || !context.getPackageName().equals(archive.packageName)
                || archive.versionCode <= installed.versionCode
                || !UpdatePackageVerifier.signers(archive).equals(UpdatePackageVerifier.signers(installed)))
            throw new IOException("PRIVATE_UPDATE_PACKAGE");
        return new Info(archive.versionCode, archive.versionName, archive.applicationInfo.minSdkVersion,
                hashed.size, hashed.sha256);
    }
}
