/*
 * Drives the VPN service end to end under Robolectric: ProviderServer is paid for a token with
 * vless node URIs, the activity imports the link and connects through the notification and VPN
 * consent prompts, and the test itself builds the service from the start intent the activity
 * queued. Later service intents are taken from the application's started-service queue and handed
 * by deliver to that same service instance, so each reconfigure, next-route or stop step happens
 * exactly when the test chooses. Nodes are local ServerSockets, and waits poll diagnostics and the
 * session state while pumping the main looper. The last tests drive the selector, network and
 * routing policy classes directly.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import ru.dralevio.client.stubs.AndroidKeyStoreProvider;
import ru.dralevio.client.stubs.ProviderServer;
import ru.dralevio.client.stubs.ShadowVpnServiceBuilder;

/** Connect, disconnect, next route, live routing, mode and network change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class DralevioServiceTest {
    private static final String TOKEN = "ConnectToken_0123456789abcdefghijklmnopqrs";
    private static final String LINK = "https://subscriptions.example/sub/" + TOKEN + "/";
    /**
     * The status label the screen shows once the tunnel is up; connect does not return until it
     * appears.
     */
    private static final String ACTIVE = "●  ТУННЕЛЬ АКТИВЕН";
    /**
     * Listening sockets that stand for nodes; reset closes them, and node uses their count as the
     * id suffix.
     */
    private final List<ServerSocket> nodes = new ArrayList<>();
    /**
     * Every service built in a test, destroyed in reset so no tunnel outlives its test.
     */
    private final List<ServiceController<DralevioService>> services = new ArrayList<>();
    private Application app;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    /**
     * The instance the latest start intent went to; deliver hands every later intent to it.
     */
    private DralevioService service;

    @Before
    public void start() {
        // Runs before each test, ahead of anything that seals access or fetches the subscription.
        AndroidKeyStoreProvider.install();
        ProviderServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void reset() throws Exception {
        // Services go first so the tunnel stops, then the screen, then the node sockets; the
        // static session is then cleared and republished as STOPPED so the next test does not see
        // this one's state.
        for (ServiceController<DralevioService> controller : services) controller.destroy();
        if (screen != null) screen.pause().stop().destroy();
        for (ServerSocket node : nodes) node.close();
        TunnelSession.clearPending();
        TunnelSession.publish(TunnelSession.State.STOPPED, "", null);
        ProviderServer.reset();
    }

    /** A node that listens (a ServerSocket), or with listening false a port nobody listens on. */
    private String node(String name, boolean listening) throws Exception {
        // Port 0 asks for a free ephemeral port on loopback, with a backlog of 50.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        // A listening node keeps its socket with a 15 s accept timeout, so a test's accept fails
        // instead of hanging; a down node's port is closed at once, so nothing answers on it.
        if (listening) { socket.setSoTimeout(15_000); nodes.add(socket); } else socket.close();
        // The id suffix is the count of listening nodes so far: for a dead, a live and another
        // live node it is 0, 1, 2, and nodes.get(0) is the second node.
        return "vless://00000000-0000-4000-8000-00000000000" + nodes.size() + "@127.0.0.1:" + port
                + "?security=reality&sni=sni.example&pbk=" + "P".repeat(43) + "&sid=ab12&type=tcp#" + name;
    }

    /** The first view of the screen that matches, walking the view tree. */
    private View find(Predicate<View> match) {
        // Returns null when nothing matches, so find also serves to test that a view is absent.
        return MainActivityTest.views(activity.getWindow().getDecorView(), View.class, new ArrayList<>())
                .stream().filter(match).findFirst().orElse(null);
    }

    private View find(String text) {
        return find(view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
    }

    private void click(String text) {
        View view = find(text);
        // The text doubles as the assertion message when no such view exists.
        assertNotNull(text, view);
        view.performClick();
    }

    /** Polls for up to 15 s, running the main looper (its clock too, so the screen ticks). */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out: " + what + " / " + TunnelSession.current().message);
            Thread.sleep(20);
            // Each round sleeps 20 ms of real time, then advances the main looper's clock by 50
            // ms, so delayed screen updates come due while the service works on its own threads; a
            // timeout reports the session's current message.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The latest run reached RUNNING with the node and DNS answering (data plane NOT_RUN here). */
    private static boolean running() {
        ConnectionDiagnostics.View view = ConnectionDiagnostics.snapshot();
        return view.session.state == TunnelSession.State.RUNNING && view.tunnel.last == ConnectionDiagnostics.Result.OK
                && view.dns.last == ConnectionDiagnostics.Result.OK && view.dataPlane.current == ConnectionDiagnostics.Result.NOT_RUN;
    }

    /** The next intent the app started with this action, skipping the guardian's keep-alives. */
    private Intent started(String action) {
        // Each call consumes the intents it reads, so skipped ones are gone and no intent is
        // returned twice; an empty queue ends in AssertionError.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (action.equals(intent.getAction())) return intent;
        throw new AssertionError("not started: " + action);
    }

    private void deliver(String action) {
        // The startId is one above the last startCommand id: right after connect there is one
        // controller, so the delivered intent gets 2.
        service.onStartCommand(started(action), 0, services.size() + 1);
    }

    /** Connecting as the user does it: the link pasted, connect tapped, notifications and VPN consent given. */
    private void connect(String... nodeUris) throws Exception {
        // Pays for 30 days with exactly the given node URIs, in their order.
        ProviderServer.pay(TOKEN, Instant.now().plus(30, ChronoUnit.DAYS), Arrays.asList(nodeUris));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        // The import button must be enabled before the link is typed in.
        await("access restored", () -> find("Добавить по ссылке").isEnabled());
        ((EditText) find(view -> view instanceof EditText)).setText(LINK);
        click("Добавить по ссылке");
        // The connect button appears only once the subscription has loaded.
        await("subscription loaded", () -> find("Подключиться") != null);
        click("Подключиться");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The notification permission is asked before VPN consent; granting it and replaying the
        // result makes the activity go on to the consent request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("VPN consent asked", consent);
        // A null prepare result makes later prepare calls report consent as already given,
        // matching the RESULT_OK returned next.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Robolectric does not run started services by itself, so the service is built from the
        // ACTION_START intent the activity queued, with startId 1.
        ServiceController<DralevioService> controller = Robolectric.buildService(DralevioService.class,
                started(DralevioService.ACTION_START)).create().startCommand(0, 1);
        services.add(controller);
        service = controller.get();
        // Both the diagnostics and the visible status label must agree before the test goes on.
        await("connected", () -> running() && find(ACTIVE) != null);
    }

    @Test
    public void connectReachesRunningWithNotification() throws Exception {
        connect(node("Узел", true));
        assertEquals(TunnelSession.State.RUNNING, TunnelSession.current().state);
        // Whole-internet routing yields the single default route, and the app's own package is
        // kept out of the tunnel.
        assertEquals(Arrays.asList("0.0.0.0/0"), ShadowVpnServiceBuilder.last.routes);
        assertEquals(Arrays.asList(app.getPackageName()), ShadowVpnServiceBuilder.last.disallowed);
        // Notification id 100 carries the session message as its text; its first action is the one
        // the next test uses to stop.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertEquals(TunnelSession.current().message, shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Отключить", shown.actions[0].title.toString());
        assertNotNull(find("Отключиться"));
    }

    @Test
    public void disconnectByButtonAndByNotification() throws Exception {
        connect(node("Узел", true));
        // Robolectric's createPipe is a temp file, so the builder's peer never sees EOF: the
        // service's own descriptor is watched instead.
        ParcelFileDescriptor tunnel = ReflectionHelpers.getField(service, "tunnel");
        // The button only queues ACTION_STOP; once deliver runs it the state is STOPPED at once,
        // while the descriptor closes shortly after.
        click("Отключиться");
        deliver(DralevioService.ACTION_STOP);
        assertEquals(TunnelSession.State.STOPPED, TunnelSession.current().state);
        // getFd throws IllegalStateException once the descriptor is closed, which is how the close
        // is detected.
        await("tunnel closed", () -> { try { tunnel.getFd(); return false; } catch (IllegalStateException closed) { return true; } });
        await("screen idle", () -> find("Подключиться") != null);

        // Consent and the notification permission are already held, so the tap goes straight to a
        // new start intent, run here with startId 2.
        click("Подключиться");
        ServiceController<DralevioService> again = Robolectric.buildService(DralevioService.class,
                started(DralevioService.ACTION_START)).create().startCommand(0, 2);
        services.add(again);
        service = again.get();
        await("connected again", DralevioServiceTest::running);
        ParcelFileDescriptor second = ReflectionHelpers.getField(service, "tunnel");
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        // Sending the action's PendingIntent queues the same stop intent the button does.
        shown.actions[0].actionIntent.send();
        deliver(DralevioService.ACTION_STOP);
        assertEquals(TunnelSession.State.STOPPED, TunnelSession.current().state);
        await("tunnel closed", () -> { try { second.getFd(); return false; } catch (IllegalStateException closed) { return true; } });
    }

    @Test
    public void downNodeIsSkippedAndNextRouteMovesOn() throws Exception {
        // The first node is down: the service fails it and moves to the second (nodes[0]) by itself.
        connect(node("Мёртвый", false), node("Второй", true), node("Третий", true));
        // accept blocks, up to the 15 s timeout, until the service dials the first listening node,
        // which proves it moved past the dead one without help.
        nodes.get(0).accept().close();
        assertTrue(ConnectionDiagnostics.snapshot().attempts.contains("attempt_1=standard/tcp:FAILED"));
        click("Сменить маршрут");
        deliver(DralevioService.ACTION_NEXT_ROUTE);
        nodes.get(1).accept().close(); // the third node is dialed now
        // The run must be RUNNING again, with the second attempt recorded as USER_NEXT.
        await("next route running", () -> running()
                && ConnectionDiagnostics.snapshot().attempts.contains("attempt_2=standard/tcp:USER_NEXT"));
    }

    @Test
    public void routingIsSavedAndReconfiguresTheLiveTunnel() throws Exception {
        connect(node("Узел", true));
        assertEquals("весь интернет", ConnectionDiagnostics.snapshot().mode);
        click("YouTube");
        // The tap is written to RoutingStore at once, before the service hears of it.
        assertEquals(Collections.singleton("youtube"), new RoutingStore(app).read().services);
        // Half a second of looper time lets delayed work from the tap run, so the intent deliver
        // looks for has been started; otherwise started finds nothing.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        deliver(DralevioService.ACTION_RECONFIGURE);
        await("selected services", () -> running() && "выбранные сервисы".equals(ConnectionDiagnostics.snapshot().mode));

        click("Весь интернет");
        assertTrue(new RoutingStore(app).read().full);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        deliver(DralevioService.ACTION_RECONFIGURE);
        await("whole internet", () -> running() && "весь интернет".equals(ConnectionDiagnostics.snapshot().mode));

        // Nothing chosen at all stops the tunnel instead.
        click("Весь интернет");
        assertFalse(new RoutingStore(app).read().canConnect());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // With nothing selected the screen queues ACTION_STOP rather than a reconfigure.
        deliver(DralevioService.ACTION_STOP);
        assertEquals(TunnelSession.State.STOPPED, TunnelSession.current().state);
    }

    @Test
    public void modeAndCompatibilityAreSavedAndApplied() throws Exception {
        connect(node("Узел", true));
        ((Spinner) find(view -> view instanceof Spinner)).setSelection(ConnectionMode.STANDARD.ordinal());
        click("Режим совместимости");
        TransportStore saved = new TransportStore(app);
        assertEquals(ConnectionMode.STANDARD, saved.mode());
        assertTrue(saved.compatibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        deliver(DralevioService.ACTION_RECONFIGURE);
        // Once the reconfigure is applied, diagnostics report the mode by its enum name and the
        // transport as compatibility.
        await("applied", () -> running() && "STANDARD".equals(ConnectionDiagnostics.snapshot().connectionMode)
                && "compatibility".equals(ConnectionDiagnostics.snapshot().transport));
    }

    @Test
    public void newPhysicalNetworkOrChosenAppReconnects() throws Exception {
        connect(node("Узел", true));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Set<ConnectivityManager.NetworkCallback> callbacks = shadowOf(connectivity).getNetworkCallbacks();
        // The service registers exactly one network callback, which the test then calls directly.
        assertEquals(1, callbacks.size());
        ConnectivityManager.NetworkCallback callback = callbacks.iterator().next();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The first capabilities seen are only recorded as the network kind; no reconnect follows.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(101), wifi);
        await("first network noted", () -> "WIFI".equals(ConnectionDiagnostics.snapshot().networkKind));
        // Same Wi-Fi kind but a different handle, 102 after 101, counts as a new physical network
        // and restarts attempts with NETWORK_CHANGED.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(102), wifi);
        await("reconnected", () -> running()
                && ConnectionDiagnostics.snapshot().attempts.contains("attempt_1=standard/tcp:NETWORK_CHANGED"));

        // A chosen service's app being installed or replaced reconnects too, to route its new uid.
        click("Telegram");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        deliver(DralevioService.ACTION_RECONFIGURE);
        await("selected services", () -> running() && "выбранные сервисы".equals(ConnectionDiagnostics.snapshot().mode));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.telegram.messenger")));
        await("reconnected for the app", () -> running() && ConnectionDiagnostics.snapshot().attempts.contains("attempt_4="));
    }

    /**
     * ws endpoints get an empty key field and the others a 43-character one; host, port and uuid
     * are fixed, and id fills two fields.
     */
    private static Subscription.Node endpoint(String id, String role, String transport) {
        return new Subscription.Node(id, "127.0.0.1", 443, "00000000-0000-4000-8000-000000000001",
                "sni.example", "ws".equals(transport) ? "" : "P".repeat(43), "", transport, "", id, role);
    }

    /**
     * Drains the selector until it returns null, so the string shows both the order and how many
     * endpoints it offers.
     */
    private static String picks(AutoSelector selector) {
        StringBuilder order = new StringBuilder();
        for (Subscription.Node node; (node = selector.next()) != null; ) order.append(node.endpointId);
        return order.toString();
    }

    @Test
    public void autoSelectorRanksAndLimits() {
        long now = 1_000_000;
        Subscription sub = new Subscription(Instant.now().plusSeconds(60), Arrays.asList(
                endpoint("a", "standard", "tcp"), endpoint("b", "reserve", "tcp"), endpoint("c", "standard", "tcp"),
                endpoint("d", "standard", "ws"), endpoint("e", "standard", "tcp"), endpoint("f", "standard", "tcp")));
        Map<String, Long> failed = new HashMap<>();
        failed.put("a", now - 1_000);
        // c failed exactly COOLDOWN_MS ago and counts as past its cooldown, while a's failure 1 s
        // ago is still fresh.
        failed.put("c", now - AutoSelector.COOLDOWN_MS);
        // Last good first, then standard (an untried transport ahead), reserve, and the fresh failure last; 4 at most.
        assertEquals("edcf", picks(new AutoSelector(sub, ConnectionMode.AUTO, "e", failed, now)));
        // RESERVE mode offers only endpoints with the reserve role.
        assertEquals("b", picks(new AutoSelector(sub, ConnectionMode.RESERVE, null, failed, now)));
        AutoSelector standard = new AutoSelector(sub, ConnectionMode.STANDARD, null, Collections.emptyMap(), now);
        assertEquals("a", standard.next().endpointId);
        // A refreshed subscription never offers an endpoint already tried in this run.
        standard.refresh(sub, "a", now);
        // a was already taken, so after the refresh only d, c and e follow and the run stops at
        // four picks in all.
        assertEquals("dce", picks(standard));
    }

    @Test
    public void networkIdentityAndReconnectRules() throws Exception {
        NetworkChangePolicy policy = new NetworkChangePolicy();
        // The first network is only noted and a repeat of the same handle is no change; neither
        // the call with true nor the one with handle 0 counts, but handle 8 as CELLULAR does and
        // becomes the current kind.
        assertFalse(policy.observe(7, NetworkChangePolicy.Kind.WIFI, false));
        assertFalse(policy.observe(7, NetworkChangePolicy.Kind.WIFI, false));
        assertFalse(policy.observe(8, NetworkChangePolicy.Kind.OTHER, true));
        assertFalse(policy.observe(0, NetworkChangePolicy.Kind.OTHER, false));
        assertTrue(policy.observe(8, NetworkChangePolicy.Kind.CELLULAR, false));
        assertEquals(NetworkChangePolicy.Kind.CELLULAR, policy.kind());

        // Before API 31: cellular yields only to validated Wi-Fi; a loss falls back to the best left.
        PhysicalNetworkSet set = new PhysicalNetworkSet();
        // Trace: validated cellular 1 is best; unvalidated Wi-Fi 2 does not displace it; validated
        // Wi-Fi 3 does; losing 3 falls back to 1, losing 2 changes nothing, losing the last leaves
        // null.
        assertEquals(1, set.capabilities(1, NetworkChangePolicy.Kind.CELLULAR, true).handle);
        assertEquals(1, set.capabilities(2, NetworkChangePolicy.Kind.WIFI, false).handle);
        assertEquals(3, set.capabilities(3, NetworkChangePolicy.Kind.WIFI, true).handle);
        assertEquals(1, set.lost(3).handle);
        assertEquals(1, set.lost(2).handle);
        assertNull(set.lost(1));

        // A newer request or a cancel supersedes the pending reconnect.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            // A 20 ms delay, and each request replaces the one still pending.
            NetworkReconnect reconnect = new NetworkReconnect(scheduler, 20);
            List<String> ran = Collections.synchronizedList(new ArrayList<>());
            reconnect.request(() -> true, () -> ran.add("first"));
            reconnect.request(() -> true, () -> ran.add("second"));
            // An ineligible request still displaces second, and never runs itself.
            reconnect.request(() -> false, () -> ran.add("ineligible"));
            // On the single-thread scheduler this blocks until a task 60 ms out has run, by which
            // time any 20 ms reconnect would have fired.
            scheduler.schedule(() -> { }, 60, TimeUnit.MILLISECONDS).get();
            reconnect.request(() -> true, () -> ran.add("third"));
            reconnect.cancel();
            reconnect.request(() -> true, () -> ran.add("fourth"));
            scheduler.schedule(() -> { }, 60, TimeUnit.MILLISECONDS).get();
            // Only fourth survives: first and second were replaced, the ineligible one refused,
            // and third cancelled.
            assertEquals(Arrays.asList("fourth"), ran);
        } finally {
            scheduler.shutdownNow();
        }
    }

    @Test
    public void routingPolicyToggles() {
        RoutingPolicy full = RoutingPolicy.full();
        RoutingPolicy none = full.toggleFull(false);
        assertFalse(none.full);
        assertFalse(none.canConnect());
        // Turning a service on from full drops full; services come back in the policy's own order,
        // not in the order they were toggled.
        RoutingPolicy chosen = full.toggleService("telegram", true).toggleService("youtube", true);
        assertFalse(chosen.full);
        assertEquals(Arrays.asList("youtube", "telegram"), new ArrayList<>(chosen.services));
        assertEquals("YouTube · Telegram", chosen.summary());
        assertFalse(chosen.toggleService("youtube", false).toggleService("telegram", false).canConnect());
        assertTrue(chosen.toggleFull(true).full);
        // Turning full back on empties the chosen services.
        assertTrue(chosen.toggleFull(true).services.isEmpty());
        // An unknown service id is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> full.toggleService("unknown", true));
    }
}
