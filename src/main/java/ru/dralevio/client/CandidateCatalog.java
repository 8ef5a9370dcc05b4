/*
 * Builds a Subscription from a JSON body. The bytes are decoded as strict UTF-8 and read by a
 * non-lenient Gson JsonReader, and the top level must hold exactly the keys version, expires_at
 * and candidates. Each candidate is checked here, its uri is passed to
 * SubscriptionParser.parseNode, and the node is then given its catalog id, role and label. Every
 * rejection raises a BODY SubscriptionException, except an expiry not after now, which raises
 * EXPIRED.
 */
package ru.dralevio.client;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Разбирает JSON-каталог кандидатов версий 2 и 3. */
final class CandidateCatalog {
    static Subscription parse(byte[] body, Instant now) throws SubscriptionException {
        // Empty bodies and bodies over 65536 bytes are rejected before any decoding.
        if (body == null || body.length == 0 || body.length > 65536) throw failure();
        // REPORT makes invalid UTF-8 throw instead of being replaced, and the generic catch turns
        // that into BODY.
        try (JsonReader reader = new JsonReader(new StringReader(StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body)).toString()))) {
            reader.setLenient(false);
            reader.beginObject();
            Set<String> keys = new HashSet<>();
            // -1 marks a key as absent, since integer() can never return a negative value.
            long version = -1, exp = -1;
            List<Subscription.Node> nodes = null;
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (!keys.add(key)) throw failure();
                switch (key) {
                    case "version" -> version = integer(reader);
                    case "expires_at" -> exp = integer(reader);
                    case "candidates" -> nodes = candidates(reader);
                    default -> throw failure();
                }
            }
            reader.endObject();
            // 253402300799 — 9999-12-31T23:59:59Z
            if (reader.peek() != JsonToken.END_DOCUMENT || (version != 2 && version != 3) || exp < 0 || exp > 253402300799L || nodes == null || nodes.isEmpty()) throw failure();
            // Version 2 catalogs may not contain a node with ws transport.
            if (version == 2 && nodes.stream().anyMatch(node -> "ws".equals(node.transport))) throw failure();
            Instant expires = Instant.ofEpochSecond(exp);
            // An expiry equal to now counts as expired.
            if (!expires.isAfter(now)) throw new SubscriptionException(SubscriptionException.Code.EXPIRED);
            return new Subscription(expires, nodes);
        } catch (SubscriptionException error) {
            // EXPIRED and the BODY failures from the helpers pass through unchanged. Any other
            // exception, such as from I/O or number parsing, becomes BODY.
            throw error;
        } catch (Exception error) {
            throw failure();
        }
    }
    /**
     * Takes the number's literal text and allows only 1 to 12 digits. So "-1", "1.5" and "1e3"
     * fail, "007" gives 7, and the largest value, 999999999999, fits in a long.
     */
    private static long integer(JsonReader reader) throws Exception {
        if (reader.peek() != JsonToken.NUMBER) throw failure();
        String value = reader.nextString();
        if (!value.matches("[0-9]{1,12}")) throw failure();
        return Long.parseLong(value);
    }
    private static String string(JsonReader reader, int max) throws Exception {
        if (reader.peek() != JsonToken.STRING) throw failure();
        String value = reader.nextString();
        // The limit counts UTF-16 chars, not bytes.
        if (value.length() > max) throw failure();
        return value;
    }
    private static List<Subscription.Node> candidates(JsonReader reader) throws Exception {
        ArrayList<Subscription.Node> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Checked before each object is read, so a 33rd candidate fails.
            if (out.size() >= 32) throw failure();
            reader.beginObject();
            Map<String, String> values = new HashMap<>();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // Unknown or repeated keys fail. The uri may be up to 4096 chars, and every other
                // value up to 120.
                if (!Arrays.asList("id", "name", "role", "uri").contains(key) || values.containsKey(key)) throw failure();
                values.put(key, string(reader, "uri".equals(key) ? 4096 : 120));
            }
            reader.endObject();
            String id = values.get("id"), role = values.get("role"), label = values.get("name");
            // A size of 4 means all four keys are present. Ids must also be unique across the
            // whole array.
            if (values.size() != 4 || id == null || !id.matches("[A-Za-z0-9_-]{1,64}") || !ids.add(id)
                    || (!"standard".equals(role) && !"reserve".equals(role))
                    || label == null || label.isEmpty()
                    || label.codePoints().anyMatch(codePoint -> Character.isISOControl(codePoint)
                    || Character.getType(codePoint) == Character.FORMAT)) throw failure();
            // The node's 1-based position in the array is passed as its index.
            Subscription.Node node = SubscriptionParser.parseNode(values.get("uri"), out.size() + 1, true);
            // The role parsed from the uri must equal the catalog role.
            if (!role.equals(node.role)) throw failure();
            out.add(node.catalog(id, role, label));
        }
        reader.endArray();
        return out;
    }
    private static SubscriptionException failure() { return new SubscriptionException(SubscriptionException.Code.BODY); }
}
