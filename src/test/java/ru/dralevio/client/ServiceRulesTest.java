/*
 * Pins down the decision rules that DralevioService relies on, each fed hand-built input. The
 * rules covered are how connection and data-plane probe failures are classified, which DNS replies
 * count as answering a query, how time-bounded diagnostic checks settle and are reported, which
 * app owns a connection (from /proc/net rows or from ConnectivityManager through a shadow), which
 * installed apps the chosen services route, when health checks count as failed, and how refresh
 * tickets expire. Most tests call static helpers directly. processFinderPassesOnlySelectedUids
 * swaps in OwnerShadow, so connection ownership follows fixed source ports.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralevio.client.ConnectionDiagnostics.Result.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Rules DralevioService rests on: probe verdicts, app uids for chosen services, failover, refresh tickets. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so a condition that already holds returns at
        // once; the wall-clock deadline is 15 s with 20 ms polls.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    @Test
    public void failuresAreClassified() {
        Object[][] cases = {{new SocketTimeoutException(), TIMEOUT}, {new UnknownHostException(), DNS_ERROR},
                {new SSLHandshakeException("x"), TLS_ERROR}, {new ConnectException(), REFUSED},
                {new IOException(), NETWORK_ERROR}};
        // Each exception type maps to exactly one result; a plain IOException falls through to
        // NETWORK_ERROR.
        for (Object[] c : cases) assertEquals(c[1], ConnectionDiagnostics.classify((Exception) c[0]));
        // The data plane: a permission error anywhere in the cause chain means the probe could not run.
        for (Exception denied : new Exception[]{new IOException(new SecurityException()), new ErrnoException("connect", OsConstants.EACCES),
                new IOException(new ErrnoException("connect", OsConstants.EPERM)), new SocketException("Permission denied")}) {
            // Permission denials are recognised whether they appear as a wrapped
            // SecurityException, an EACCES or EPERM errno (direct or wrapped), or only as a
            // message text.
            assertEquals(NOT_RUN, VpnDataPlaneProbe.classifyFailure(35, true, true, denied));
        }
        // Android 8 with the owner excluded: a DNS failure counts only once the exit marker has passed.
        UnknownHostException dns = new UnknownHostException();
        // The second boolean is the exit marker: at level 26 with it false, a DNS failure is
        // NOT_RUN, but it is a DNS_ERROR once the marker is true or at level 27; a refused connect
        // is REFUSED even without the marker.
        assertEquals(Arrays.asList(NOT_RUN, DNS_ERROR, DNS_ERROR, REFUSED), Arrays.asList(VpnDataPlaneProbe.classifyFailure(26, true, false, dns),
                VpnDataPlaneProbe.classifyFailure(26, true, true, dns), VpnDataPlaneProbe.classifyFailure(27, true, false, dns),
                VpnDataPlaneProbe.classifyFailure(26, true, false, new ConnectException())));
    }

    private static byte[] reply(byte[] query, int flags, int questions, byte[]... answers) {
        // The reply keeps the query's id and question and appends the answers; only the low bytes
        // of the flags are split out, while question and answer counts are written into the low
        // byte of their 16-bit header fields, so counts above 255 would not fit.
        byte[] out = Arrays.copyOf(query, query.length + Arrays.stream(answers).mapToInt(a -> a.length).sum());
        out[2] = (byte) (flags >> 8); out[3] = (byte) flags; out[5] = (byte) questions; out[7] = (byte) answers.length;
        int at = query.length;
        for (byte[] answer : answers) { System.arraycopy(answer, 0, out, at, answer.length); at += answer.length; }
        return out;
    }

    @Test
    public void dnsReplyMustAnswerOurQuestion() throws Exception {
        byte[] query = DnsTunnelProbe.query(0x1234, "0123456789abcdef");
        // An A record whose name is a compression pointer to offset 12, where the question starts,
        // with a TTL of 60 and a 4-byte address.
        byte[] a = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 0, 0, 1};
        // An AAAA record, padded with zeros to its 16 address bytes.
        byte[] aaaa = Arrays.copyOf(new byte[]{(byte) 0xC0, 12, 0, 28, 0, 1, 0, 0, 0, 60, 0, 16}, 28);
        assertTrue(DnsTunnelProbe.valid(query, reply(query, 0x8180, 1, a)));
        // Extra records may come before the A record, as long as one is there.
        assertTrue(DnsTunnelProbe.valid(query, reply(query, 0x8180, 1, aaaa, a)));
        // NXDOMAIN still proves the resolver answered through the tunnel.
        assertTrue(DnsTunnelProbe.valid(query, reply(query, 0x8183, 1)));
        byte[] otherId = reply(query, 0x8180, 1, a), otherName = reply(query, 0x8180, 1, a);
        otherId[1]++;
        // Byte 14 lies inside the question name, so the echoed question no longer matches the one
        // sent.
        otherName[14]++;
        // Each bad reply breaks one thing: id, name, the response bit, one flag bit, a non-zero
        // error code, the question count, no answer, only an AAAA answer, a truncated answer, a
        // header cut short, or no bytes at all.
        for (byte[] bad : new byte[][]{otherId, otherName, reply(query, 0x0180, 1, a), reply(query, 0x8380, 1, a),
                reply(query, 0x8182, 1, a), reply(query, 0x8180, 2, a), reply(query, 0x8180, 1), reply(query, 0x8180, 1, aaaa),
                reply(query, 0x8180, 1, Arrays.copyOf(a, 15)), Arrays.copyOf(query, 11), new byte[0]}) {
            assertFalse(DnsTunnelProbe.valid(query, bad));
        }
    }

    @Test
    public void firstOutcomeWinsAndTheReportKeepsTheLastOne() throws Exception {
        ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
        CountDownLatch release = new CountDownLatch(1), returned = new CountDownLatch(1);
        try {
            ConnectionDiagnostics d = new ConnectionDiagnostics("весь интернет", true);
            // A result set before any check runs is what the report must keep as both current and
            // last completed.
            d.server.set(REFUSED);
            // The deadline wins over a slow check, aborts it once, and its late result is dropped.
            AtomicInteger aborts = new AtomicInteger();
            // The check blocks until release, so the 50 ms deadline settles website first and
            // calls the abort callback.
            ConnectionDiagnostics.bounded(d.website, deadlines, 50, () -> {
                try { release.await(); return OK; } finally { returned.countDown(); }
            }, aborts::incrementAndGet);
            await(() -> d.website.get() == TIMEOUT);
            // A stop cancels only checks in flight and keeps the first reason.
            d.payload.set(HTTP_ERROR);
            // No abort callback here; this check is still in flight when the stop comes.
            ConnectionDiagnostics.bounded(d.payload, deadlines, 10_000, () -> { release.await(); return OK; });
            d.stopped(ConnectionDiagnostics.StopReason.SYSTEM_REVOKED);
            // The second stop reason is ignored because SYSTEM_REVOKED came first.
            d.stopped(ConnectionDiagnostics.StopReason.USER);
            release.countDown();
            returned.await();
            // After the slow check has returned, the short sleep leaves time for a late OK to
            // land; the report must still show TIMEOUT and the abort count must still be one.
            Thread.sleep(100);
            assertEquals(1, aborts.get());
            String report = new ConnectionDiagnostics.View(d, TunnelSession.current(), System.nanoTime()).report("1.0", 35);
            for (String line : new String[]{"transport=compatibility", "stop_reason=SYSTEM_REVOKED", "\nsite_https_direct=TIMEOUT\n",
                    "\nsite_payload_256k_direct=CANCELLED\nsite_payload_256k_direct_last_completed=HTTP_ERROR\n",
                    "\nnode_tcp_direct=REFUSED\nnode_tcp_direct_last_completed=REFUSED\n",
                    "\ndns_via_node=NOT_RUN\ndns_via_node_last_completed=NOT_RUN\ndns_via_node_last_age_ms=-1\n"}) {
                assertTrue(line + " in " + report, report.contains(line));
            }
        } finally {
            release.countDown();
            deadlines.shutdownNow();
        }
    }

    /** What Android answers for a connection's owner: by source port 5000 + n, the n-th uid; else none. */
    @Implements(ConnectivityManager.class)
    public static class OwnerShadow extends ShadowConnectivityManager {
        /**
         * Ports 5000 to 5003 map to a selected uid, an unselected uid, no owner, and an owner that
         * is itself the OTHER_UID marker.
         */
        static final int[] OWNERS = {10100, 10200, android.os.Process.INVALID_UID, (int) AndroidProcessFinder.OTHER_UID};

        @Implementation
        protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
            int index = local.getPort() - 5000;
            return index >= 0 && index < OWNERS.length ? OWNERS[index] : android.os.Process.INVALID_UID;
        }
    }

    /** A /proc/net row: local and remote as hex address:port, then the uid in column 7. */
    private static String row(String local, String remote, long uid) {
        // The columns in between are fixed filler; only the addresses and the uid are varied.
        return "   0: " + local + " " + remote + " 01 00000000:00000000 00:00000000 00000000 " + uid + " 0 12345 1";
    }

    private static long match(boolean udp, String... rows) {
        List<String> lines = new ArrayList<>(Arrays.asList(rows));
        // A header line is put first, as in the real file, so match must skip it.
        lines.add(0, "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode");
        return ProcUidLookup.match(lines, "127.0.0.1", 5000, "10.0.0.1", 443, udp);
    }

    @Test
    public void procTablesGiveTheOneOwnerOfTheConnection() {
        String local = "0100007F:1388", peer = "0100000A:01BB", unconnected = "00000000:0000";
        assertEquals(10100, match(false, row(local, peer, 10100)));
        // The IPv4-mapped IPv6 form of the same endpoints matches too.
        assertEquals(10100, match(false, row("0000000000000000FFFF00000100007F:1388", "0000000000000000FFFF00000100000A:01BB", 10100)));
        // A wildcard local address with the right port counts as the owner.
        assertEquals(10101, match(false, row("00000000:1388", peer, 10101)));
        // Rows differing by local port, remote address, remote port or local address, a negative
        // uid, and an unparsable address all fail to match.
        assertEquals(-1, match(false, row("0100007F:1389", peer, 10100), row(local, "0200000A:01BB", 10100),
                row(local, "0100000A:01BC", 10100), row("0200007F:1388", peer, 10100), row(local, peer, -5), row("ZZ:1388", peer, 1)));
        // Two owners of the same endpoints: no guess. The same owner twice is no ambiguity.
        assertEquals(-1, match(false, row(local, peer, 10100), row(local, peer, 10102)));
        assertEquals(10100, match(false, row(local, peer, 10100), row(local, peer, 10100)));
        // An unconnected UDP socket is only a fallback, and only for UDP.
        assertEquals(10103, match(true, row(local, unconnected, 10103)));
        assertEquals(-1, match(false, row(local, unconnected, 10103)));
        assertEquals(10100, match(true, row(local, unconnected, 10103), row(local, peer, 10100)));
        assertEquals(-1, match(true, row(local, unconnected, 10103), row(local, unconnected, 10104)));
    }

    @Test
    @Config(shadows = OwnerShadow.class)
    public void processFinderPassesOnlySelectedUids() {
        // Only uid 10100 is selected; uids are passed as strings.
        AndroidProcessFinder finder = new AndroidProcessFinder(RuntimeEnvironment.getApplication(), Collections.singleton("10100"));
        long other = AndroidProcessFinder.OTHER_UID, unknown = AndroidProcessFinder.UNKNOWN_UID;
        // No owner, an owner that is itself a sentinel, bad ports, another protocol: unknown, and counted.
        assertEquals(Arrays.asList(10100L, other, unknown, unknown, unknown, unknown, unknown), Arrays.asList(
                finder.findProcessByConnection("udp", "127.0.0.1", 5000, "10.0.0.1", 443),
                finder.findProcessByConnection("tcp", "127.0.0.1", 5001, "10.0.0.1", 443),
                finder.findProcessByConnection("tcp", "127.0.0.1", 5002, "10.0.0.1", 443),
                finder.findProcessByConnection("tcp", "127.0.0.1", 5003, "10.0.0.1", 443),
                finder.findProcessByConnection("tcp", "127.0.0.1", 0, "10.0.0.1", 443),
                finder.findProcessByConnection("udp", "127.0.0.1", 5000, "10.0.0.1", 65_536),
                finder.findProcessByConnection("icmp", "127.0.0.1", 5000, "10.0.0.1", 443)));
        // Five lookups returned UNKNOWN_UID and each was counted; 10200 became OTHER_UID, which is
        // known, just not routed.
        assertEquals(5, finder.unresolved.get());
    }

    private static void install(Context app, String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void appRoutingTakesInstalledAppsOfChosenServicesButNotItself() {
        Context app = RuntimeEnvironment.getApplication();
        install(app, "org.telegram.messenger", 10101);
        // Two packages sharing uid 10101 must give that uid only once.
        install(app, "com.google.android.youtube", 10101);
        install(app, "com.google.android.apps.youtube.music", 10102);
        // A package running under this app's own uid must never be routed, even alongside chosen
        // services.
        install(app, "org.thunderdog.challegram", android.os.Process.myUid());
        install(app, "com.whatsapp", 10103);
        // discord is chosen but nothing for it is installed, and whatsapp is installed but not
        // chosen, so neither adds a uid.
        RoutingPolicy chosen = RoutingPolicy.selected(new HashSet<>(Arrays.asList("telegram", "youtube", "discord")));
        // Compared as a list, so the order 10101 then 10102 is part of the rule.
        assertEquals(Arrays.asList("10101", "10102"), new ArrayList<>(AppRouting.selectedUids(app, chosen)));
        // Full routing selects no per-app uids.
        assertTrue(AppRouting.selectedUids(app, RoutingPolicy.full()).isEmpty());
    }

    @Test
    public void healthNeedsTwoFailuresInARowOnceAccepted() {
        HealthResilience health = new HealthResilience();
        // A candidate is checked every 30 s, and its first failure already fails.
        health.candidate();
        assertEquals(30_000, health.intervalMs());
        assertTrue(health.failed());
        health.success();
        // Once accepted, the interval drops to 10 s, one failure is tolerated, and a second in a
        // row fails.
        assertEquals(Arrays.asList(false, 10_000L, true), Arrays.asList(health.failed(), health.intervalMs(), health.failed()));
        health.success();
        health.failed();
        health.success();
        // A success between two failures resets the run, so the second failure does not fail.
        assertFalse(health.failed());
        health.candidate();
        // candidate() goes back to failing on the first failure.
        assertTrue(health.failed());
    }

    @Test
    public void refreshTicketIsValidOnlyForTheRunningRevision() {
        RefreshOwnership owner = new RefreshOwnership();
        int first = owner.begin();
        // A second begin while a refresh is running is refused with 0.
        assertEquals(0, owner.begin());
        // A ticket stays current until it is finished, and it finishes only once.
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(owner.current(first), owner.finish(first), owner.finish(first)));
        int second = owner.begin();
        owner.invalidate();
        // invalidate makes the running ticket stale, so it can neither check as current nor
        // finish.
        assertEquals(Arrays.asList(false, false), Arrays.asList(owner.current(second), owner.finish(second)));
        int third = owner.begin();
        // A later ticket is non-zero and new, so stale tickets can never match it.
        assertTrue(third != 0 && third != second && third != first && owner.finish(third));
    }
}
