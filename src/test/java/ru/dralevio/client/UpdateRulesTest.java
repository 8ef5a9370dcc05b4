package ru.dralevio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    private static final String HASH = "ab".repeat(32);
    /** A valid payload (' stands for "). */
    private static final String GOOD = "{'schema':1,'platform':'android','version_code':14,'version':'0.14.0-test',"
            + "'url':'https://service.example/downloads/releases/App-0.14-Android-test.apk','size':1000,"
            + "'sha256':'" + HASH + "','min_os':26,'notes':'Новое:\\nисправления'}";
    private static KeyPair ours, other;
    private static String pinned;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        ours = generator.generateKeyPair();
        other = generator.generateKeyPair();
        pinned = Base64.getEncoder().encodeToString(ours.getPublic().getEncoded());
    }

    /** Sends one payload with key's signature over another (' stands for "). */
    private static byte[] envelope(String sent, String signed, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(signed.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        return ("{\"payload\":\"" + b64.encodeToString(sent.replace('\'', '"').getBytes(StandardCharsets.UTF_8))
                + "\",\"signature\":\"" + b64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void invalid(byte[] envelope) {
        assertThrows(IOException.class, () -> UpdateManifest.verify(envelope, pinned));
    }

    @Test
    public void manifestTrustedOnlyWithOurSignatureOverTheSentPayload() throws Exception {
        UpdateManifest manifest = UpdateManifest.verify(envelope(GOOD, GOOD, ours.getPrivate()), pinned);
        assertEquals(Arrays.asList(14, "0.14.0-test", 1000L, HASH, 26, "Новое:\nисправления"),
                Arrays.asList(manifest.versionCode, manifest.version, manifest.size, manifest.sha256, manifest.minOs, manifest.notes));
        // newer(): a strictly higher code, on an API level of at least min_os.
        assertTrue(manifest.newer(13, 26));
        assertFalse(manifest.newer(14, 35));
        assertFalse(manifest.newer(13, 25));
        invalid(envelope(GOOD, GOOD, other.getPrivate()));
        invalid(envelope(GOOD.replace("'size':1000", "'size':1001"), GOOD, ours.getPrivate()));
        String good = new String(envelope(GOOD, GOOD, ours.getPrivate()), StandardCharsets.UTF_8);
        String payload = good.substring(12, good.indexOf('"', 12));
        for (String bad : new String[]{good.replace("}", ",\"extra\":\"x\"}"), good.replace("}", ",\"payload\":\"" + payload + "\"}"),
                good.replace(payload, payload + "\\n"), good.replace("\"signature\"", "\"sig\""), good + "{}"}) {
            invalid(bad.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void signedPayloadStillNeedsItsFieldRules() throws Exception {
        String url = "https://service.example/downloads/releases/App-0.14-Android-test.apk";
        for (String[] change : new String[][]{{url, "https://evil.example/downloads/releases/App-0.14-Android-test.apk"},
                {url, url.replace("https", "http")}, {url, url.replace("releases", "beta")},
                {HASH, HASH.toUpperCase()}, {"'schema':1", "'schema':2"}, {"'android'", "'ios'"},
                {"'version_code':14", "'version_code':0"}, {"'version_code':14", "'version_code':'14'"},
                {"'size':1000", "'size':0"}, {"'size':1000", "'size':134217729"},
                {"'min_os':26", "'min_os':25"}, {"'0.14.0-test'", "'0.14.x'"}, {",'notes':'Новое:\\nисправления'", ""},
                {"Новое:", "Новое\\u0007"}, {"Новое:", "Новое\\u202e"}, {"'schema':1", "'schema':1,'extra':1"}}) {
            String payload = GOOD.replace(change[0], change[1]);
            invalid(envelope(payload, payload, ours.getPrivate()));
        }
    }

    @Test
    public void transferEnforcesSizeHashAndCancel() throws Exception {
        byte[] apk = new byte[70_000];
        Arrays.fill(apk, (byte) 7);
        String hash = UpdateTransfer.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        AtomicLong progress = new AtomicLong();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UpdateTransfer.copy(new ByteArrayInputStream(apk), out, apk.length, hash, control(new AtomicBoolean(), progress));
        assertArrayEquals(apk, out.toByteArray());
        assertEquals(apk.length, progress.get());
        // Longer: stops before writing past the expected size. Shorter or other bytes: hash.
        ByteArrayOutputStream longer = new ByteArrayOutputStream();
        assertEquals("UPDATE_SIZE", copyFails(new ByteArrayInputStream(apk), longer, apk.length - 1, hash, new AtomicBoolean()));
        assertTrue(longer.size() <= apk.length - 1);
        assertEquals("UPDATE_HASH", copyFails(new ByteArrayInputStream(apk, 0, 69_999), out, apk.length, hash, new AtomicBoolean()));
        assertEquals("UPDATE_HASH", copyFails(new ByteArrayInputStream(apk), out, apk.length, HASH, new AtomicBoolean()));
        assertEquals("UPDATE_SIZE", copyFails(new ByteArrayInputStream(apk), out, 0, hash, new AtomicBoolean()));
        assertEquals("UPDATE_CANCELLED", copyFails(new ByteArrayInputStream(apk), out, apk.length, hash, new AtomicBoolean(true)));
        // A cancel during the read that ends the stream still ends as cancelled, not as done.
        AtomicBoolean cancelled = new AtomicBoolean();
        assertEquals("UPDATE_CANCELLED", copyFails(new ByteArrayInputStream(apk) {
            @Override public synchronized int read(byte[] buffer, int offset, int length) {
                int read = super.read(buffer, offset, length);
                if (read == -1) cancelled.set(true);
                return read;
            }
        }, out, apk.length, hash, cancelled));
    }

    private static String copyFails(InputStream in, OutputStream out, long size, String hash, AtomicBoolean cancelled) {
        return assertThrows(IOException.class, () -> UpdateTransfer.copy(in, out, size, hash, control(cancelled, new AtomicLong()))).getMessage();
    }

    private static UpdateTransfer.Control control(AtomicBoolean cancelled, AtomicLong progress) {
        return new UpdateTransfer.Control() {
            @Override public boolean cancelled() { return cancelled.get(); }
            @Override public void progress(long downloaded) { progress.set(downloaded); }
        };
    }
}
