/*
 * Copies an update stream to an output while counting the bytes and hashing them with SHA-256. At
 * the end it checks the total against the expected size and the lowercase hex digest against the
 * expected value. The caller's Control is polled for cancellation before each read and once after
 * the last one, and it receives the running byte count after each write. A wrong size fails with
 * UPDATE_SIZE and a wrong hash with UPDATE_HASH. Cancellation or a thread interrupt raises
 * InterruptedIOException with UPDATE_CANCELLED.
 */
package ru.dralevio.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Streams an update while enforcing the expected size and SHA-256. */
final class UpdateTransfer {
    interface Control { boolean cancelled(); void progress(long downloaded); }

    static void copy(InputStream in, OutputStream out, long expectedSize,
            String expectedSha256, Control control) throws IOException {
        if (expectedSize < 1 || expectedSize > UpdateManifest.MAX_APK) throw new IOException("UPDATE_SIZE");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024]; long downloaded = 0;
            while (true) {
                if (control.cancelled() || Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("UPDATE_CANCELLED");
                int read = in.read(buffer); if (read == -1) break; if (read == 0) continue;
                // Going past the expected size aborts as soon as the count exceeds it, before the
                // extra bytes are written.
                downloaded += read; if (downloaded > expectedSize) throw new IOException("UPDATE_SIZE");
                digest.update(buffer, 0, read); out.write(buffer, 0, read);
                control.progress(downloaded);
            }
            if (control.cancelled() || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("UPDATE_CANCELLED");
            // A stream that ends short also fails here, as UPDATE_HASH rather than UPDATE_SIZE.
            if (downloaded != expectedSize || !hex(digest.digest()).equals(expectedSha256))
                throw new IOException("UPDATE_HASH");
        } catch (NoSuchAlgorithmException unavailable) {
            // Without SHA-256 the download cannot be checked, so it counts as a hash failure.
            throw new IOException("UPDATE_HASH");
        }
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns negative bytes into two hex digits, so byte -1 becomes ff.
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
