/*
 * Runs and records connection health checks for the current connection attempt, and renders them
 * as a short summary or a detailed report. begin replaces the process-wide latest instance, and
 * start launches three direct probes through bounded. bounded runs each probe on a small daemon
 * pool and races it against a deadline scheduled on the caller's executor. Each probe's state
 * lives in a ResultSlot, and stopped or cancelChecks turn unfinished checks into CANCELLED. Every
 * read and write of shared state synchronizes on the TunnelSession.class monitor, and View copies
 * it all at one instant.
 */
package ru.dralevio.client;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

final class ConnectionDiagnostics {
    enum Result {
        NOT_RUN, CHECKING, CANCELLED, OK, TIMEOUT, DNS_ERROR, TLS_ERROR, REFUSED, HTTP_ERROR, NETWORK_ERROR, RESOURCE_BUSY
    }

    interface Check { Result run() throws Exception; }

    /**
     * At most three probe threads and no queue: the SynchronousQueue hands each task straight to a
     * thread, so a fourth concurrent task is rejected and reported as RESOURCE_BUSY. Idle threads
     * exit after 20 seconds, and as daemon threads they never keep the process alive.
     */
    private static final ThreadPoolExecutor network = new ThreadPoolExecutor(0, 3, 20, TimeUnit.SECONDS,
            new SynchronousQueue<>(), r -> { Thread t = new Thread(r, "dralevio-diagnostic"); t.setDaemon(true); return t; });
    /**
     * Holds a placeholder instance until begin is first called, so current and snapshot never see
     * null.
     */
    private static volatile ConnectionDiagnostics latest = new ConnectionDiagnostics("не запускался", false);
    /**
     * Kept so cancelChecks can close a payload probe that is still in flight.
     */
    private volatile PayloadProbe payloadProbe;
    /**
     * Zero until the first stop; after that, View measures elapsed time up to this instant instead
     * of up to now.
     */
    private long stoppedAt;
    final String mode;
    String activeTransport, connectionMode = "AUTO";
    String endpointRole = "standard";
    final boolean compatibility;
    NetworkChangePolicy.Kind networkKind = NetworkChangePolicy.Kind.UNKNOWN;
    AttemptHistory attempts = new AttemptHistory();
    private StopReason stopReason = StopReason.NONE;
    final ResultSlot website = new ResultSlot(), payload = new ResultSlot(), server = new ResultSlot();
    final ResultSlot tunnel = new ResultSlot(), dns = new ResultSlot(), dataPlane = new ResultSlot();
    private final long began = System.nanoTime();

    ConnectionDiagnostics(String mode, boolean compatibility) {
        this.mode = mode; this.compatibility = compatibility;
        this.activeTransport = compatibility ? "compatibility" : "standard";
    }
    static ConnectionDiagnostics begin(boolean full) { return begin(full, false); }
    /**
     * Publishes under the same monitor that snapshot holds, so a snapshot sees either the previous
     * instance or the new one; checks started on the previous instance keep writing only to that
     * instance's slots.
     */
    static ConnectionDiagnostics begin(boolean full, boolean compatibility) {
        synchronized (TunnelSession.class) {
            ConnectionDiagnostics value = new ConnectionDiagnostics(
                    full ? "весь интернет" : "выбранные сервисы", compatibility);
            latest = value;
            return value;
        }
    }
    static ConnectionDiagnostics current() { return latest; }

    /**
     * Holds the current state of one check plus its last finished outcome. NOT_RUN, CHECKING and
     * CANCELLED update only value, so last and lastAt keep the previous real result across reruns
     * and cancellations.
     */
    static final class ResultSlot {
        private Result value = Result.NOT_RUN, last = Result.NOT_RUN;
        private long lastAt;
        Result get() { synchronized (TunnelSession.class) { return value; } }
        void set(Result next) { synchronized (TunnelSession.class) {
            value = next;
            if (next != Result.NOT_RUN && next != Result.CHECKING && next != Result.CANCELLED) {
                last = next; lastAt = System.nanoTime();
            }
        } }
        /**
         * Lets a late probe, deadline or cancellation write only if the slot is still in the
         * expected state; whichever moves it out of CHECKING first wins.
         */
        boolean compareAndSet(Result expect, Result next) {
            synchronized (TunnelSession.class) { if (value != expect) return false; set(next); return true; }
        }
        /**
         * ageMs is -1 when no outcome has finished yet; otherwise, lastAt at 2_000_000_000 ns and
         * now at 3_500_000_000 ns give 1500, clamped at zero if the readings are out of order.
         */
        Reading read(long now) { return new Reading(value, last, lastAt == 0 ? -1 :
                TimeUnit.NANOSECONDS.toMillis(Math.max(0, now - lastAt))); }
    }

    static final class Reading {
        final Result current, last; final long ageMs;
        Reading(Result current, Result last, long ageMs) {
            this.current = current; this.last = last; this.ageMs = ageMs;
        }
        /**
         * For name dns_via_node this yields three lines such as dns_via_node=CHECKING,
         * dns_via_node_last_completed=OK and dns_via_node_last_age_ms=1500, each preceded by a
         * newline.
         */
        String fields(String name) {
            return "\n" + name + "=" + current + "\n" + name + "_last_completed=" + last +
                    "\n" + name + "_last_age_ms=" + ageMs;
        }
    }

    /**
     * Fills the website, server and payload slots with probes that connect directly, without any
     * proxy; the tunnel, dns and dataPlane slots are not touched here.
     */
    void start(String ip, int port, ScheduledExecutorService deadlines) {
        bounded(website, deadlines, 5000, () -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://diagnostics.example/health/")
                    .openConnection(Proxy.NO_PROXY);
            // Redirects are not followed, so any status other than 200, including a redirect,
            // reports HTTP_ERROR.
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setInstanceFollowRedirects(false);
            try { return connection.getResponseCode() == 200 ? Result.OK : Result.HTTP_ERROR; }
            finally { connection.disconnect(); }
        });
        bounded(server, deadlines, 5000, () -> {
            try (Socket socket = new Socket(Proxy.NO_PROXY)) {
                // Success means only that a TCP handshake with ip:port finished within 5 seconds;
                // no data is exchanged.
                socket.connect(new InetSocketAddress(ip, port), 5000); return Result.OK;
            }
        });
        // The probe is published before it runs, so a stop arriving mid-check can close it; close
        // also serves as the abort on timeout or rejection.
        PayloadProbe check = new PayloadProbe(); payloadProbe = check;
        bounded(payload, deadlines, 8000, check::run, check::close);
    }

    static void bounded(ResultSlot result, ScheduledExecutorService deadlines, long timeoutMs, Check check) {
        bounded(result, deadlines, timeoutMs, check, () -> {});
    }
    /**
     * Runs check on the pool and races it against a deadline of timeoutMs. abort runs when the
     * deadline wins or the pool rejects the task, so the check can release what it holds.
     */
    static void bounded(ResultSlot result, ScheduledExecutorService deadlines,
                        long timeoutMs, Check check, Runnable abort) {
        // Must come before the deadline and the task are scheduled, because both write a result
        // only while the slot is still CHECKING.
        result.set(Result.CHECKING);
        ProbeAttempt attempt = new ProbeAttempt(deadlines, timeoutMs, () -> {
            // The compare fails if the check already finished or was cancelled, so abort runs only
            // for a real timeout.
            if (result.compareAndSet(Result.CHECKING, Result.TIMEOUT)) abort.run();
        });
        try {
            network.execute(() -> {
                Result completed;
                // Any exception becomes a Result via classify, so a failing check still records an
                // outcome instead of staying CHECKING.
                try { completed = check.run(); }
                catch (Exception e) { completed = classify(e); }
                // Writes only if attempt.complete() returns true and the slot is still CHECKING,
                // so a result arriving after TIMEOUT or CANCELLED is dropped.
                if (attempt.complete()) result.compareAndSet(Result.CHECKING, completed);
            });
        } catch (RejectedExecutionException e) {
            if (attempt.complete()) {
                abort.run();
                result.compareAndSet(Result.CHECKING, Result.RESOURCE_BUSY);
            }
        }
    }

    enum StopReason {
        NONE, USER, SYSTEM_REVOKED, SUBSCRIPTION_EXPIRED, SUBSCRIPTION_UNAVAILABLE,
        CORE_STOPPED, PACKAGE_CHANGED, SERVICE_DESTROYED, START_FAILED
    }

    void stopped() { stopped(StopReason.USER); }
    /**
     * Only the first reason and the first stop time are kept; repeated stops still cancel checks
     * but never overwrite them.
     */
    void stopped(StopReason reason) { synchronized (TunnelSession.class) {
        cancelChecks();
        if (stopReason == StopReason.NONE) stopReason = reason;
        if (stoppedAt == 0) stoppedAt = System.nanoTime();
    } }
    /**
     * Closes the payload probe, then flips every slot still CHECKING to CANCELLED; finished slots
     * keep their outcome.
     */
    void cancelChecks() { synchronized (TunnelSession.class) {
        PayloadProbe check = payloadProbe;
        if (check != null) check.close();
        for (ResultSlot result : new ResultSlot[] {
                website, payload, server, tunnel, dns, dataPlane }) {
            result.compareAndSet(Result.CHECKING, Result.CANCELLED);
        }
    } }

    /**
     * The four exception types are disjoint, so their order does not matter; anything else,
     * including non-I/O exceptions, maps to NETWORK_ERROR.
     */
    static Result classify(Exception error) {
        if (error instanceof SocketTimeoutException) return Result.TIMEOUT;
        if (error instanceof UnknownHostException) return Result.DNS_ERROR;
        if (error instanceof SSLException) return Result.TLS_ERROR;
        if (error instanceof ConnectException) return Result.REFUSED;
        return Result.NETWORK_ERROR;
    }

    /**
     * NOT_RUN falls through to the default label.
     */
    static String label(Result result) {
        switch (result) {
            case OK: return "доступен";
            case CHECKING: return "проверяем";
            case CANCELLED: return "проверка прервана отключением";
            case TIMEOUT: return "нет ответа за отведённое время";
            case DNS_ERROR: return "ошибка DNS";
            case TLS_ERROR: return "ошибка TLS";
            case REFUSED: return "соединение отклонено или недоступно";
            case HTTP_ERROR: return "неожиданный ответ сайта";
            case RESOURCE_BUSY: return "предыдущие проверки ещё завершаются";
            case NETWORK_ERROR: return "проверка не прошла";
            default: return "ещё не проверен";
        }
    }
    /**
     * Reads this instance, not latest, under the monitor so all six slots come from the same
     * moment.
     */
    String summary() { synchronized (TunnelSession.class) {
        return new View(this, TunnelSession.current(), System.nanoTime()).summary();
    } }

    /**
     * Unlike summary, this captures whichever instance begin published last.
     */
    static View snapshot() { synchronized (TunnelSession.class) {
        return new View(latest, TunnelSession.current(), System.nanoTime());
    } }

    /**
     * An immutable copy of one diagnostics instance plus a session snapshot; callers build it
     * under the TunnelSession.class monitor so its fields agree with each other.
     */
    static final class View {
        final TunnelSession.Snapshot session;
        final String connectionMode, endpointRole, mode, transport, networkKind, attempts;
        final StopReason stopReason; final long elapsedMs;
        final Reading website, payload, server, tunnel, dns, dataPlane;
        View(ConnectionDiagnostics source, TunnelSession.Snapshot session, long now) {
            this.session = session; connectionMode = source.connectionMode;
            endpointRole = source.endpointRole; mode = source.mode;
            transport = source.activeTransport; stopReason = source.stopReason;
            networkKind = source.networkKind.name(); attempts = source.attempts.report();
            website = source.website.read(now); payload = source.payload.read(now);
            server = source.server.read(now); tunnel = source.tunnel.read(now);
            dns = source.dns.read(now); dataPlane = source.dataPlane.read(now);
            // Freezes at stoppedAt once stopped: began at 1_000_000_000 ns and stoppedAt at
            // 4_500_000_000 ns give 3500 ms, however late the view is taken.
            elapsedMs = TimeUnit.NANOSECONDS.toMillis(
                    Math.max(0, (source.stoppedAt == 0 ? now : source.stoppedAt) - source.began));
        }
        /**
         * Shows only each check's current state; report adds the last outcomes and their ages.
         */
        String summary() { return
                "Сайт без туннеля: " + ConnectionDiagnostics.label(website.current) +
                "\nФайл 256 КиБ без туннеля: " + ConnectionDiagnostics.label(payload.current) +
                "\nСервер TCP без туннеля: " + ConnectionDiagnostics.label(server.current) +
                "\nОтвет узла: " + ConnectionDiagnostics.label(tunnel.current) +
                "\nDNS через узел: " + ConnectionDiagnostics.label(dns.current) +
                "\nТрафик через Android VPN: " + ConnectionDiagnostics.label(dataPlane.current); }
        /**
         * attempts is appended exactly as AttemptHistory.report returns it, with no separator
         * added here.
         */
        String report(String version, int sdk) { return
                "Нырни " + version + "\nAndroid API " + sdk +
                "\nРежим: " + mode + "\nСостояние: " + session.state +
                "\nconnection_mode=" + connectionMode + "\nendpoint_role=" + endpointRole +
                "\ntransport=" + transport + "\nelapsed_ms=" + elapsedMs +
                "\nstop_reason=" + stopReason + "\nnetwork=" + networkKind + attempts +
                website.fields("site_https_direct") + payload.fields("site_payload_256k_direct") +
                server.fields("node_tcp_direct") + tunnel.fields("tunnel_https") +
                dns.fields("dns_via_node") + dataPlane.fields("android_vpn_data_plane") +
                "\nПрямые проверки не подтверждают работу туннеля. Проверка узла не проверяет весь путь трафика приложений. Персональные данные и ключи не включены."; }
    }
}
