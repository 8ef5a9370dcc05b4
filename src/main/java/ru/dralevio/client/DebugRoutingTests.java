/*
 * Runs an on-device routing self-test and returns how many assertions passed. It first builds a
 * tunnel config for both transport modes and for the full policy plus each catalog service,
 * rewrites the first inbound into a local SOCKS listener, and starts and stops the native core on
 * each one. Owner-based blocking is then checked with TCP and UDP echoes sent through that
 * listener. Next it drives MainActivity through reflection on its private fields, checking that
 * switch changes persist in RoutingStore and TransportStore and that synthetic TunnelSession
 * states change the UI, and it writes diagnostics and screenshots to app-private files. The saved
 * stores are restored at the end. run must be called off the main thread, because it blocks in
 * startActivitySync and runOnMainSync.
 */
package ru.dralevio.client;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import libv2ray.Libv2ray;

final class DebugRoutingTests {
    /**
     * Count of passed assertions since run last reset it; a failed check does not increment it.
     */
    static int checks;

    /**
     * A false value throws AssertionError at once, so the first failure aborts run and the count
     * only reflects checks that passed.
     */
    static void check(boolean value, String message) {
        if (!value) throw new AssertionError(message);
        checks++;
    }

    /**
     * getDeclaredField only sees fields declared directly on MainActivity, not inherited ones, and
     * f.get throws if activity is not a MainActivity.
     */
    static Object field(Activity activity, String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    static int run(Instrumentation instrumentation, Context context) throws Exception {
        // Reset first, so the returned count covers only this run.
        checks = 0;
        // Later steps publish synthetic session states and bind the SOCKS port, so no real tunnel
        // may be active when the test starts.
        check(!TunnelSession.current().active(), "inactive fixture");
        String raw = "";
        // The raw subscription is Base64-encoded before parsing, and the first parsed node is
        // reused for every config below; parsing that yields no node fails here with an index
        // error.
        Subscription.Node node = SubscriptionParser.parse(Base64.getEncoder().encode(raw.getBytes(StandardCharsets.UTF_8)),
                Arrays.asList("expire=2000000000"), Instant.parse(""))
                .nodes.get(0);
        // The single table row has local port field CAFE, which is 0xcafe (51966), and 10234 in
        // its uid column, so a lookup for port 0xcafe with the given remote endpoint must resolve
        // to uid 10234.
        check(ProcUidLookup.match(Collections.singletonList(
                "0: 00000000000000000000000000000000:CAFE 00000000000000000000000000000000:0000 07 0:0 0:0 0 10234 0 0"),
                "", 0xcafe, "4.3.2.1", 123, true) == 10234L,
                "Android IPv6 wildcard UDP owner");
        // The core environment is initialised once, before any controller is created in the loops
        // below or in checkUnknownOwner.
        Libv2ray.initCoreEnv(context.getFilesDir().getAbsolutePath(), "");
        for (boolean compatibility : new boolean[] {false, true}) {
        // Ordinal -1 stands for the full policy and every other value selects one service, so each
        // mode tries SERVICES.length + 1 policies.
        for (int ordinal = -1; ordinal < RoutingCatalog.SERVICES.length; ordinal++) {
            RoutingPolicy policy = ordinal < 0 ? RoutingPolicy.full()
                    : RoutingPolicy.selected(Set.of(RoutingCatalog.SERVICES[ordinal].id));
            org.json.JSONObject config = new org.json.JSONObject(TunnelConfig.create(node,
                    policy, Collections.singleton("12345"), compatibility));
            // The first inbound becomes a no-auth SOCKS listener on 20560 with UDP enabled, so the
            // core can run inside the test process while the rest of the generated config stays as
            // built.
            org.json.JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
            inbound.put("protocol", "socks");
            inbound.put("listen", "");
            inbound.put("port", 20560);
            inbound.put("settings", new org.json.JSONObject().put("auth", "noauth").put("udp", true));
            // The callbacks do nothing and return 0; only getIsRunning is used to judge the
            // outcome.
            libv2ray.CoreController core = Libv2ray.newCoreController(new libv2ray.CoreCallbackHandler() {
                @Override public long startup() { return 0; }
                @Override public long shutdown() { return 0; }
                @Override public long onEmitStatus(long status, String message) { return 0; }
            });
            try {
                core.startLoop(config.toString(), -1);
                check(core.getIsRunning(), "native config accepted");
            } finally {
                // Stopping in finally frees port 20560 even after a failed check, because the next
                // iteration and checkUnknownOwner bind the same port.
                core.stopLoop();
            }
            check(!core.getIsRunning(), "native cleanup");
        }
        }
        checkUnknownOwner(instrumentation, context, node);

        // Both stores are snapshotted here so the outer finally can put back whatever the device
        // had before the test.
        RoutingStore store = new RoutingStore(context);
        RoutingPolicy before = store.read();
        TransportStore transport = new TransportStore(context);
        boolean transportBefore = transport.compatibility();
        // Compatibility is forced off so the UI fixture can check that its switch starts
        // unchecked.
        transport.save(false);
        Activity activity = null;
        try {
            // Saving the full policy makes the full switch start checked, which the control-count
            // check expects.
            check(store.save(RoutingPolicy.full()), "store full");
            // NEW_TASK is needed to start from a non-activity context, and CLEAR_TASK drops any
            // earlier instance so the new activity reads the freshly saved stores.
            Intent intent = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity = instrumentation.startActivitySync(intent);
            instrumentation.waitForIdleSync();
            // Extra settle time after idle before the UI state is inspected.
            Thread.sleep(1000);
            Activity opened = activity;
            // A catch (Exception) block does not catch AssertionError, so a failing check keeps
            // its own message, while reflection and IO exceptions turn into a generic
            // AssertionError.
            instrumentation.runOnMainSync(() -> {
                try {
                    check(((EditText) field(opened, "link")).length() == 0, "empty access fixture");
                    Switch full = (Switch) field(opened, "fullSwitch");
                    Switch compatibility = (Switch) field(opened, "compatibilitySwitch");
                    check(!compatibility.isChecked(), "compatibility initially off");
                    // The check that follows relies on the switch listener saving to
                    // TransportStore synchronously.
                    compatibility.setChecked(true);
                    check(transport.compatibility(), "compatibility selection persists");
                    @SuppressWarnings("unchecked") Map<String, Switch> controls =
                            (Map<String, Switch>) field(opened, "serviceSwitches");
                    // The five service switches plus the full switch make up the six controls
                    // named in the message.
                    check(full.isChecked() && controls.size() == 5, "six controls");
                    controls.get("youtube").setChecked(true);
                    check(!full.isChecked() && store.read().services.contains("youtube"),
                            "service selection persists and clears full");
                    controls.get("telegram").setChecked(true);
                    check(store.read().services.size() == 2, "multiple services");
                    // Turning full on must empty the stored services and uncheck every service
                    // switch, which the loop below confirms.
                    full.setChecked(true);
                    check(store.read().full && store.read().services.isEmpty(), "full clears all");
                    for (Switch control : controls.values()) {
                        check(!control.isChecked(), "UI service cleared");
                    }
                    // With full off and no services, nothing is selected and the stored policy
                    // must refuse to connect.
                    full.setChecked(false);
                    check(!store.read().canConnect(), "all off persisted");
                    // A valid subscription with the test node is injected so that routing alone is
                    // left as the reason connect is disabled; it is cleared again afterwards.
                    Field subscriptionField = MainActivity.class.getDeclaredField("subscription");
                    subscriptionField.setAccessible(true);
                    subscriptionField.set(opened, new Subscription(Instant.ofEpochSecond(2000000000L),
                            Collections.singletonList(node)));
                    // updateActions is private and is called reflectively to refresh button and
                    // switch states after each published session state.
                    Method updateActions = MainActivity.class.getDeclaredMethod("updateActions");
                    updateActions.setAccessible(true);
                    updateActions.invoke(opened);
                    check(!((Button) field(opened, "connect")).isEnabled(), "all off prevents connection for a valid subscription");
                    subscriptionField.set(opened, null);

                    // With discord selected and a RUNNING state published, routing and transport
                    // switches must still be editable and the title must show the checking text.
                    controls.get("discord").setChecked(true);
                    TunnelSession.publish(TunnelSession.State.RUNNING, "Synthetic active state", null);
                    updateActions.invoke(opened);
                    check(full.isEnabled() && controls.get("discord").isEnabled(),
                            "active policy controls can be changed");
                    check(compatibility.isEnabled(), "active transport can be changed");
                    compatibility.setChecked(false);
                    check(!compatibility.isChecked() && !transport.compatibility(),
                            "active transport change persists");
                    check(((TextView) field(opened, "heroTitle")).getText().toString()
                            .equals("Проверяем связь"), "running is checking");
                    TunnelSession.publish(TunnelSession.State.STARTING, "Synthetic starting", null);
                    updateActions.invoke(opened);
                    check(((TextView) field(opened, "stateChip")).getText().toString()
                            .contains(""), "starting differs from probing");
                    // Each probe gets its own result, website OK, server OK and tunnel TIMEOUT, so
                    // the copied report can be checked for independent values under the DEGRADED
                    // state.
                    ConnectionDiagnostics diagnostics = ConnectionDiagnostics.begin(true);
                    diagnostics.website.set(ConnectionDiagnostics.Result.OK);
                    diagnostics.server.set(ConnectionDiagnostics.Result.OK);
                    diagnostics.tunnel.set(ConnectionDiagnostics.Result.TIMEOUT);
                    TunnelSession.publish(TunnelSession.State.DEGRADED,
                            "Туннель активен. Проверка связи не завершилась за 12 секунд.", null);
                    updateActions.invoke(opened);
                    check(((TextView) field(opened, "heroTitle")).getText().toString()
                            .equals("Туннель активен"), "degraded no indefinite connecting");
                    check(((Button) field(opened, "connect")).getText().toString()
                            .equals("") && ((Button) field(opened, "connect")).isEnabled(),
                            "degraded can disconnect");
                    ((Button) field(opened, "copyDiagnostics")).performClick();
                    // The clipboard text must map website to site_https_direct, server to
                    // node_tcp_direct and tunnel to tunnel_https, and include the state name.
                    String copied = context.getSystemService(ClipboardManager.class)
                            .getPrimaryClip().getItemAt(0).getText().toString();
                    check(copied.contains("site_https_direct=OK")
                            && copied.contains("node_tcp_direct=OK")
                            && copied.contains("tunnel_https=TIMEOUT")
                            && copied.contains("DEGRADED"), "copy has independent diagnostic results");
                    // The report must not include a URL scheme or the node id.
                    check(!copied.contains("https:") && !copied.contains("") && !copied.contains(node.id),
                            "copied diagnostics omit endpoints and credentials");
                    // The report is kept in app-private storage for later inspection.
                    try (FileOutputStream saved = context.openFileOutput("qa-diagnostics.txt",
                            Context.MODE_PRIVATE)) {
                        saved.write(copied.getBytes(StandardCharsets.UTF_8));
                    }
                    View decorView = opened.getWindow().getDecorView();
                    // createBitmap throws on a zero width or height, so the decor view must
                    // already be laid out; PNG ignores the quality value of 100.
                    Bitmap shot = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    decorView.draw(new Canvas(shot));
                    try (FileOutputStream out = context.openFileOutput("qa-degraded-ui.png", Context.MODE_PRIVATE)) {
                        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    // Recycling frees the pixel memory at once instead of waiting for collection.
                    shot.recycle();
                    // After this sequence discord should be the only stored service and
                    // compatibility on, which is what the reopen checks expect.
                    full.setChecked(true);
                    check(store.read().full, "active full toggle persists");
                    controls.get("discord").setChecked(true);
                    compatibility.setChecked(true);
                    // A STOPPED state must also leave policy controls editable.
                    TunnelSession.publish(TunnelSession.State.STOPPED, "Synthetic stopped", null);
                    updateActions.invoke(opened);
                    check(controls.get("discord").isEnabled(), "stopped policy can be changed");
                    // Finishing before the relaunch ensures the next instance is built only from
                    // persisted stores.
                    opened.finish();
                } catch (Exception e) {
                    throw new AssertionError("UI fixture failed");
                }
            });
            instrumentation.waitForIdleSync();
            // No CLEAR_TASK is used here, since the previous instance has already finished.
            activity = instrumentation.startActivitySync(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            instrumentation.waitForIdleSync();
            Thread.sleep(500);
            Activity restored = activity;
            instrumentation.runOnMainSync(() -> {
                try {
                    // The reopened activity's private routing field must hold exactly the discord
                    // selection.
                    check(((RoutingPolicy) field(restored, "routing")).services.equals(Set.of("discord")),
                            "selection survives activity close");
                    check(((Switch) field(restored, "compatibilitySwitch")).isChecked(),
                            "transport survives activity close");
                    // The first content child is assumed to be a ScrollView; drawing its child
                    // captures the full scrollable height, not just the visible part.
                    ScrollView scroll = (ScrollView) ((ViewGroup) restored.findViewById(android.R.id.content)).getChildAt(0);
                    View content = scroll.getChildAt(0);
                    Bitmap shot = Bitmap.createBitmap(content.getWidth(), content.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    content.draw(new Canvas(shot));
                    try (FileOutputStream out = context.openFileOutput("qa-routing-ui.png", Context.MODE_PRIVATE)) {
                        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    shot.recycle();
                } catch (Exception e) {
                    throw new AssertionError("UI reopen failed");
                }
            });
        } finally {
            // Whichever activity was started last is finished, and both stores are restored even
            // when a check failed.
            if (activity != null) {
                Activity closing = activity;
                instrumentation.runOnMainSync(closing::finish);
            }
            store.save(before);
            transport.save(transportBefore);
        }
        return checks;
    }

    /**
     * Covers all four combinations of transport mode and known or unknown owner, using a config
     * that selects only whatsapp and the same SOCKS inbound rewrite as run. A TCP echo and a UDP
     * echo must both pass through exactly when the owner is known.
     */
    private static void checkUnknownOwner(Instrumentation instrumentation,
                                          Context context, Subscription.Node node) throws Exception {
        for (boolean compatibility : new boolean[] {false, true})
        for (boolean known : new boolean[] {true, false}) {
            String rawConfig = TunnelConfig.create(node, RoutingPolicy.selected(Collections.singleton("whatsapp")),
                    Collections.singleton("12345"), compatibility);
            org.json.JSONObject config = new org.json.JSONObject(rawConfig);
            org.json.JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
            inbound.put("protocol", "socks");
            inbound.put("listen", "");
            inbound.put("port", 20560);
            inbound.put("settings", new org.json.JSONObject().put("auth", "noauth").put("udp", true));
            libv2ray.CoreController core = Libv2ray.newCoreController(new libv2ray.CoreCallbackHandler() {
                @Override public long startup() { return 0; }
                @Override public long shutdown() { return 0; }
                @Override public long onEmitStatus(long status, String message) { return 0; }
            });
            // Every connection is attributed to one fixed owner uid, known or unknown to the routing config.
            core.registerProcessFinder((networkId, source, sourcePort, destination, destinationPort) ->
                    known ? AndroidProcessFinder.OTHER_UID : AndroidProcessFinder.UNKNOWN_UID);
            InetAddress loopback = InetAddress.getByName("");
            // Port 0 gives an ephemeral port, and the 2000 ms accept timeout stops the responder
            // from hanging when the core blocks the connection.
            try (ServerSocket echo = new ServerSocket(0, 1, loopback)) {
                echo.setSoTimeout(2000);
                // The responder echoes one byte and swallows every error, including an accept
                // timeout.
                Thread responder = new Thread(() -> {
                    try (Socket socket = echo.accept()) {
                        socket.setSoTimeout(2000);
                        int value = socket.getInputStream().read();
                        socket.getOutputStream().write(value);
                    } catch (Exception ignored) {}
                });
                responder.start();
                try {
                    core.startLoop(config.toString(), -1);
                    boolean tcpDirect;
                    // Any IOException, whether during the SOCKS handshake, the connect or the
                    // read, counts as blocked.
                    try (Socket client = new Socket(new Proxy(Proxy.Type.SOCKS,
                            new InetSocketAddress("", 20560)))) {
                        client.setSoTimeout(1500);
                        client.connect(new InetSocketAddress("", echo.getLocalPort()), 1500);
                        client.getOutputStream().write(77);
                        // read returns -1 on a closed stream, so only a real echo of 77 counts as
                        // direct.
                        tcpDirect = client.getInputStream().read() == 77;
                    } catch (IOException blocked) {
                        tcpDirect = false;
                    }
                    check(tcpDirect == known, "unknown owner blocked, known other direct");
                    check(udpEchoThroughSocks() == known, "unknown UDP owner blocked, known other UDP direct");
                } finally {
                    core.stopLoop();
                    // The 2500 ms join outlasts the 2000 ms accept timeout, so the responder has
                    // normally exited by then.
                    responder.join(2500);
                }
            }
        }
    }

    /**
     * Runs a SOCKS5 UDP ASSOCIATE over a TCP control connection to port 20560, sends one datagram
     * to the relay port from the reply and reports whether an echo comes back. Every IO failure
     * returns false.
     */
    private static boolean udpEchoThroughSocks() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName(""));
             Socket control = new Socket("", 20560);
             DatagramSocket client = new DatagramSocket()) {
            // Short timeouts keep a blocked path from stalling the test; the client waits 1200 ms
            // for a reply.
            echo.setSoTimeout(2000);
            client.setSoTimeout(1200);
            control.setSoTimeout(1200);
            Thread responder = new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[128], 128);
                    echo.receive(packet);
                    echo.send(packet);
                } catch (Exception ignored) {}
            });
            responder.start();
            try {
                DataInputStream in = new DataInputStream(control.getInputStream());
                OutputStream out = control.getOutputStream();
                out.write(new byte[] {});
                out.flush();
                // The server must answer with version 5 and method 0 (no authentication), or the
                // association is treated as failed.
                if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) return false;
                out.write(new byte[] {});
                out.flush();
                // An IPv4 SOCKS5 reply is exactly 10 bytes: version, status, reserved, address
                // type, 4 address bytes and 2 port bytes.
                byte[] reply = new byte[10];
                in.readFully(reply);
                // reply[1] 0 means success and reply[3] 1 means an IPv4 address, which fixes the
                // port at bytes 8 and 9.
                if (reply[1] != 0 || reply[3] != 1) return false;
                // The port is big-endian, for example bytes 0x4E and 0x20 give 20000; masking with
                // 0xff undoes Java's signed bytes.
                int udpPort = ((reply[8] & 0xff) << 8) | (reply[9] & 0xff);
                int echoPort = echo.getLocalPort();
                byte[] probe = new byte[] {};
                client.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(""), udpPort));
                DatagramPacket response = new DatagramPacket(new byte[128], 128);
                client.receive(response);
                // A relayed reply carries the SOCKS UDP header before its payload, so it must be
                // longer than 10 bytes and end with the echoed byte 77.
                return response.getLength() > 10 && response.getData()[response.getLength() - 1] == 77;
            } catch (IOException blocked) {
                return false;
            } finally {
                // Closing the echo socket unblocks a pending receive, so the join can return
                // before its 2500 ms limit.
                echo.close();
                responder.join(2500);
            }
        }
    }

}
