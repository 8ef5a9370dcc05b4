/*
 * Exercises ConnectionIntentStore, HealthResilience, RecoveryBackoff, ResilienceControlProvider
 * and DralevioService with synthetic inputs and returns the number of passed checks, throwing
 * AssertionError at the first failure. Intent checks pair two stores on one preference name to
 * mimic state read after process recreation, and use FailedStopContext to force commit and delete
 * failures. Service checks reach a private method and fields by reflection and drive the global
 * TunnelSession state, restoring it in finally. The preference files used are cleared or deleted
 * both in finally and at the end.
 */
package ru.dralevio.client;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Debug-only synthetic checks for health hysteresis, backoff and intent persistence. */
final class DebugResilienceTests {
    /**
     * Count of passed checks, reset at the start of each run.
     */
    private static int checks;

    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
        checks++;
    }

    /** @return The number of checks passed. */
    static int run(Context context) throws Exception {
        checks = 0;
        final String name = "qa_resilience_intent";
        final SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // A synchronous commit clears earlier state so the default checks see a fresh store.
        preferences.edit().clear().commit();
        try {
            final ConnectionIntentStore store = new ConnectionIntentStore(context, name);
            // A second instance on the same name reads what the first wrote, mimicking a store
            // rebuilt after process death.
            final ConnectionIntentStore afterProcessDeath =
                    new ConnectionIntentStore(context, name);
            check(!store.requested() && !store.restorable(1_000L),
                    "default cannot silently connect");

            check(store.start() && store.requested() && !store.restorable(1_000L),
                    "initial unvalidated authorization cannot be restored");
            check(afterProcessDeath.requested(), "intent survives process-like store recreation");
            // Written through one instance and read back through the other: accepted(2000) gives
            // expiryMillis 2000.
            check(store.accepted(2_000L) && afterProcessDeath.expiryMillis() == 2_000L,
                    "validated expiry persisted");
            // Restorable only strictly before expiry: 1999 passes, 2000 fails.
            check(afterProcessDeath.restorable(1_999L) && !afterProcessDeath.restorable(2_000L),
                    "known expiry exact boundary stops restoration");
            // Exactly these two keys may exist in the file after start and accept.
            check(preferences.getAll().keySet().equals(new HashSet<>(
                            Arrays.asList("requested", "expiry_ms"))),
                    "no credential or route details persisted");

            check(store.stop() && !afterProcessDeath.requested(), "manual stop clears persistent intent");
            // accepted after stop returns false and leaves requested false, so a late response
            // cannot revive the intent.
            check(!store.accepted(9_999L) && !afterProcessDeath.requested()
                    && !afterProcessDeath.restorable(1_000L), "late authorization response cannot undo stop");

            store.start();
            store.accepted(9_000L);
            check(afterProcessDeath.restorable(8_000L), "later explicit new start allowed");
            store.stop();
            check(!new ConnectionIntentStore(context, name).restorable(8_000L),
                    "revoke and expiry use same stop tombstone");

            // The store is started and accepted at 9000 through the real context, then stopped
            // through a context whose first commit fails; stop must succeed by deleting the file
            // instead.
            final String failedClearName = "qa_resilience_failed_clear";
            final ConnectionIntentStore failedClearSetup =
                    new ConnectionIntentStore(context, failedClearName);
            failedClearSetup.start();
            failedClearSetup.accepted(9_000L);
            final FailedStopContext deleteFallbackContext = new FailedStopContext(context, false);
            final ConnectionIntentStore deleteFallbackAttempt =
                    new ConnectionIntentStore(deleteFallbackContext, failedClearName);
            check(deleteFallbackAttempt.stop(), "failed persistent clear falls back to deleting recovery preferences");
            check(failedClearName.equals(deleteFallbackContext.deletedName),
                    "fallback deletes only its own recovery preference name");
            check(!new ConnectionIntentStore(context, failedClearName).restorable(8_000L),
                    "fresh store cannot restore stale authorization after fallback deletion");

            final String failedBothName = "qa_resilience_failed_both";
            final ConnectionIntentStore failedBothSetup =
                    new ConnectionIntentStore(context, failedBothName);
            failedBothSetup.start();
            failedBothSetup.accepted(9_000L);
            // With refuseDelete set, both the commit and the delete fail; stop returns false and
            // the old authorization stays restorable through a real context.
            final FailedStopContext undeletableContext = new FailedStopContext(context, true);
            check(!new ConnectionIntentStore(undeletableContext, failedBothName).stop(),
                    "failed clear and deletion report durability failure");
            check(new ConnectionIntentStore(context, failedBothName).restorable(8_000L),
                    "double storage failure is an explicit limitation, not claimed persisted stop");
        } finally {
            context.deleteSharedPreferences("qa_resilience_failed_clear");
            context.deleteSharedPreferences("qa_resilience_failed_both");
            preferences.edit().clear().commit();
        }

        // After a candidate failure one failed() is true; after success a single failed() is false
        // with a 10 s interval; after another success the count is 0 and two failed() calls in a
        // row give false then true, the left one evaluated first.
        final HealthResilience health = new HealthResilience();
        health.candidate();
        check(health.failed(), "first candidate failure immediate");
        health.success();
        check(!health.failed(), "first established failure retains stack");
        check(health.intervalMs() == 10_000L, "degraded retry bounded");
        health.success();
        check(health.failures() == 0, "recovered streak reset");
        check(!health.failed() && health.failed(), "second consecutive established failure allows failover");
        // defer(0) makes recovery due at 30000: takeDue is false at 29999, true at 30000, false on
        // repeat since taking consumes it, and false after reset at any time.
        final RecoveryBackoff recovery = new RecoveryBackoff();
        recovery.defer(0L);
        check(!recovery.takeDue(29_999L) && recovery.takeDue(30_000L),
                "round exhaustion bounded delayed recovery");
        check(!recovery.takeDue(30_000L), "duplicate health ticks cannot duplicate recovery");
        recovery.reset();
        check(!recovery.takeDue(999_999L), "stop cancels scheduled recovery");

        boolean ordinaryAppDenied = false;
        try {
            // Called from the app's own UID, so the provider must throw SecurityException.
            new ResilienceControlProvider().call("snapshot", null, null);
        } catch (SecurityException expected) {
            ordinaryAppDenied = true;
        }
        check(ordinaryAppDenied, "debug provider refuses app UID, only shell allowed");

        final DralevioService service = new DralevioService();
        // Private fields are reached by name; renaming them in DralevioService makes this throw
        // NoSuchFieldException.
        final Field generationField = DralevioService.class.getDeclaredField("generation");
        final Field userRequestedField = DralevioService.class.getDeclaredField("userRequested");
        generationField.setAccessible(true);
        userRequestedField.setAccessible(true);
        final AtomicInteger generation = (AtomicInteger) generationField.get(service);
        // Set to 7 so the checks below can prove that neither path changes it.
        generation.set(7);
        try {
            TunnelSession.Snapshot before = TunnelSession.current();
            // Requires no live session, because the fixture overwrites the global TunnelSession
            // state.
            check(!before.active(), "guard fixture requires no real session");
            // With STARTING published and a request pending, a reconfigure intent must return
            // START_NOT_STICKY and leave the generation at 7.
            TunnelSession.publish(TunnelSession.State.STARTING, "synthetic", null);
            TunnelSession.offer(new TunnelSession.Request(null, null, RoutingPolicy.full(),
                    false, ConnectionMode.AUTO));
            check(service.onStartCommand(new Intent(DralevioService.ACTION_RECONFIGURE), 0, 1)
                            == Service.START_NOT_STICKY
                            && generation.get() == 7,
                    "cancelled intent cannot be resurrected by reconfigure");

            userRequestedField.setBoolean(service, true);
            // stopRequested is invoked with generation 6, older than the current 7, and must leave
            // both generation and userRequested unchanged.
            final Method staleFailure = DralevioService.class.getDeclaredMethod("stopRequested",
                    String.class, ConnectionDiagnostics.StopReason.class, int.class);
            staleFailure.setAccessible(true);
            staleFailure.invoke(service, "synthetic stale error",
                    ConnectionDiagnostics.StopReason.START_FAILED, 6);
            check(generation.get() == 7 && userRequestedField.getBoolean(service),
                    "old fetch or expiry cannot stop a newer generation");
            // Restores the snapshot taken before the fixture.
            TunnelSession.publish(before.state, before.message, before.expiresAt);
        } finally {
            // Clears the pending request, publishes STOPPED and shuts down the two executors of
            // the service built here, so no test threads linger.
            TunnelSession.clearPending();
            TunnelSession.publish(TunnelSession.State.STOPPED, "", null);
            for (String executorName : new String[] {"probeDeadlines", "refreshes"}) {
                final Field executorField = DralevioService.class.getDeclaredField(executorName);
                executorField.setAccessible(true);
                ((ExecutorService) executorField.get(service)).shutdownNow();
            }
        }
        preferences.edit().clear().commit();
        return checks;
    }

    /**
     * Wraps a context so the first commit through any editor it hands out fails, and so deletion
     * records its name and fails when refuseDelete is set.
     */
    private static final class FailedStopContext extends ContextWrapper {
        final boolean refuseDelete;
        String deletedName;
        /**
         * Shared by every proxy this context creates, so only one commit fails in total.
         */
        final AtomicBoolean failCommit = new AtomicBoolean(true);

        FailedStopContext(Context base, boolean refuseDelete) {
            super(base);
            this.refuseDelete = refuseDelete;
        }

        @Override
        public boolean deleteSharedPreferences(String name) {
            this.deletedName = name;
            return !this.refuseDelete && super.deleteSharedPreferences(name);
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            final SharedPreferences real = super.getSharedPreferences(name, mode);
            return (SharedPreferences) Proxy.newProxyInstance(
                    SharedPreferences.class.getClassLoader(),
                    new Class<?>[] {SharedPreferences.class}, (proxy, method, args) -> {
                // Every method but edit is forwarded unchanged.
                if (!"edit".equals(method.getName())) return method.invoke(real, args);
                final SharedPreferences.Editor editor = real.edit();
                return Proxy.newProxyInstance(SharedPreferences.Editor.class.getClassLoader(),
                        new Class<?>[] {SharedPreferences.Editor.class}, (editProxy, editMethod, editArgs) -> {
                    // getAndSet(false) fails exactly the first commit and lets later ones through.
                    if ("commit".equals(editMethod.getName()) && failCommit.getAndSet(false)) return false;
                    final Object result = editMethod.invoke(editor, editArgs);
                    // Editor-returning calls return the proxy, so chained calls such as
                    // clear().commit() keep going through it and reach the failing commit.
                    return result instanceof SharedPreferences.Editor ? editProxy : result;
                });
            });
        }
    }
}
