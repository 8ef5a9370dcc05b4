/*
 * Parses and checks signed update metadata. verify reads a JSON envelope holding a Base64 payload
 * and signature, checks the signature against a pinned RSA public key with SHA256withRSA, and only
 * then parses the payload as a second JSON object and validates each field. Both JSON layers go
 * through object, which accepts exactly the listed names, each once, typed as number or string;
 * number checks the numeric text and decode checks the Base64. Every rejection surfaces as an
 * IOException with the message UPDATE_INVALID. newer then compares an accepted manifest with the
 * installed build and the device API level.
 */
package ru.dralevio.client;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Signed update metadata, verified before any of its fields are used. */
final class UpdateManifest {
    /**
     * The envelope cap is twice the payload cap, which leaves room for Base64 growth: 16 KiB of
     * payload becomes at most 21848 characters, plus the signature.
     */
    static final int MAX_ENVELOPE = 32 * 1024;
    static final int MAX_PAYLOAD = 16 * 1024;
    /**
     * Upper bound on the package size, also enforced by UpdateTransfer.copy before streaming.
     */
    static final long MAX_APK = 128L * 1024 * 1024;

    final int versionCode, minOs;
    final long size;
    final String version, url, sha256, notes;

    private UpdateManifest(int code, String version, String url, long size, String sha256, int minOs, String notes) {
        this.versionCode = code; this.version = version; this.url = url; this.size = size;
        this.sha256 = sha256; this.minOs = minOs; this.notes = notes;
    }

    static UpdateManifest verify(byte[] bytes, String pinnedKey) throws IOException {
        try {
            // The envelope has no numeric fields, so both values must be JSON strings.
            Map<String, String> envelope = object(bytes, MAX_ENVELOPE,
                    new HashSet<>(Arrays.asList("payload", "signature")), Collections.emptySet());
            // The signature is capped at 1024 bytes, which is the signature length of an 8192-bit
            // RSA key.
            byte[] payload = decode(envelope.get("payload"), MAX_PAYLOAD),
                    sig = decode(envelope.get("signature"), 1024);
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pinnedKey)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key); verifier.update(payload);
            // The payload bytes are verified as received and before any parsing, so fields are
            // read only from signed content.
            if (!verifier.verify(sig)) throw invalid();
            Set<String> names = new HashSet<>(Arrays.asList(
                    "schema", "platform", "version_code", "version", "url", "size", "sha256", "min_os", "notes"));
            // All nine names are required, because object rejects the payload unless every known
            // name appears exactly once.
            Map<String, String> fields = object(payload, MAX_PAYLOAD, names,
                    new HashSet<>(Arrays.asList("schema", "version_code", "size", "min_os")));
            long schema = number(fields, "schema"), code = number(fields, "version_code"),
                    size = number(fields, "size"), min = number(fields, "min_os");
            String version = fields.get("version"), url = fields.get("url"), hash = fields.get("sha256"), notes = fields.get("notes");
            // version_code must fit an int, because number allows up to ten digits and 9999999999
            // exceeds 2147483647. min_os must lie between 26 and 100. Notes may contain newlines
            // but no other control or format characters.
            if (schema != 1 || !"android".equals(fields.get("platform")) || code < 1 || code > Integer.MAX_VALUE
                    || size < 1 || size > MAX_APK || min < 26 || min > 100
                    || !version.matches("[0-9]+\\.[0-9]+(?:\\.[0-9]+)?(?:-[A-Za-z0-9.]+)?") || version.length() > 32
                    || !url.matches("https://service\\.example/downloads/releases/App-[0-9]+\\.[0-9]+-Android-test\\.apk")
                    || !hash.matches("[0-9a-f]{64}") || notes.length() > 1000
                    || notes.codePoints().anyMatch(c -> (Character.isISOControl(c) && c != '\n')
                            || Character.getType(c) == Character.FORMAT))
                throw invalid();
            // Both casts are lossless because the range checks above keep both values within int.
            return new UpdateManifest((int)code, version, url, size, hash, (int)min, notes);
        } catch (IOException invalid) {
            throw invalid;
        } catch (Exception ignored) {
            throw invalid();
        }
    }

    /**
     * Example: versionCode 12 with installed 11 and api 26 against a minOs of 26 gives true;
     * installed 12 gives false.
     */
    boolean newer(int installed, int api) { return versionCode > installed && api >= minOs; }

    private static Map<String, String> object(byte[] bytes, int limit, Set<String> known, Set<String> numeric)
            throws Exception {
        // Null, empty and oversize input is rejected before any decoding.
        if (bytes == null || bytes.length == 0 || bytes.length > limit) throw invalid();
        // REPORT rejects malformed or unmappable bytes instead of replacing them.
        String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        Map<String, String> values;
        try (JsonReader r = new JsonReader(new StringReader(json))) {
            // Strict JSON only.
            r.setLenient(false);
            r.beginObject();
            values = new HashMap<>();
            while (r.hasNext()) {
                String name = r.nextName();
                // Unknown names and repeated names both fail.
                if (!known.contains(name) || values.containsKey(name)) throw invalid();
                // nextString also returns the literal text of a number token, which number later
                // checks for plain digits.
                JsonToken want = numeric.contains(name) ? JsonToken.NUMBER : JsonToken.STRING;
                if (r.peek() != want) throw invalid();
                String value = r.nextString();
                if (value.length() > MAX_ENVELOPE) throw invalid();
                values.put(name, value);
            }
            r.endObject();
            // Trailing content after the object fails, and so does a missing name: since
            // duplicates are already excluded, equal sizes mean every known name is present.
            if (r.peek() != JsonToken.END_DOCUMENT || values.size() != known.size()) throw invalid();
        }
        return values;
    }

    private static long number(Map<String, String> values, String name) throws IOException {
        // Only 1 to 10 decimal digits are accepted, which rules out signs, fractions and exponents
        // such as 1e3. The result always fits a long but may exceed an int.
        String text = values.get(name); if (!text.matches("[0-9]{1,10}")) throw invalid();
        return Long.parseLong(text);
    }

    private static byte[] decode(String value, int limit) throws IOException {
        // The length bound is the padded Base64 length of limit bytes. For example, a limit of
        // 1024 allows (1026 / 3) * 4 = 1368 characters.
        if (value == null || value.length() > (((limit + 2) / 3) * 4)
                || !value.matches("[A-Za-z0-9+/]+={0,2}")) throw invalid();
        try {
            byte[] out = Base64.getDecoder().decode(value);
            // Re-encoding must reproduce the input exactly, so strings with non-zero padding bits
            // are rejected.
            if (out.length > limit || !Base64.getEncoder().encodeToString(out).equals(value)) throw invalid();
            return out;
        } catch (IllegalArgumentException e) { throw invalid(); }
    }

    private static IOException invalid() { return new IOException("UPDATE_INVALID"); }
}
