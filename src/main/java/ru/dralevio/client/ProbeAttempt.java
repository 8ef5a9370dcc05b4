/*
 * Races a completion against a scheduled timeout, so exactly one of the two is reported. The
 * shared flag decides the winner, and `cancel` suppresses both.
 */
package ru.dralevio.client;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class ProbeAttempt {
    private final AtomicBoolean reported = new AtomicBoolean();
    private final ScheduledFuture<?> deadline;

    ProbeAttempt(ScheduledExecutorService scheduler,
                 long timeoutMs,
                 Runnable onTimeout) {
        deadline = scheduler.schedule(() -> {
            if (reported.compareAndSet(false, true)) {
                onTimeout.run();
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns false if the timeout already fired, the attempt was cancelled, or it was already
     * completed.
     */
    boolean complete() {
        if (!reported.compareAndSet(false, true)) return false;
        deadline.cancel(false);
        return true;
    }

    void cancel() {
        reported.set(true);
        deadline.cancel(false);
    }
}
