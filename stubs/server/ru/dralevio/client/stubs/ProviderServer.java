// Stand-in of the provider's HTTPS servers (subscriptions, the signed update manifest and its APK
// downloads, the diagnostics health check) for the tests: one HTTPS server on 127.0.0.1:443 with
// the self-signed certificate provider-server.p12 for the provider's names, which stubs/hosts
// sends here. The subscription is the paid service, so every link is unpaid (404) unless a test
// pays it with pay() or payCatalog(); nothing else pays one.
package ru.dralevio.client.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ProviderServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final byte[] HEALTH = "ok".getBytes(StandardCharsets.US_ASCII);

    private ProviderServer() {
    }

    /**
     * Starts the server once per JVM and makes HTTPS connections trust its certificate (the
     * default factory of HttpsURLConnection, which the app's connections use).
     */
    public static synchronized void start() {
        Map<String, Object> shared = shared();
        if (shared.containsKey("server")) return;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = ProviderServer.class.getResourceAsStream("provider-server.p12")) {
                store.load(input, PASSWORD);
            }
            // The first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own
            // fails there (its named groups ask Conscrypt for curves it lacks).
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", ProviderServer::answer);
            // Each exchange, its TLS handshake included, runs on a daemon thread of its own: a
            // client that opens a connection and sends nothing (e.g. one cancelled while
            // connecting, left in its pool) must not hold up every later request.
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "provider-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            shared.put("server", server);
        } catch (Exception e) {
            throw new IllegalStateException("provider stand-in did not start", e);
        }
    }

    /** Forgets every payment and the update offer. */
    public static void reset() {
        shared().keySet().removeIf(path -> path.startsWith("/"));
        releaseDownloads();
    }

    /** Holds every APK download before its answer until releaseDownloads(), so a test can act mid-download. */
    public static void holdDownloads() {
        shared().put("hold", new CountDownLatch(1));
    }

    public static void releaseDownloads() {
        Object hold = shared().remove("hold");
        if (hold != null) ((CountDownLatch) hold).countDown();
    }

    /** Pays the token until paidUntil: /sub/<token>/ answers the base64 of the URIs, one a line. */
    public static void pay(String token, Instant paidUntil, List<String> nodeUris) {
        subscription(token, paidUntil, "text/plain; charset=utf-8", Base64.getEncoder()
                .encode(String.join("\n", nodeUris).getBytes(StandardCharsets.UTF_8)));
    }

    /** Pays the token until paidUntil with a version 3 catalog of candidates, a JSON array. */
    public static void payCatalog(String token, Instant paidUntil, String candidates) {
        subscription(token, paidUntil, "application/json", ("{\"version\":3,\"expires_at\":"
                + paidUntil.getEpochSecond() + ",\"candidates\":" + candidates + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Offers the APK as the update: the manifest endpoint answers its signed envelope and
     * https://service.example/downloads/releases/App-<x.y>-Android-test.apk its bytes.
     */
    public static void offerUpdate(int versionCode, String version, String notes, byte[] apk) {
        try {
            String url = "https://service.example/downloads/releases/App-"
                    + version.replaceFirst("^([0-9]+\\.[0-9]+).*", "$1") + "-Android-test.apk";
            JsonObject payload = new JsonObject();
            payload.addProperty("schema", 1);
            payload.addProperty("platform", "android");
            payload.addProperty("version_code", versionCode);
            payload.addProperty("version", version);
            payload.addProperty("url", url);
            payload.addProperty("size", apk.length);
            payload.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
            payload.addProperty("min_os", 26);
            payload.addProperty("notes", notes);
            byte[] signed = payload.toString().getBytes(StandardCharsets.UTF_8);
            String key;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    ProviderServer.class.getResourceAsStream("update-signing-key.txt"), StandardCharsets.US_ASCII))) {
                key = reader.lines().filter(line -> !line.startsWith("#")).collect(Collectors.joining()).trim();
            }
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
            signer.update(signed);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("payload", Base64.getEncoder().encodeToString(signed));
            envelope.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
            Map<String, Object> shared = shared();
            shared.keySet().removeIf(path -> path.startsWith("/downloads/"));
            shared.put(URI.create(url).getPath(), new Object[] {"application/vnd.android.package-archive", null, apk});
            shared.put("/api/client-updates/android/", new Object[] {"application/json", null,
                    envelope.toString().getBytes(StandardCharsets.UTF_8)});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void subscription(String token, Instant paidUntil, String type, byte[] body) {
        shared().put("/sub/" + token + "/", new Object[] {type,
                "upload=0; download=0; total=0; expire=" + paidUntil.getEpochSecond(), body});
    }

    // One server answers every name, so the path alone picks the answer.
    private static void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Object hold = path.startsWith("/downloads/") ? shared().get("hold") : null;
            if (hold != null) {
                try {
                    if (!((CountDownLatch) hold).await(30, TimeUnit.SECONDS)) return;
                } catch (InterruptedException stopped) {
                    return;
                }
            }
            Object[] found = !"GET".equals(exchange.getRequestMethod()) ? null
                    : "/health/".equals(path) ? new Object[] {"text/plain", null, HEALTH}
                    : (Object[]) shared().get(path);
            if (found == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", (String) found[0]);
            if (found[1] != null) exchange.getResponseHeaders().set("subscription-userinfo", (String) found[1]);
            byte[] body = (byte[]) found[2];
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * Robolectric loads this class again in every sandbox (another @Config, another class
     * loader), while port 443 and HttpsURLConnection's default are one per JVM: the server and
     * its answers live where every copy finds them, in JDK types only.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent(
                ProviderServer.class.getName(), name -> new ConcurrentHashMap<String, Object>());
    }
}
