// A plain stand-in for the libv2ray binding of the Xray core (see the class comment below).
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for the libv2ray binding of the Xray core. From the config it keeps the first
 * VLESS server, which measureDelay only connects to, and answers DNS over TCP on each
 * dokodemo-door inbound from the JVM's resolver. The tunnel descriptor is left alone: no packets
 * pass through it.
 */
public final class CoreController {
    private final CoreCallbackHandler handler;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private volatile boolean running;
    private volatile String serverAddress;
    private volatile int serverPort;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /**
     * Never reads tunFd and keeps only the first vless outbound's first vnext server. Other
     * outbounds, routing rules and every inbound but dokodemo-door are ignored, whereas the Xray
     * core acts on the whole config.
     */
    public synchronized void startLoop(String config, int tunFd) throws Exception {
        JSONObject json = new JSONObject(config);
        JSONArray outbounds = json.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("no outbounds");
        String address = null;
        int port = 0;
        for (int i = 0; i < outbounds.length() && address == null; i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if (!"vless".equals(outbound.optString("protocol"))) continue;
            JSONObject server = outbound.getJSONObject("settings").getJSONArray("vnext")
                    .getJSONObject(0);
            address = server.getString("address");
            port = server.getInt("port");
        }
        JSONArray inbounds = json.optJSONArray("inbounds");
        try {
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                if (!"dokodemo-door".equals(inbound.optString("protocol"))) continue;
                // Listens on TCP only and answers DNS itself, reading no network setting. A
                // dokodemo-door inbound in the Xray core instead forwards the traffic it receives
                // to its configured destination.
                ServerSocket listener = new ServerSocket(inbound.getInt("port"), 8,
                        InetAddress.getByName(inbound.optString("listen", "0.0.0.0")));
                listeners.add(listener);
                Thread acceptor = new Thread(() -> accept(listener), "stand-in-core-dns");
                acceptor.setDaemon(true);
                acceptor.start();
                acceptors.add(acceptor);
            }
        } catch (Exception error) {
            close();
            throw error;
        }
        serverAddress = address;
        serverPort = port;
        running = true;
        handler.startup();
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        close();
        handler.shutdown();
    }

    public boolean getIsRunning() {
        return running;
    }

    /** Times a TCP connect to the kept server; the url is not fetched. */
    public long measureDelay(String url) throws Exception {
        String address = serverAddress;
        if (!running || address == null) return -1;
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, serverPort), 5_000);
        } catch (IOException unreachable) {
            return -1;
        }
        return (System.nanoTime() - started) / 1_000_000;
    }

    public void registerProcessFinder(ProcessFinder finder) {
    }

    private void close() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
        // A closed socket keeps listening until its blocked accept returns, so the stop waits
        // for that.
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(1_000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        acceptors.clear();
    }

    private static void accept(ServerSocket listener) {
        while (true) {
            Socket client;
            try {
                client = listener.accept();
            } catch (IOException closed) {
                return;
            }
            // An accept blocked at close can still take one connection; stopped means unanswered.
            if (listener.isClosed()) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
                return;
            }
            Thread worker = new Thread(() -> answer(client), "stand-in-core-dns-query");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** DNS over TCP: every message, both ways, has a 2-byte length before it. */
    private static void answer(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(10_000);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] query = new byte[input.readUnsignedShort()];
                input.readFully(query);
                byte[] reply = reply(query);
                output.writeShort(reply.length);
                output.write(reply);
                output.flush();
            }
        } catch (IOException | RuntimeException ended) {
            // End of stream, a timeout or a malformed query ends the connection.
        }
    }

    private static byte[] reply(byte[] query) throws IOException {
        StringBuilder name = new StringBuilder();
        int offset = 12;
        for (int length; (length = query[offset++] & 0xFF) != 0; offset += length) {
            if (name.length() > 0) name.append('.');
            name.append(new String(query, offset, length, StandardCharsets.US_ASCII));
        }
        // The question ends after its type and class.
        int questionEnd = offset + 4;
        if (questionEnd > query.length) throw new IOException();
        byte[] address = null;
        try {
            for (InetAddress candidate : InetAddress.getAllByName(name.toString())) {
                if (candidate instanceof Inet4Address) {
                    address = candidate.getAddress();
                    break;
                }
            }
        } catch (IOException unresolved) {
            // Answered as NXDOMAIN below.
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        reply.write(query, 0, 2);
        // QR and RA set, RD echoed, RCODE 0 or 3 (NXDOMAIN).
        reply.writeShort(0x8080 | (query[2] & 0x01) << 8 | (address == null ? 3 : 0));
        reply.writeShort(1);
        reply.writeShort(address == null ? 0 : 1);
        reply.writeInt(0);
        reply.write(query, 12, questionEnd - 12);
        // Whatever type the question asks for, the answer is one IPv4 A record of class IN with
        // TTL 60, so an AAAA query also gets an A record. The core, forwarding the query, would
        // return whatever the upstream server answered.
        if (address != null) {
            // The answer's name points back at the question's name at offset 12.
            reply.writeShort(0xC00C);
            reply.writeShort(1);
            reply.writeShort(1);
            reply.writeInt(60);
            reply.writeShort(4);
            reply.write(address);
        }
        return bytes.toByteArray();
    }
}
