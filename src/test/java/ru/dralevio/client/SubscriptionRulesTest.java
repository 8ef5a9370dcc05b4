/*
 * Robolectric tests of CandidateCatalog's JSON rules and of SubscriptionClient fetching from the
 * local ProviderServer. Catalogs are written with single quotes and turned into JSON by json(),
 * and catalog() wraps candidates with a version and an expires_at, so each case changes one field.
 * The client test checks how the server's answers map to SubscriptionException codes, and the
 * @After hook clears the provider's payments between tests.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dralevio.client.stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest {
    private static final Instant NOW = Instant.ofEpochSecond(1_900_000_000L);
    /**
     * Ends with type=, so each caller appends the transport and any extra parameters.
     */
    private static final String URI = "vless://00000000-0000-4000-8000-000000000001@127.0.0.1:9?security=reality"
            + "&sni=n.example&pbk=CQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA&sid=ab&type=";

    /** A candidate in JSON, written with ' for ". */
    private static String candidate(String id, String role, String name, String uri) {
        // Values are pasted in unescaped, so a name or URI containing a quote would break the
        // JSON.
        return "{'id':'" + id + "','role':'" + role + "','name':'" + name + "','uri':'" + uri + "'}";
    }

    /**
     * Every single quote becomes a double quote, including any inside values.
     */
    private static byte[] json(String text) { return text.replace('\'', '"').getBytes(StandardCharsets.UTF_8); }

    private static byte[] catalog(String version, String expires, String candidates) {
        return json("{'version':" + version + ",'expires_at':" + expires + ",'candidates':[" + candidates + "]}");
    }

    /**
     * 42 A characters plus a varying last one, so each test link differs only in its final
     * character.
     */
    private static String token(char last) { return "A".repeat(42) + last; }

    private static String link(char last) { return "https://provider.example/sub/" + token(last) + "/"; }

    @After
    public void forgetPayments() { ProviderServer.reset(); }

    @Test
    public void catalogShapeRules() throws Exception {
        // exp is in epoch seconds and lies after NOW, so these catalogs are still active.
        String tcp = candidate("main", "standard", "Основной", URI + "tcp"), exp = "2000000000";
        // A 120-character name is accepted here; 121 characters is refused below.
        String xhttp = candidate("spare", "reserve", "x".repeat(120), URI + "xhttp&path=/x&role=reserve");
        // Version 2 is accepted with a tcp standard node and an xhttp reserve node, and the
        // candidates keep their order.
        Subscription v2 = CandidateCatalog.parse(catalog("2", exp, tcp + "," + xhttp), NOW);
        assertEquals(Arrays.asList("main", "spare"), Arrays.asList(v2.nodes.get(0).endpointId, v2.nodes.get(1).endpointId));
        assertEquals(Arrays.asList("Основной", "reserve", "xhttp"), Arrays.asList(v2.nodes.get(0).name, v2.nodes.get(1).role, v2.nodes.get(1).transport));
        // Builds 33 candidates; cutting the last one leaves 32, which version 3 accepts, while the
        // full 33 are refused below.
        StringBuilder many = new StringBuilder(tcp);
        for (int i = 1; i < 33; i++) many.append(',').append(candidate("n" + i, "standard", "N", URI + "tcp"));
        CandidateCatalog.parse(catalog("3", exp, many.substring(0, many.lastIndexOf(",{"))), NOW);
        // Malformed UTF-8 inside a name is refused, not replaced.
        byte[] malformed = catalog("3", exp, candidate("a", "standard", "N~", URI + "tcp"));
        // Reads the bytes as ISO-8859-1 so that string index equals byte index, then replaces the
        // ~ with 0xC3, a UTF-8 lead byte with no continuation.
        malformed[new String(malformed, StandardCharsets.ISO_8859_1).indexOf('~')] = (byte) 0xC3;
        for (byte[] bad : new byte[][]{malformed,
                catalog("1", exp, tcp), catalog("4", exp, tcp), catalog("3", "2000000000.0", tcp),
                catalog("3", "253402300800", tcp), catalog("3", exp, ""), catalog("3", exp, many.toString()),
                catalog("2", exp, candidate("w", "standard", "W", "vless://00000000-0000-4000-8000-000000000001@127.0.0.1:9?security=tls&sni=n.example&type=ws&path=/w")),
                json("{'version':3,'version':3,'expires_at':2000000000,'candidates':[" + tcp + "]}"),
                json("{'version':3,'expires_at':2000000000,'candidates':[" + tcp + "],'extra':1}"),
                json("{'version':3,'expires_at':2000000000,'candidates':[" + tcp + "]} {}"),
                catalog("3", exp, tcp + "," + candidate("main", "standard", "Другой", URI + "tcp")),
                catalog("3", exp, candidate("a.b", "standard", "N", URI + "tcp")),
                catalog("3", exp, candidate("r", "reserve", "N", URI + "tcp")),
                catalog("3", exp, candidate("r", "standard", "N", URI + "tcp&role=reserve")),
                catalog("3", exp, "{'id':'a','role':'standard','uri':'" + URI + "tcp'}"),
                catalog("3", exp, candidate("a", "standard", "", URI + "tcp")),
                catalog("3", exp, candidate("a", "standard", "x".repeat(121), URI + "tcp")),
                catalog("3", exp, candidate("a", "standard", "N\\u200e", URI + "tcp"))}) {
            SubscriptionParserTest.refused(SubscriptionException.Code.BODY, () -> CandidateCatalog.parse(bad, NOW));
        }
    }

    @Test
    public void expiryAtNowAlreadyCountsAsExpired() throws Exception {
        String tcp = candidate("main", "standard", "N", URI + "tcp");
        // An expires_at equal to NOW is refused as EXPIRED, while one second later parses.
        SubscriptionParserTest.refused(SubscriptionException.Code.EXPIRED, () -> CandidateCatalog.parse(catalog("3", "1900000000", tcp), NOW));
        Subscription s = CandidateCatalog.parse(catalog("3", "1900000001", tcp), NOW);
        // isActive holds only strictly before expiresAt.
        assertTrue(s.isActive(NOW));
        assertFalse(s.isActive(s.expiresAt));
        assertFalse(s.isActive(s.expiresAt.plusSeconds(1)));
    }

    @Test
    public void clientMapsServerAnswersToCodes() throws Exception {
        ProviderServer.start();
        // Truncated to whole seconds, so it equals the expiry parsed back from the server exactly.
        Instant until = Instant.ofEpochSecond(Instant.now().getEpochSecond() + 86_400);
        // Token 1 serves a catalog with one candidate, token 2 an empty catalog and token 3 a
        // plain list of 400 URIs; token 0 is never paid.
        ProviderServer.payCatalog(token('1'), until, "[" + candidate("main", "standard", "N", URI + "tcp").replace('\'', '"') + "]");
        ProviderServer.payCatalog(token('2'), until, "[]");
        ProviderServer.pay(token('3'), until, Collections.nCopies(400, URI + "tcp"));
        try (SubscriptionClient client = new SubscriptionClient()) {
            // The fetch reads the catalog's expiry and candidate ids as the parser does.
            Subscription catalog = client.fetch(link('1'));
            assertEquals(until, catalog.expiresAt);
            assertEquals("main", catalog.nodes.get(0).endpointId);
            // An unpaid link is refused as UNAVAILABLE, while an empty catalog or a list of 400
            // URIs is refused as BODY.
            SubscriptionParserTest.refused(SubscriptionException.Code.UNAVAILABLE, () -> client.fetch(link('0')));
            SubscriptionParserTest.refused(SubscriptionException.Code.BODY, () -> client.fetch(link('2')));
            SubscriptionParserTest.refused(SubscriptionException.Code.BODY, () -> client.fetch(link('3')));
            // After close every fetch is refused as CANCELLED; the try block calls close again on
            // exit.
            client.close();
            SubscriptionParserTest.refused(SubscriptionException.Code.CANCELLED, () -> client.fetch(link('1')));
            // Even after close, a link with /api/ in place of /sub/ reports URL rather than
            // CANCELLED.
            SubscriptionParserTest.refused(SubscriptionException.Code.URL, () -> client.fetch(link('1').replace("/sub/", "/api/")));
        }
    }
}
