/*
 * Runs two on-device checks of AccessStore, returning a Bundle on success or throwing
 * AssertionError or IllegalStateException on failure. run uses its own file and keystore alias and
 * takes the store through save, read, ticket cancellation, rejection, tampering, key loss and
 * clear, counting each passed check in checks. integration uses the default store and drives
 * MainActivity by reflection through import, recreation, stop and clear, checking after each step
 * what the store holds and that no tunnel session is active. Both clean up in finally blocks.
 */
package ru.dralevio.client;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

final class DebugAccessStoreTests {
    /**
     * Saved and read back throughout run and compared by exact string equality.
     */
    private static final String FIXTURE =
        "https://vpn-service.example/sub/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA/";
    /**
     * run resets this and reports it; integration's require calls also increment it without a
     * reset.
     */
    private static int checks;

    static Bundle run(Context context) throws Exception {
        checks = 0;
        // A separate file and alias keep this run away from the default store's data.
        File target = new File(context.getNoBackupFilesDir(), "qa-access-store.bin");
        String alias = "dralevio.qa.access.v1";
        AccessStore store = new AccessStore(context, target, alias);
        try {
            // Clearing first means the empty read holds even if an earlier run left data behind.
            store.clear();
            require(store.read() == null);
            require(store.saveIfCurrent(FIXTURE, AccessStore.writeTicket()));
            byte[] evidence = Files.readAllBytes(target.toPath());
            // The stored file must not contain the link in plain text.
            require(!new String(evidence, StandardCharsets.ISO_8859_1).contains(FIXTURE));
            require(FIXTURE.equals(store.read()));
            require(store.saveIfCurrent(FIXTURE, AccessStore.writeTicket()));
            byte[] rotated = Files.readAllBytes(target.toPath());
            // Saving the same link again must change the file bytes, and a fresh instance on the
            // same file and alias must still read it.
            require(!Arrays.equals(evidence, rotated));
            require(FIXTURE.equals(new AccessStore(context, target, alias).read()));
            // A ticket taken before cancelPendingWrites must be refused, and the stored value must
            // stay as it was.
            long staleTicket = AccessStore.writeTicket();
            AccessStore.cancelPendingWrites();
            require(!store.saveIfCurrent(FIXTURE, staleTicket));
            require(FIXTURE.equals(store.read()));
            boolean rejected = false;
            try {
                // The test requires saveIfCurrent to throw StoreException for this link and to
                // leave the stored fixture unchanged.
                store.saveIfCurrent("https://example.com/sub/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA/",
                    AccessStore.writeTicket());
            } catch (AccessStore.StoreException expected) {
                rejected = true;
            }
            require(rejected);
            require(FIXTURE.equals(store.read()));
            byte[] forged = Files.readAllBytes(target.toPath());
            // Flipping the lowest bit of the last byte must make read throw, and the file must
            // still exist after that failed read.
            forged[forged.length - 1] ^= 0x01;
            Files.write(target.toPath(), forged);
            requireReadFailure(store);
            require(target.exists());
            // Each damage case starts from a fresh good save; the three-byte file covers content
            // too short to read.
            require(store.saveIfCurrent(FIXTURE, AccessStore.writeTicket()));
            Files.write(target.toPath(), new byte[]{1, 2, 3});
            requireReadFailure(store);
            require(store.saveIfCurrent(FIXTURE, AccessStore.writeTicket()));
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // With the key entry deleted, read must fail and must not recreate the alias; a later
            // save and read must succeed again.
            keyStore.deleteEntry(alias);
            requireReadFailure(store);
            require(!keyStore.containsAlias(alias));
            require(store.saveIfCurrent(FIXTURE, AccessStore.writeTicket()));
            require(FIXTURE.equals(store.read()));
            // A ticket taken before clear must be refused afterwards, and clear must also remove
            // the file.
            long deleteTicket = AccessStore.writeTicket();
            store.clear();
            require(store.read() == null);
            require(!target.exists());
            require(!store.saveIfCurrent(FIXTURE, deleteTicket));

            Bundle success = new Bundle();
            success.putString("status", "storage_tests_pass");
            success.putInt("checks", checks);
            return success;
        } finally {
            // Runs on both success and failure, removing the test file and key so the next run
            // starts empty.
            store.clear();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias);
        }
    }

    /**
     * Passes only when read throws StoreException; any other exception propagates out of the test.
     */
    private static void requireReadFailure(AccessStore store) throws Exception {
        boolean rejected = false;
        try {
            store.read();
        } catch (AccessStore.StoreException expected) {
            rejected = true;
        }
        require(rejected);
    }

    /**
     * Counts only checks that pass; the first failure stops the run with a fixed message.
     */
    private static void require(boolean value) {
        if (!value) throw new AssertionError("storage_check");
        checks++;
    }

    /**
     * Refuses to start unless the default store is empty and no tunnel session is active, because
     * this test writes that store and clears it at the end.
     */
    static Bundle integration(Instrumentation instrumentation, Context context, String source)
        throws Exception {
        AccessStore store = new AccessStore(context);
        if (store.read() != null || TunnelSession.current().active()) {
            throw new IllegalStateException("qa_store_not_empty");
        }
        Activity first = null;
        try {
            first = launch(instrumentation, context);
            waitLoaded(instrumentation, first, false);
            Activity target = first;
            // The field and private method are touched on the main thread; runOnMainSync blocks
            // until the block finishes, and any failure becomes an AssertionError.
            instrumentation.runOnMainSync(() -> {
                try {
                    ((EditText) field(target, "link")).setText(source);
                    invoke(target, "loadSubscription");
                } catch (Exception e) { throw new AssertionError("import_action"); }
            });
            // Waits until a subscription is loaded; the store must then hold exactly the imported
            // link, with no session started.
            waitLoaded(instrumentation, first, true);
            require(source.equals(store.read()));
            require(!TunnelSession.current().active());
            Activity old = first;
            instrumentation.runOnMainSync(old::finish);
            // Waiting for idle lets the finish complete before the next launch; nulling first
            // keeps the finally block from finishing this activity again.
            instrumentation.waitForIdleSync();
            first = null;

            first = launch(instrumentation, context);
            waitLoaded(instrumentation, first, true);
            Activity recreated = first;
            // The one-element array carries the result out of the main-thread block; a reflection
            // failure leaves it false, so the require fails.
            boolean[] restored = {false};
            instrumentation.runOnMainSync(() -> {
                try {
                    restored[0] = source.equals(field(recreated, "knownSource"))
                        && source.equals(field(recreated, "loadedSource"));
                } catch (Exception ignored) {}
            });
            require(restored[0]);
            require(!TunnelSession.current().active());
            // Stopping the connection must keep the stored link, while clearData must empty the
            // store.
            instrumentation.runOnMainSync(() -> {
                try { invoke(recreated, "stopConnection"); }
                catch (Exception e) { throw new AssertionError("stop_action"); }
            });
            require(source.equals(store.read()));
            instrumentation.runOnMainSync(() -> {
                try { invoke(recreated, "clearData"); }
                catch (Exception e) { throw new AssertionError("clear_action"); }
            });
            require(store.read() == null);

            // These fixed flags are reached only after every require above has passed.
            Bundle success = new Bundle();
            success.putString("status", "persist_import_pass");
            success.putBoolean("activity_recreated", true);
            success.putBoolean("fresh_subscription_loaded", true);
            success.putBoolean("auto_connect", false);
            success.putBoolean("stop_preserves_access", true);
            success.putBoolean("explicit_delete_clears", true);
            return success;
        } finally {
            if (first != null) {
                Activity cleanup = first;
                instrumentation.runOnMainSync(cleanup::finish);
                instrumentation.waitForIdleSync();
            }
            // Pending writes are cancelled before the store is cleared.
            AccessStore.cancelPendingWrites();
            store.clear();
        }
    }

    /**
     * NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes any earlier
     * task so each launch gives a new MainActivity.
     */
    private static Activity launch(Instrumentation instrumentation, Context context) {
        return instrumentation.startActivitySync(
            new Intent(context, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private static void waitLoaded(Instrumentation instrumentation, Activity activity,
        boolean requireSubscription) throws Exception {
        // Polls every 100 ms for up to 25 s, treating a reflection failure as not ready, and
        // throws IllegalStateException on timeout.
        long deadline = SystemClock.elapsedRealtime() + 25_000;
        while (SystemClock.elapsedRealtime() < deadline) {
            boolean[] ready = {false};
            instrumentation.runOnMainSync(() -> {
                try {
                    ready[0] = !(boolean) field(activity, "loading")
                        && (!requireSubscription || field(activity, "subscription") != null);
                } catch (Exception ignored) {}
            });
            if (ready[0]) return;
            Thread.sleep(100);
        }
        throw new IllegalStateException("activity_not_ready");
    }

    private static Object field(Activity activity, String name) throws Exception {
        // Looks only at fields declared on MainActivity itself, not on its superclasses.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static void invoke(Activity activity, String name) throws Exception {
        java.lang.reflect.Method method = MainActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(activity);
    }
}
