/*
 * Turns a subscription link, its response body and its subscription-userinfo headers into a
 * Subscription, or into a SubscriptionException whose code names the stage that failed.
 * validateUrl admits only an https link on one of the listed hosts with a /sub/token/ path. parse
 * decodes the base64 body, splits it into at most 32 node lines, requires an expiry strictly in
 * the future and builds each node through parseNode. parseNode is also reached with catalog true,
 * where ws and xhttp transports and a role are allowed.
 */
package ru.dralevio.client;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The personal link rule, the expiry header and the node URIs of a subscription. */
final class SubscriptionParser {
    /**
     * Exact, case-sensitive host allow list, so a subdomain or a host written with other letter
     * case does not match.
     */
    private static final List<String> HOSTS =
            Arrays.asList("subscriptions.example", "provider.example", "vpn-service.example");

    /** Null, blank or unparsable text ends as URL too. */
    static URI validateUrl(String source) throws SubscriptionException {
        try {
            URI uri = new URI(source);
            // The raw authority must be the bare host, which rules out user info and any port
            // (even an empty one). Raw parts are checked, so escapes cannot hide in the token.
            if ("https".equals(uri.getScheme()) && HOSTS.contains(uri.getHost())
                    && uri.getHost().equals(uri.getRawAuthority())
                    && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && uri.getRawPath().matches("/sub/[A-Za-z0-9_-]+/")) return uri;
        } catch (Exception ignored) {
        }
        throw new SubscriptionException(SubscriptionException.Code.URL);
    }

    /** Reads expire= (epoch seconds) from the subscription-userinfo values, e.g. "total=0; expire=2000000000". */
    static Instant parseExpiry(List<String> userInfo) throws SubscriptionException {
        long expire = -1;
        for (String header : userInfo) {
            for (String part : header.split(";")) {
                part = part.trim();
                if (!part.startsWith("expire=")) continue;
                String text = part.substring(7);
                // Anything but 1 to 12 ASCII digits, such as an empty value or a sign, becomes -1
                // and is refused below. The digit limit also keeps parseLong from overflowing.
                long value = text.matches("[0-9]{1,12}") ? Long.parseLong(text) : -1;
                // Values that disagree leave the expiry unconfirmed; 253402300799 is CandidateCatalog's bound.
                if (value < 0 || value > 253402300799L || (expire >= 0 && expire != value)) {
                    throw new SubscriptionException(SubscriptionException.Code.EXPIRY);
                }
                expire = value;
            }
        }
        // No expire= part in any header, including an empty list, leaves -1 and fails. Example:
        // "expire=100" and "total=0; expire=100" agree and give 100, while "expire=100" with
        // "expire=200" fails.
        if (expire < 0) throw new SubscriptionException(SubscriptionException.Code.EXPIRY);
        return Instant.ofEpochSecond(expire);
    }

    /** The body is base64 of UTF-8 text with one node URI a line; at most 65536 bytes and 32 nodes. */
    static Subscription parse(byte[] body, List<String> userInfo, Instant now) throws SubscriptionException {
        // The size limit applies to the base64 text, before decoding. The basic decoder rejects
        // any character outside the base64 alphabet, so a body wrapped with line breaks fails as
        // BODY.
        if (body == null || body.length == 0 || body.length > 65536) throw failure();
        String text;
        try {
            // Malformed UTF-8 is rejected rather than replaced.
            text = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(Base64.getDecoder().decode(body))).toString();
        } catch (Exception error) {
            throw failure();
        }
        List<String> lines = new ArrayList<>();
        // Splitting on \n and then trimming also removes a trailing \r, so CRLF lines work. Blank
        // lines are dropped before the 32-line count.
        for (String line : text.split("\n")) if (!line.trim().isEmpty()) lines.add(line.trim());
        if (lines.isEmpty() || lines.size() > 32) throw failure();
        // The body is fully checked before the expiry, and the expiry before any node. So a body
        // error wins over EXPIRY, and an expired subscription reports EXPIRED even when a node
        // line is bad.
        Instant expires = parseExpiry(userInfo);
        // An expiry equal to now already counts as expired.
        if (!expires.isAfter(now)) throw new SubscriptionException(SubscriptionException.Code.EXPIRED);
        List<Subscription.Node> nodes = new ArrayList<>();
        // Positions are 1-based in kept-line order and are used only for the default name. catalog
        // is false, so every line must be a plain tcp REALITY node.
        for (int i = 0; i < lines.size(); i++) nodes.add(parseNode(lines.get(i), i + 1, false));
        return new Subscription(expires, nodes);
    }

    /**
     * vless://uuid@host:port?security=reality&sni=&pbk=&sid=&type=[&path=][&role=]#name, or for ws
     * security=tls&sni= without pbk and sid (the node keeps them empty). Without catalog only a
     * legacy tcp node is accepted; with it (catalog versions 2 and 3) ws and xhttp with their path
     * and the role too, and CandidateCatalog then sets endpointId, role and name.
     */
    static Subscription.Node parseNode(String uri, int position, boolean catalog) throws SubscriptionException {
        try {
            URI node = new URI(uri);
            // The raw user info is the UUID text exactly as written, so a percent escape there
            // fails the pattern below.
            String id = node.getRawUserInfo(), host = node.getHost();
            int port = node.getPort();
            // URI gives a host only for a DNS name or an IP literal.
            if (!"vless".equals(node.getScheme()) || id == null
                    || !id.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                    || host == null || port < 1 || port > 65535) throw new SubscriptionException(SubscriptionException.Code.NODE);
            // An IPv6 literal comes back bracketed, e.g. [2001:db8::1], and is stored without the
            // brackets.
            if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
            Map<String, String> query = new HashMap<>();
            if (node.getRawQuery() != null) for (String pair : node.getRawQuery().split("&")) {
                int at = pair.indexOf('=');
                // Pairs without '=' or with an empty key are ignored, and a repeated key keeps its
                // last value. URLDecoder turns '+' into a space and throws on a broken % escape,
                // which ends as NODE.
                if (at > 0) query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
            String sni = query.get("sni"), pbk = query.get("pbk"), sid = query.getOrDefault("sid", "");
            String type = query.getOrDefault("type", "tcp"), path = query.getOrDefault("path", ""),
                    role = query.getOrDefault("role", "standard");
            // The core takes REALITY only on raw (tcp) and xhttp, so a ws node goes over TLS.
            boolean ws = "ws".equals(type);
            // Example: type=ws needs security=tls and, with catalog true, a path starting with /.
            // type=tcp needs security=reality, a 43-character pbk and an sid of 0 to 16 hex digits
            // in pairs. role is checked only with catalog.
            if (!(ws ? "tls" : "reality").equals(query.get("security")) || sni == null || sni.isEmpty()
                    || (!ws && (pbk == null || !pbk.matches("[A-Za-z0-9_-]{43}") || !sid.matches("([0-9a-fA-F]{2}){0,8}")))
                    || (!catalog && !"tcp".equals(type))
                    || (catalog && !"tcp".equals(type) && !((ws || "xhttp".equals(type)) && path.startsWith("/")))
                    || (catalog && !"standard".equals(role) && !"reserve".equals(role))) {
                throw new SubscriptionException(SubscriptionException.Code.TRANSPORT);
            }
            String name = node.getRawFragment() == null ? "" : URLDecoder.decode(node.getRawFragment(), "UTF-8");
            // Example: the third kept line without a name gets position 3 in its default name.
            if (name.isEmpty()) name = "Сервер " + position;
            // A plain node keeps pbk and sid as given. The catalog form below blanks them for ws
            // and drops the path for tcp, so fields the transport does not use are always empty.
            if (!catalog) return new Subscription.Node(name, host, port, id, sni, pbk, sid);
            // The endpointId is left empty: CandidateCatalog sets it from the candidate's id.
            return new Subscription.Node(name, host, port, id, sni, ws ? "" : pbk, ws ? "" : sid, type,
                    "tcp".equals(type) ? "" : path, "", role);
        } catch (SubscriptionException error) {
            // Passes the TRANSPORT and NODE codes raised above through unchanged. Only other
            // failures, such as a URISyntaxException or a decoding error, become NODE below.
            throw error;
        } catch (Exception error) {
            throw new SubscriptionException(SubscriptionException.Code.NODE);
        }
    }

    /**
     * The one BODY error shared by every body-stage failure in parse.
     */
    private static SubscriptionException failure() { return new SubscriptionException(SubscriptionException.Code.BODY); }
}
