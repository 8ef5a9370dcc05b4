/*
 * Keeps one subscription URL on disk, encrypted with AES-GCM under an AndroidKeyStore key and
 * written through an `AtomicFile`. Every read, save and clear runs under one static lock and
 * shares one static revision counter. A writer takes a ticket from `writeTicket`, and
 * `saveIfCurrent` writes only if no `clear` or `cancelPendingWrites` has bumped the revision
 * since. Every failure reaches callers as a `StoreException` with a fixed message. `read` returns
 * null only when neither the file nor its backup exists.
 */
package ru.dralevio.client;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AccessStore {
    /**
     * Four-byte header checked before any decryption; its last byte is the format number 1.
     */
    private static final byte[] MAGIC = new byte[]{'N', 'Y', 'A', 1};
    /**
     * Upper bound on the file size; larger files are rejected while reading, before decryption.
     */
    private static final int MAX_BLOB = 1024;
    private static final Object LOCK = new Object();
    /**
     * Static, so bumping it invalidates tickets for every instance, whatever its file or alias.
     */
    private static long revision;

    static final class StoreException extends Exception {
        StoreException() {
            super("access_store_unavailable");
        }
    }

    private final AtomicFile file;
    private final String alias;
    /**
     * Used as GCM associated data, so a file decrypted under another package name or alias fails
     * authentication.
     */
    private final byte[] associatedData;

    AccessStore(Context context) {
        this(context, new File(context.getNoBackupFilesDir(), "access-v1.bin"), "dralevio.access.v1");
    }

    AccessStore(Context context, File target, String keyAlias) {
        file = new AtomicFile(target);
        alias = keyAlias;
        associatedData = (context.getPackageName() + ":" + keyAlias + ":access-v1")
                .getBytes(StandardCharsets.UTF_8);
    }

    static long writeTicket() {
        synchronized (LOCK) {
            return revision;
        }
    }

    static void cancelPendingWrites() {
        synchronized (LOCK) {
            revision++;
        }
    }

    String read() throws StoreException {
        synchronized (LOCK) {
            // The backup file is checked too, because `AtomicFile` may leave only the backup after
            // an interrupted write, and `openRead` restores it.
            if (!file.getBaseFile().exists()
                    && !new File(file.getBaseFile().getPath() + ".bak").exists()) return null;
            byte[] plaintext = null;
            try (FileInputStream input = file.openRead();
                 ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[256];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // Stops as soon as the running total would pass 1024 bytes, so an oversized
                    // file is never fully buffered.
                    if (data.size() + count > MAX_BLOB) throw new StoreException();
                    data.write(chunk, 0, count);
                }
                byte[] blob = data.toByteArray();
                // Layout: magic, 12-byte IV, ciphertext with a 16-byte tag.
                if (blob.length < MAGIC.length + 12 + 16 || !Arrays.equals(Arrays.copyOf(blob, 4), MAGIC))
                    throw new StoreException();
                SecretKey key = getKey(false);
                if (key == null) throw new StoreException();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Bytes 4 to 15 are the IV and everything from byte 16 on is ciphertext plus a
                // 128-bit tag.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(blob, 4, 16)));
                cipher.updateAAD(associatedData);
                plaintext = cipher.doFinal(blob, 16, blob.length - 16);
                // A fresh decoder reports malformed UTF-8 as an error instead of substituting
                // characters, so bad plaintext fails the read.
                String source = StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(plaintext)).toString();
                SubscriptionParser.validateUrl(source);
                return source;
            } catch (Exception readFailure) {
                throw new StoreException();
            } finally {
                // The decrypted bytes are zeroed whether decoding succeeded or failed.
                if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    boolean saveIfCurrent(String source, long ticket) throws StoreException {
        synchronized (LOCK) {
            // A stale ticket or an interrupted thread returns false without touching the file;
            // only real failures throw.
            if (ticket != revision || Thread.currentThread().isInterrupted()) return false;
            byte[] plaintext = null;
            FileOutputStream output = null;
            try {
                SubscriptionParser.validateUrl(source);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The key requires randomized encryption, so the cipher picks its own IV; anything
                // other than 12 bytes would break the read layout.
                cipher.init(Cipher.ENCRYPT_MODE, getKey(true));
                cipher.updateAAD(associatedData);
                byte[] iv = cipher.getIV();
                if (iv == null || iv.length != 12) throw new StoreException();
                plaintext = source.getBytes(StandardCharsets.UTF_8);
                byte[] encrypted = cipher.doFinal(plaintext);
                // Checked again after encryption so an interrupt during that work still prevents
                // the write.
                if (Thread.currentThread().isInterrupted() || ticket != revision) return false;
                output = file.startWrite();
                output.write(MAGIC);
                output.write(iv);
                output.write(encrypted);
                file.finishWrite(output);
                // Cleared after `finishWrite`, so a failure in the read-back below does not call
                // `failWrite` on a committed stream.
                output = null;
                // Reading back under the same reentrant lock confirms the stored bytes decrypt to
                // exactly this URL before reporting success.
                if (!source.equals(read())) throw new StoreException();
                return true;
            } catch (Exception writeFailure) {
                if (output != null) file.failWrite(output);
                throw new StoreException();
            } finally {
                if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    void clear() throws StoreException {
        synchronized (LOCK) {
            // The revision is bumped before deleting, so outstanding tickets become stale even if
            // the delete fails and this throws.
            revision++;
            file.delete();
            // Any leftover base, backup or in-progress file means the wipe is incomplete.
            if (file.getBaseFile().exists()
                    || new File(file.getBaseFile().getPath() + ".bak").exists()
                    || new File(file.getBaseFile().getPath() + ".new").exists()) {
                throw new StoreException();
            }
        }
    }

    /**
     * Returns the existing key for the alias. If there is none, it returns null when `create` is
     * false, or generates a 256-bit GCM key that needs no user authentication.
     */
    private SecretKey getKey(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        if (!create) return null;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }
}
