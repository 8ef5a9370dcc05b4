/*
 * Tests of TunnelConfig.create, which turns a Subscription.Node and a RoutingPolicy into the
 * core's JSON configuration, read back here with org.json. They pin the order of the routing rules
 * and their outbound tags, and the fragmenting dial added in compatibility mode. They also cover
 * the optional DNS check inbound and how the proxy outbound differs between REALITY on tcp and TLS
 * on ws.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// org.json comes from android-all, so the Robolectric runner provides it.
@RunWith(RobolectricTestRunner.class)
public class TunnelConfigTest {
    /**
     * Seven-argument node with a REALITY key and short id; the proxy test below shows it gets the
     * vision flow.
     */
    private final Subscription.Node node = new Subscription.Node("Сервер 1", "node.example", 8443,
            "00000000-0000-4000-8000-000000000001", "sni.example", "pbk", "ab12");

    /**
     * Joins each rule's outboundTag with commas in rule order, so one string assert pins both the
     * tags and their order.
     */
    private static String outboundTags(JSONArray rules) throws Exception {
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < rules.length(); i++) {
            tags.append(i == 0 ? "" : ",").append(rules.getJSONObject(i).getString("outboundTag"));
        }
        return tags.toString();
    }

    @Test
    public void fullAndSelectedPoliciesRouteInOrder() throws Exception {
        JSONArray full = new JSONObject(TunnelConfig.create(node, RoutingPolicy.full(),
                Collections.emptySet())).getJSONObject("routing").getJSONArray("rules");
        // Full routing yields four rules, the first holding a single full: domain for
        // status.example.
        assertEquals("nyrni,nyrni,dralevio-dns,nyrni", outboundTags(full));
        assertEquals("[\"full:status.example\"]", full.getJSONObject(0).getJSONArray("domain").toString());

        // Selected routing for two services, plus one process entry passed as the third argument.
        JSONArray rules = new JSONObject(TunnelConfig.create(node,
                RoutingPolicy.selected(Set.of("telegram", "youtube")), Collections.singleton("10234")))
                .getJSONObject("routing").getJSONArray("rules");
        // Selected routing yields nine rules and ends with direct, so traffic outside the
        // selection leaves outside the tunnel.
        assertEquals("nyrni,nyrni,dralevio-dns,nyrni,nyrni,nyrni,direct,block,direct", outboundTags(rules));
        // Rule 3 carries the domains of the selected services only, so an unselected service such
        // as whatsapp is absent.
        String domains = rules.getJSONObject(3).getJSONArray("domain").toString();
        assertTrue(domains.contains("\"domain:youtube.com\"") && domains.contains("\"full:yt3.googleusercontent.com\"")
                && domains.contains("\"domain:t.me\"") && !domains.contains("whatsapp"));
        // Rule 4 lists the selected services' IP ranges; this checks its sixth entry.
        assertEquals("149.154.160.0/20", rules.getJSONObject(4).getJSONArray("ip").getString(5));
        // Rules 5 to 7 match processes: the given one goes to nyrni, 2147483645 goes direct and
        // 2147483646 is blocked.
        assertEquals("[\"10234\"]", rules.getJSONObject(5).getJSONArray("process").toString());
        assertEquals("[\"2147483645\"]", rules.getJSONObject(6).getJSONArray("process").toString());
        assertEquals("[\"2147483646\"]", rules.getJSONObject(7).getJSONArray("process").toString());
        // The final rule matches all tcp and udp.
        assertEquals("tcp,udp", rules.getJSONObject(8).getString("network"));
    }

    @Test
    public void compatibilityAddsOnlyTheFragmentingDial() throws Exception {
        // The plain config, kept for comparison after the compatibility parts are stripped.
        String plain = TunnelConfig.create(node, RoutingPolicy.full(), Collections.emptySet(), false);
        JSONObject config = new JSONObject(TunnelConfig.create(node, RoutingPolicy.full(),
                Collections.emptySet(), true));
        JSONArray outbounds = config.getJSONArray("outbounds");
        // Compatibility appends a freedom outbound as the last one, splitting tlshello packets
        // into pieces whose upper length is at most 200.
        JSONObject fragment = outbounds.getJSONObject(outbounds.length() - 1);
        assertEquals("freedom", fragment.getString("protocol"));
        JSONObject split = fragment.getJSONObject("settings").getJSONObject("fragment");
        assertEquals("tlshello", split.getString("packets"));
        assertTrue(Integer.parseInt(split.getString("length").split("-")[1]) <= 200);
        JSONObject stream = outbounds.getJSONObject(0).getJSONObject("streamSettings");
        // The proxy outbound dials through that freedom outbound by its tag.
        assertEquals(fragment.getString("tag"), stream.getJSONObject("sockopt").getString("dialerProxy"));

        // With the sockopt and the extra outbound removed, the text must equal the plain config,
        // so compatibility adds nothing else.
        stream.remove("sockopt");
        outbounds.remove(outbounds.length() - 1);
        assertEquals(plain, config.toString());
    }

    @Test
    public void inboundsAndProxyFollowThePortAndTransport() throws Exception {
        // Passing 5353 as the fifth argument adds a second inbound on that port.
        JSONObject config = new JSONObject(TunnelConfig.create(node, RoutingPolicy.full(),
                Collections.emptySet(), false, 5353));
        JSONArray inbounds = config.getJSONArray("inbounds");
        assertEquals("device", inbounds.getJSONObject(0).getString("tag"));
        // The second inbound carries DnsPolicy.CHECK_TAG and the given port, while a config built
        // without a port has only the device inbound.
        assertEquals(DnsPolicy.CHECK_TAG, inbounds.getJSONObject(1).getString("tag"));
        assertEquals(5353, inbounds.getJSONObject(1).getInt("port"));
        assertEquals(1, new JSONObject(TunnelConfig.create(node, RoutingPolicy.full(), Collections.emptySet()))
                .getJSONArray("inbounds").length());

        // The first outbound is the proxy, tagged nyrni, with the node's host and port, the vision
        // flow and the sni as the REALITY server name.
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        JSONObject server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        assertEquals("nyrni", proxy.getString("tag"));
        assertEquals("node.example:8443", server.getString("address") + ":" + server.getInt("port"));
        assertEquals("xtls-rprx-vision", server.getJSONArray("users").getJSONObject(0).getString("flow"));
        assertEquals("sni.example", proxy.getJSONObject("streamSettings")
                .getJSONObject("realitySettings").getString("serverName"));

        // Eleven-argument ws node with an empty key and short id, plus a path, an endpoint id and
        // a role.
        Subscription.Node ws = new Subscription.Node("Сервер 2", "node.example", 443, node.id,
                "sni.example", "", "", "ws", "/tunnel", "ws-1", "reserve");
        JSONObject wsProxy = new JSONObject(TunnelConfig.create(ws, RoutingPolicy.full(), Collections.emptySet()))
                .getJSONArray("outbounds").getJSONObject(0);
        JSONObject wsStream = wsProxy.getJSONObject("streamSettings");
        // The ws path goes into wsSettings.
        assertEquals("/tunnel", wsStream.getJSONObject("wsSettings").getString("path"));
        // The core refuses REALITY on ws, so the ws node goes over TLS to its sni.
        assertEquals("tls", wsStream.getString("security"));
        // TLS uses the node's sni as its server name.
        assertEquals("sni.example", wsStream.getJSONObject("tlsSettings").getString("serverName"));
        // A ws node gets neither REALITY settings nor the vision flow.
        assertFalse(wsStream.has("realitySettings"));
        assertFalse(wsProxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
                .getJSONArray("users").getJSONObject(0).has("flow"));
    }
}
