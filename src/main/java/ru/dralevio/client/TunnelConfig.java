/*
 * Serialises a core configuration as JSON text. It holds a tun inbound and an optional DNS check
 * inbound, then the VLESS outbound tagged nyrni followed by direct, block, the DnsPolicy outbound
 * and, in compatibility mode, a fragmenting outbound. Routing rules go from specific to general:
 * the health check domain, then DnsPolicy's rules, then, unless routing is full, the selected
 * services and apps. A final catch-all sends remaining tcp and udp to nyrni when routing is full
 * and to direct otherwise. The shorter overloads pass compatibility false and no DNS check
 * inbound.
 */
package ru.dralevio.client;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the core configuration for one node and a routing choice. The QA suites replace
 * inbounds[0] and outbounds[0] by index, so the "device" inbound and the "nyrni" proxy stay first.
 */
final class TunnelConfig {
    /**
     * The hosts of DnsPolicy.DOH_URLS, so the system resolver and the core ask the same servers.
     */
    static final String[] DNS_SERVERS = {"1.1.1.1", "8.8.8.8"};

    private TunnelConfig() {
    }

    static String create(Subscription.Node node, RoutingPolicy routing, Set<String> allowedUids) {
        return create(node, routing, allowedUids, false);
    }

    static String create(Subscription.Node node, RoutingPolicy routing, Set<String> allowedUids,
                         boolean compatibility) {
        return create(node, routing, allowedUids, compatibility, 0);
    }

    /**
     * A dnsCheckPort of 0 leaves out the DNS check inbound.
     */
    static String create(Subscription.Node node, RoutingPolicy routing, Set<String> allowedUids,
                         boolean compatibility, int dnsCheckPort) {
        try {
            // An MTU of 1280 is the IPv6 minimum link MTU.
            JSONArray inbounds = new JSONArray().put(new JSONObject().put("tag", "device")
                    .put("protocol", "tun")
                    .put("settings", new JSONObject().put("name", "dralevio").put("mtu", 1280))
                    // Domain rules only see names that sniffing recovers from the packets.
                    .put("sniffing", new JSONObject().put("enabled", true)
                            .put("destOverride", new JSONArray().put("http").put("tls"))));
            // Any nonzero port adds the check inbound after device, so device stays at index 0.
            if (dnsCheckPort != 0) inbounds.put(new JSONObject(DnsPolicy.checkInbound(dnsCheckPort)));

            // The core takes REALITY only on raw (tcp) and xhttp, so a ws node goes over TLS.
            boolean ws = "ws".equals(node.transport);
            JSONObject security = new JSONObject().put("serverName", node.serverName)
                    .put("fingerprint", "chrome");
            // Only REALITY needs the public key and short id; TLS for ws carries just the server
            // name and fingerprint.
            if (!ws) security.put("publicKey", node.publicKey).put("shortId", node.shortId);
            JSONObject stream = new JSONObject().put("network", node.transport)
                    .put("security", ws ? "tls" : "reality")
                    .put(ws ? "tlsSettings" : "realitySettings", security);
            JSONObject user = new JSONObject().put("id", node.id).put("encryption", "none");
            // ws and xhttp carry their path in their own settings object. Every other transport
            // gets the vision flow, which here means tcp only, since SubscriptionParser lets only
            // tcp, ws and xhttp through.
            if (ws) {
                stream.put("wsSettings", new JSONObject().put("path", node.path));
            } else if ("xhttp".equals(node.transport)) {
                stream.put("xhttpSettings", new JSONObject().put("path", node.path));
            } else {
                user.put("flow", "xtls-rprx-vision");
            }
            // dialerProxy sends the proxy's own connection through the fragment outbound. That
            // outbound is appended below under the same flag, so the tag exists whenever it is
            // referenced.
            if (compatibility) {
                stream.put("sockopt", new JSONObject().put("dialerProxy", "fragment"));
            }
            // nyrni stays at index 0; direct and block are the tags the rules below send traffic
            // to.
            JSONArray outbounds = new JSONArray()
                    .put(new JSONObject().put("tag", "nyrni").put("protocol", "vless")
                            .put("settings", new JSONObject().put("vnext", new JSONArray()
                                    .put(new JSONObject().put("address", node.host)
                                            .put("port", node.port)
                                            .put("users", new JSONArray().put(user)))))
                            .put("streamSettings", stream))
                    .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                    .put(new JSONObject().put("tag", "block").put("protocol", "blackhole"))
                    .put(new JSONObject(DnsPolicy.outbound()));
            if (compatibility) {
                // Splits the outer ClientHello into TLS records of at most 200 bytes, for networks
                // that drop connections by inspecting a whole ClientHello.
                outbounds.put(new JSONObject().put("tag", "fragment").put("protocol", "freedom")
                        .put("settings", new JSONObject().put("fragment", new JSONObject()
                                .put("packets", "tlshello").put("length", "100-200")
                                .put("interval", "0"))));
            }

            // The health check of measureDelay must leave through the node even when the
            // selection would send it direct or block it.
            JSONArray rules = new JSONArray().put(rule("domain",
                    new JSONArray().put("full:status.example"), "nyrni"));
            // DnsPolicy.rules() is wrapped in brackets and parsed, so it must be a comma-separated
            // list of JSON rule objects, or empty. Its rules are copied in order after the health
            // check rule.
            JSONArray dnsRules = new JSONArray("[" + DnsPolicy.rules() + "]");
            for (int i = 0; i < dnsRules.length(); i++) rules.put(dnsRules.get(i));
            if (!routing.full) {
                JSONArray domains = new JSONArray();
                JSONArray ips = new JSONArray();
                // Only services whose id is in routing.services contribute. domainSuffix entries
                // become domain:, domainExact entries become full:, and CIDRs go to the ip rule
                // unchanged.
                for (RoutingCatalog.Service service : RoutingCatalog.SERVICES) {
                    if (!routing.services.contains(service.id)) continue;
                    for (String suffix : service.domainSuffix) domains.put("domain:" + suffix);
                    for (String exact : service.domainExact) domains.put("full:" + exact);
                    for (String cidr : service.ipCidr) ips.put(cidr);
                }
                // A rule whose only matcher is an empty list would be refused by the core.
                if (domains.length() > 0) rules.put(rule("domain", domains, "nyrni"));
                if (ips.length() > 0) rules.put(rule("ip", ips, "nyrni"));
                // AndroidProcessFinder reports selected uids as they are and every other
                // connection as one of its two sentinels.
                if (!allowedUids.isEmpty()) rules.put(rule("process", new JSONArray(allowedUids), "nyrni"));
                // Connections of unselected apps go direct, and those whose owner is unknown are
                // blocked. Example: allowedUids {"10123"} gives a process rule [10123] to nyrni,
                // followed by these two sentinel rules.
                rules.put(rule("process", new JSONArray()
                        .put(Long.toString(AndroidProcessFinder.OTHER_UID)), "direct"));
                rules.put(rule("process", new JSONArray()
                        .put(Long.toString(AndroidProcessFinder.UNKNOWN_UID)), "block"));
            }
            // Example: full routing sends everything not matched above to nyrni. Selective routing
            // sends it direct, so an unselected service stays outside the tunnel.
            rules.put(new JSONObject().put("type", "field").put("network", "tcp,udp")
                    .put("outboundTag", routing.full ? "nyrni" : "direct"));

            // loglevel none turns the core's own logging off.
            return new JSONObject().put("log", new JSONObject().put("loglevel", "none"))
                    .put("dns", new JSONObject(DnsPolicy.configuration()))
                    .put("inbounds", inbounds)
                    .put("outbounds", outbounds)
                    .put("routing", new JSONObject().put("rules", rules))
                    .toString();
        } catch (JSONException e) {
            // Every fragment above is built here, so a parse failure is a programming error.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One field rule: a single matcher key with its values and the target outbound tag.
     */
    private static JSONObject rule(String matcher, JSONArray values, String outbound)
            throws JSONException {
        return new JSONObject().put("type", "field").put(matcher, values).put("outboundTag", outbound);
    }
}
