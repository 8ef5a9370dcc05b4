/*
 * Builds JSON fragments for the proxy core's DNS handling: a DoH resolver section, a DNS outbound,
 * two routing rules and a loopback inbound for testing DNS through the tunnel.
 */
package ru.dralevio.client;

final class DnsPolicy {
    static final String QUERY_TAG = "dralevio-dns-query";
    static final String OUTBOUND_TAG = "dralevio-dns";
    static final String CHECK_TAG = "dralevio-dns-check";
    static final String[] DOH_URLS = {"https://1.1.1.1/dns-query",
            "https://8.8.8.8/dns-query"};

    private DnsPolicy() {
    }

    /**
     * Both DoH servers are queried in parallel with 2 s timeouts, and only IPv4 answers are
     * requested.
     */
    static String configuration() {
        // DoH servers are given as IP literals, so reaching them needs no prior name resolution.
        return "{\"tag\":\"" + QUERY_TAG + "\",\"queryStrategy\":\"UseIPv4\","
                + "\"enableParallelQuery\":true,\"servers\":["
                + "{\"address\":\"" + DOH_URLS[0] + "\",\"timeoutMs\":2000},"
                + "{\"address\":\"" + DOH_URLS[1] + "\",\"timeoutMs\":2000}]}";
    }

    /**
     * The DNS outbound hijacks A (1) and AAAA (28) queries and passes other types direct. Its
     * dialing goes through the "dralevio" outbound.
     */
    static String outbound() {
        return "{\"tag\":\"" + OUTBOUND_TAG + "\",\"protocol\":\"dns\"," +
                "\"settings\":{\"network\":\"tcp\",\"address\":\"1.1.1.1\",\"port\":53," +
                "\"rules\":[{\"action\":\"hijack\",\"qType\":\"1,28\"},{\"action\":\"direct\"}]}," +
                "\"streamSettings\":{\"sockopt\":{\"dialerProxy\":\"nyrni\"}}}";
    }

    /**
     * Returns two comma-joined rule objects with no brackets, so the caller must splice them into
     * a rules array. Resolver traffic leaves via nyrni; port 53 traffic from the device or check
     * inbound goes to the DNS outbound.
     */
    static String rules() {
        return "{\"type\":\"field\",\"inboundTag\":[\"" + QUERY_TAG + "\"]," +
                "\"outboundTag\":\"nyrni\"}," +
                "{\"type\":\"field\",\"inboundTag\":[\"device\",\"" + CHECK_TAG + "\"]," +
                "\"port\":\"53\",\"outboundTag\":\"" + OUTBOUND_TAG + "\"}";
    }

    /**
     * Ports outside 1..65535 are rejected; TCP arriving on loopback at that port is forwarded to
     * port 53 and tagged for the second rule.
     */
    static String checkInbound(int port) {
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("Invalid local DNS check port");
        }
        return "{\"tag\":\"" + CHECK_TAG + "\",\"listen\":\"127.0.0.1\",\"port\":" +
                port + ",\"protocol\":\"dokodemo-door\"," +
                "\"settings\":{\"address\":\"1.1.1.1\",\"port\":53,\"network\":\"tcp\"}}";
    }
}
