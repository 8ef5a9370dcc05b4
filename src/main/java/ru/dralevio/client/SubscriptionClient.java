/*
 * Downloads a subscription over HTTPS with limits on status, size and time, then hands the body to
 * CandidateCatalog.parse when the content type is JSON, or to SubscriptionParser.parse otherwise.
 * The instance shares a closed flag, the one in-flight connection and a single timer thread across
 * calls. Only one fetch may run at a time, and a concurrent second call fails with NETWORK.
 * close() aborts the current request and shuts the timer down for good, so later fetches fail with
 * CANCELLED.
 */
package ru.dralevio.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

/** Small HTTPS client that downloads and parses a subscription. */
public final class SubscriptionClient implements AutoCloseable {
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * The connection of the fetch in progress, or null. close() reads it to disconnect.
     */
    private final AtomicReference<HttpsURLConnection> active = new AtomicReference<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final ConnectionFactory connections;

    /**
     * Lets the caller supply how connections are opened.
     */
    SubscriptionClient(ConnectionFactory connections) {
        this.connections = connections;
    }

    /** Disables system proxies; redirects are disabled and closing disconnects the active request. */
    public SubscriptionClient() {
        this(uri -> (HttpsURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY));
    }

    public Subscription fetch(String source) throws SubscriptionException {
        // URL validation runs before the closed check, so a bad URL is reported even on a closed
        // client.
        URI uri = SubscriptionParser.validateUrl(source);
        if (closed.get()) {
            throw new SubscriptionException(SubscriptionException.Code.CANCELLED);
        }
        HttpsURLConnection connection = null;
        ScheduledFuture<?> deadline = null;
        AtomicBoolean timedOut = new AtomicBoolean();
        try {
            connection = connections.open(uri);
            // A second concurrent fetch ends here. Its own connection is disconnected in finally,
            // but the slot stays with the first fetch because the clearing compareAndSet only
            // matches its owner.
            if (!active.compareAndSet(null, connection)) {
                throw new SubscriptionException(SubscriptionException.Code.NETWORK);
            }
            // Checked again after registering, in case close() ran between the first check and the
            // compareAndSet and missed this connection.
            if (closed.get()) {
                throw new SubscriptionException(SubscriptionException.Code.CANCELLED);
            }
            HttpsURLConnection current = connection;
            // A 20-second cap on the whole request, since the 15-second timeouts below apply to
            // each connect or read separately. Disconnecting makes a blocked read throw, which the
            // generic catch maps to NETWORK.
            deadline = timer.schedule(() -> {
                timedOut.set(true);
                current.disconnect();
            }, 20, TimeUnit.SECONDS);

            // With redirects off, any 3xx falls into the status-not-200 branch and yields
            // UNAVAILABLE.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Accept", "application/json, text/plain");
            connection.setRequestProperty("X-Dralevio-Catalog", "3");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "Dralevio-Android/0.10");

            int status = connection.getResponseCode();
            // Server errors, 429 and 408 map to NETWORK. Any other non-200, such as 404, maps to
            // UNAVAILABLE.
            if (status >= 500 || status == 429 || status == 408) {
                throw new SubscriptionException(SubscriptionException.Code.NETWORK);
            }
            if (status != 200) {
                throw new SubscriptionException(SubscriptionException.Code.UNAVAILABLE);
            }
            // An unknown length reports -1 and passes here. The read loop still enforces the same
            // cap.
            if (connection.getContentLengthLong() > 65536L) {
                throw new SubscriptionException(SubscriptionException.Code.BODY);
            }
            List<String> userInfo = new ArrayList<>();
            // The status line has a null key, and equalsIgnoreCase(null) is false, so it never
            // matches.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("subscription-userinfo".equalsIgnoreCase(header.getKey())) {
                    userInfo.addAll(header.getValue());
                }
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (closed.get() || Thread.currentThread().isInterrupted()) {
                        throw new SubscriptionException(SubscriptionException.Code.CANCELLED);
                    }
                    if (timedOut.get()) throw new SubscriptionException(SubscriptionException.Code.NETWORK);
                    // Rejects a chunk that would overflow: 63488 buffered plus 4096 read is 67584,
                    // over 65536, giving BODY. Exactly 65536 bytes is accepted.
                    if (body.size() + read > 65536) {
                        throw new SubscriptionException(SubscriptionException.Code.BODY);
                    }
                    body.write(buffer, 0, read);
                }
                // The deadline can fire after the last read returns, so the flag is checked again
                // before parsing.
                if (timedOut.get()) throw new SubscriptionException(SubscriptionException.Code.NETWORK);
                String contentType = connection.getContentType();
                // Parameters after ";" are dropped, so "application/json; charset=utf-8" still
                // selects the JSON path.
                if (contentType != null
                        && contentType.split(";", 2)[0].trim()
                        .equalsIgnoreCase("application/json")) {
                    Subscription catalog = CandidateCatalog.parse(body.toByteArray(), Instant.now());
                    // The catalog's expiry must match the one derived from the
                    // subscription-userinfo headers, otherwise the result is EXPIRY.
                    if (!catalog.expiresAt.equals(SubscriptionParser.parseExpiry(userInfo))) {
                        throw new SubscriptionException(SubscriptionException.Code.EXPIRY);
                    }
                    return catalog;
                }
                return SubscriptionParser.parse(body.toByteArray(), userInfo, Instant.now());
            }
        } catch (SubscriptionException failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new SubscriptionException(closed.get()
                    ? SubscriptionException.Code.CANCELLED
                    : SubscriptionException.Code.NETWORK);
        } finally {
            if (deadline != null) deadline.cancel(false);
            if (connection != null) {
                // Clears the slot only if it still holds this connection, so a rejected concurrent
                // call leaves the running fetch registered.
                active.compareAndSet(connection, null);
                connection.disconnect();
            }
        }
    }

    @Override
    public void close() {
        // The flag is set first so an in-flight read loop sees it after the disconnect.
        closed.set(true);
        HttpsURLConnection connection = active.getAndSet(null);
        if (connection != null) {
            connection.disconnect();
        }
        // shutdownNow is final: this instance schedules no further deadlines.
        timer.shutdownNow();
    }

    interface ConnectionFactory {
        HttpsURLConnection open(URI uri) throws Exception;
    }
}
