/*
 * Holds the tunnel state the screen shows and one pending start request, both as static fields
 * guarded by the class lock. publish replaces the Snapshot and current reads it. offer stores a
 * Request that take hands out once and clears, and clearPending drops it unused.
 */
package ru.dralevio.client;

import java.time.Instant;

/**
 * Process-wide tunnel state, and the hand-over of one start request from the screen to the
 * service. Everything runs under the class lock, which ConnectionDiagnostics and DralevioService
 * share for one ordering.
 */
final class TunnelSession {
    enum State { STARTING, RUNNING, VERIFIED, DEGRADED, STOPPED, ERROR }

    static final class Snapshot {
        final State state;
        final String message;
        final Instant expiresAt;

        Snapshot(State state, String message, Instant expiresAt) {
            this.state = state;
            this.message = message;
            this.expiresAt = expiresAt;
        }

        /**
         * STOPPED and ERROR are the only states counted as inactive.
         */
        boolean active() {
            return state == State.STARTING || state == State.RUNNING
                    || state == State.VERIFIED || state == State.DEGRADED;
        }
    }

    static final class Request {
        final String source;
        final String host;
        final RoutingPolicy routing;
        final boolean compatibility;
        final ConnectionMode connectionMode;

        Request(String source, String host, RoutingPolicy routing, boolean compatibility,
                ConnectionMode connectionMode) {
            this.source = source;
            this.host = host;
            this.routing = routing;
            this.compatibility = compatibility;
            this.connectionMode = connectionMode;
        }
    }

    /**
     * Starts STOPPED with an empty message and no expiry, so a fresh process shows no tunnel.
     */
    private static Snapshot current = new Snapshot(State.STOPPED, "", null);
    private static Request pending;

    private TunnelSession() {
    }

    static synchronized Snapshot current() {
        return current;
    }

    static synchronized void publish(State state, String message, Instant expiresAt) {
        // A new instance every time: the screen notices a change by reference.
        current = new Snapshot(state, message, expiresAt);
    }

    static synchronized void offer(Request request) {
        // A later offer replaces an earlier one not yet taken, so only the newest request
        // survives.
        pending = request;
    }

    static synchronized Request take() {
        // Read and clear happen under one lock, so two callers never both get the same request;
        // the result is null when nothing is pending.
        Request request = pending;
        pending = null;
        return request;
    }

    static synchronized void clearPending() {
        pending = null;
    }
}
