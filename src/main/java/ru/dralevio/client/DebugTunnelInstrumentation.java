/*
 * Runs as an Android instrumentation that picks a QA routine from the "mode" argument, runs it
 * against the target app's context and reports the outcome in a result Bundle passed to finish.
 * onCreate stores the launch arguments before calling start, so onStart, which runs on the
 * instrumentation thread, can read them. Most modes hand off to a test helper and report its
 * assertion count. The default import path and the session path instead fetch a subscription from
 * a one-shot fixture file, and session drives the tunnel service while polling a command file and
 * mirroring tunnel state into qa-state.json. Failures become a qa_failed status with diagnostic
 * fields, and the finally block asks a started session to stop.
 */
package ru.dralevio.client;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Collections;

import libv2ray.Libv2ray;

import org.json.JSONObject;

public final class DebugTunnelInstrumentation extends Instrumentation {
    /**
     * Launch arguments: written in onCreate, then read by onStart and by its catch block to pick
     * failure fields.
     */
    private Bundle arguments;

    @Override
    public void onCreate(Bundle arguments) {
        // Assigned before start() because start spawns the thread that runs onStart, which reads
        // this field at once.
        this.arguments = arguments;
        super.onCreate(arguments);
        start();
    }

    @Override
    public void onStart() {
        Bundle result = new Bundle();
        Context context = getTargetContext();
        boolean session = false;
        try {
            // When no mode is given, import is used; it fetches the subscription and reports its
            // node count and whether it is active.
            String mode = arguments.getString("mode", "import");
            if (mode.equals("resilience")) {
                result.putInt("assertions", DebugResilienceTests.run(context));
                result.putString("status", "resilience_passed");
                // Each helper mode finishes with RESULT_OK and returns. A helper that throws lands
                // in the catch block, which reports qa_failed through the final finish call.
                finish(Activity.RESULT_OK, result);
                return;
            }
            if (mode.equals("princess_updates")) {
                result.putInt("assertions", DebugPrivateUpdateTests.run(this, context));
                result.putString("status", "princess_updates_passed");
                finish(Activity.RESULT_OK, result);
                return;
            }
            if (mode.equals("princess_ui")) {
                result.putInt("assertions", PrincessUiTest.run(this, context));
                result.putString("status", "princess_ui_passed");
                finish(Activity.RESULT_OK, result);
                return;
            }
            // The prefix test catches every updates_* spelling, and an unknown suffix throws. For
            // example, updates_foo throws update_mode and is reported as qa_failed with the
            // assertion_index from DebugUpdateTests.
            if (mode.startsWith("updates")) {
                int updateAssertions;
                if (mode.equals("updates")) {
                    updateAssertions = DebugUpdateTests.run(this, context);
                } else if (mode.equals("updates_prepare")) {
                    updateAssertions = DebugUpdateTests.prepare(context);
                } else if (mode.equals("updates_verify")) {
                    updateAssertions = DebugUpdateTests.verifyPersistence(context);
                } else if (mode.equals("updates_cleanup")) {
                    DebugUpdateTests.cleanup(context);
                    updateAssertions = 0;
                } else {
                    throw new IllegalArgumentException("update_mode");
                }
                result.putInt("assertions", updateAssertions);
                // The status echoes the mode, so updates_verify reports updates_verify_passed.
                result.putString("status", mode + "_passed");
                finish(Activity.RESULT_OK, result);
                return;
            }
            if (mode.equals("transport")) {
                result.putInt("assertions", DebugTransportTests.run(context));
                result.putString("status", "transport_passed");
                finish(Activity.RESULT_OK, result);
                return;
            }
            if (mode.equals("probe")) {
                result.putInt("assertions", DebugProbeTests.run(context));
                result.putString("status", "probe_passed");
                finish(Activity.RESULT_OK, result);
                return;
            }
            if (mode.equals("routing")) {
                result.putInt("assertions", DebugRoutingTests.run(this, context));
                result.putString("core_version", Libv2ray.checkVersionX());
                result.putString("status", "routing_passed");
                finish(Activity.RESULT_OK, result);
                return;
            }
            // Only persistence reads the fixture through privateSource, which also deletes the
            // fixture file.
            if (mode.equals("storage") || mode.equals("persistence")) {
                int proofs = mode.equals("storage")
                        ? AccessPersistenceTest.storage(context)
                        : AccessPersistenceTest.lifecycle(this, context, privateSource(context));
                result.putInt("assertions", proofs);
                result.putString("status", mode + "_passed");
                finish(Activity.RESULT_OK, result);
                return;
            }
            if (mode.equals("ui")) {
                // The ui check refuses to run during an active tunnel session. The exception is
                // reported as qa_failed.
                if (TunnelSession.current().active()) {
                    throw new IllegalStateException("active session");
                }
                // CLEAR_TASK removes any existing task, so the screen is a fresh MainActivity.
                // startActivitySync blocks until that activity has launched.
                Activity screen = startActivitySync(new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                waitForIdleSync();
                Thread.sleep(500);
                boolean[] rendered = new boolean[]{false};
                // Views must be touched on the main thread. runOnMainSync blocks until the lambda
                // ends, so rendered[0] is already settled when it is read. The one-slot array lets
                // the lambda pass its result out, because captured locals must be effectively
                // final.
                runOnMainSync(() -> {
                    try {
                        Field link = MainActivity.class.getDeclaredField("link");
                        link.setAccessible(true);
                        // Reads the private link field by reflection. A non-empty field returns
                        // without a screenshot, so the run reports ui_failed.
                        if (((EditText) link.get(screen)).length() != 0) {
                            return;
                        }
                        View view = screen.getWindow().getDecorView();
                        // The bitmap is sized to the decor view. A zero width or height makes
                        // createBitmap throw, which is caught and also ends in ui_failed.
                        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        view.draw(new Canvas(image));
                        try (FileOutputStream file = context.openFileOutput("qa-empty-ui.png",
                                Context.MODE_PRIVATE)) {
                            // PNG is lossless, so the quality argument of 100 has no effect. The
                            // image goes to the app's private files directory.
                            image.compress(Bitmap.CompressFormat.PNG, 100, file);
                        }
                        image.recycle();
                        rendered[0] = true;
                    } catch (Exception ignored) {
                        // rendered stays false, so the run reports ui_failed.
                    }
                });
                result.putString("status", rendered[0] ? "empty_ui_rendered" : "ui_failed");
                finish(rendered[0] ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
                return;
            }
            if (mode.equals("smoke")) {
                // Calling into Libv2ray proves the native library loaded. A LinkageError from a
                // missing library is caught and reported as qa_failed.
                result.putString("core_version", Libv2ray.checkVersionX());
                result.putString("status", "native_library_loaded");
                finish(Activity.RESULT_OK, result);
                return;
            }
            // privateSource consumes and deletes the fixture, so every import or session run needs
            // a freshly written fixture file.
            String source = privateSource(context);
            Subscription subscription;
            try (SubscriptionClient client = new SubscriptionClient()) {
                subscription = client.fetch(source);
            }
            result.putInt("nodes", subscription.nodes.size());
            result.putBoolean("active", subscription.isActive(Instant.now()));
            if (mode.equals("import")) {
                result.putString("status", "import_ok");
            } else if (mode.equals("session")) {
                // VpnService.prepare returns an intent while user consent is still needed and null
                // once it is granted. Without consent the run is cancelled before any session
                // starts, so the finally block sends no stop.
                if (VpnService.prepare(context) != null) {
                    result.putString("status", "needs_system_permission");
                    finish(Activity.RESULT_CANCELED, result);
                    return;
                }
                int requestedSeconds = Integer.parseInt(arguments.getString("durationSeconds", "120"));
                // The requested duration is clamped to 10 to 600 seconds: "5" becomes 10, "900"
                // becomes 600 and "120" stays 120. A non-numeric value throws
                // NumberFormatException, which is reported as qa_failed.
                int durationSeconds = Math.min(600, Math.max(10, requestedSeconds));
                File stop = new File(context.getFilesDir(), "qa-stop.flag");
                // A stop flag left over from a previous run would end the loop at once. If it
                // cannot be deleted, the run aborts instead.
                if (stop.exists() && !stop.delete()) {
                    throw new IllegalStateException("stale stop flag");
                }
                String selectedService = arguments.getString("service", "");
                RoutingPolicy routingPolicy = selectedService.isEmpty()
                        ? RoutingPolicy.full()
                        : RoutingPolicy.selected(Collections.singleton(selectedService));
                // The request uses the host of the first node, so an empty node list throws.
                // Compatibility is on only for the exact string "true", and an unknown
                // connectionMode name makes valueOf throw.
                TunnelSession.offer(new TunnelSession.Request(source, subscription.nodes.get(0).host,
                        routingPolicy, arguments.getString("compatibility", "").equals("true"),
                        ConnectionMode.valueOf(arguments.getString("connectionMode", "AUTO"))));
                context.startForegroundService(new Intent(context, DralevioService.class)
                        .setAction(DralevioService.ACTION_START));
                // Set only after the start intent is sent, so the finally block sends ACTION_STOP
                // only when a start was requested.
                session = true;
                long started = SystemClock.elapsedRealtime();
                // The multiplication is done in long. For example, started = 50_000 ms with 120
                // seconds gives stopAt = 170_000 ms.
                long stopAt = started + (durationSeconds * 1_000L);
                while (SystemClock.elapsedRealtime() < stopAt && !stop.exists()) {
                    File command = new File(context.getFilesDir(), "qa-command.json");
                    // Only command files under 1024 bytes are read, and larger ones stay in place.
                    // Each file is deleted right after reading, so a command runs once; the result
                    // of the delete is ignored.
                    if (command.isFile() && command.length() < 1024) {
                        String raw = new String(Files.readAllBytes(command.toPath()),
                                StandardCharsets.UTF_8);
                        command.delete();
                        // Malformed JSON throws, which reports qa_failed, and the finally block
                        // then stops the session.
                        JSONObject requested = new JSONObject(raw);
                        if ("next".equals(requested.optString("action"))) {
                            context.startService(new Intent(context, DralevioService.class)
                                    .setAction(DralevioService.ACTION_NEXT_ROUTE));
                        } else if ("reconfigure".equals(requested.optString("action"))) {
                            String service = requested.optString("service", "");
                            RoutingPolicy policy = service.isEmpty()
                                    ? RoutingPolicy.full()
                                    : RoutingPolicy.selected(Collections.singleton(service));
                            // A reconfigure request carries an empty host and compatibility off.
                            // Only the service and the connection mode come from the command.
                            TunnelSession.offer(new TunnelSession.Request(source, "", policy,
                                    false, ConnectionMode.valueOf(
                                            requested.optString("connectionMode", "AUTO"))));
                            context.startService(new Intent(context, DralevioService.class)
                                    .setAction(DralevioService.ACTION_RECONFIGURE));
                        }
                    }
                    TunnelSession.Snapshot current = TunnelSession.current();
                    writeState(context, current);
                    // The loop ends on ERROR, or when the session is inactive after a 3 s grace
                    // period. Inactive at 2 s, it keeps polling; inactive at 3.5 s, it breaks.
                    if (current.state == TunnelSession.State.ERROR
                            || (!current.active() && (SystemClock.elapsedRealtime() - started) > 3_000L)) {
                        break;
                    }
                    Thread.sleep(500);
                }
                // The last state is read after the loop but before the finally block requests the
                // stop.
                result.putString("last_state", TunnelSession.current().state.name());
                result.putString("status", "session_finished");
            } else {
                throw new IllegalArgumentException("mode");
            }
        } catch (Exception | LinkageError | AssertionError failed) {
            // Report the failure details in the result instead of throwing.
            result.putString("status", "qa_failed");
            // Only the simple class name is reported, never the message. The exception is a
            // princess_ui message matching the pattern below.
            result.putString("failure_class", failed.getClass().getSimpleName());
            if (arguments.getString("mode", "").equals("princess_ui")) {
                result.putString("failure_code", PrincessUiTest.lastFailureLabel());
            }
            if (arguments.getString("mode", "").equals("princess_updates")) {
                result.putInt("assertion_index", DebugPrivateUpdateTests.assertionIndex());
            }
            // A message matching princess_ui_ followed by 1 to 80 word characters replaces the
            // label stored by lastFailureLabel, because it is put after it.
            if (arguments.getString("mode", "").equals("princess_ui") && failed.getMessage() != null
                    && failed.getMessage().matches("princess_ui_[A-Za-z0-9_]{1,80}")) {
                result.putString("failure_code", failed.getMessage());
            }
            if (arguments.getString("mode", "").startsWith("updates")) {
                result.putInt("assertion_index", DebugUpdateTests.assertionIndex());
            }
            // The SubscriptionException code is put last, so it overrides any earlier
            // failure_code.
            if (failed instanceof SubscriptionException) {
                result.putString("failure_code", ((SubscriptionException) failed).code.name());
            }
        } finally {
            if (session) {
                // Requests the stop, waits 1.5 s, then records one final state. Errors here are
                // swallowed so they cannot mask the result.
                context.startService(new Intent(context, DralevioService.class)
                        .setAction(DralevioService.ACTION_STOP));
                try {
                    Thread.sleep(1_500);
                    writeState(context, TunnelSession.current());
                } catch (Exception ignored) {
                    // Best effort: the stop has already been requested.
                }
            }
        }
        // Reached by import, session and every failure: qa_failed finishes with RESULT_CANCELED
        // and anything else with RESULT_OK.
        finish("qa_failed".equals(result.getString("status")) ? Activity.RESULT_CANCELED
                : Activity.RESULT_OK, result);
    }

    /**
     * Reads the fixture, trims it and validates it as a URL. The finally block deletes the file
     * whether the read succeeds or fails. A failed delete throws and replaces any earlier
     * exception.
     */
    private static String privateSource(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "qa-subscription.txt");
        try {
            // The length check runs first, and the loop check below also caps the bytes actually
            // read if the file changes in between.
            if (!file.isFile() || file.length() > 1024) {
                throw new IllegalStateException("missing fixture");
            }
            String value;
            try (FileInputStream input = new FileInputStream(file);
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // For example, 1000 bytes already buffered plus a 100-byte read gives 1100,
                    // which exceeds 1024 and throws.
                    if (buffer.size() + read > 1024) {
                        throw new IllegalStateException("oversized fixture");
                    }
                    buffer.write(chunk, 0, read);
                }
                value = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
                SubscriptionParser.validateUrl(value);
            }
            return value;
        } finally {
            if (file.exists() && !file.delete()) {
                throw new IllegalStateException("fixture cleanup failed");
            }
        }
    }

    private static void writeState(Context context, TunnelSession.Snapshot snapshot) throws Exception {
        JSONObject json = new JSONObject();
        json.put("state", snapshot.state.name());
        json.put("active", snapshot.active());
        // A missing expiry is written as JSON null rather than omitted.
        json.put("expires_at", snapshot.expiresAt == null ? JSONObject.NULL : snapshot.expiresAt.toString());
        json.put("core_version", Libv2ray.checkVersionX());
        json.put("own_uid_excluded", true);
        // True whenever the data-plane result is anything other than OK, including when it is not
        // yet set.
        json.put("external_probe_required",
                ConnectionDiagnostics.current().dataPlane.get() != ConnectionDiagnostics.Result.OK);
        json.put("diagnostics", ConnectionDiagnostics.snapshot()
                .report(BuildConfig.VERSION_NAME, Build.VERSION.SDK_INT));
        // The JSON is written to a temporary file and then renamed. A reader of qa-state.json then
        // sees a complete document and never a partial write.
        File temp = new File(context.getFilesDir(), "qa-state.json.tmp");
        File destination = new File(context.getFilesDir(), "qa-state.json");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A failed rename throws. Inside the session loop this ends the run as qa_failed.
        if (!temp.renameTo(destination)) {
            throw new IllegalStateException("state write failed");
        }
    }
}
