/*
 * Runs a self-test of the tunnel core against a fake node on loopback, once with fragmentation off
 * and once with it on. Each pass builds a config for a synthetic subscription node aimed at a
 * local listening socket, turns the first inbound into a no-auth SOCKS listener and starts the
 * core. A background thread reads the TLS records the core sends to the fake node. Checks then
 * assert that the delay probe failed, the node saw a ClientHello, record sizes match the fragment
 * flag, and a second socket got no direct connection.
 */
package ru.dralevio.client;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONObject;

final class DebugTransportTests {
    /**
     * Static count of passed checks; run resets it and returns it.
     */
    static int checks;

    /**
     * Throws on the first failing condition, so the exception aborts run and only earlier passes
     * are counted.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
        checks++;
    }

    /**
     * On success each pass makes four checks, so the result is eight.
     */
    static int run(Context context) throws Exception {
        checks = 0;
        // The core environment is set up with the app files directory before any controller is
        // created.
        Libv2ray.initCoreEnv(context.getFilesDir().getAbsolutePath(), "");
        for (boolean fragment : new boolean[]{false, true}) {
            // Port 0 lets the OS pick free ports; both sockets are bound to loopback with a
            // backlog of 4.
            try (ServerSocket node = new ServerSocket(0, 4, java.net.InetAddress.getByName("127.0.0.1"));
                 ServerSocket direct = new ServerSocket(0, 4, java.net.InetAddress.getByName("127.0.0.1"))) {
                // The short direct timeout makes the accept below give up after 200 ms when
                // nothing connected.
                node.setSoTimeout(2500);
                direct.setSoTimeout(200);
                Subscription.Node subscriptionNode = new Subscription.Node(
                        "synthetic",
                        "127.0.0.1",
                        node.getLocalPort(),
                        "00000000-0000-4000-8000-000000000001",
                        "www.example.com",
                        "CQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
                        "ab12");
                JSONObject config = new JSONObject(TunnelConfig.create(
                        subscriptionNode, RoutingPolicy.full(), Collections.emptySet(), fragment));
                config.getJSONArray("inbounds").getJSONObject(0)
                        .put("protocol", "socks")
                        .put("listen", "127.0.0.1")
                        .put("port", 20560)
                        .put("settings", new JSONObject().put("auth", "noauth"));
                // These are atomics because the reader thread writes them and the test thread
                // reads them after join.
                AtomicInteger records = new AtomicInteger();
                AtomicInteger maxRecord = new AtomicInteger();
                AtomicInteger accepted = new AtomicInteger();
                // Accepts up to two connections on the fake node and counts the TLS handshake
                // records until the whole ClientHello has been received.
                Thread nodeReader = new Thread(() -> {
                    // An IOException, including an accept timeout, ends the thread.
                    for (int attempt = 0; attempt < 2; attempt++) {
                        try (Socket socket = node.accept()) {
                            accepted.incrementAndGet();
                            socket.setSoTimeout(2500);
                            DataInputStream input = new DataInputStream(socket.getInputStream());
                            int clientHelloLength = Integer.MAX_VALUE;
                            // clientHelloLength starts at MAX_VALUE so the loop keeps reading
                            // until the first record reveals the real length.
                            for (int seen = 0; seen < clientHelloLength; ) {
                                int contentType = input.readUnsignedByte();
                                // The record version field is skipped.
                                input.readUnsignedShort();
                                int length = input.readUnsignedShort();
                                // Reading stops on a non-handshake record or a length outside 4 to
                                // 16384, the TLS plaintext record limit.
                                if (contentType != 0x16 || length < 4 || length > 16_384) break;
                                byte[] hello = new byte[length];
                                input.readFully(hello);
                                records.incrementAndGet();
                                maxRecord.accumulateAndGet(length, Math::max);
                                // The first record begins with the handshake header, and type 1 is
                                // ClientHello; bytes 01 00 01 FC give 4 + 508 = 512 bytes in
                                // total.
                                if (seen == 0) {
                                    if (hello[0] != 0x01) break;
                                    // Handshake header length plus the 24-bit message length
                                    clientHelloLength = 4
                                            + ((hello[1] & 0xff) << 16)
                                            + ((hello[2] & 0xff) << 8)
                                            + (hello[3] & 0xff);
                                }
                                // Payload bytes add up across fragments, so the loop ends once the
                                // whole ClientHello has arrived.
                                seen += length;
                            }
                        } catch (IOException ignored) {
                            return;
                        }
                    }
                });
                // The daemon flag lets a blocked reader not keep the process alive.
                nodeReader.setDaemon(true);
                nodeReader.start();
                CoreController core = Libv2ray.newCoreController(new CoreCallbackHandler() {
                    @Override public long startup() { return 0; }
                    @Override public long shutdown() { return 0; }
                    @Override public long onEmitStatus(long code, String status) { return 0; }
                });
                try {
                    core.startLoop(config.toString(), -1);
                    boolean tunneled;
                    try {
                        // A non-negative delay counts as success through the tunnel; an exception
                        // counts as failure.
                        long delay = core.measureDelay(
                                "http://127.0.0.1:" + direct.getLocalPort() + "/synthetic-no-direct");
                        tunneled = delay >= 0;
                    } catch (Exception expected) {
                        tunneled = false;
                    }
                    check(!tunneled, "failed Reality handshake is not success");
                    // Waits up to 3 s for the reader before the counters are read.
                    nodeReader.join(3000);
                    check(accepted.get() > 0 && records.get() > 0, "outer node receives ClientHello");
                    // With fragmenting, every record must be at most 200 bytes and there must be
                    // more records than connections; for example, one connection with three
                    // records passes.
                    if (fragment) check(maxRecord.get() <= 200 && records.get() > accepted.get(), "fragment affects outer TLS records only");
                    else check(maxRecord.get() > 200, "fragment affects outer TLS records only");
                    boolean directAccepted;
                    try {
                        Socket leaked = direct.accept();
                        directAccepted = true;
                        leaked.close();
                    } catch (SocketTimeoutException expected) {
                        directAccepted = false;
                    }
                    check(!directAccepted, "failed transport never connects directly to application destination");
                } finally {
                    // Closing node unblocks a pending accept so the final join can return.
                    core.stopLoop();
                    node.close();
                    nodeReader.join(3000);
                }
            }
        }
        return checks;
    }
}
