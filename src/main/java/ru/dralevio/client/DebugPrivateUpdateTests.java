/*
 * Checks the private update path on a device. PrivateUpdatePackageVerifier must accept one
 * prepared APK and reject the others, and then MainActivity's updater is driven through an APK
 * pick result and an activity restart. Every check increments the static count, and the count at a
 * failure becomes part of the AssertionError message, which assertionIndex also exposes. The
 * prepared APKs must already exist in the app's files directory. The run requires that no tunnel
 * session is active and that the access store is empty, and it rechecks that no session starts at
 * several steps.
 */
package ru.dralevio.client;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class DebugPrivateUpdateTests {
    /**
     * Incremented by check and by each successful await, so assertion numbers include the waits.
     */
    private static int count;

    /**
     * Lets a caller see how far a run got after it threw.
     */
    static int assertionIndex() { return count; }

    private static void check(boolean value) {
        count++;
        // Because the increment comes first, the number is the 1-based index of the failing check;
        // a failing third check gives private_update_assertion_3.
        if (!value) throw new AssertionError("private_update_assertion_" + count);
    }

    /**
     * Never cancels and ignores progress, so inspect runs to the end.
     */
    private static UpdateTransfer.Control control() {
        return new UpdateTransfer.Control() {
            @Override public boolean cancelled() { return false; }
            @Override public void progress(long value) {}
        };
    }

    private static Object field(Object owner, String name) throws Exception {
        // Uses the owner's runtime class, so the field must be declared on that exact class.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Any Exception counts as rejection; Errors propagate and end the run.
     */
    private static void rejects(Context context, File file) throws Exception {
        boolean rejected = false;
        try {
            PrivateUpdatePackageVerifier.inspect(context, file, control());
        } catch (Exception expected) {
            rejected = true;
        }
        check(rejected);
    }

    static int run(Instrumentation instrumentation, Context context) throws Exception {
        count = 0;
        check(BuildConfig.PRINCESS);
        check(!TunnelSession.current().active());
        check(new AccessStore(context).read() == null);

        File newer = new File(context.getFilesDir(), "qa-private-update-newer.apk");
        File wrongSigner = new File(context.getFilesDir(), "qa-private-update-wrong-signer.apk");
        File equalSigner = new File(context.getFilesDir(), "qa-private-update-standard.apk");
        File malformed = new File(context.getFilesDir(), "qa-private-update-bad.apk");
        // The malformed file is not checked here because it is written below.
        check(newer.isFile() && wrongSigner.isFile() && equalSigner.isFile());

        PrivateUpdatePackageVerifier.Info valid = PrivateUpdatePackageVerifier.inspect(
                context, newer, control());
        check(valid.code == 14
                && valid.minOs == Build.VERSION_CODES.O
                && "0.14.0-test".equals(valid.version));
        // A SHA-256 digest in hex is 64 characters.
        check(valid.size == newer.length() && valid.sha256.length() == 64);
        rejects(context, wrongSigner);
        rejects(context, equalSigner);
        // The app's own installed APK must also be rejected.
        rejects(context, new File(context.getApplicationInfo().sourceDir));
        // A file of 1024 zero bytes serves as content that is not a valid package.
        try (FileOutputStream stream = new FileOutputStream(malformed)) {
            stream.write(new byte[1024]);
        }
        rejects(context, malformed);
        malformed.delete();

        // A control whose cancelled returns true must make inspect throw even for the valid APK.
        boolean withdrawn = false;
        try {
            PrivateUpdatePackageVerifier.inspect(context, newer, new UpdateTransfer.Control() {
                @Override public boolean cancelled() { return true; }
                @Override public void progress(long value) {}
            });
        } catch (Exception expected) {
            withdrawn = true;
        }
        check(withdrawn);

        // The valid APK is copied to the provider's file before launch; the first await must then
        // leave ready set.
        File storedApk = UpdateFileProvider.file(context);
        storedApk.getParentFile().mkdirs();
        Files.copy(newer.toPath(), storedApk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Activity activity = instrumentation.startActivitySync(
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        try {
            Object updater = field(activity, "updater");
            Object privateUpdater = field(updater, "privateUpdater");
            check(privateUpdater != null);
            await(instrumentation, privateUpdater);
            check(field(privateUpdater, "ready") != null);
            check(!TunnelSession.current().active());

            // A throwable from the main-thread block is captured and rethrown on the test thread,
            // with Errors and Exceptions kept apart.
            Throwable[] failure = new Throwable[1];
            instrumentation.runOnMainSync(() -> {
                try {
                    AppUpdater appUpdater = (AppUpdater) updater;
                    // PICK_APK is claimed even when cancelled. Code 991 is not claimed.
                    check(appUpdater.handleActivityResult(PrivateAppUpdater.PICK_APK, Activity.RESULT_CANCELED, null));
                    check(!appUpdater.handleActivityResult(991, Activity.RESULT_OK, null));
                    // A successful pick pointing at the provider URI must be claimed, and after
                    // the wait ready must match the valid package's digest.
                    check(appUpdater.handleActivityResult(PrivateAppUpdater.PICK_APK, Activity.RESULT_OK,
                            new Intent().setData(UpdateFileProvider.uri(context))));
                } catch (Throwable error) {
                    failure[0] = error;
                }
            });
            if (failure[0] instanceof Error) throw (Error) failure[0];
            if (failure[0] != null) throw (Exception) failure[0];
            await(instrumentation, privateUpdater);
            PrivateUpdatePackageVerifier.Info ready =
                    (PrivateUpdatePackageVerifier.Info) field(privateUpdater, "ready");
            check(ready != null && ready.code == 14 && ready.sha256.equals(valid.sha256));
            check(!TunnelSession.current().active());
            instrumentation.runOnMainSync(activity::finish);
            instrumentation.waitForIdleSync();

            // After relaunch, the new updater must restore the same ready package without another
            // pick.
            activity = instrumentation.startActivitySync(
                    new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            Object recreatedUpdater = field(activity, "updater");
            Object recreatedPrivate = field(recreatedUpdater, "privateUpdater");
            await(instrumentation, recreatedPrivate);
            PrivateUpdatePackageVerifier.Info restored =
                    (PrivateUpdatePackageVerifier.Info) field(recreatedPrivate, "ready");
            check(restored != null && restored.sha256.equals(valid.sha256));
            check(!TunnelSession.current().active());
        } finally {
            // Runs even on failure: finishes the activity and deletes the copied APK and every
            // prepared file.
            instrumentation.runOnMainSync(activity::finish);
            instrumentation.waitForIdleSync();
            storedApk.delete();
            for (File file : new File[]{newer, wrongSigner, equalSigner, malformed}) {
                file.delete();
            }
        }
        return count;
    }

    // Polls the updater's "busy" flag on the main thread until it clears or 60 s pass.
    private static void await(Instrumentation instrumentation, Object owner) throws Exception {
        // Waiting for idle first lets queued main-thread work run before polling; a failure to
        // read the field is rethrown, and a timeout fails through check(false).
        instrumentation.waitForIdleSync();
        long deadline = SystemClock.elapsedRealtime() + 60_000;
        while (SystemClock.elapsedRealtime() < deadline) {
            boolean[] busy = {true};
            Exception[] failure = new Exception[1];
            instrumentation.runOnMainSync(() -> {
                try { busy[0] = (boolean) field(owner, "busy"); }
                catch (Exception error) { failure[0] = error; }
            });
            if (failure[0] != null) throw failure[0];
            if (!busy[0]) { count++; return; }
            Thread.sleep(100);
        }
        check(false);
    }
}
