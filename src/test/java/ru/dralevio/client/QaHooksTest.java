/*
 * Exercises the debug control provider and the two QA instrumentations under Robolectric, with no
 * device involved. Each test reaches the code the way a shell or test host would: provider calls
 * through the ContentResolver, or an instrumentation attached by reflection. Any service the code
 * starts is picked from the shadow application's started-service queue and built by hand. Results
 * travel through files in the app's files directory and through the Bundle that the finish shadow
 * keeps. setUp gives each test a listening loopback socket for the node URI, and tearDown resets
 * the static tunnel session and the provider stub, so no state leaks between tests.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.function.Supplier;

import libv2ray.Libv2ray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import ru.dralevio.client.stubs.AndroidKeyStoreProvider;
import ru.dralevio.client.stubs.ProviderServer;
import ru.dralevio.client.stubs.ShadowVpnServiceBuilder;

/** The debug shell provider and the two QA instrumentations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, QaHooksTest.ShadowFinishedInstrumentation.class})
public class QaHooksTest {
    // TOKEN is both the key that ProviderServer.pay serves and part of LINK; the second test gets
    // a different link by replacing text inside it.
    private static final String TOKEN = "QaHooksTokenForTheShellAndInstrumentation01";
    private static final String LINK = "https://subscriptions.example/sub/" + TOKEN + "/";
    // Its authority is also the one that setupContentProvider registers, so call() reaches
    // ResilienceControlProvider.
    private static final Uri HOOK = Uri.parse("content://ru.dralevio.client.debug.resilience");

    /** The host's ActivityManager drops finish(): this keeps the result Bundle instead. */
    @Implements(Instrumentation.class)
    public static class ShadowFinishedInstrumentation extends ShadowInstrumentation {
        /**
         * The instrumentation under test may call finish on another thread while await reads this
         * on the test thread, so volatile makes the write visible.
         */
        volatile Bundle results;

        @Implementation
        protected void finish(int resultCode, Bundle results) {
            // Keeping the Bundle instead of passing it on is what lets results() poll for it.
            this.results = results;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<?> service;
    private ServerSocket node;

    @Before
    public void setUp() throws IOException {
        AndroidKeyStoreProvider.install();
        // A null prepare result makes VpnService.prepare report the VPN as already allowed, so the
        // service can build its tunnel without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Cleared so that a later non-null value proves this test's service built a VPN interface.
        ShadowVpnServiceBuilder.last = null;
        // Port 0 lets the OS pick a free port, and the socket is bound to loopback only; nodeUri
        // points at that port so a TCP connect to the node finds a listener.
        node = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws IOException {
        // service is set only by tests that built one, hence the null check.
        if (service != null) service.destroy();
        node.close();
        // TunnelSession is static, so it is cleared and forced to STOPPED here; otherwise the
        // RUNNING state from one test would make the customer-tunnel test fail for the wrong
        // reason.
        TunnelSession.clearPending();
        TunnelSession.publish(TunnelSession.State.STOPPED, "", null);
        ProviderServer.reset();
    }

    @Test
    public void shellHookSnapshotsStartsAndStopsPersistedSession() throws Exception {
        Robolectric.setupContentProvider(ResilienceControlProvider.class, HOOK.getAuthority());
        // Before the calling uid is changed, the provider refuses even a snapshot.
        assertThrows(SecurityException.class, () -> call("snapshot"));
        // With the calling uid set to 2000, the same provider calls are admitted for the rest of
        // the test.
        ShadowBinder.setCallingUid(2000);
        ProviderServer.start();
        // The subscription stays paid for 30 days and lists exactly one node, the local listener.
        ProviderServer.pay(TOKEN, Instant.now().plus(30, ChronoUnit.DAYS),
                Collections.singletonList(nodeUri()));
        write("qa-subscription.txt", LINK + "\n");

        // start_persisted reads qa-subscription.txt, stores its link in AccessStore and starts the
        // service; the trailing newline written above is not in what is stored.
        assertEquals("start_requested", call("start_persisted"));
        assertEquals(LINK, new AccessStore(app).read());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DralevioService.ACTION_START, start.getAction());
        // Robolectric only queues started services, so the test builds DralevioService from the
        // queued intent and delivers it as start id 1.
        service = Robolectric.buildService(DralevioService.class, start).create().startCommand(0, 1);
        // Either state counts as an established tunnel.
        await(() -> TunnelSession.current().state == TunnelSession.State.RUNNING
                || TunnelSession.current().state == TunnelSession.State.VERIFIED);
        assertNotNull(ShadowVpnServiceBuilder.last);

        assertEquals("snapshot", call("snapshot"));
        JSONObject state = new JSONObject(read("qa-state.json"));
        // qa-state.json is written by the snapshot call and shows both a live tunnel and a stored
        // connect request.
        assertTrue(state.getBoolean("active") && state.getBoolean("requested"));

        assertEquals("stop_requested", call("stop_persisted"));
        Intent stop = shadowOf(app).getNextStartedService();
        // The session's guardian heartbeats come first.
        while (stop.getComponent().getClassName().equals(GuardianService.class.getName())) {
            stop = shadowOf(app).getNextStartedService();
        }
        assertEquals(DralevioService.ACTION_STOP, stop.getAction());
        // The stop goes to the same service instance as start id 2, and it must clear the
        // persisted request.
        service.withIntent(stop).startCommand(0, 2);
        await(() -> TunnelSession.current().state == TunnelSession.State.STOPPED);
        assertFalse(new ConnectionIntentStore(app).requested());
    }

    @Test
    public void startPersistedNeverReplacesADifferentStoredAccess() throws Exception {
        Robolectric.setupContentProvider(ResilienceControlProvider.class, HOOK.getAuthority());
        ShadowBinder.setCallingUid(2000);
        String other = LINK.replace("QaHooks", "Another");
        // The other link is stored first with a fresh write ticket, so a different access is
        // already in place.
        assertTrue(new AccessStore(app).saveIfCurrent(other, AccessStore.writeTicket()));
        write("qa-subscription.txt", LINK);

        // The provider refuses to overwrite a stored access that differs from the file's link, and
        // neither the store nor the started-service queue changes.
        assertEquals("qa_operation_failed", call("start_persisted"));
        assertEquals(other, new AccessStore(app).read());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tunnelInstrumentationReportsByMode() throws Exception {
        assertEquals("resilience_passed",
                instrument(new DebugTunnelInstrumentation(), "mode", "resilience").getString("status"));
        Bundle smoke = instrument(new DebugTunnelInstrumentation(), "mode", "smoke");
        assertEquals("native_library_loaded", smoke.getString("status"));
        // The smoke mode reports the same core version that the native library returns directly.
        assertEquals(Libv2ray.checkVersionX(), smoke.getString("core_version"));
        assertEquals("updates_prepare_passed",
                instrument(new DebugTunnelInstrumentation(), "mode", "updates_prepare").getString("status"));
        // The update to version 14 is installed between the two runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 14;
        assertEquals("updates_verify_passed",
                instrument(new DebugTunnelInstrumentation(), "mode", "updates_verify").getString("status"));
    }

    @Test
    public void localPacketHarnessRunsProbeServiceAndItsDnsCheck() throws Exception {
        // The private profile expires a day from now and points at the local listener.
        write("qa-private-profile.json", new JSONObject()
                .put("expires_at", Instant.now().plus(1, ChronoUnit.DAYS).getEpochSecond())
                .put("vless_uri", nodeUri()).toString());
        // A device has been up for longer than the harness's 5 s DNS interval; the host's clock
        // starts at 100 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        LocalPacketInstrumentation harness = new LocalPacketInstrumentation();
        start(harness, "private_profile", "true", "duration_seconds", "30");
        // The harness starts the probe service asynchronously, so the test polls the queue until
        // an intent appears.
        Intent probe = await(() -> shadowOf(app).getNextStartedService());
        assertEquals("PROFILE_PACKET_START", probe.getAction());
        service = Robolectric.buildService(LocalPacketProbeService.class, probe).create()
                .startCommand(0, 1);

        // The state file can be missing or half-written while the probe runs, so parse errors
        // count as not yet, and only a file whose DNS probe reads OK ends the wait.
        JSONObject state = await(() -> {
            try {
                JSONObject json = new JSONObject(read("qa-local-state.json"));
                return "OK".equals(json.getString("dns_probe")) ? json : null;
            } catch (Exception notYet) {
                return null;
            }
        });
        assertEquals("RUNNING", state.getString("state"));
        // Creating qa-local-stop is what tells the harness to end before its 30 s duration;
        // createNewFile fails the test if the file was left over.
        assertTrue(new File(app.getFilesDir(), "qa-local-stop").createNewFile());
        assertEquals("local_packets_finished", results(harness).getString("status"));
    }

    @Test
    public void localPacketHarnessLeavesACustomerTunnelAlone() throws Exception {
        // A RUNNING session with any other owner must make the harness refuse to run rather than
        // disturb it.
        TunnelSession.publish(TunnelSession.State.RUNNING, "customer", null);
        assertEquals("local_packets_failed",
                instrument(new LocalPacketInstrumentation(), "duration_seconds", "30").getString("status"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String call(String method) {
        // ContentResolver.call returns a Bundle; every hook method reports its outcome under the
        // key status.
        return app.getContentResolver().call(HOOK, method, null, null).getString("status");
    }

    private String nodeUri() {
        // Only the port changes between runs; the fixed parts keep the parsed profile the same in
        // every test.
        return "vless://5f0c5a48-3b2e-4f61-9c3a-0d4e8a7b6c21@127.0.0.1:" + node.getLocalPort()
                + "?security=reality&sni=vpn.example&pbk=PublicKeyOfTheStandInNodeForQaHooksTests_01"
                + "&sid=a1b2&type=tcp#QA";
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()),
                StandardCharsets.UTF_8);
    }

    /** Attaches the instrumentation to this app as the system does, then onCreate starts it. */
    private void start(Instrumentation instrumentation, String... arguments) throws Exception {
        // Instrumentation's six-argument init is hidden, so it is found by name and arity and then
        // called with the activity thread, the app as both contexts, this instrumentation's
        // component, and no watcher or UI automation connection.
        for (Method init : Instrumentation.class.getDeclaredMethods()) {
            if (!init.getName().equals("init") || init.getParameterCount() != 6) continue;
            init.setAccessible(true);
            init.invoke(instrumentation, RuntimeEnvironment.getActivityThread(), app, app,
                    new ComponentName(app, instrumentation.getClass()), null, null);
        }
        Bundle bundle = new Bundle();
        // Arguments come as key, value pairs; an odd count throws on arguments[i + 1].
        for (int i = 0; i < arguments.length; i += 2) bundle.putString(arguments[i], arguments[i + 1]);
        instrumentation.onCreate(bundle);
    }

    private Bundle instrument(Instrumentation instrumentation, String... arguments) throws Exception {
        start(instrumentation, arguments);
        return results(instrumentation);
    }

    private static Bundle results(Instrumentation instrumentation) {
        ShadowFinishedInstrumentation shadow = Shadow.extract(instrumentation);
        // Blocks until the instrumentation has called finish, or fails after the await timeout.
        return await(() -> shadow.results);
    }

    private static <T> T await(Supplier<T> value) {
        // The 15 s limit is measured on the monotonic clock, so the ShadowSystemClock advance in a
        // test does not shorten it.
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            T found = value.get();
            // Both null and Boolean.FALSE mean not yet, so the same helper works for state
            // conditions and for values to return.
            if (found != null && !Boolean.FALSE.equals(found)) return found;
            // Idling the main looper runs work the code under test posted to the main thread,
            // which nothing else in a Robolectric test would run.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
