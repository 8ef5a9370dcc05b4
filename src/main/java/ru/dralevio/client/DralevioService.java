/*
 * Keeps a VPN connection up: a start request fetches the subscription, AutoSelector picks a node,
 * a libv2ray core runs on one TUN interface, and probes of upstream, tunnel DNS and the data plane
 * decide whether to keep the node or advance. Each run is tagged by the generation counter;
 * asynchronous work captures it and drops its result once a stop, reconfigure, network change or
 * candidate switch has incremented it. Most steps run on the single-thread worker, with
 * lifecycleLock guarding transitions reached from other threads. A five-second health tick drives
 * refresh, expiry, probes and recovery, while a main-looper heartbeat feeds GuardianService.
 */
package ru.dralevio.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

public final class DralevioService extends VpnService {
    /**
     * Actions read by onStartCommand: START begins a run and STOP ends it. NEXT_ROUTE and
     * RECONFIGURE are handled only while TunnelSession reports an active session; otherwise they
     * fall through to the final action check, which treats anything but START as a stop.
     */
    public static final String ACTION_START = "ru.dralevio.client.START";
    public static final String ACTION_STOP = "ru.dralevio.client.STOP";
    public static final String ACTION_NEXT_ROUTE = "ru.dralevio.client.NEXT_ROUTE";
    public static final String ACTION_RECONFIGURE = "ru.dralevio.client.RECONFIGURE";
    private static final String CHANNEL = "dralevio_connection";
    private static final int NOTIFICATION = 100;
    /**
     * Static and single-threaded, so connect, candidate switches, health ticks, network changes
     * and probe results run one after another, and plain fields such as selector, currentNode and
     * roundDeadline are written from these tasks. onDestroy never shuts it down; it only queues
     * the last cleanupTunnel on it.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Claimed with compareAndSet before a native delay measurement and released in the probe
     * task's finally block, so at most one probe chain runs at a time across service instances.
     * healthTick also postpones recovery while it is held.
     */
    private static final AtomicBoolean nativeProbeBusy = new AtomicBoolean();
    /**
     * Runs the blocking probe chain so the worker stays free to handle timeouts, stops and network
     * changes in the meantime.
     */
    private static final ExecutorService probes = Executors.newSingleThreadExecutor();
    private ConnectionIntentStore connectionIntent;
    private TransportStore transport;
    /**
     * Endpoint id to failure time in wall-clock millis, loaded from TransportStore in onCreate,
     * handed to each new AutoSelector and updated in failCandidate together with the persisted
     * copy.
     */
    private Map<String, Long> failedEndpoints;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ScheduledFuture<?> healthTask;
    private AutoSelector selector;
    private Subscription currentSubscription;
    private TunnelSession.Request activeRequest;
    /**
     * Expiry of the subscription in use; null before the first successful fetch and after
     * cleanupTunnel. healthTick stops the run once it is no longer in the future.
     */
    private volatile Instant expiry;
    private ParcelFileDescriptor tunnel;
    /**
     * destroyed is set once in onDestroy; userRequested holds from an accepted start or restore
     * until stopRequested; probing marks a probe in flight for the current candidate.
     */
    private volatile boolean userRequested, destroyed, probing;
    /**
     * physicalLost pauses healthTick after its expiry check until a physical network returns.
     * exhausted means the candidate round ended and recovery is pending; it blocks probes until
     * startCandidate gets a core running. The guardian flags and foregroundActive are read and
     * written with lifecycleLock held.
     */
    private boolean physicalLost, exhausted, guardianScheduled, guardianUnavailable, foregroundActive;
    /**
     * guardianTicket is a random positive id kept across heartbeats and zero when no chain has
     * drawn one; guardianSequence counts heartbeats sent under that ticket. stopGuardian resets
     * both.
     */
    private long guardianTicket, guardianSequence;
    /**
     * Start id of the most recent command; stopRequested captures it so stopSelf has no effect if
     * a later start arrives before the stop completes.
     */
    private volatile int latestStartId;
    private final Object lifecycleLock = new Object();
    private final ScheduledExecutorService probeDeadlines = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService refreshes = Executors.newSingleThreadExecutor();
    /**
     * Run counter, incremented on start, restore, reconfigure, reconnects, candidate switches,
     * stop and destroy. Tasks compare their captured value through current(), and a stop with an
     * expected run only acts while that value still matches.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Starts as full routing, which makes packagesChanged ignore package events until
     * onStartCommand or startCandidate installs a per-app policy.
     */
    private volatile RoutingPolicy activeRouting = RoutingPolicy.full();
    /**
     * Reconnects when a package listed for a selected routing service is added, removed or
     * replaced, because startCandidate computes the allowed uid set only once per candidate. The
     * scheme-specific part of the package URI is the package name, and the loop returns after the
     * first match so one broadcast queues at most one reconnect.
     */
    private final BroadcastReceiver packagesChanged = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
        String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        if (packageName == null || activeRouting.full || !TunnelSession.current().active()) return;
        for (RoutingCatalog.Service service : RoutingCatalog.SERVICES)
            if (activeRouting.services.contains(service.id)) for (String selected : service.androidPackages)
                if (selected.equals(packageName)) { worker.execute(() -> reconnectCurrent("Обновляем маршруты выбранных приложений…")); return; }
    }};
    private final RefreshOwnership refreshOwnership = new RefreshOwnership();
    private final HealthResilience health = new HealthResilience();
    private final RecoveryBackoff recovery = new RecoveryBackoff();
    private final Handler guardianTimer = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper. Clearing guardianScheduled first lets armGuardian start a new chain
     * after any early return. The ticket is drawn only while it is zero, so successive heartbeats
     * carry the same ticket with a sequence rising from 1, plus the send time on the elapsed clock
     * and the persisted expiry.
     */
    private final Runnable guardianHeartbeat = () -> {
        synchronized (lifecycleLock) {
            guardianScheduled = false;
            if (!current(generation.get()) || !guardianEligible()) return;
            if (guardianTicket == 0) {
                // Masking the sign bit keeps the ticket non-negative, and the loop rejects zero
                // because zero marks the absence of a ticket.
                do guardianTicket = new SecureRandom().nextLong() & Long.MAX_VALUE; while (guardianTicket == 0);
            }
            // If GuardianService cannot be started, the chain ends and guardianUnavailable keeps
            // armGuardian from restarting it until foreground clears the flag.
            try {
                startService(new Intent(this, GuardianService.class).setAction(GuardianService.KEEP)
                        .putExtra("ticket", guardianTicket)
                        .putExtra("sequence", ++guardianSequence)
                        .putExtra("sent_elapsed", SystemClock.elapsedRealtime())
                        .putExtra("expires_at", connectionIntent.expiryMillis()));
            } catch (RuntimeException unavailable) { guardianUnavailable = true; return; }
            // Marked before posting so armGuardian, which checks this flag, does not post a second
            // chain alongside this one.
            guardianScheduled = true;
            // The heartbeat reschedules itself; a lambda cannot name its own field directly.
            guardianTimer.postDelayed(guardianHeartbeatRunnable(), 10_000);
        }
    };

    private Runnable guardianHeartbeatRunnable() { return guardianHeartbeat; }
    /**
     * Heartbeats need Android 12 or later, a live foreground run, a restorable persisted intent
     * and VPN consent still granted, which VpnService.prepare reports by returning null.
     */
    private boolean guardianEligible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !destroyed && userRequested && foregroundActive && !guardianUnavailable &&
                connectionIntent != null && connectionIntent.restorable(System.currentTimeMillis()) &&
                VpnService.prepare(this) == null;
    }
    /**
     * Starts a heartbeat chain for the given run unless one is already scheduled; connect and
     * refresh call it right after persisting a new expiry.
     */
    private void armGuardian(int expected) {
        synchronized (lifecycleLock) {
            if (current(expected) && guardianEligible() && !guardianScheduled) {
                guardianScheduled = true; guardianTimer.post(guardianHeartbeat);
            }
        }
    }
    /**
     * Callers hold lifecycleLock. Resetting the ticket makes the next chain draw a fresh one with
     * the sequence restarting at 1; failures to stop GuardianService are ignored.
     */
    private void stopGuardian() {
        guardianTicket = 0; guardianSequence = 0;
        guardianScheduled = false; guardianTimer.removeCallbacks(guardianHeartbeat);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { stopService(new Intent(this, GuardianService.class)); } catch (RuntimeException ignored) { }
        }
    }
    private String currentSource;
    private Subscription.Node currentNode;
    /**
     * These fields are volatile because the probe thread, timeout callbacks and stop paths read
     * them outside the worker and compare them by identity.
     */
    private volatile CoreController core;
    private volatile AndroidProcessFinder processFinder;
    private volatile SubscriptionClient fetch;
    private volatile SubscriptionClient refreshFetch;
    private volatile DnsTunnelProbe dnsProbe;
    private int dnsProbePort;
    private volatile VpnDataPlaneProbe dataPlane;
    private volatile ConnectionDiagnostics diagnostics;
    /**
     * Elapsed-clock millis. roundDeadline bounds one selection round to 90 seconds and becomes
     * Long.MAX_VALUE after a successful probe; waitingProbeAt stays zero unless a probe is waiting
     * for nativeProbeBusy.
     */
    private long lastRefreshAt, lastProbeAt, roundDeadline, waitingProbeAt;
    private volatile boolean needsReconnect;
    /**
     * Handle of the best physical network reported on Android 12 and later; onLost compares
     * against it.
     */
    private long physicalHandle;
    private AttemptHistory attemptHistory = new AttemptHistory();
    private final NetworkChangePolicy networkPolicy = new NetworkChangePolicy();
    private final PhysicalNetworkSet physicalNetworks = new PhysicalNetworkSet();
    private final NetworkReconnect networkReconnect = new NetworkReconnect(worker, 750);

    /**
     * Loads the stores, registers the package receiver and the notification channel, and schedules
     * healthTick on the worker two seconds after creation and then with a five-second gap after
     * each tick finishes. Network tracking is registered last.
     */
    @Override public void onCreate() {
        super.onCreate();
        connectionIntent = new ConnectionIntentStore(this);
        transport = new TransportStore(this);
        failedEndpoints = transport.failures();
        IntentFilter packages = new IntentFilter(); packages.addAction(Intent.ACTION_PACKAGE_ADDED); packages.addAction(Intent.ACTION_PACKAGE_REMOVED); packages.addAction(Intent.ACTION_PACKAGE_REPLACED); packages.addDataScheme("package");
        // The not-exported flag form exists from Android 13; older versions use the two-argument
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(packagesChanged, packages, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(packagesChanged, packages);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "Подключение " + getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
        healthTask = worker.scheduleWithFixedDelay(this::healthTick, 2, 5, TimeUnit.SECONDS);
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // VPN networks, including this service's own tunnel, and networks without internet are
            // skipped. When a network has several transports, Wi-Fi wins over cellular, and
            // cellular over Ethernet.
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return;
                NetworkChangePolicy.Kind kind =
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                ? NetworkChangePolicy.Kind.WIFI
                                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                ? NetworkChangePolicy.Kind.CELLULAR
                                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                ? NetworkChangePolicy.Kind.ETHERNET
                                : NetworkChangePolicy.Kind.OTHER;
                boolean validated = capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                // Capabilities are read on the callback thread and the decision runs on the
                // worker. Android 12 and later use the best-matching callback, so each report is
                // taken as the current network; older versions see every matching network, and a
                // null selection from PhysicalNetworkSet leaves things as they are.
                worker.execute(() -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        physicalNetworkChanged(network.getNetworkHandle(), kind);
                    } else {
                        PhysicalNetworkSet.Selection changed =
                                physicalNetworks.capabilities(network.getNetworkHandle(), kind, validated);
                        if (changed != null) physicalNetworkChanged(changed.handle, changed.kind);
                    }
                });
            }
            // On Android 12 and later only loss of the tracked handle counts. Older versions ask
            // PhysicalNetworkSet for a remaining network and switch to it, or mark the network
            // lost when none is left.
            @Override public void onLost(Network network) {
                worker.execute(() -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (physicalHandle == network.getNetworkHandle()) physicalLost();
                    } else {
                        PhysicalNetworkSet.Selection remaining =
                                physicalNetworks.lost(network.getNetworkHandle());
                        if (remaining != null) physicalNetworkChanged(remaining.handle, remaining.kind);
                        else physicalLost();
                    }
                });
            }
        };
        // NOT_VPN keeps the tunnel itself out of these callbacks, matching the transport check
        // above.
        NetworkRequest physicalInternet = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                connectivity.registerBestMatchingNetworkCallback(physicalInternet, networkCallback,
                        new Handler(Looper.getMainLooper()));
            else connectivity.registerNetworkCallback(physicalInternet, networkCallback);
        } catch (RuntimeException unavailable) {
            // Without a callback the service runs with no network-change detection, and onDestroy
            // skips unregistering it.
            networkCallback = null;
        }
    }

    /**
     * Checks run in order: stop, the debug-only QA action, a null intent from a sticky restart,
     * next route, reconfigure, then start. START_STICKY is returned while a run is wanted, so if
     * the process dies Android restarts the service with a null intent, which takes the restore
     * path.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latestStartId = startId;
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopRequested("Подключение отключено.");
            return START_NOT_STICKY;
        }
        // Debug builds only: injects a probe failure, an exhausted round, a local expiry or a
        // replayed heartbeat into the current run, each on the worker and each dropped if the run
        // has changed.
        if (BuildConfig.DEBUG && intent != null && "ru.dralevio.client.QA_RESILIENCE".equals(intent.getAction())) {
            String operation = intent.getStringExtra("qa_operation");
            int expected = generation.get();
            worker.execute(() -> {
                if (!current(expected) || !userRequested) { return; }
                if ("fail_probe".equals(operation)) probeFailed(expected);
                else if ("exhaust_round".equals(operation)) {
                    probe(expected);
                    deferRecovery(expected, "Тестируем автоматическое восстановление маршрута…");
                } else if ("expire_local".equals(operation)) {
                    synchronized (lifecycleLock) {
                        if (!current(expected) || !userRequested) { return; }
                        // Sets expiry one millisecond in the past and persists it, so the
                        // healthTick called next stops the run as expired.
                        expiry = Instant.ofEpochMilli(System.currentTimeMillis() - 1);
                        connectionIntent.accepted(expiry.toEpochMilli());
                    }
                    healthTick();
                } else if ("replay_old_guard".equals(operation)) {
                    // Builds a heartbeat with the live ticket and the next sequence, stops the
                    // connection, which resets the ticket, then sends the copy 500 ms later from
                    // the main looper.
                    final Intent stale;
                    synchronized (lifecycleLock) {
                        if (!current(expected) || !guardianEligible() || guardianTicket == 0) { return; }
                        stale = new Intent(this, GuardianService.class)
                                .setAction(GuardianService.KEEP)
                                .putExtra("ticket", guardianTicket)
                                .putExtra("sequence", guardianSequence + 1)
                                .putExtra("sent_elapsed", SystemClock.elapsedRealtime())
                                .putExtra("expires_at",
                                        connectionIntent.expiryMillis());
                        stopRequested("Тестируем запоздалое сообщение после отключения.");
                    }
                    guardianTimer.postDelayed(() -> { if (BuildConfig.DEBUG) try { startService(stale); } catch (RuntimeException ignored) { } }, 500);
                }
            });
            return userRequested ? START_STICKY : START_NOT_STICKY;
        }
        // A null intent means Android restarted the sticky service. If nothing is running, a
        // restore happens only when not destroyed, the persisted intent is restorable and VPN
        // consent remains; the new generation and the STARTING state are set under the lock before
        // the worker reads the saved request.
        if (intent == null) {
            if (userRequested) return START_STICKY;
            final int restored;
            synchronized (lifecycleLock) {
                if (destroyed || !connectionIntent.restorable(System.currentTimeMillis()) ||
                        VpnService.prepare(this) != null) {
                    stopRequested(
                            "Автовосстановление недоступно: доступ истёк или системное разрешение отозвано.");
                    return START_NOT_STICKY;
                }
                userRequested = true;
                restored = generation.incrementAndGet();
                TunnelSession.publish(TunnelSession.State.STARTING,
                        "Восстанавливаем подключение после остановки приложения…", null);
            }
            foreground("Восстанавливаем подключение…");
            worker.execute(() -> restoreRequest(restored));
            return START_STICKY;
        }
        // Ends the current attempt as a user skip and opens a fresh 90-second round. After an
        // exhausted round the whole request reconnects under a new generation; otherwise
        // failCandidate records the endpoint as failed and moves to the next node.
        if (ACTION_NEXT_ROUTE.equals(intent.getAction()) && TunnelSession.current().active()) {
            int expected = generation.get();
            worker.execute(() -> {
                if (!current(expected) || activeRequest == null) return;
                attemptHistory.complete(AttemptHistory.Outcome.USER_NEXT);
                roundDeadline = SystemClock.elapsedRealtime() + 90_000;
                if (exhausted) {
                    int nextGeneration = generation.incrementAndGet();
                    connect(nextGeneration, activeRequest);
                } else failCandidate(expected);
            });
            return START_STICKY;
        }
        // Applies a new pending request; a null take keeps the current run untouched. Closing the
        // in-flight fetch and data-plane probe unblocks their threads, and the new generation
        // makes their results stale.
        if (ACTION_RECONFIGURE.equals(intent.getAction()) && TunnelSession.current().active()) {
            TunnelSession.Request request = TunnelSession.take();
            if (request == null) return userRequested ? START_STICKY : START_NOT_STICKY;
            final int restarted;
            synchronized (lifecycleLock) {
                if (destroyed || !userRequested || !TunnelSession.current().active()) return START_NOT_STICKY;
                restarted = generation.incrementAndGet();
                TunnelSession.publish(TunnelSession.State.STARTING,
                        "Применяем настройки и переподключаемся…", expiry);
            }
            SubscriptionClient oldFetch = fetch; if (oldFetch != null) oldFetch.close();
            VpnDataPlaneProbe oldPlane = dataPlane; if (oldPlane != null) oldPlane.close();
            worker.execute(() -> connect(restarted, request));
            return START_STICKY;
        }
        if (!ACTION_START.equals(intent.getAction())) { stopRequested("Подключение отключено."); return START_NOT_STICKY; }
        // A repeated START during an active run is ignored. take() consumes the pending request
        // handed over by the caller, and without one only this start id is stopped.
        if (userRequested && TunnelSession.current().active()) return START_STICKY;
        TunnelSession.Request request = TunnelSession.take();
        if (request == null) { stopSelf(startId); return START_NOT_STICKY; }
        // Per-run state is reset before the generation moves, so the worker's connect starts with
        // a fresh attempt history, recovery backoff and diagnostics.
        activeRouting = request.routing;
        attemptHistory = new AttemptHistory();
        recovery.reset();
        diagnostics = ConnectionDiagnostics.begin(request.routing.full, request.compatibility);
        final int generationAtStartup;
        synchronized (lifecycleLock) {
            // A false return from connectionIntent.start() aborts the start without touching
            // userRequested or the generation.
            if (!connectionIntent.start()) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            userRequested = true;
            generationAtStartup = generation.incrementAndGet();
            TunnelSession.publish(TunnelSession.State.STARTING, "Проверяем подписку и запускаем подключение…", null);
        }
        foreground("Подключение запускается…");
        worker.execute(() -> connect(generationAtStartup, request));
        return START_STICKY;
    }
    /**
     * Android 14 and later take an explicit foreground type. Entering the foreground also clears
     * guardianUnavailable, giving the heartbeat another chance.
     */
    private void foreground(String text) { Notification value = notification(text); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(NOTIFICATION, value, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE); else startForeground(NOTIFICATION, value);
        synchronized (lifecycleLock) { foregroundActive = true; guardianUnavailable = false; }
    }
    /**
     * Rebuilds a request from the saved access and routing settings plus the stored transport
     * choices. The generation is checked again after the disk reads because a stop may have
     * arrived meanwhile; any read error stops this run as a start failure.
     */
    private void restoreRequest(int generation) {
        if (!current(generation) || !userRequested) return;
        try {
            String access = new AccessStore(this).read();
            RoutingPolicy routing = new RoutingStore(this).read();
            if (access == null || !routing.canConnect() || VpnService.prepare(this) != null) {
                stopRequested("Для восстановления добавьте доступ и разрешите подключение.", ConnectionDiagnostics.StopReason.START_FAILED, generation);
                return;
            }
            if (!current(generation) || !userRequested) return;
            TunnelSession.Request request = new TunnelSession.Request(access, null, routing, transport.compatibility(), transport.mode());
            attemptHistory = new AttemptHistory();
            diagnostics = ConnectionDiagnostics.begin(routing.full, request.compatibility);
            connect(generation, request);
        } catch (Exception error) {
            stopRequested("Не удалось прочитать сохранённый доступ.",
                    ConnectionDiagnostics.StopReason.START_FAILED, generation);
        }
    }
    /**
     * A task is current only while the service is alive and no newer run has incremented the
     * counter since it captured expected.
     */
    private boolean current(int expected) { return !destroyed && generation.get() == expected; }
    /**
     * Runs on the worker. Returning after a loss counts as a change even for the same network;
     * otherwise networkPolicy.observe decides. A reconnect is requested only for an active run,
     * and its action rechecks the generation under the lock before incrementing it, closes the
     * in-flight fetch and data-plane probe, and reconnects the same request.
     */
    private void physicalNetworkChanged(long handle, NetworkChangePolicy.Kind kind) {
        if (destroyed) return;
        boolean wasMissing = physicalLost; physicalLost = false;
        physicalHandle = handle;
        boolean changed = networkPolicy.observe(handle, kind, false) || wasMissing;
        synchronized (TunnelSession.class) {
            if (diagnostics != null) diagnostics.networkKind = kind;
        }
        if (changed && userRequested && activeRequest != null && TunnelSession.current().active()) {
            final int expected = generation.get();
            networkReconnect.request(
                    () -> current(expected) && userRequested && activeRequest != null &&
                            TunnelSession.current().active() &&
                            (expiry == null || expiry.isAfter(Instant.now())),
                    () -> {
                        attemptHistory.complete(AttemptHistory.Outcome.NETWORK_CHANGED);
                        final int nextGeneration;
                        synchronized (lifecycleLock) {
                            if (!current(expected)) { return; }
                            nextGeneration = generation.incrementAndGet();
                        }
                        SubscriptionClient oldFetch = fetch;
                        if (oldFetch != null) oldFetch.close();
                        VpnDataPlaneProbe oldPlane = dataPlane;
                        if (oldPlane != null) oldPlane.close();
                        publish(TunnelSession.State.STARTING,
                                "Сеть изменилась. Переподключаемся автоматически…");
                        connect(nextGeneration, activeRequest);
                    });
        }
    }
    /**
     * Only flags the loss and reports a degraded state; the tunnel and core stay up, and
     * healthTick skips refresh, probes and recovery until physicalNetworkChanged clears the flag.
     */
    private void physicalLost() {
        if (destroyed) return;
        physicalLost = true;
        if (userRequested && activeRequest != null) publish(TunnelSession.State.DEGRADED,
                "Сеть недоступна. Восстановим подключение, когда интернет появится.");
    }
    /**
     * Restarts the current request from a subscription fetch under a new generation; skipped when
     * there is no request or the known expiry has passed. Closing the data-plane probe unblocks
     * the probe thread.
     */
    private void reconnectCurrent(String reason) {
        if (destroyed || !userRequested || activeRequest == null
                || expiry != null && !expiry.isAfter(Instant.now())) return;
        final int next;
        synchronized (lifecycleLock) {
            if (!userRequested) return;
            next = generation.incrementAndGet();
        }
        VpnDataPlaneProbe plane = dataPlane; if (plane != null) plane.close();
        publish(TunnelSession.State.STARTING, reason);
        connect(next, activeRequest);
    }
    /**
     * Fetches the subscription, persists its expiry, builds an AutoSelector and starts the first
     * candidate. A network failure on the same source reuses the cached subscription while it is
     * still active; other network failures defer recovery, and remaining errors stop this run.
     */
    private void connect(int generation, TunnelSession.Request request) {
        try {
            if (!current(generation) || !userRequested) return;
            // Computed before currentSource is overwritten below, so the cache fallback applies
            // only when the same source is fetched again.
            boolean sameSource = request.source.equals(currentSource);
            // With no tunnel, leftover core and run state are cleared first; an existing tunnel is
            // kept for startCandidate to reuse, so reconnects do not tear down the VPN interface.
            if (tunnel == null) cleanupTunnel();
            activeRequest = request;
            currentSource = request.source;
            // Publishing the client in fetch lets stops, reconfigures and network changes close it
            // to cut a blocking fetch short; the finally block resets the field.
            try (SubscriptionClient client = new SubscriptionClient()) {
                fetch = client;
                Subscription value;
                try { value = client.fetch(request.source); }
                catch (SubscriptionException error) {
                    if (error.code == SubscriptionException.Code.NETWORK && sameSource &&
                            currentSubscription != null &&
                            currentSubscription.isActive(Instant.now())) value = currentSubscription;
                    else throw error;
                }
                fetch = null;
                if (!current(generation)) return;
                // An inactive subscription becomes an EXPIRED error, which the catch turns into a
                // stop carrying that exception's message.
                if (!value.isActive(Instant.now())) throw new SubscriptionException(SubscriptionException.Code.EXPIRED);
                if (VpnService.prepare(this) != null) {
                    stopRequested("Системное разрешение VPN отозвано.",
                            ConnectionDiagnostics.StopReason.SYSTEM_REVOKED, generation);
                    return;
                }
                roundDeadline = SystemClock.elapsedRealtime() + 90_000;
                activeRequest = request;
                currentSubscription = value;
                expiry = value.expiresAt;
                currentSource = request.source;
                synchronized (lifecycleLock) {
                    if (!current(generation) || !userRequested) return;
                    // The expiry is persisted before the guardian is armed, because heartbeats
                    // send connectionIntent's stored expiry; a failed write stops the run.
                    if (!connectionIntent.accepted(expiry.toEpochMilli())) {
                        stopRequested("Не удалось сохранить состояние подключения. Проверьте свободное место и подключитесь снова.",
                                ConnectionDiagnostics.StopReason.START_FAILED, generation);
                        return;
                    }
                }
                armGuardian(generation);
                // Stored transport data is pruned to endpoints the new subscription still lists
                // before the selector reads lastGood and the failure map.
                Set<String> liveEndpoints = new HashSet<>();
                for (Subscription.Node node : value.nodes) liveEndpoints.add(node.endpointId);
                transport.prune(liveEndpoints);
                selector = new AutoSelector(value, request.connectionMode, transport.lastGood(), failedEndpoints, System.currentTimeMillis());
                Subscription.Node node = selector.next();
                if (node == null) {
                    deferRecovery(generation,
                            "Для выбранного режима пока нет доступных маршрутов. Проверим снова автоматически.");
                    return;
                }
                startCandidate(generation, node);
            }
        } catch (Exception | LinkageError error) {
            // LinkageError is caught too, so a native library that fails to load ends the run as a
            // start failure instead of escaping the worker task.
            if (!current(generation) || !userRequested) return;
            if (error instanceof SubscriptionException && ((SubscriptionException) error).code == SubscriptionException.Code.NETWORK) {
                deferRecovery(generation, "Не удалось связаться с сервером. Повторим подключение автоматически.");
                return;
            }
            stopRequested(error instanceof SubscriptionException ? error.getMessage()
                    : "Не удалось запустить подключение. Добавьте доступ и попробуйте снова.",
                    ConnectionDiagnostics.StopReason.START_FAILED, generation);
        } finally { fetch = null; }
    }
    /**
     * Swaps the running core for one bound to the given node. The refresh in flight is invalidated
     * and old diagnostics checks cancelled first. A failure at any step, including a core that is
     * not running after startLoop, records START_FAILED and moves on through failCandidate.
     */
    private void startCandidate(int generation, Subscription.Node node) {
        if (!current(generation)) return;
        invalidateRefresh();
        ConnectionDiagnostics oldDiagnostics = diagnostics;
        if (oldDiagnostics != null) oldDiagnostics.cancelChecks();
        TunnelSession.Request request = activeRequest;
        currentNode = node;
        waitingProbeAt = 0; attemptHistory.begin(node);
        try {
            // The old DNS probe and core are stopped before a new core is started on the same
            // tunnel descriptor.
            DnsTunnelProbe oldDns = dnsProbe; if (oldDns != null) oldDns.close();
            dnsProbe = null;
            dnsProbePort = 0; CoreController oldCore = core;
            core = null; processFinder = null;
            if (oldCore != null) oldCore.stopLoop();
            // The interface is built once per connection: a single /32 address, a default IPv4
            // route, a 1280-byte MTU and non-blocking I/O. Excluding this package keeps the
            // in-process core's own connections out of the tunnel. establish() returns null when
            // the app is not prepared, which counts as a failure.
            if (tunnel == null) {
                Builder builder = new Builder().setSession(getString(R.string.app_name))
                        .setMtu(1_280).addAddress("10.88.0.2", 32)
                        .addRoute("0.0.0.0", 0)
                        .setBlocking(false);
                for (String dns : TunnelConfig.DNS_SERVERS) builder.addDnsServer(dns);
                builder.addDisallowedApplication(getPackageName());
                tunnel = builder.establish();
                if (tunnel == null) throw new IllegalStateException();
            }
            if (!current(generation)) return;
            // The core environment is pointed at the files directory, and the callback handler
            // ignores every event it receives.
            Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(), "");
            core = Libv2ray.newCoreController(new CoreCallbackHandler() {
                @Override public long startup() { return 0; }
                @Override public long shutdown() { return 0; }
                @Override public long onEmitStatus(long status, String message) { return 0; }
            });
            // Per-app routing registers a process finder holding the selected uids; full routing
            // runs without one.
            Set<String> allowedUids = AppRouting.selectedUids(this, request.routing);
            activeRouting = request.routing;
            if (!request.routing.full) { processFinder = new AndroidProcessFinder(this, allowedUids); core.registerProcessFinder(processFinder); }
            // The DNS probe port is chosen before the config is built and passed to TunnelConfig,
            // so the later tunnel DNS check targets the same port.
            dnsProbePort = DnsTunnelProbe.availablePort();
            core.startLoop(TunnelConfig.create(node, request.routing, allowedUids,
                    request.compatibility, dnsProbePort), tunnel.getFd());
            if (!core.getIsRunning()) throw new IllegalStateException();
            if (!current(generation)) return;
            // Per-candidate flags are reset only once the core is running: probing and exhausted
            // cleared, the refresh timer restarted and health told that a new candidate began.
            currentNode = node; probing = false; lastRefreshAt = SystemClock.elapsedRealtime(); needsReconnect = false; health.candidate(); exhausted = false;
            diagnostics = ConnectionDiagnostics.begin(request.routing.full, request.compatibility);
            diagnostics.attempts = attemptHistory;
            diagnostics.networkKind = networkPolicy.kind();
            diagnostics.connectionMode = request.connectionMode.name();
            diagnostics.endpointRole = node.role;
            // Transport label for diagnostics: ws maps to ws_tls and xhttp to xhttp_tls, and other
            // transports are labelled by the compatibility flag.
            diagnostics.activeTransport = "ws".equals(node.transport) ? "ws_tls" :
                    "xhttp".equals(node.transport) ? "xhttp_tls" :
                            request.compatibility ? "compatibility" : "standard";
            diagnostics.start(node.host, node.port, probeDeadlines);
            publish(TunnelSession.State.RUNNING,
                    "Проверяем " + ("reserve".equals(node.role) ? "резервный маршрут" : "сервер")
                            + " · попытка " + selector.attempts() + " из "
                            + AutoSelector.MAX_ATTEMPTS + "…");
            probe(generation);
        } catch (Exception | LinkageError error) {
            attemptHistory.complete(AttemptHistory.Outcome.START_FAILED);
            if (current(generation)) failCandidate(generation);
        }
    }

    /**
     * Records the failed endpoint in memory and on disk, then asks the selector for another node
     * while the round's deadline holds. For example, a failure 91 seconds after connect set
     * roundDeadline ends the round even with nodes left, and recovery is deferred. A new
     * generation is taken before the next candidate so late results from this one are dropped.
     */
    private void failCandidate(int generation) {
        if (!current(generation) || activeRequest == null) return;
        if (currentNode != null) {
            long failedAt = System.currentTimeMillis();
            failedEndpoints.put(currentNode.endpointId, failedAt);
            transport.failed(currentNode.endpointId, failedAt);
        }
        Subscription.Node next = selector == null || SystemClock.elapsedRealtime() >= roundDeadline ? null : selector.next();
        if (next == null) {
            deferRecovery(generation,
                    "Маршруты пока недоступны. Подключение восстановится автоматически; можно также сменить режим.");
            return;
        }
        final int nextGeneration;
        synchronized (lifecycleLock) {
            if (!current(generation)) return;
            nextGeneration = this.generation.incrementAndGet();
        }
        VpnDataPlaneProbe oldPlane = dataPlane;
        if (oldPlane != null) oldPlane.close();
        startCandidate(nextGeneration, next);
    }

    /**
     * Runs every five seconds on the worker. Expiry is checked first, from memory or, while no
     * subscription is loaded yet, from the persisted value when it is positive. Then it handles a
     * lost network, due recovery, refresh and probing in that order, reaching the final stop only
     * when expiry is null or past.
     */
    private void healthTick() {
        if (destroyed || !userRequested) return;
        int generation = this.generation.get();
        long now = SystemClock.elapsedRealtime();
        long diskExpiry = connectionIntent.expiryMillis();
        if (expiry != null && !expiry.isAfter(Instant.now()) ||
                expiry == null && diskExpiry > 0 && diskExpiry <= System.currentTimeMillis()) {
            stopRequested("Срок подписки истёк. Подключение отключено.",
                    ConnectionDiagnostics.StopReason.SUBSCRIPTION_EXPIRED, generation);
            return;
        }
        if (physicalLost) return;
        // A due recovery is postponed again while another probe holds the native slot.
        if (exhausted && recovery.takeDue(now)) {
            if (nativeProbeBusy.get()) {
                recovery.defer(now);
                return;
            }
            reconnectCurrent("Пробуем восстановить подключение автоматически…");
            return;
        }
        if (tunnel == null) return;
        // Refresh every 10 seconds when expiry is within 65 seconds, otherwise every 60; with 50
        // seconds left, the first tick at least 10 seconds after the last refresh starts another.
        long interval = expiry != null && expiry.isBefore(Instant.now().plusSeconds(65)) ? 10_000 : 60_000;
        if (SystemClock.elapsedRealtime() - lastRefreshAt >= interval) refresh(this.generation.get());
        if (expiry != null && expiry.isAfter(Instant.now())) {
            if (core == null) return;
            // A core that stopped on its own fails the candidate unless a recovery round is
            // already pending.
            if (!core.getIsRunning()) { if (!exhausted) failCandidate(this.generation.get()); return; }
            if (SystemClock.elapsedRealtime() - lastProbeAt >= health.intervalMs() && !exhausted)
                probe(this.generation.get());
            return;
        }
        stopRequested("Срок подписки истёк. Подключение отключено.",
                ConnectionDiagnostics.StopReason.SUBSCRIPTION_EXPIRED, generation);
    }

    /**
     * Ends the selection round: exhausted blocks probes and probe failures until startCandidate
     * gets a core running, and recovery.defer stamps the elapsed time from which healthTick waits
     * for takeDue.
     */
    private void deferRecovery(int generation, String message) {
        synchronized (lifecycleLock) {
            if (!current(generation) || !userRequested) return;
            exhausted = true;
            probing = false;
            VpnDataPlaneProbe plane = dataPlane;
            if (plane != null) plane.close();
            recovery.defer(SystemClock.elapsedRealtime());
            publish(TunnelSession.State.DEGRADED, message);
        }
    }

    /**
     * health.failed decides whether this failure is enough to abandon the node; if not, the
     * candidate stays and the next periodic probe tries again.
     */
    private void probeFailed(int generation) {
        boolean advance;
        synchronized (lifecycleLock) {
            if (!current(generation) || !userRequested || exhausted) return;
            advance = health.failed();
            publish(TunnelSession.State.DEGRADED, advance
                    ? "Маршрут не отвечает. Выбираем следующий доступный сервер…"
                    : "Проверка связи временно не прошла. Сохраняем подключение и повторяем проверку.");
        }
        if (advance) failCandidate(generation);
    }
    /**
     * Launches one probe chain for the current core. At most one runs per service through probing
     * and one per process through nativeProbeBusy; a run kept waiting retries every second and
     * defers recovery after 25 seconds. The chain runs on the probes thread, and a ProbeAttempt
     * timeout races the result hand-off, with attempt.complete() deciding which path acts.
     */
    private void probe(int generation) {
        final ProbeAttempt attempt;
        final int probedRun;
        final CoreController probedCore;
        final ConnectionDiagnostics probedDiagnostics;
        synchronized (lifecycleLock) {
            if (probing || exhausted || core == null || !current(generation) || !userRequested) return;
            probing = true; lastProbeAt = SystemClock.elapsedRealtime(); probedRun = generation; probedCore = core; probedDiagnostics = diagnostics;
            if (!nativeProbeBusy.compareAndSet(false, true)) {
                probing = false;
                if (waitingProbeAt == 0) waitingProbeAt = SystemClock.elapsedRealtime();
                if (SystemClock.elapsedRealtime() - waitingProbeAt >= 25_000) {
                    deferRecovery(generation,
                            "Предыдущая проверка ещё выполняется. Повторим восстановление автоматически.");
                    return;
                }
                worker.schedule(() -> probe(generation), 1, TimeUnit.SECONDS);
                return;
            }
            waitingProbeAt = 0;
            probedDiagnostics.tunnel.set(ConnectionDiagnostics.Result.CHECKING);
            probedDiagnostics.dns.set(ConnectionDiagnostics.Result.CHECKING);
            // The timeout is the shorter of 25 seconds and the time left in the round, at least 1
            // ms: with 10 seconds left it is 10 seconds, and after verification, when
            // roundDeadline is Long.MAX_VALUE, it is 25 seconds.
            attempt = new ProbeAttempt(probeDeadlines,
                    Math.max(1, Math.min(25_000, roundDeadline - SystemClock.elapsedRealtime())),
                    () -> {
                // On timeout the probes are closed to unblock the probe thread, and the failure
                // goes to the worker, where probing is cleared before probeFailed runs.
                synchronized (lifecycleLock) {
                    if (!current(probedRun) || core != probedCore || exhausted) return;
                    probedDiagnostics.tunnel.set(ConnectionDiagnostics.Result.TIMEOUT);
                    probedDiagnostics.dns.compareAndSet(
                            ConnectionDiagnostics.Result.CHECKING,
                            ConnectionDiagnostics.Result.TIMEOUT);
                    attemptHistory.complete(AttemptHistory.Outcome.TIMEOUT);
                    publish(TunnelSession.State.DEGRADED,
                            "Проверка маршрута не завершилась за 25 секунд.");
                    VpnDataPlaneProbe plane = dataPlane;
                    if (plane != null) plane.close();
                    DnsTunnelProbe dns = dnsProbe;
                    if (dns != null) dns.close();
                    worker.execute(() -> {
                        if (current(probedRun)) {
                            probing = false;
                            probeFailed(probedRun);
                        }
                    });
                }
            });
        }
        // Stages run in sequence, each only if the previous passed and the run, core and round are
        // unchanged: the core's delay measurement, then DNS through the tunnel on dnsProbePort,
        // then the Android data-plane check. An exception leaves untested stages at NOT_RUN, and
        // the native slot is released either way.
        probes.execute(() -> {
            boolean success = false;
            ConnectionDiagnostics.Result dns = ConnectionDiagnostics.Result.NOT_RUN;
            ConnectionDiagnostics.Result vpnPlane = ConnectionDiagnostics.Result.NOT_RUN;
            try {
                // A non-negative delay counts as upstream success.
                if (current(probedRun) && core == probedCore && !exhausted) success = probedCore.measureDelay("https://status.example/health/") >= 0;
                DnsTunnelProbe dnsCheck = null; int port = 0;
                synchronized (lifecycleLock) {
                    if (success && current(probedRun) && core == probedCore && !exhausted) {
                        dnsCheck = new DnsTunnelProbe();
                        dnsProbe = dnsCheck; port = dnsProbePort;
                    }
                }
                if (dnsCheck != null) {
                    dns = dnsCheck.run(port);
                    // The field is cleared only if it still holds this probe, since a newer
                    // candidate may have replaced it.
                    if (dnsProbe == dnsCheck) { dnsProbe = null; }
                }
                VpnDataPlaneProbe plane = null;
                synchronized (lifecycleLock) {
                    if (success && dns == ConnectionDiagnostics.Result.OK &&
                            current(probedRun) && core == probedCore && !exhausted) {
                        plane = new VpnDataPlaneProbe();
                        dataPlane = plane;
                    }
                }
                if (plane != null) {
                    vpnPlane = plane.run(this);
                    if (dataPlane == plane) { dataPlane = null; }
                }
            } catch (Exception ignored) { /* Exact diagnostic failure is classified below. */ }
            finally { nativeProbeBusy.set(false); }
            final boolean upstreamOk = success;
            final ConnectionDiagnostics.Result dnsResult = dns;
            final ConnectionDiagnostics.Result dataPlaneResult = vpnPlane;
            AttemptHistory.Outcome outcome = ProbeReadiness.outcome(success, dns, vpnPlane);
            // Once destroyed, results are dropped without touching the worker; a rejected hand-off
            // is ignored.
            if (destroyed) return;
            try { worker.execute(() -> {
                boolean failed = false;
                synchronized (lifecycleLock) {
                    if (!current(probedRun) || core != probedCore) return;
                    if (!attempt.complete()) return; // The timeout path has already owned this attempt.
                    if (exhausted) return;
                    probing = false;
                    probedDiagnostics.tunnel.set(upstreamOk ? ConnectionDiagnostics.Result.OK
                            : ConnectionDiagnostics.Result.NETWORK_ERROR);
                    probedDiagnostics.dns.set(dnsResult);
                    probedDiagnostics.dataPlane.set(dataPlaneResult);
                    // VERIFIED marks the endpoint as last good; UPSTREAM_ONLY counts as a success
                    // for health and recovery but does not. Both set roundDeadline to
                    // Long.MAX_VALUE, so a later failure can still advance through the selector
                    // instead of finding the round expired.
                    if (outcome == AttemptHistory.Outcome.VERIFIED) {
                        attemptHistory.complete(AttemptHistory.Outcome.VERIFIED);
                        roundDeadline = Long.MAX_VALUE;
                        health.success();
                        recovery.reset();
                        transport.good(currentNode.endpointId);
                        publish(TunnelSession.State.VERIFIED,
                                "Подключено. Передача данных через Android VPN проверена.");
                    } else if (outcome == AttemptHistory.Outcome.UPSTREAM_ONLY) {
                        attemptHistory.complete(AttemptHistory.Outcome.UPSTREAM_ONLY);
                        roundDeadline = Long.MAX_VALUE;
                        health.success();
                        recovery.reset();
                        publish(TunnelSession.State.RUNNING,
                                "Узел отвечает. Полная проверка на этом Android недоступна. " +
                                        "Если интернет не работает, нажмите «Сменить маршрут» — " +
                                        "ссылка и QR сохранятся.");
                    } else {
                        attemptHistory.complete(AttemptHistory.Outcome.FAILED);
                        failed = true;
                    }
                }
                if (failed) probeFailed(probedRun);
            }); } catch (RejectedExecutionException ignored) { }
        });
    }

    /**
     * Dropped once stopped or destroyed, so a late message from an old task cannot replace the
     * STOPPED state; otherwise the session state and the ongoing notification are updated
     * together.
     */
    private void publish(TunnelSession.State state, String message) {
        synchronized (lifecycleLock) {
            if (destroyed || !userRequested) return;
            TunnelSession.publish(state, message, expiry);
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(message));
        }
    }

    /**
     * Re-fetches the current source off the worker while the tunnel keeps running. A zero from
     * refreshOwnership.begin skips this round, and lastRefreshAt is stamped at launch so
     * healthTick waits a full interval before the next one. Only a matching finish on the worker,
     * for the same run with a live tunnel, applies the result.
     */
    private void refresh(int generation) {
        if (currentSource == null || !current(generation)) return;
        int sourceGeneration = refreshOwnership.begin();
        if (sourceGeneration == 0) return;
        lastRefreshAt = SystemClock.elapsedRealtime();
        String source = currentSource;
        refreshes.execute(() -> {
            if (!refreshOwnership.current(sourceGeneration)) return;
            Subscription updated = null;
            SubscriptionException.Code failure = null;
            SubscriptionClient client = new SubscriptionClient();
            try (client) {
                refreshFetch = client;
                updated = client.fetch(source);
            } catch (SubscriptionException error) { failure = error.code; }
            finally { if (refreshFetch == client) refreshFetch = null; }
            Subscription result = updated; SubscriptionException.Code error = failure;
            if (destroyed) return;
            worker.execute(() -> {
                if (!refreshOwnership.finish(sourceGeneration) || !current(generation) || tunnel == null) return;
                if (result != null) {
                    if (!result.isActive(Instant.now())) {
                        stopRequested("Срок подписки истёк. Подключение отключено.",
                                ConnectionDiagnostics.StopReason.SUBSCRIPTION_EXPIRED, generation);
                        return;
                    }
                    // A renewed expiry is persisted and the guardian re-armed before the
                    // subscription and selector take the new node list.
                    expiry = result.expiresAt;
                    synchronized (lifecycleLock) {
                        if (!current(generation) || !userRequested) return;
                        if (!connectionIntent.accepted(expiry.toEpochMilli())) {
                            stopRequested("Не удалось сохранить состояние подключения. Проверьте свободное место и подключитесь снова.",
                                    ConnectionDiagnostics.StopReason.START_FAILED, generation);
                            return;
                        }
                    }
                    armGuardian(generation);
                    currentSubscription = result;
                    if (selector != null) selector.refresh(result, transport.lastGood(), System.currentTimeMillis());
                    boolean live = false;
                    // If no listed node matches the current one field for field, a new round
                    // starts on a fresh selector under a new generation; otherwise the current
                    // state is republished so TunnelSession and the notification carry the new
                    // expiry.
                    for (Subscription.Node node : result.nodes) if (sameNode(node, currentNode)) { live = true; break; }
                    needsReconnect = !live;
                    if (needsReconnect) {
                        roundDeadline = SystemClock.elapsedRealtime() + 90_000;
                        exhausted = false;
                        selector = new AutoSelector(result, activeRequest.connectionMode, transport.lastGood(), failedEndpoints, System.currentTimeMillis());
                        Subscription.Node selectedNode = selector.next();
                        if (selectedNode == null) {
                            deferRecovery(generation,
                                    "Для выбранного режима пока нет доступных маршрутов. Проверим снова автоматически.");
                            return;
                        }
                        int nextGeneration = this.generation.incrementAndGet();
                        startCandidate(nextGeneration, selectedNode);
                    } else {
                        publish(TunnelSession.current().state, TunnelSession.current().message);
                    }
                } else if (error == SubscriptionException.Code.UNAVAILABLE || error == SubscriptionException.Code.EXPIRED) {
                    // UNAVAILABLE or EXPIRED from the server stops the run; other fetch failures
                    // are tolerated while the known expiry is still in the future.
                    stopRequested("Подписка недоступна или истекла. Подключение отключено.",
                            ConnectionDiagnostics.StopReason.SUBSCRIPTION_UNAVAILABLE, generation);
                } else if (expiry == null || !expiry.isAfter(Instant.now())) {
                    stopRequested("Срок подписки истёк. Не удалось подтвердить продление.",
                            ConnectionDiagnostics.StopReason.SUBSCRIPTION_EXPIRED, generation);
                }
            });
        });
    }

    /**
     * Discards any refresh in flight and closes its client to end a blocking fetch.
     */
    private void invalidateRefresh() {
        refreshOwnership.invalidate();
        SubscriptionClient oldFetch = refreshFetch; if (oldFetch != null) oldFetch.close();
    }
    /**
     * Compares every connection field; a null right side never matches, and left must not be null.
     */
    static boolean sameNode(Subscription.Node left, Subscription.Node right) {
        return right != null && left.host.equals(right.host) && left.port == right.port &&
                left.id.equals(right.id) && left.serverName.equals(right.serverName) &&
                left.publicKey.equals(right.publicKey) && left.shortId.equals(right.shortId) &&
                left.transport.equals(right.transport) && left.path.equals(right.path) &&
                left.endpointId.equals(right.endpointId);
    }

    /**
     * Request codes 0 and 1 keep the open and stop PendingIntents distinct; the stop action
     * delivers ACTION_STOP back to onStartCommand.
     */
    private Notification notification(String message) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, DralevioService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name)).setContentText(message)
                .setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null, "Отключить", stop).build())
                .build();
    }

    private void stopRequested(String reason) {
        stopRequested(reason, ConnectionDiagnostics.StopReason.USER);
    }

    private void stopRequested(String reason, ConnectionDiagnostics.StopReason stopReason) {
        stopRequested(reason, stopReason, -1);
    }

    /**
     * An expectedRun of -1 stops unconditionally; otherwise the stop applies only while that run
     * is still current, so a failure from a superseded run cannot end a newer one. After the state
     * change under the lock, in-flight clients and probes are closed to unblock their threads, and
     * the tunnel is torn down on the worker.
     */
    private void stopRequested(String reason, ConnectionDiagnostics.StopReason stopReason,
                               int expectedRun) {
        int stopping;
        synchronized (lifecycleLock) {
            if (destroyed || expectedRun >= 0 && generation.get() != expectedRun) return;
            userRequested = false;
            connectionIntent.stop();
            stopping = generation.incrementAndGet();
            foregroundActive = false;
            stopGuardian();
            if (diagnostics != null) diagnostics.stopped(stopReason);
            TunnelSession.publish(TunnelSession.State.STOPPED, reason, null);
        }
        final int stoppingStartId = latestStartId;
        networkReconnect.cancel();
        recovery.reset();
        invalidateRefresh(); TunnelSession.clearPending();
        SubscriptionClient oldFetch = fetch; if (oldFetch != null) oldFetch.close();
        VpnDataPlaneProbe oldPlane = dataPlane; if (oldPlane != null) oldPlane.close();
        DnsTunnelProbe oldDns = dnsProbe; if (oldDns != null) oldDns.close();
        SubscriptionClient oldRefresh = refreshFetch; if (oldRefresh != null) oldRefresh.close();
        worker.execute(() -> {
            cleanupTunnel();
            // Leaving the foreground and stopSelf happen only if no new run began after this stop,
            // and stopSelf with the captured id has no effect if a later start command arrived.
            if (!destroyed && generation.get() == stopping) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(stoppingStartId);
            }
        });
    }

    /**
     * Called only from worker tasks. Stops the DNS probe and core before closing the tunnel
     * descriptor, which removes the VPN interface, then clears the per-connection state including
     * refresh ownership.
     */
    private void cleanupTunnel() {
        DnsTunnelProbe oldDns = dnsProbe; if (oldDns != null) oldDns.close();
        dnsProbe = null; dnsProbePort = 0;
        CoreController oldCore = core;
        core = null; processFinder = null;
        if (oldCore != null) try { oldCore.stopLoop(); } catch (Exception ignored) { }
        if (tunnel != null) { try { tunnel.close(); } catch (Exception ignored) { } tunnel = null; }
        refreshOwnership.invalidate();
        expiry = null; activeRequest = null; selector = null;
        currentSubscription = null; exhausted = false; probing = false;
        currentSource = null; currentNode = null;
        needsReconnect = false;
    }

    /**
     * VPN consent was revoked, so the run stops unconditionally with the SYSTEM_REVOKED reason.
     */
    @Override public void onRevoke() {
        stopRequested("Системное разрешение отозвано. Подключение отключено.",
                ConnectionDiagnostics.StopReason.SYSTEM_REVOKED);
        super.onRevoke();
    }

    /**
     * Unregisters callbacks, then sets destroyed and bumps the generation under the lock so
     * pending tasks checking current() give up. GuardianService is stopped only when the persisted
     * intent is no longer restorable. The per-instance executors shut down, while the last
     * cleanupTunnel is queued on the static worker.
     */
    @Override public void onDestroy() {
        if (connectivity != null && networkCallback != null)
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (RuntimeException ignored) { }
        networkReconnect.cancel();
        invalidateRefresh();
        unregisterReceiver(packagesChanged);
        synchronized (lifecycleLock) {
            destroyed = true;
            userRequested = false;
            foregroundActive = false;
            guardianScheduled = false;
            guardianTimer.removeCallbacks(guardianHeartbeat);
            generation.incrementAndGet();
            if (connectionIntent != null &&
                    !connectionIntent.restorable(System.currentTimeMillis())) stopGuardian();
            if (diagnostics != null) diagnostics.stopped(
                    ConnectionDiagnostics.StopReason.SERVICE_DESTROYED);
        }
        SubscriptionClient oldFetch = fetch; if (oldFetch != null) oldFetch.close();
        VpnDataPlaneProbe oldPlane = dataPlane; if (oldPlane != null) oldPlane.close();
        DnsTunnelProbe oldDns = dnsProbe; if (oldDns != null) oldDns.close();
        SubscriptionClient oldRefresh = refreshFetch; if (oldRefresh != null) oldRefresh.close();
        if (healthTask != null) healthTask.cancel(false);
        probeDeadlines.shutdownNow();
        refreshes.shutdownNow();
        worker.execute(this::cleanupTunnel);
        // publish() is blocked once destroyed, so the STOPPED state is set directly, and only
        // while the session is still active.
        if (TunnelSession.current().active()) TunnelSession.publish(TunnelSession.State.STOPPED,
                "Подключение отключено.", null);
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }
}
