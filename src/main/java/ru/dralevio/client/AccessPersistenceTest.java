/*
 * Checks the encrypted subscription store and the main screen's lifecycle. `storage` drives
 * `AccessStore` directly on a separate file and key alias. `lifecycle` drives `MainActivity`
 * through reflection: import, connect, reopen while connected, disconnect, reopen, clear. Both
 * entry points reset the shared static counter and return how many checks passed. `check` throws
 * an `AssertionError` named after the ordinal of the failing check. The two wait helpers poll
 * every 100 ms for up to 25 s and record the outcome as one more check.
 */
package ru.dralevio.client;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

final class AccessPersistenceTest {
    /**
     * Shared by both entry points and reset at the start of each, so its value when a check fails
     * is that check's position within the current run.
     */
    private static int assertions;

    static int storage(Context context) throws Exception {
        assertions = 0;
        String alias = "dralevio.qa.storage";
        // A dedicated file and alias keep this test away from the default store's "access-v1.bin"
        // entry and its key.
        File file = new File(context.getNoBackupFilesDir(), "qa-storage.bin");
        AccessStore store = new AccessStore(context, file, alias);
        String source = "https://subscriptions.example/sub/aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa/";
        try {
            store.clear();
            check(store.read() == null);
            check(store.saveIfCurrent(source, AccessStore.writeTicket()));
            byte[] first = Files.readAllBytes(file.toPath());
            // ISO-8859-1 maps each byte to one char, so this searches the raw file bytes and
            // proves the URL is not stored as readable text.
            check(!new String(first, StandardCharsets.ISO_8859_1).contains(source));
            // A fresh instance has no in-memory state, so this proves the value comes back from
            // the file and the keystore key.
            check(source.equals(new AccessStore(context, file, alias).read()));
            check(store.saveIfCurrent(source, AccessStore.writeTicket()));
            // Saving the same URL again must change the bytes, because each encryption gets a new
            // random IV.
            check(!Arrays.equals(first, Files.readAllBytes(file.toPath())));
            long stale = AccessStore.writeTicket();
            // Bumping the revision invalidates the ticket taken just before, so the next save must
            // refuse it and leave the earlier contents readable.
            AccessStore.cancelPendingWrites();
            check(!store.saveIfCurrent(source, stale));
            check(source.equals(store.read()));
            byte[] corrupt = Files.readAllBytes(file.toPath());
            // Flipping one bit in the last byte damages the GCM tag, so decryption must fail and
            // surface as `StoreException`.
            corrupt[corrupt.length - 1] ^= 1;
            Files.write(file.toPath(), corrupt);
            boolean rejected = false;
            try {
                store.read();
            } catch (AccessStore.StoreException expected) {
                rejected = true;
            }
            check(rejected);
            // Rewriting replaces the corrupted file; the ticket taken afterwards then becomes
            // stale once `clear` bumps the revision.
            check(store.saveIfCurrent(source, AccessStore.writeTicket()));
            long ticketBeforeClear = AccessStore.writeTicket();
            store.clear();
            check(!store.saveIfCurrent(source, ticketBeforeClear));
            check(store.read() == null);
            check(!file.exists());
            check(store.saveIfCurrent(source, AccessStore.writeTicket()));
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            // With the key gone, `getKey(false)` returns null, so reading the still-present file
            // must throw rather than return null.
            keys.deleteEntry(alias);
            boolean rejectedWithoutKey = false;
            try {
                store.read();
            } catch (AccessStore.StoreException expected) {
                rejectedWithoutKey = true;
            }
            check(rejectedWithoutKey);
            return assertions;
        } finally {
            store.clear();
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            keys.deleteEntry(alias);
        }
    }

    /**
     * Uses the default store, so it expects no saved subscription and no active tunnel beforehand,
     * and it clears the store when done.
     */
    static int lifecycle(Instrumentation instrumentation, Context context, String source) throws Exception {
        assertions = 0;
        AccessStore store = new AccessStore(context);
        Activity screen = null;
        check(store.read() == null);
        check(!TunnelSession.current().active());
        try {
            // `CLEAR_TASK` forces a new activity instance, so each launch restores its state from
            // scratch.
            screen = instrumentation.startActivitySync(new Intent(context, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            awaitLoaded(instrumentation, screen, false);
            Activity first = screen;
            // Private members are reached through reflection on the main thread; any failure
            // becomes an `IllegalStateException` tagged with the step.
            instrumentation.runOnMainSync(() -> {
                try {
                    ((EditText) field(first, "link")).setText(source);
                    call(first, "loadSubscription");
                } catch (Exception error) {
                    throw new IllegalStateException("qa_import");
                }
            });
            awaitLoaded(instrumentation, screen, true);
            check(source.equals(store.read()));
            // A null result means VPN consent was already granted; otherwise the connection could
            // not start without user interaction.
            check(VpnService.prepare(context) == null);
            instrumentation.runOnMainSync(() -> {
                try {
                    call(first, "startConnection");
                } catch (Exception error) {
                    throw new IllegalStateException("qa_start");
                }
            });
            awaitTunnel(true);
            check(source.equals(store.read()));
            // The first screen is finished while the tunnel is up, so the next launch checks that
            // the session outlives the activity.
            instrumentation.runOnMainSync(first::finish);
            instrumentation.waitForIdleSync();
            screen = instrumentation.startActivitySync(new Intent(context, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            awaitLoaded(instrumentation, screen, false);
            Activity second = screen;
            // A one-element array lets the main-thread lambda hand its result back; if reflection
            // fails it stays false and the check fails.
            boolean[] restored = new boolean[1];
            check(TunnelSession.current().active());
            instrumentation.runOnMainSync(() -> {
                try {
                    call(second, "stopConnection");
                } catch (Exception error) {
                    throw new IllegalStateException("qa_stop");
                }
            });
            awaitTunnel(false);
            awaitLoaded(instrumentation, screen, true);
            instrumentation.runOnMainSync(() -> {
                try {
                    restored[0] = source.equals(field(second, "knownSource"))
                            && source.equals(field(second, "loadedSource"));
                } catch (Exception ignored) {
                }
            });
            check(restored[0]);
            check(!TunnelSession.current().active());
            check(source.equals(store.read()));
            instrumentation.runOnMainSync(second::finish);
            instrumentation.waitForIdleSync();
            screen = instrumentation.startActivitySync(new Intent(context, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // The tunnel is stopped by now, so this third launch must load the subscription again
            // from the store alone.
            awaitLoaded(instrumentation, screen, true);
            check(!TunnelSession.current().active());
            Activity third = screen;
            instrumentation.runOnMainSync(() -> {
                try {
                    call(third, "clearData");
                } catch (Exception error) {
                    throw new IllegalStateException("qa_clear");
                }
            });
            check(store.read() == null);
            return assertions;
        } finally {
            // Cleanup stops the service if the tunnel is still running, finishes the last screen
            // and wipes the store, whichever check failed.
            if (TunnelSession.current().active())
                context.startService(new Intent(context, DralevioService.class).setAction(DralevioService.ACTION_STOP));
            if (screen != null) {
                Activity last = screen;
                instrumentation.runOnMainSync(last::finish);
                instrumentation.waitForIdleSync();
            }
            store.clear();
        }
    }

    private static void check(boolean value) {
        assertions++;
        // For example, if the fifth check of a run fails, the message is
        // "persistence_assertion_5".
        if (!value) throw new AssertionError("persistence_assertion_" + assertions);
    }

    private static void awaitTunnel(boolean active) throws Exception {
        long until = SystemClock.elapsedRealtime() + 25_000;
        while (SystemClock.elapsedRealtime() < until) {
            TunnelSession.State state = TunnelSession.current().state;
            // Any of VERIFIED, RUNNING or DEGRADED counts as up; down only requires the session to
            // report inactive.
            boolean settled = active
                    ? (state == TunnelSession.State.VERIFIED || state == TunnelSession.State.RUNNING
                    || state == TunnelSession.State.DEGRADED)
                    : !TunnelSession.current().active();
            if (settled) {
                check(true);
                return;
            }
            Thread.sleep(100);
        }
        check(false);
    }

    private static Object field(Activity screen, String name) throws Exception {
        // Only members declared on `MainActivity` itself are found, not inherited ones.
        Field declared = MainActivity.class.getDeclaredField(name);
        declared.setAccessible(true);
        return declared.get(screen);
    }

    private static void call(Activity screen, String name) throws Exception {
        Method method = MainActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(screen);
    }

    private static void awaitLoaded(Instrumentation instrumentation, Activity screen, boolean subscription) throws Exception {
        long until = SystemClock.elapsedRealtime() + 25_000;
        while (SystemClock.elapsedRealtime() < until) {
            boolean[] ready = new boolean[1];
            instrumentation.runOnMainSync(() -> {
                try {
                    // A screen is ready once its loading flag is false and, when a subscription is
                    // required, its subscription field is non-null.
                    ready[0] = !(Boolean) field(screen, "loading")
                            && (!subscription || field(screen, "subscription") != null);
                } catch (Exception ignored) {
                }
            });
            if (ready[0]) {
                check(true);
                return;
            }
            Thread.sleep(100);
        }
        check(false);
    }
}
