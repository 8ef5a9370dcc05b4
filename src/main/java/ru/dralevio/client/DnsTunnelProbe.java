/*
 * Sends one TCP DNS query for a random name to a local port and maps the outcome to a
 * ConnectionDiagnostics.Result. run owns one socket that close, callable from another thread,
 * shuts to abort it. Because run also calls close when it ends, each instance serves one run;
 * later runs return CANCELLED. query builds the message and valid parses the reply.
 */
package ru.dralevio.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

final class DnsTunnelProbe implements AutoCloseable {
    private volatile boolean closed;
    private final AtomicReference<Socket> active = new AtomicReference<>();

    /**
     * Binds an ephemeral loopback port and closes it at once, returning only the number.
     */
    static int availablePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    ConnectionDiagnostics.Result run(int localPort) {
        if (localPort < 1 || localPort > 65_535) return ConnectionDiagnostics.Result.DNS_ERROR;
        try (Socket socket = new Socket(Proxy.NO_PROXY)) {
            // closed is tested before and after publishing the socket, so a racing close is either
            // seen here or finds the socket in active and closes it.
            if (closed) return ConnectionDiagnostics.Result.CANCELLED;
            active.set(socket);
            if (closed) {
                socket.close();
                return ConnectionDiagnostics.Result.CANCELLED;
            }
            socket.connect(new InetSocketAddress("127.0.0.1", localPort), 500);
            socket.setSoTimeout(2_500);
            // A random 16-bit ID and a 64-bit nonce as 16 hex digits give each probe a fresh name.
            SecureRandom random = new SecureRandom();
            int transactionId = random.nextInt(0x1_0000);
            byte[] query = query(transactionId,
                    String.format(Locale.ROOT, "%016x", random.nextLong()));
            // DNS over TCP prefixes each message with a two-byte length; replies shorter than the
            // 12-byte header or over 4096 bytes are refused before reading.
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            output.writeShort(query.length);
            output.write(query);
            output.flush();
            DataInputStream input = new DataInputStream(socket.getInputStream());
            int replyLength = input.readUnsignedShort();
            if (replyLength < 12 || replyLength > 4_096) {
                return ConnectionDiagnostics.Result.DNS_ERROR;
            }
            byte[] reply = new byte[replyLength];
            input.readFully(reply);
            return valid(query, reply)
                    ? ConnectionDiagnostics.Result.OK
                    : ConnectionDiagnostics.Result.DNS_ERROR;
        } catch (Exception error) {
            // An error after close, such as a blocked read on a closed socket, counts as
            // cancellation; others are classified.
            return closed
                    ? ConnectionDiagnostics.Result.CANCELLED
                    : ConnectionDiagnostics.classify(error);
        } finally {
            close();
        }
    }

    /**
     * Builds a standard query: flags 0x0100 set recursion desired, one question, then
     * length-prefixed labels, a zero root byte, type A and class IN. With the 16-byte nonce label
     * and suffix labels of 9, 8 and 7 bytes, the name takes 45 bytes and the message 12 + 45 + 4 =
     * 61.
     */
    static byte[] query(int transactionId, String nonce) throws IOException {
        if (nonce == null || !nonce.matches("[a-f0-9]{16}")) {
            throw new IllegalArgumentException("Invalid DNS check nonce");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);
        writer.writeShort(transactionId);
        writer.writeShort(0x0100);
        writer.writeShort(1);
        writer.writeShort(0);
        writer.writeShort(0);
        writer.writeShort(0);
        for (String label : (nonce + ".dns-check.provider.example").split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            writer.writeByte(bytes.length);
            writer.write(bytes);
        }
        writer.writeByte(0);
        writer.writeShort(1);
        writer.writeShort(1);
        return output.toByteArray();
    }

    static boolean valid(byte[] query, byte[] reply) {
        try {
            // The reply must echo the ID, set the response bit, clear truncation, return NOERROR
            // or NXDOMAIN, carry one question, and repeat the query's question bytes; short arrays
            // throw in read16 and end as false.
            int answerCode = read16(reply, 2) & 0x0F;
            if (reply.length < query.length || read16(reply, 0) != read16(query, 0)
                    || (read16(reply, 2) & 0x8000) == 0
                    || (read16(reply, 2) & 0x0200) != 0
                    || (answerCode != 0 && answerCode != 3)
                    || read16(reply, 4) != 1) {
                return false;
            }
            for (int index = 12; index < query.length; index++) {
                if (reply[index] != query[index]) return false;
            }
            // For each answer a name ends at a zero byte or a two-byte pointer whose top bits are
            // 11; labels over 63 or over 127 per name fail, then 10 fixed bytes hold type, class,
            // TTL and data length.
            int offset = query.length;
            int answers = read16(reply, 6);
            boolean aRecord = false;
            for (int answer = 0; answer < answers; answer++) {
                for (int labels = 0; ; labels++) {
                    if (labels > 127 || offset >= reply.length) return false;
                    int length = reply[offset++] & 0xFF;
                    if (length == 0) break;
                    if ((length & 0xC0) == 0xC0) {
                        if (offset >= reply.length) return false;
                        offset++;
                        break;
                    }
                    if (length > 63 || offset + length > reply.length) return false;
                    offset += length;
                }
                if (offset + 10 > reply.length) return false;
                int type = read16(reply, offset);
                int clazz = read16(reply, offset + 2);
                int dataLength = read16(reply, offset + 8);
                offset += 10;
                if (offset + dataLength > reply.length) return false;
                if (type == 1 && clazz == 1 && dataLength == 4) aRecord = true;
                offset += dataLength;
            }
            // Passes on an IN A record with 4 data bytes or on NXDOMAIN; NOERROR without such a
            // record fails.
            return aRecord || answerCode == 3;
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    /**
     * Big-endian unsigned read; an out-of-range offset throws.
     */
    private static int read16(byte[] value, int offset) {
        return ((value[offset] & 0xFF) << 8) | (value[offset + 1] & 0xFF);
    }

    /**
     * Repeat calls are harmless: getAndSet gives the socket to one caller, and closing it unblocks
     * a connect or read in run.
     */
    @Override
    public void close() {
        closed = true;
        Socket socket = active.getAndSet(null);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
