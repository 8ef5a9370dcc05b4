/*
 * Streams an update from input to output while computing its SHA-256 and byte count, and returns
 * both once the input ends. The `Control` is consulted before each read for cancellation and is
 * told the running total after each write.
 */
package ru.dralevio.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class PrivateUpdateTransfer {
    static final class Result {
        final long size;
        final String sha256;

        Result(long size, String sha256) {
            this.size = size;
            this.sha256 = sha256;
        }
    }

    static Result copy(InputStream in, OutputStream out,
                       long advertised,
                       UpdateTransfer.Control control)
            throws IOException {
        // advertised is -1 when the size is unknown; anything above 128 MiB is refused
        if (advertised > UpdateManifest.MAX_APK
                || advertised == 0 || advertised < -1) {
            throw new IOException("PRIVATE_UPDATE_SIZE");
        }
        // A missing SHA-256 provider is reported as an I/O error, like every other failure here.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failed) {
            throw new IOException("PRIVATE_UPDATE_HASH");
        }
        byte[] buffer = new byte[32_768];
        long total = 0;
        // Cancellation and thread interruption are checked before every read. If either is seen
        // while the stream still has data, the loop exits to the cancellation exception at its
        // end.
        while (!control.cancelled()
                && !Thread.currentThread().isInterrupted()) {
            int count = in.read(buffer);
            if (count < 0) {
                if (control.cancelled()
                        || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException(
                            "PRIVATE_UPDATE_CANCELLED");
                }
                // An empty stream is rejected. When a size was advertised, the final total must
                // equal it exactly, so a short download fails.
                if (total == 0
                        || (advertised >= 0 && total != advertised)) {
                    throw new IOException("PRIVATE_UPDATE_SIZE");
                }
                return new Result(total,
                        UpdateTransfer.hex(digest.digest()));
            }
            // A zero-length read adds nothing to the count and simply reads again.
            if (count == 0) continue;
            total += count;
            // The limits are checked before the bytes are hashed or written, so an oversized chunk
            // never reaches `out`.
            if (total > UpdateManifest.MAX_APK
                    || (advertised >= 0
                    && total > advertised)) {
                throw new IOException("PRIVATE_UPDATE_SIZE");
            }
            digest.update(buffer, 0, count);
            out.write(buffer, 0, count);
            control.progress(total);
        }
        throw new InterruptedIOException("PRIVATE_UPDATE_CANCELLED");
    }
}
