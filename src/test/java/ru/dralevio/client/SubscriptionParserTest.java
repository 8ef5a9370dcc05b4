/*
 * Plain JUnit tests of SubscriptionParser and CandidateCatalog. They cover which subscription
 * links validateUrl accepts and how a base64 body of VLESS URIs plus expiry info lines becomes a
 * Subscription with an expiry and named nodes. They also check which inputs are refused with which
 * SubscriptionException code. Inputs are built from one REALITY-over-tcp node and one TLS ws node,
 * parsed at a fixed NOW before the paid expiry.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class SubscriptionParserTest {
    private static final String ID = "00000000-0000-4000-8000-000000000001";
    /**
     * 43 characters long; a key one character shorter is refused as TRANSPORT below.
     */
    private static final String PBK = "CQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    private static final String NODE = "vless://" + ID + "@a.example:443?security=reality&sni=www.example.com&pbk=" + PBK + "&sid=ab12&type=tcp";
    private static final String WS = "vless://" + ID + "@a.example:443?security=tls&sni=www.example.com&type=ws";
    /**
     * expire is in epoch seconds and lies after NOW, so PAID counts as active access.
     */
    private static final List<String> PAID = Collections.singletonList("upload=0; download=0; total=0; expire=2000000000");
    private static final Instant NOW = Instant.ofEpochSecond(1_900_000_000L);

    /**
     * Base64-encodes the UTF-8 bytes of text, the way a subscription body arrives.
     */
    private static byte[] body(String text) { return Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Passes only if call throws SubscriptionException with the given code; success fails the
     * test, and any other exception propagates. SubscriptionRulesTest reuses it.
     */
    static void refused(SubscriptionException.Code code, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("accepted, expected " + code);
        } catch (SubscriptionException e) {
            assertEquals(code, e.code);
        }
    }

    @Test
    public void linksAcceptedAndRefused() throws Exception {
        for (String link : new String[]{"https://subscriptions.example/sub/aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa/",
                "https://provider.example/sub/aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa/",
                "https://vpn-service.example/sub/AAAAAAAAAAAAAAAAAAAAAAAAAAAAA-_9/"}) {
            // Accepted links come back unchanged from validateUrl.
            assertEquals(link, SubscriptionParser.validateUrl(link).toString());
        }
        // Refused as URL: null, blank, the example.com host, plain http, userinfo, an explicit
        // port, a query, a fragment, a percent escape, a missing trailing slash and a path other
        // than /sub/.
        for (String link : new String[]{null, " ", "https://example.com/sub/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA/",
                "http://provider.example/sub/AAAA/", "https://u@provider.example/sub/AAAA/",
                "https://provider.example:443/sub/AAAA/", "https://provider.example/sub/AAAA/?a=1",
                "https://provider.example/sub/AAAA/#x", "https://provider.example/sub/AA%41A/",
                "https://provider.example/sub/AAAA", "https://provider.example/api/AAAA/"}) {
            refused(SubscriptionException.Code.URL, () -> SubscriptionParser.validateUrl(link));
        }
    }

    @Test
    public void base64SubscriptionWithExpiryAndNodes() throws Exception {
        // The first URI carries a percent-encoded name fragment followed by CRLF and a blank line;
        // the second is the same node on a bracketed IPv6 host at port 8443.
        Subscription s = SubscriptionParser.parse(body(NODE + "#%D0%A4%D0%B8%D0%BD\r\n\n"
                + NODE.replace("a.example:443", "[2001:db8::1]:8443") + "\n"), PAID, NOW);
        assertEquals(Instant.ofEpochSecond(2_000_000_000L), s.expiresAt);
        // Blank lines are skipped, so exactly two nodes remain.
        assertEquals(2, s.nodes.size());
        Subscription.Node first = s.nodes.get(0), second = s.nodes.get(1);
        // The encoded fragment decodes to the node name, the query fields fill the REALITY
        // settings, and the endpoint id is built as legacy-host-port.
        assertEquals(Arrays.asList("Фин", "a.example", 443, ID, "www.example.com", PBK, "ab12", "tcp", "legacy-a.example-443"),
                Arrays.asList(first.name, first.host, first.port, first.id, first.serverName, first.publicKey, first.shortId, first.transport, first.endpointId));
        // A node without a fragment gets a default name numbered by its position, and the IPv6
        // brackets are stripped from the host.
        assertEquals(Arrays.asList("Сервер 2", "2001:db8::1", 8443), Arrays.asList(second.name, second.host, second.port));
    }

    @Test
    public void errorPaths() throws Exception {
        // An expiry equal to now already counts as expired.
        refused(SubscriptionException.Code.EXPIRED, () -> SubscriptionParser.parse(body(NODE), PAID, Instant.ofEpochSecond(2_000_000_000L)));
        // Refused as EXPIRY: no expire field, a non-numeric value, 253402300800, or two expire
        // lines.
        for (List<String> info : Arrays.asList(Collections.singletonList("total=0"), Collections.singletonList("expire=soon"),
                Collections.singletonList("expire=253402300800"), Arrays.asList("expire=2000000000", "expire=2000000001"))) {
            refused(SubscriptionException.Code.EXPIRY, () -> SubscriptionParser.parse(body(NODE), info, NOW));
        }
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 33; i++) many.append(NODE).append('\n');
        // Refused as BODY: an empty body, non-base64 input, only blank lines, 33 node lines,
        // invalid UTF-8 and a body padded with 50 000 newlines.
        for (byte[] bad : new byte[][]{new byte[0], "!!!".getBytes(StandardCharsets.US_ASCII), body("\n \n"), body(many.toString()),
                Base64.getEncoder().encode(new byte[]{(byte) 0xC3}), body(NODE + "\n".repeat(50_000))}) {
            refused(SubscriptionException.Code.BODY, () -> SubscriptionParser.parse(bad, PAID, NOW));
        }
        // Refused as NODE: another scheme, a malformed id and port 0.
        for (String uri : new String[]{NODE.replace("vless", "vmess"), NODE.replace(ID, "1-1-1-1-1"),
                NODE.replace(":443", ":0")}) {
            refused(SubscriptionException.Code.NODE, () -> SubscriptionParser.parse(body(uri), PAID, NOW));
        }
        // Refused as TRANSPORT: tls in place of reality on tcp, no sni, a short key, a
        // three-character sid and a ws node with a path.
        for (String uri : new String[]{NODE.replace("reality", "tls"), NODE.replace("sni=www.example.com&", ""),
                NODE.replace(PBK, PBK.substring(1)), NODE.replace("sid=ab12", "sid=abc"), WS + "&path=/w"}) {
            refused(SubscriptionException.Code.TRANSPORT, () -> SubscriptionParser.parse(body(uri), PAID, NOW));
        }
    }

    @Test
    public void version3CatalogWithWsAndReserveNodes() throws Exception {
        // A version 3 catalog with a ws standard node whose path is percent-encoded and an xhttp
        // reserve node that carries role=reserve in its URI.
        String json = "{\"version\":3,\"expires_at\":2000000000,\"candidates\":["
                + "{\"id\":\"main\",\"name\":\"Основной\",\"role\":\"standard\",\"uri\":\"" + WS + "&path=%2Fws" + "\"},"
                + "{\"id\":\"spare\",\"name\":\"Резерв\",\"role\":\"reserve\",\"uri\":\"" + NODE.replace("type=tcp", "type=xhttp&path=/x&role=reserve") + "\"}]}";
        Subscription s = CandidateCatalog.parse(json.getBytes(StandardCharsets.UTF_8), NOW);
        Subscription.Node ws = s.nodes.get(0), reserve = s.nodes.get(1);
        // Candidate ids become endpoint ids and the encoded path is decoded to /ws; a TLS ws node
        // has an empty key and short id.
        assertEquals(Arrays.asList("main", "Основной", "standard", "ws", "/ws", "www.example.com", "", ""),
                Arrays.asList(ws.endpointId, ws.name, ws.role, ws.transport, ws.path, ws.serverName, ws.publicKey, ws.shortId));
        assertEquals(Arrays.asList("spare", "Резерв", "reserve", "xhttp", "/x"),
                Arrays.asList(reserve.endpointId, reserve.name, reserve.role, reserve.transport, reserve.path));
        // A ws node without its path, or on REALITY, which the core refuses on ws, is refused; so is xhttp on TLS.
        for (String uri : new String[]{WS, NODE.replace("type=tcp", "type=ws&path=/w"), WS.replace("type=ws", "type=xhttp&path=/x")}) {
            // parseNode refuses each of them with the TRANSPORT code.
            refused(SubscriptionException.Code.TRANSPORT, () -> SubscriptionParser.parseNode(uri, 1, true));
        }
    }
}
