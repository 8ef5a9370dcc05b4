/*
 * Answers libv2ray's connection-owner callback for per-app routing. It looks up the owning uid
 * through `ConnectivityManager` on Android Q and later, and through `ProcUidLookup` before that.
 * Each answer collapses to one of three results: the uid itself if it is selected, `OTHER_UID` for
 * any other app, or `UNKNOWN_UID` when unresolved, with `unresolved` counting that last case.
 */
package ru.dralevio.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import libv2ray.ProcessFinder;

final class AndroidProcessFinder implements ProcessFinder {
    /**
     * These sentinels sit just below `Integer.MAX_VALUE`: 2147483645 and 2147483646.
     */
    static final long OTHER_UID = (1L << 31) - 3;
    static final long UNKNOWN_UID = (1L << 31) - 2;
    private final ConnectivityManager connectivity;
    private final Set<String> selected;
    final AtomicInteger unresolved = new AtomicInteger();

    AndroidProcessFinder(Context context, Set<String> selected) {
        connectivity = context.getSystemService(ConnectivityManager.class);
        this.selected = new HashSet<>(selected);
    }

    @Override
    public long findProcessByConnection(String network, String srcIP, long srcPort,
                                        String destIP, long destPort) {
        long uid = lookup(network, srcIP, srcPort, destIP, destPort);
        // Negative covers both this class's -1 and `getConnectionOwnerUid`'s invalid result; a
        // lookup that returns a sentinel value is also counted as unresolved.
        if (uid < 0 || uid == UNKNOWN_UID || uid == OTHER_UID) {
            unresolved.incrementAndGet();
            return UNKNOWN_UID;
        }
        // Selected uids are decimal strings, so uid 10123 matches only if "10123" was selected.
        return selected.contains(Long.toString(uid)) ? uid : OTHER_UID;
    }

    private long lookup(String network, String srcIP, long srcPort, String destIP, long destPort) {
        // Out-of-range ports are rejected before the later narrowing casts to int.
        if (srcPort < 1 || srcPort > 65_535 || destPort < 1 || destPort > 65_535) return -1;
        if (!"tcp".equals(network) && !"udp".equals(network)) return -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return connectivity.getConnectionOwnerUid(
                        "tcp".equals(network) ? OsConstants.IPPROTO_TCP : OsConstants.IPPROTO_UDP,
                        new InetSocketAddress(InetAddress.getByName(srcIP), (int) srcPort),
                        new InetSocketAddress(InetAddress.getByName(destIP), (int) destPort));
            }
            return ProcUidLookup.lookup(network, srcIP, (int) srcPort, destIP, (int) destPort);
        } catch (Exception ignored) {
            return -1;
        }
    }
}
