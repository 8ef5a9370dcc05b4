/*
 * Runs in-process regression checks in three stages and returns how many passed, throwing
 * AssertionError at the first failing one. First it feeds synthetic API levels, flags and
 * exceptions to VpnDataPlaneProbe.classifyFailure and compares the results. Then it runs
 * ConnectionDiagnostics direct checks against a local listening socket and polls until both
 * finish. Finally it builds three tunnel configs, points their first outbound at a local SOCKS
 * Relay and asks a v2ray core to measure delay, using the Relay's counters to see which route the
 * probe took. The static counter is reset by each run, so two runs must not overlap.
 */
package ru.dralevio.client;

import android.content.Context;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Debug-only regression checks for probe failure classification, direct
 * diagnostics and routing of the health probe through the tunnel.
 */
final class DebugProbeTests {
    /**
     * Count of passed checks, shared by every call of run and reset at its start.
     */
    static int checks;

    /**
     * Throws instead of counting, so run stops at the first false condition and never returns a
     * partial count.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
        checks++;
    }

    /** @return The number of checks passed. */
    static int run(Context context) throws Exception {
        checks = 0;
        // In the cases below, an UnknownHostException maps to NOT_RUN only for API 26 with the
        // flags true then false; changing the API to 27 or 37, or flipping either flag, gives
        // DNS_ERROR. A timeout stays TIMEOUT, while SecurityException and EPERM map to NOT_RUN.
        check(VpnDataPlaneProbe.classifyFailure(26, true, false, new UnknownHostException()) == ConnectionDiagnostics.Result.NOT_RUN,
                "API26 initial excluded UID DNS is unsupported, not a verified tunnel");
        check(VpnDataPlaneProbe.classifyFailure(26, true, true, new UnknownHostException()) == ConnectionDiagnostics.Result.DNS_ERROR,
                "API26 DNS after expected exit remains a failure");
        check(VpnDataPlaneProbe.classifyFailure(26, false, false, new UnknownHostException()) == ConnectionDiagnostics.Result.DNS_ERROR,
                "captured API26 UID DNS remains a failure");
        check(VpnDataPlaneProbe.classifyFailure(27, true, false, new UnknownHostException()) == ConnectionDiagnostics.Result.DNS_ERROR,
                "API27 is not exempted without evidence");
        check(VpnDataPlaneProbe.classifyFailure(37, true, false, new UnknownHostException()) == ConnectionDiagnostics.Result.DNS_ERROR,
                "API37 DNS remains a failure");
        check(VpnDataPlaneProbe.classifyFailure(26, true, false, new SocketTimeoutException()) == ConnectionDiagnostics.Result.TIMEOUT,
                "API26 timeout remains a failure");
        check(VpnDataPlaneProbe.classifyFailure(26, true, true, new SecurityException()) == ConnectionDiagnostics.Result.NOT_RUN,
                "forbidden self-test remains unsupported");
        check(VpnDataPlaneProbe.classifyFailure(37, true, true, new ErrnoException("synthetic", OsConstants.EPERM)) == ConnectionDiagnostics.Result.NOT_RUN,
                "EPERM is unsupported on API37");

        final String link = "";
        // Parses a Base64 subscription body with an expiry header line and takes its first node;
        // get(0) throws if parsing yields no nodes, which stops run.
        final Subscription.Node node = SubscriptionParser.parse(
                Base64.getEncoder().encode(link.getBytes(StandardCharsets.UTF_8)),
                Arrays.asList("expire=2000000000"),
                Instant.parse("")).nodes.get(0);
        // The core environment is initialized here, before newCoreController is called further
        // down.
        Libv2ray.initCoreEnv(context.getFilesDir().getAbsolutePath(), "");

        // Single-thread scheduler lent to the diagnostics for their deadlines; the finally block
        // shuts it down so its thread does not outlive run when a check throws.
        final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
        // Binds to an ephemeral port with backlog 1 and never calls accept; the kernel still
        // completes queued TCP handshakes, which is enough for the TCP check to connect.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName(""))) {
            ConnectionDiagnostics diagnostics = ConnectionDiagnostics.begin(true);
            diagnostics.start("", echo.getLocalPort(), deadlines);
            // Polls every 25 ms for at most 5.5 s until both results leave CHECKING; if the
            // deadline passes first, the checks below see CHECKING and fail.
            final long deadline = SystemClock.elapsedRealtime() + 5_500L;
            while ((diagnostics.website.get() == ConnectionDiagnostics.Result.CHECKING
                    || diagnostics.server.get() == ConnectionDiagnostics.Result.CHECKING)
                    && SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(25L);
            }
            check(diagnostics.website.get() == ConnectionDiagnostics.Result.OK, "real HTTPS direct check");
            check(diagnostics.server.get() == ConnectionDiagnostics.Result.OK, "real TCP direct check");
            check(diagnostics.tunnel.get() == ConnectionDiagnostics.Result.NOT_RUN, "direct checks do not verify tunnel");
        } finally {
            deadlines.shutdownNow();
        }

        // Variant 0 uses selective routing with the health rule removed, variant 1 selective
        // routing unchanged, variant 2 full routing; only variant 0 is expected to miss the Relay.
        for (int variant = 0; variant < 3; variant++) {
            // A fresh Relay per variant keeps the counters at zero for each variant; the inner
            // finally stops the core before the Relay is closed.
            try (Relay vpn = new Relay()) {
                JSONObject config = new JSONObject(TunnelConfig.create(node,
                        variant == 2 ? RoutingPolicy.full()
                                : RoutingPolicy.selected(Collections.singleton("whatsapp")),
                        Collections.singleton("12345")));
                // The rule is matched on its serialized domain array rather than its index, so it
                // is found wherever the routing order puts it; the removed check makes the variant
                // fail if nothing matched.
                if (variant == 0) {
                    // Simulate an older build by removing only the exact
                    // health rule.
                    JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
                    boolean removed = false;
                    for (int i = 0; i < rules.length(); i++) {
                        JSONObject candidate = rules.getJSONObject(i);
                        if (candidate.optJSONArray("domain") != null
                                && candidate.getJSONArray("domain").toString().equals("")) {
                            rules.remove(i);
                            removed = true;
                            break;
                        }
                    }
                    check(removed, "exact health rule found independently of DNS policy ordering");
                }
                // Rewrites the first inbound in place as a no-auth SOCKS inbound with UDP,
                // replacing the protocol, listen address, port and settings that TunnelConfig
                // produced.
                JSONObject localSocks = config.getJSONArray("inbounds").getJSONObject(0);
                localSocks.put("protocol", "socks")
                        .put("listen", "")
                        .put("port", 20560)
                        .put("settings", new JSONObject().put("auth", "noauth").put("udp", true));
                // Replaces the first outbound with a SOCKS outbound aimed at the Relay's port, so
                // the probe reaches the Relay only when routing selects that outbound.
                config.getJSONArray("outbounds").put(0, new JSONObject()
                        .put("tag", "")
                        .put("protocol", "socks")
                        .put("settings", new JSONObject().put("servers", new JSONArray()
                                .put(new JSONObject().put("address", "")
                                        .put("port", vpn.listener.getLocalPort())))));

                // The callbacks return 0 and ignore status, since the test reacts to no lifecycle
                // events.
                CoreController core = Libv2ray.newCoreController(new CoreCallbackHandler() {
                    @Override
                    public long startup() {
                        return 0L;
                    }

                    @Override
                    public long shutdown() {
                        return 0L;
                    }

                    @Override
                    public long onEmitStatus(long code, String status) {
                        return 0L;
                    }
                });
                // Every connection is attributed to UNKNOWN_UID, so no routing rule can match by
                // app.
                core.registerProcessFinder((network, src, srcPort, dst, dstPort) -> AndroidProcessFinder.UNKNOWN_UID);
                try {
                    core.startLoop(config.toString(), -1);
                    boolean tunnelReached;
                    try {
                        // A negative delay or any exception both count as the probe not reaching
                        // its target.
                        tunnelReached = core.measureDelay("https://vpn.example/health/") >= 0L;
                    } catch (Exception expected) {
                        tunnelReached = false;
                    }
                    // Expected to succeed exactly for variants 1 and 2.
                    check(tunnelReached == (variant != 0),
                            "old selective fails; fixed selective and full probe succeed");
                    check((vpn.accepted.get() > 0) == (variant != 0),
                            "probe reached VPN-tag outbound exactly when expected");
                    // The Relay counts as rejected every CONNECT other than its single allowed
                    // host on port 443, so zero means the core requested nothing else through it.
                    check(vpn.rejected.get() == 0,
                            "only exact HTTPS control destination requested");
                } finally {
                    // Stopped in finally so a failed check does not leave the core running into
                    // the next variant or past run.
                    core.stopLoop();
                }
            }
        }
        return checks;
    }

    /** Minimal RFC 1928 CONNECT relay local to this process. */
    private static final class Relay implements AutoCloseable {
        /**
         * Ephemeral port with backlog 4; field initializers run before the constructor body starts
         * the acceptor, so the listener already exists when the thread reads it.
         */
        final ServerSocket listener = new ServerSocket(0, 4, InetAddress.getByName(""));
        /**
         * Written by worker threads and read by the test thread, hence atomic.
         */
        final AtomicInteger accepted = new AtomicInteger();
        final AtomicInteger rejected = new AtomicInteger();
        /**
         * Every client and upstream socket is recorded so close can tear them down; the list is
         * synchronized because workers add while close iterates under its lock.
         */
        final List<Socket> sockets =
                Collections.synchronizedList(new ArrayList<Socket>());

        Relay() throws IOException {
            // Loops until the listener closes, when accept throws and the thread returns; each
            // client gets its own daemon worker so one stalled client does not block the rest.
            Thread acceptor = new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        Socket client = listener.accept();
                        sockets.add(client);
                        Thread worker = new Thread(() -> relay(client));
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException ignored) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        /**
         * Handles one SOCKS5 exchange: version 5 greeting, reply, then a request that must be
         * version 5 with command 1 (CONNECT); any other version or command returns without
         * touching either counter.
         */
        void relay(Socket client) {
            try (Socket incoming = client) {
                // 15 s read timeout, so a silent client ends the worker through the catch.
                incoming.setSoTimeout(15_000);
                DataInputStream in = new DataInputStream(incoming.getInputStream());
                OutputStream out = incoming.getOutputStream();
                if (in.readUnsignedByte() != 5) return;
                // Method-count byte followed by that many method bytes, read and discarded.
                in.readFully(new byte[in.readUnsignedByte()]);
                out.write(new byte[] {});
                out.flush();
                if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 1) return;
                // Reserved byte, discarded.
                in.readUnsignedByte();
                final int addressType = in.readUnsignedByte();
                final String host;
                // Type 3 is a length-prefixed name; otherwise type 1 reads 4 address bytes and any
                // other type reads 16.
                if (addressType == 3) {
                    final byte[] raw = new byte[in.readUnsignedByte()];
                    in.readFully(raw);
                    host = new String(raw, StandardCharsets.US_ASCII);
                } else {
                    byte[] raw = new byte[addressType == 1 ? 4 : 16];
                    in.readFully(raw);
                    host = InetAddress.getByAddress(raw).getHostAddress();
                }
                // Two-byte big-endian port, as readUnsignedShort reads it.
                final int port = in.readUnsignedShort();
                // Anything but the one allowed host on port 443 is counted and dropped before any
                // upstream connection is opened.
                if (!"".equals(host) || port != 443) {
                    rejected.incrementAndGet();
                    return;
                }
                accepted.incrementAndGet();
                // NO_PROXY makes the upstream dial go out directly rather than through a
                // configured proxy; the connect below waits at most 5 s.
                try (Socket upstream = new Socket(Proxy.NO_PROXY)) {
                    sockets.add(upstream);
                    upstream.connect(new InetSocketAddress(host, port), 5000);
                    upstream.setSoTimeout(15_000);
                    // The success reply is sent only after the upstream connect succeeds; a failed
                    // connect lands in the catch with accepted already counted.
                    out.write(new byte[] {});
                    out.flush();
                    // Client-to-upstream runs on its own thread while this thread copies
                    // upstream-to-client; after that ends, join waits at most 1 s before both
                    // sockets close.
                    Thread toUpstream = new Thread(() -> copy(incoming, upstream));
                    toUpstream.setDaemon(true);
                    toUpstream.start();
                    copy(upstream, incoming);
                    toUpstream.join(1_000L);
                }
            } catch (Exception ignored) {
                // Failures surface through the accepted/rejected counters.
            }
        }

        /**
         * Copies until EOF or error, flushing each chunk, then half-closes the target's output so
         * the peer sees EOF while the other direction can still drain.
         */
        static void copy(Socket source, Socket target) {
            try {
                byte[] buffer = new byte[8192];
                InputStream in = source.getInputStream();
                OutputStream out = target.getOutputStream();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
                // Normal close.
            } finally {
                try {
                    target.shutdownOutput();
                } catch (IOException ignored) {
                    // Already closed.
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the listener first ends the acceptor loop; closing each recorded socket then
            // makes blocked reads in workers throw so they exit.
            listener.close();
            synchronized (sockets) {
                for (Socket socket : sockets) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // Best effort.
                    }
                }
            }
        }
    }
}
