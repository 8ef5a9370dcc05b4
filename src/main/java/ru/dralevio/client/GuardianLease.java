/*
 * Tracks one renewable lease named by a ticket and sequence number, bounded both on a monotonic
 * clock and by wall-clock expiry.
 */
package ru.dralevio.client;

import java.util.LinkedHashSet;

final class GuardianLease {
    static final long MAX_MS = 60_000;
    private final LinkedHashSet<Long> retired = new LinkedHashSet<>();
    private long ticket;
    private long sequence;
    private long expiry;
    private long deadline;
    private boolean active;
    private boolean closed;

    /**
     * Rejects stale or retired tickets and non-increasing sequences; a new ticket retires the
     * previous one, keeping the 8 most recent.
     */
    boolean keep(long ticketId, long sequenceNumber, long startedAt, long expiresAt,
                 long nowMonotonic, long nowEpoch) {
        if (ticketId <= 0 || sequenceNumber <= 0 || startedAt < 0 ||
                nowMonotonic < startedAt || nowEpoch < 0 || expiresAt <= nowEpoch ||
                startedAt > Long.MAX_VALUE - MAX_MS) return false;
        long end = startedAt + MAX_MS;
        if (end <= nowMonotonic || retired.contains(ticketId) ||
                ticketId == ticket && (closed || sequenceNumber <= sequence)) return false;
        if (ticketId != ticket) {
            if (ticket > 0) {
                retired.add(ticket);
                while (retired.size() > 8) retired.remove(retired.iterator().next());
            }
            ticket = ticketId;
            sequence = 0;
            closed = false;
        }
        sequence = sequenceNumber;
        expiry = expiresAt;
        // Example: startedAt 1000, nowMonotonic 30000 and 45000 ms to expiry give deadline
        // min(61000, 75000) = 61000.
        long remaining = Math.min(MAX_MS, expiresAt - nowEpoch);
        deadline = Math.min(end, nowMonotonic <= Long.MAX_VALUE - remaining
                ? nowMonotonic + remaining : Long.MAX_VALUE);
        active = true;
        return true;
    }

    boolean alive(long nowMonotonic, long nowEpoch) {
        return active && !closed && nowMonotonic < deadline && nowEpoch < expiry;
    }

    /**
     * After close the current ticket cannot be renewed, but a different ticket reopens the lease.
     */
    void close() {
        active = false;
        closed = true;
    }
}
