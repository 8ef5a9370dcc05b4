/*
 * Runs a single-use download check. It opens a connection through the factory, asks for an
 * uncompressed, uncached, non-redirected body, streams it through SHA-256, and maps the outcome to
 * ConnectionDiagnostics.Result. close may be called from another thread to cancel; it marks the
 * probe closed and disconnects the active connection. run also calls close in finally, so a second
 * run returns CANCELLED.
 */
package ru.dralevio.client;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Downloads a fixed 256 KiB payload and verifies its size and SHA-256 hash. */
final class PayloadProbe implements AutoCloseable {
  static final int SIZE = 262_144;
  static final String SHA =
      "ed1ef1c1f0316b773749a958c52051fdef7ab898142ed1220d888351a8de7da7";

  interface Factory {
    HttpURLConnection open() throws Exception;
  }

  /**
   * Shared with close so another thread can disconnect a connection that is mid-request.
   */
  private final AtomicReference<HttpURLConnection> active = new AtomicReference<>();
  private final Factory factory;
  private final String expectedHash;
  private volatile boolean closed;

  PayloadProbe() {
    this(
        () ->
            (HttpURLConnection)
                new URL("https://payload.example/connection-check/payload/")
                    .openConnection(Proxy.NO_PROXY));
  }

  PayloadProbe(Factory factory) {
    this(factory, SHA);
  }

  PayloadProbe(Factory factory, String expectedHash) {
    this.factory = factory;
    this.expectedHash = expectedHash;
  }

  ConnectionDiagnostics.Result run() {
    try {
      if (closed) return ConnectionDiagnostics.Result.CANCELLED;
      HttpURLConnection connection = factory.open();
      active.set(connection);
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(5_000);
      // Identity encoding keeps the received bytes equal to the payload, so the size and the hash
      // are checked on raw content.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Connection", "close");
      // Checked again after opening, because close may have run before the connection was stored
      // in active.
      if (closed) {
        connection.disconnect();
        return ConnectionDiagnostics.Result.CANCELLED;
      }
      if (connection.getResponseCode() != 200
          || connection.getContentLengthLong() > SIZE) return ConnectionDiagnostics.Result.HTTP_ERROR;
      try (InputStream input = connection.getInputStream()) {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[4_096];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (closed) return ConnectionDiagnostics.Result.CANCELLED;
          // Stops as soon as the body would exceed 262144 bytes, for example a stream with one
          // extra byte, without hashing the excess.
          if (total + read > SIZE) return ConnectionDiagnostics.Result.HTTP_ERROR;
          digest.update(buffer, 0, read);
          total += read;
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
          // Formats each digest byte as two lowercase hex digits for comparison with expectedHash.
          actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return total == SIZE && expectedHash.equals(actual.toString())
            ? ConnectionDiagnostics.Result.OK
            : ConnectionDiagnostics.Result.HTTP_ERROR;
      }
    } catch (Exception cause) {
      // Exceptions caused by close disconnecting mid-read are reported as cancelled, not as
      // network errors.
      return closed
          ? ConnectionDiagnostics.Result.CANCELLED
          : ConnectionDiagnostics.classify(cause);
    } finally {
      close();
    }
  }

  @Override
  public void close() {
    closed = true;
    HttpURLConnection connection = active.getAndSet(null);
    if (connection != null) connection.disconnect();
  }
}
