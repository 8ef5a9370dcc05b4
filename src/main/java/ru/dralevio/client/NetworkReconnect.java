/*
 * Schedules one reconnect after a fixed delay in milliseconds; every request first cancels the
 * pending one, so only the latest survives.
 */
package ru.dralevio.client;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Delayed reconnect where each new request or cancel supersedes the pending one. */
final class NetworkReconnect {
  private final ScheduledExecutorService scheduler;
  private final long delay;
  private ScheduledFuture<?> pending;
  private long revision;

  NetworkReconnect(ScheduledExecutorService scheduler, long delay) {
    this.scheduler = scheduler;
    this.delay = delay;
  }

  synchronized void request(BooleanSupplier eligible, Runnable reconnect) {
    cancel();
    // The revision number is captured at request time; any later request or cancel increments
    // revision and makes this task stale.
    long ticket = revision;
    pending =
        scheduler.schedule(
            () -> {
              synchronized (NetworkReconnect.this) {
                // cancel(false) does not interrupt a task that has already started, so a stale
                // task checks here and exits; eligibility runs outside the lock.
                if (ticket != revision) return;
                pending = null;
              }
              if (eligible.getAsBoolean()) reconnect.run();
            },
            delay,
            TimeUnit.MILLISECONDS);
  }

  synchronized void cancel() {
    revision++;
    if (pending != null) pending.cancel(false);
    pending = null;
  }
}
