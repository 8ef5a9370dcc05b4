/*
 * Robolectric tests of how a paid subscription's lifetime drives the app. The screen drops an
 * access whose expiry passes while it is shown. The service ends a running tunnel at expiry and
 * clears the stored connection request. A sticky restart reconnects only when a connection was
 * requested and accepted, and the guardian service stays bound only while KEEP intents keep
 * renewing its lease. The last three tests drive GuardianLease, ConnectionIntentStore and
 * RecoveryBackoff directly with plain numbers, while the others share the local ProviderServer,
 * which serves the links that pay() registers.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import ru.dralevio.client.stubs.AndroidKeyStoreProvider;
import ru.dralevio.client.stubs.ProviderServer;
import ru.dralevio.client.stubs.ShadowVpnServiceBuilder;

/** Expiry, the sticky restore and the guardian lease, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class SessionLifecycleTest {
    /**
     * The Robolectric application, used for string resources, intents, stores and shadow checks of
     * started and bound services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that need them; tearDown shuts down whichever of these three is
     * non-null.
     */
    private ActivityController<MainActivity> activity;
    private ServiceController<DralevioService> service;
    /**
     * Loopback listener whose port is written into the paid node URI, so the tunnel has a local
     * endpoint that accepts connections; closed in tearDown.
     */
    private ServerSocket node;

    @Before
    public void setUp() {
        // Runs before every test, so pay() and ProviderServer.payCatalog always find a running
        // server.
        ProviderServer.start();
        AndroidKeyStoreProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        // Pause, stop and destroy in lifecycle order, so the activity tears down the way it would
        // leave the screen.
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
        if (node != null) node.close();
        // Clears payments, drops any offered request and publishes STOPPED with an empty message,
        // so the next test never sees this test's session or its message.
        ProviderServer.reset();
        TunnelSession.clearPending();
        TunnelSession.publish(TunnelSession.State.STOPPED, "", null);
    }

    /** Pays a link (token of 43 c) until the given second, with one node on the given port. */
    private static String pay(char c, Instant until, int port) {
        // The token is 43 copies of c, so each test picks its own letter and gets a distinct paid
        // link.
        String token = String.valueOf(c).repeat(43);
        ProviderServer.pay(token, until, List.of("vless://00000000-0000-4000-8000-000000000001@127.0.0.1:"
                + port + "?security=reality&sni=www.example.com&pbk=" + "C".repeat(43) + "&sid=ab12&type=tcp#Узел"));
        // The same https, /sub/<token>/ shape with a trailing slash that SubscriptionParserTest
        // shows validateUrl accepting.
        return "https://subscriptions.example/sub/" + token + "/";
    }

    /** Real time and the main looper's clock advance together, 50 ms a step, for at most 15 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, fails with timed out once 15 s of nanoTime have passed,
        // idles the main looper 50 ms and then sleeps 50 ms of real time, so both background
        // network work and posted main-thread tasks move forward.
        for (long end = System.nanoTime() + 15_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        // Collects the views of the given type under view through MainActivityTest.views and
        // returns the first that passes the test, or null when none does.
        return MainActivityTest.views(view, type, new ArrayList<>()).stream().filter(test).findFirst().orElse(null);
    }

    private static boolean running() {
        // RUNNING and VERIFIED both count as connected, so an await passes as soon as the tunnel
        // reaches either state.
        TunnelSession.State state = TunnelSession.current().state;
        return state == TunnelSession.State.RUNNING || state == TunnelSession.State.VERIFIED;
    }

    private void listen() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 50, bound to the loopback
        // address only.
        node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @Test
    public void subscriptionExpiringOnScreenIsDropped() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Paid once the screen is up (the first inflation takes seconds): 2.5 to 3.5 s ahead.
        Instant until = Instant.ofEpochSecond(Instant.now().plusMillis(3_500).getEpochSecond());
        // Worked example for until: now at 100.2 s plus 3.5 s is 103.7 s, truncated to 103 s, so
        // until is 2.8 s ahead. Port 9 only appears in the node URI, since this test never starts
        // a tunnel.
        String link = pay('E', until, 9);
        View root = activity.get().getWindow().getDecorView();
        // The first EditText on the screen takes the link, and clicking the add-by-link label
        // submits it.
        find(root, EditText.class, v -> true).setText(link);
        find(root, TextView.class, v -> v.getText().toString().equals("Добавить по ссылке")).performClick();
        // The node Spinner is found as the sibling right after the subscription servers label, so
        // moving it in the layout breaks this lookup.
        TextView serversLabel = find(root, TextView.class, v -> v.getText().toString().startsWith("Серверы подписки"));
        ViewGroup panel = (ViewGroup) serversLabel.getParent();
        Spinner nodes = (Spinner) panel.getChildAt(panel.indexOfChild(serversLabel) + 1);
        // Waits until the fetch has finished and the single paid node is listed.
        await(() -> nodes.getCount() == 1);
        // Both views are captured while they show the access-until line and the saved-access
        // status, so later asserts read the same views after their text changes.
        TextView expiry = find(root, TextView.class, v -> v.getText().toString().startsWith("Доступ до "));
        TextView status = find(root, TextView.class, v -> v.getText().toString().equals(app.getString(R.string.access_saved)));

        // Nothing in the test triggers this change; only looper time and real time pass, so the
        // activity notices expiry on its own schedule.
        await(() -> expiry.getText().toString().equals(app.getString(R.string.access_expired)));
        // The expired text must appear no earlier than the paid instant.
        assertFalse(Instant.now().isBefore(until));
        // Expiry also swaps the status to the expired hint and empties the node list.
        assertEquals(app.getString(R.string.access_expired_hint), status.getText().toString());
        assertEquals(0, nodes.getCount());
    }

    @Test
    public void serviceStopsSessionAtExpiry() throws Exception {
        listen();
        // Created with the ACTION_START intent but not started; startCommand delivers it only
        // after the request has been offered.
        service = Robolectric.buildService(DralevioService.class,
                new Intent(app, DralevioService.class).setAction(DralevioService.ACTION_START)).create();
        // 3.5 to 4.5 s ahead: time to connect, and the health tick 7 s after create stops it.
        Instant until = Instant.ofEpochSecond(Instant.now().plusMillis(4_500).getEpochSecond());
        // The node points at the local listener, so connecting to it succeeds.
        String link = pay('S', until, node.getLocalPort());
        // A null prepare result means VPN consent is already granted, so the service can establish
        // the tunnel without asking.
        ShadowVpnService.setPrepareResult(null);
        // Offered before startCommand, so the service finds the request pending when the start
        // action arrives.
        TunnelSession.offer(new TunnelSession.Request(link, "", RoutingPolicy.full(), false, ConnectionMode.AUTO));
        service.startCommand(0, 1);
        // The tunnel is connected before the paid instant, so the stop checked next comes from
        // expiry and not from a failed connect.
        await(SessionLifecycleTest::running);
        assertTrue(Instant.now().isBefore(until));

        // Waits for the service to end the session by itself once access has run out.
        await(() -> TunnelSession.current().state == TunnelSession.State.STOPPED);
        assertEquals("Срок подписки истёк. Подключение отключено.", TunnelSession.current().message);
        assertFalse(Instant.now().isBefore(until));
        // Expiry also clears the stored connection request, so a later sticky restart has nothing
        // to restore.
        assertFalse(new ConnectionIntentStore(app).requested());
        // The service ends itself with stopSelf and is not destroyed by the test.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stickyRestartRestoresOnlyARestorableSession() throws Exception {
        listen();
        // Paid a day ahead, so access stays current for the whole test.
        String link = pay('R', Instant.now().plus(Duration.ofDays(1)), node.getLocalPort());
        // Stores the link as the current access with a fresh write ticket, and that save must
        // succeed.
        assertTrue(new AccessStore(app).saveIfCurrent(link, AccessStore.writeTicket()));
        ShadowVpnService.setPrepareResult(null);

        // Access and consent are there, but no connection was ever requested.
        service = Robolectric.buildService(DralevioService.class).create();
        // A null intent is how a sticky restart arrives; with no connection ever requested, the
        // service returns START_NOT_STICKY and publishes STOPPED with the cannot-restore message.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1));
        assertEquals(TunnelSession.State.STOPPED, TunnelSession.current().state);
        assertEquals("Автовосстановление недоступно: доступ истёк или системное разрешение отозвано.",
                TunnelSession.current().message);
        // Destroyed before a second instance is built for the restorable case.
        service.destroy();

        ConnectionIntentStore intent = new ConnectionIntentStore(app);
        // start records a request and accepted gives it a deadline an hour ahead, which makes the
        // session restorable; both calls must return true.
        assertTrue(intent.start() && intent.accepted(System.currentTimeMillis() + 3_600_000));
        service = Robolectric.buildService(DralevioService.class).create();
        // The same null-intent restart now asks to stay sticky and reconnects from the stored
        // link.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        await(SessionLifecycleTest::running);
    }

    @Test
    public void guardianBindsWhileLeaseIsRenewedAndStopsWhenItLapses() {
        ComponentName vpn = new ComponentName(app, DralevioService.class);
        // Any bind to the VPN service component succeeds with a plain Binder, so the guardian's
        // bind is recorded as a live connection.
        shadowOf(app).setComponentNameAndServiceForBindService(vpn, new Binder());
        // Started with KEEP sequence 1, which opens the lease at elapsed time 0.
        ServiceController<GuardianService> guardian = Robolectric.buildService(GuardianService.class, keep(1))
                .create().startCommand(0, 1);
        // Once the main looper runs, the guardian has started the VPN service and holds exactly
        // one binding to it.
        ShadowLooper.idleMainLooper();
        assertEquals(vpn, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Timeline on the fake clock: keep 1 at 0 s, keep 2 at 40 s, still alive at 80 s, and at
        // 101 s, 61 s after keep 2, the lease has lapsed, since GuardianLease ends 60 s after the
        // last keep.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        ShadowLooper.idleMainLooper();
        // Delivered straight to onStartCommand with a higher sequence and a sent time of 40 s, as
        // the lease refuses a replayed sequence.
        guardian.get().onStartCommand(keep(2), 0, 2);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        ShadowLooper.idleMainLooper();
        // At 80 s keep 2 still holds the lease, so the guardian runs and keeps its binding.
        assertFalse(shadowOf(guardian.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // One second past the 60 s that keep 2 granted, the guardian stops itself and releases its
        // single binding.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(guardian.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Builds a KEEP intent with the fixed ticket 7, the given sequence, the current elapsed time
     * as its sent time and an access expiry an hour ahead.
     */
    private Intent keep(long sequence) {
        return new Intent(app, GuardianService.class).setAction(GuardianService.KEEP)
                .putExtra("ticket", 7L).putExtra("sequence", sequence)
                .putExtra("sent_elapsed", SystemClock.elapsedRealtime())
                .putExtra("expires_at", System.currentTimeMillis() + 3_600_000);
    }

    @Test
    public void guardianLeaseRefusesReplaysAndLapses() {
        GuardianLease lease = new GuardianLease();
        // now is elapsed time, epoch is wall time and later is an access expiry an hour past
        // epoch; keep takes ticket, sequence, sent time, access expiry, current elapsed time and
        // current wall time.
        long now = 1_000_000, epoch = 5_000_000, later = epoch + 3_600_000;
        assertFalse(lease.keep(1, 1, now + 1, later, now, epoch));        // sent in the future
        // Sent 60 s before now is refused, since a keep that old would already have lapsed.
        assertFalse(lease.keep(1, 1, now - 60_000, later, now, epoch));   // a whole lease ago
        assertFalse(lease.keep(1, 1, now, epoch, now, epoch));            // access already expired
        // The first valid keep opens ticket 1; repeating it with the same sequence is refused.
        assertTrue(lease.keep(1, 1, now, later, now, epoch));
        assertFalse(lease.keep(1, 1, now, later, now, epoch));            // replayed sequence
        // Sequence 2 sent 10 s later moves the deadline to 60 s past it: still alive at 69 999 ms
        // and gone at 70 000 ms after the first keep.
        assertTrue(lease.keep(1, 2, now + 10_000, later, now + 10_000, epoch + 10_000));
        assertTrue(lease.alive(now + 69_999, epoch + 69_999));
        assertFalse(lease.alive(now + 70_000, epoch + 70_000));           // 60 s after the last keep

        // A new ticket is accepted even at sequence 1 and retires ticket 1, whose keeps are
        // refused from then on, whatever their sequence.
        assertTrue(lease.keep(2, 1, now, epoch + 5_000, now, epoch));     // new ticket retires 1
        assertFalse(lease.keep(1, 3, now, later, now, epoch));
        // This keep's access ends 5 s after epoch, so the lease ends at whichever clock gets there
        // first: wall time at epoch plus 5 000 or elapsed time 5 s after the keep.
        assertTrue(lease.alive(now + 4_999, epoch + 4_999));
        assertFalse(lease.alive(now + 1_000, epoch + 5_000));             // access expiry ends it
        assertFalse(lease.alive(now + 5_000, epoch + 1_000));             // and caps the deadline
        // After close, the current ticket 2 joins the retired tickets and cannot be renewed.
        lease.close();
        assertFalse(lease.keep(2, 2, now, later, now, epoch));            // closed ticket stays refused
        // Tickets 3 to 10 retire one another in turn, so the retired set would be 1 to 9; only the
        // last 8 are kept, which drops ticket 1 and keeps ticket 3 refused.
        for (long ticket = 3; ticket <= 10; ticket++) assertTrue(lease.keep(ticket, 1, now, later, now, epoch));
        assertTrue(lease.keep(1, 1, now, later, now, epoch));             // only the last 8 are retired
        assertFalse(lease.keep(3, 2, now, later, now, epoch));
    }

    @Test
    public void connectionIntentIsRestorableFromAcceptUntilExpiryOrStop() {
        ConnectionIntentStore store = new ConnectionIntentStore(app, "lifecycle-test");
        // accepted fails on a store that has no request.
        assertFalse(store.accepted(5_000));                               // nothing requested
        assertTrue(store.start());
        // After start, the request is not restorable until accepted gives it a deadline, and a
        // deadline of 0 is refused.
        assertFalse(store.restorable(1_000));                             // no deadline yet
        assertFalse(store.accepted(0));
        assertTrue(store.accepted(5_000));
        // A fresh store with the same name sees the accepted request, so the state outlives the
        // object; the deadline is exclusive, restorable at 4 999 and not at 5 000.
        assertTrue(new ConnectionIntentStore(app, "lifecycle-test").restorable(4_999));
        assertFalse(store.restorable(5_000));
        // A second start replaces the accepted request with an unaccepted one, which clears its
        // deadline.
        assertTrue(store.start());
        assertFalse(store.restorable(1_000));                             // a new request resets it
        // stop after accept clears both the request and its restorability.
        assertTrue(store.accepted(5_000) && store.stop());
        assertFalse(store.restorable(1_000) || store.requested());
    }

    @Test
    public void recoveryBackoffDoublesToTwoMinutesAndFiresOnce() {
        RecoveryBackoff backoff = new RecoveryBackoff();
        // A fresh backoff has nothing scheduled, so takeDue is false even at a huge time.
        assertFalse(backoff.takeDue(Long.MAX_VALUE - 1));
        long now = 0;
        // Each deferral doubles the delay from 30 s up to a 120 s cap, giving 30, 60, 120 and 120
        // s, and each round defers at the moment the previous one fired.
        for (long delay : new long[] {30_000, 60_000, 120_000, 120_000}) {
            backoff.defer(now);
            backoff.defer(now + 1);                                       // ignored while scheduled
            // The delay is counted from the first defer, not from the ignored second one.
            assertEquals(delay, backoff.delayRemaining(now));
            // Due exactly at now plus delay and not 1 ms earlier, and takeDue returns true only
            // once per deferral.
            assertFalse(backoff.takeDue(now + delay - 1));
            assertTrue(backoff.takeDue(now + delay));
            assertFalse(backoff.takeDue(now + delay));
            now += delay;
        }
        // reset brings the next deferral back to the 30 s starting delay.
        backoff.reset();
        backoff.defer(now);
        assertEquals(30_000, backoff.delayRemaining(now));
    }
}
