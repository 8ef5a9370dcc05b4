/*
 * Finds a VPN network and fetches an exit-check response over it. When that response contains an
 * expected marker, it downloads a fixed-size payload and compares the payload's SHA-256 with a
 * constant, mapping the outcome to a ConnectionDiagnostics.Result. Requests go through get, which
 * records the open connection in active so that close, possibly called from another thread, can
 * disconnect it. The closed flag stops both new requests and reads already in progress. run calls
 * close in its finally block, so any later get on the same instance throws. Failures are passed to
 * classifyFailure.
 */
package ru.dralevio.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Checks that a known payload downloads intact over the VPN network. */
final class VpnDataPlaneProbe implements AutoCloseable {
    private static final String EXIT_URL = "https://service.example/connection-check/exit/";
    private static final String PAYLOAD_URL = "https://service.example/connection-check/payload/";
    private static final int PAYLOAD_BYTES = 256 * 1024;
    private static final String PAYLOAD_SHA256 =
            "ed1ef1c1f0316b773749a958c52051fdef7ab898142ed1220d888351a8de7da7";

    private final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
    private volatile boolean closed;

    /** Applies the Android 8 owner-exclusion caveat only when the exit marker never passed. */
    static ConnectionDiagnostics.Result classifyFailure(int sdk, boolean ownerExcluded,
            boolean exitMarkerConfirmed, Exception error) {
        // Permission errors mean the probe could not run, not that DNS or HTTP is broken.
        for (Throwable c = error; c != null; c = c.getCause()) {
            if (c instanceof SecurityException) return ConnectionDiagnostics.Result.NOT_RUN;
            if (c instanceof ErrnoException) {
                // EPERM or EACCES from a system call means the socket operation was refused.
                int errno = ((ErrnoException) c).errno;
                if (errno == OsConstants.EPERM || errno == OsConstants.EACCES)
                    return ConnectionDiagnostics.Result.NOT_RUN;
            }
            // Some socket errors carry the errno only in their message text, so it is matched by
            // name or by its standard description.
            if (c instanceof SocketException) {
                String text = c.getMessage();
                if (text != null && (text.contains("EPERM") || text.contains("EACCES")
                        || text.contains("Operation not permitted")
                        || text.contains("Permission denied")))
                    return ConnectionDiagnostics.Result.NOT_RUN;
            }
        }
        ConnectionDiagnostics.Result classified = ConnectionDiagnostics.classify(error);
        // Example: with sdk 26, ownerExcluded true, the marker not confirmed and a DNS_ERROR, the
        // result is NOT_RUN. The same error after the marker passed stays DNS_ERROR.
        if (sdk == Build.VERSION_CODES.O && ownerExcluded && !exitMarkerConfirmed
                && classified == ConnectionDiagnostics.Result.DNS_ERROR) {
            return ConnectionDiagnostics.Result.NOT_RUN;
        }
        return classified;
    }

    ConnectionDiagnostics.Result run(Context context) {
        boolean exitMarkerConfirmed = false;
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            Network network = null;
            // The first network with VPN transport is used. If there is none, the probe does not
            // run.
            for (Network candidate : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    network = candidate;
                    break;
                }
            }
            if (network == null) return ConnectionDiagnostics.Result.NOT_RUN;
            // Spaces are stripped so the marker matches whether or not the JSON has spaces around
            // the colon. The response is capped at 512 bytes.
            String exit = new String(get(network, EXIT_URL, 512), StandardCharsets.UTF_8).replace(" ", "");
            if (!exit.contains("\"browser_exit\":\"EXPECTED_EXIT\""))
                return ConnectionDiagnostics.Result.NOT_RUN;
            // This is set before the payload fetch, so later failures are not downgraded by the
            // API 26 rule.
            exitMarkerConfirmed = true;
            byte[] payload = get(network, PAYLOAD_URL, PAYLOAD_BYTES);
            // get caps reads at PAYLOAD_BYTES, so only a body of exactly full length goes on to
            // the hash check.
            if (payload.length != PAYLOAD_BYTES) return ConnectionDiagnostics.Result.HTTP_ERROR;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString().equals(PAYLOAD_SHA256)
                    ? ConnectionDiagnostics.Result.OK : ConnectionDiagnostics.Result.HTTP_ERROR;
        } catch (Exception error) {
            // ownerExcluded is passed as true here, so on API 26 the override depends only on the
            // marker and the error.
            return classifyFailure(Build.VERSION.SDK_INT, true,
                    exitMarkerConfirmed, error);
        } finally {
            close();
        }
    }

    private byte[] get(Network network, String url, int maxBytes) throws Exception {
        // closed is checked both before and after the connection is set up, so a close that races
        // with setup still ends this request.
        if (closed) throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(
                new URL(url), Proxy.NO_PROXY);
        // The connection is published in active so that close can disconnect it in the middle of a
        // request.
        active.set(connection);
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx response fails the 200 check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4500);
        connection.setReadTimeout(4500);
        connection.setRequestProperty("Connection", "close");
        // Identity encoding keeps the body byte-for-byte, so it can be compared with the expected
        // length and hash.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (closed) { connection.disconnect(); throw new IOException(); }
        try {
            int response = connection.getResponseCode();
            if (response != 200) throw new IOException();
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The limit is checked before writing. With maxBytes 512, a read that would
                    // take the total to 513 fails.
                    if (closed || output.size() + read > maxBytes) throw new IOException();
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // compareAndSet clears the slot only if close has not already taken this connection.
            active.compareAndSet(connection, null);
            connection.disconnect();
        }
    }

    @Override public void close() {
        closed = true;
        // getAndSet lets exactly one caller take the connection here. get also disconnects the
        // same connection in its own finally block.
        HttpURLConnection connection = active.getAndSet(null);
        if (connection != null) connection.disconnect();
    }
}
