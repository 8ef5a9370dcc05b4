/*
 * Runs an instrumentation UI check of the private build's main screen and returns how many
 * assertions passed. `run` first checks that the device is idle and has no stored access,
 * snapshots two preference files, seeds known routing and transport values, and launches
 * `MainActivity`. It then moves through the `Stage` steps: it toggles controls, recreates the
 * activity, publishes each tunnel state, checks animation, and checks text layout. It reads the
 * activity's private fields and calls its methods by reflection, always on the main thread through
 * `main`. The `finally` block stops the session, finishes the activity and puts both preference
 * files back.
 */
package ru.dralevio.client;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PrincessUiTest {
    /**
     * Set by `check` to the label of the first failed assertion; otherwise the `finally` block in
     * `run` fills it from `stage`. It is volatile because checks run on the main thread while the
     * caller reads it from its own thread.
     */
    private static volatile String failureLabel;
    private static volatile Stage stage = Stage.PREFLIGHT;

    /**
     * Prefers the label of the failed check and falls back to the current stage name. Once `run`
     * has reached its `finally`, a label is always set, even after a pass, where it names the
     * LAYOUT stage.
     */
    static String lastFailureLabel() {
        String value = failureLabel;
        return value == null ? "princess_ui_stage_" + stage.name() : value;
    }

    private final Instrumentation instrumentation;
    private final Context context;
    private Activity activity;
    /**
     * Incremented once per passing `check` and returned by `run` as the result.
     */
    private int assertions;

    private PrincessUiTest(Instrumentation instrumentation,
                           Context context) {
        this.instrumentation = instrumentation;
        this.context = context;
    }

    static int run(Instrumentation instrumentation,
                   Context context) throws Exception {
        // Static state is reset per run so a label or stage from an earlier run cannot leak into
        // this one.
        failureLabel = null;
        stage = Stage.PREFLIGHT;
        return new PrincessUiTest(instrumentation, context).run();
    }

    private int run() throws Exception {
        // These preflight checks run before the `try`, so a failure here leaves the preferences
        // untouched and skips cleanup.
        check(BuildConfig.PRINCESS, "private_flavor_required");
        check(context.getPackageName()
                .equals("ru.dralevio.princess.debug"),
                "private_package");
        check(!TunnelSession.current().active(),
                "synthetic_requires_idle");
        check(new AccessStore(context).read() == null,
                "synthetic_requires_empty_access");

        SharedPreferences routing = context.getSharedPreferences("routing_policy",
                Context.MODE_PRIVATE);
        SharedPreferences transport = context.getSharedPreferences("dralevio_transport",
                Context.MODE_PRIVATE);
        // The snapshots are taken before any store writes so that `restore` can later rewrite
        // exactly the prior contents.
        Map<String, ?> oldRouting = routing.getAll();
        Map<String, ?> oldTransport = transport.getAll();
        Instrumentation.ActivityMonitor monitor = null;
        try {
            // Seeds a baseline of full routing, transport flag false and AUTO mode; the
            // NATIVE_SWITCH checks, such as `initial_full`, rely on it.
            new RoutingStore(context).save(RoutingPolicy.full());
            new TransportStore(context).save(false);
            new TransportStore(context).mode(ConnectionMode.AUTO);
            stage = Stage.LAUNCH;
            // CLEAR_TASK removes any existing task, so the test drives a freshly created activity
            // instance.
            activity = instrumentation.startActivitySync(
                    new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            ready();

            stage = Stage.NATIVE_SWITCH;
            main(() -> {
                check(((TextView) field("link")).length() == 0,
                        "empty_link");
                check(((TextView) field("heroTitle"))
                                .getCurrentTextColor()
                                == Color.rgb(83, 35, 65),
                        "private_plum_title");
                PrincessRabbitView hero = (PrincessRabbitView) field("princessRabbit");
                check(hero.hasArtwork(), "private_artwork_loaded");
                check(hero.artworkTileSize() == 512,
                        "private_artwork_512_tiles");
                Switch full = (Switch) field("fullSwitch");
                check(full instanceof BunnySwitch,
                        "native_bunny_switch");
                check(full.isChecked(), "initial_full");
                // The 48dp touch target is required of both the declared minimum and the laid-out
                // height. With density 2.0 that means at least 96 px each.
                check(full.getMinHeight() >= dp(48)
                                && full.getHeight() >= dp(48),
                        "touch_target");
                AccessibilityNodeInfo node = full.createAccessibilityNodeInfo();
                try {
                    check(node.isCheckable() && node.isChecked(),
                            "native_accessible_state");
                    check(node.getText() != null
                                    && node.getText().toString()
                                    .contains("Весь интернет"),
                            "accessible_label");
                } finally {
                    // Recycled in `finally` so the node is released even when a label check
                    // throws.
                    node.recycle();
                }
                Drawable thumb = full.getThumbDrawable();
                // `pixels` overwrites the thumb's bounds and state, so the bounds are saved here,
                // set back afterwards, and the switch's real state is reapplied through
                // `refreshDrawableState`.
                Rect previous = new Rect(thumb.getBounds());
                int[] on = pixels(thumb, new int[]{
                        android.R.attr.state_enabled,
                        android.R.attr.state_checked
                });
                int[] off = pixels(thumb, new int[]{
                        android.R.attr.state_enabled
                });
                // The thumb is drawn as checked and as unchecked; identical pixel arrays would
                // mean the two states look the same.
                check(!Arrays.equals(on, off), "bunny_on_off_distinct");
                thumb.setBounds(previous);
                full.refreshDrawableState();

                stage = Stage.TOGGLES;
                // Turning on individual services must clear the full-internet switch while keeping
                // both services on.
                services().get("youtube").setChecked(true);
                services().get("whatsapp").setChecked(true);
                check(!full.isChecked(), "service_disables_full");
                check(services().get("youtube").isChecked()
                                && services().get("whatsapp").isChecked(),
                        "two_services");
                AccessibilityNodeInfo offNode = full.createAccessibilityNodeInfo();
                try {
                    check(offNode.isCheckable() && !offNode.isChecked(),
                            "accessible_unchecked");
                } finally {
                    offNode.recycle();
                }
                ((Switch) field("compatibilitySwitch")).setChecked(true);
                ((Spinner) field("connectionModes"))
                        .setSelection(ConnectionMode.RESERVE.ordinal());
            });
            // Lets pending UI work and the 100 ms pause settle before the activity is torn down.
            instrumentation.waitForIdleSync();
            SystemClock.sleep(100);
            // The old view is kept so that, after recreation, the test can check that its animator
            // stopped once it was detached.
            PrincessRabbitView oldRabbit = (PrincessRabbitView) field("princessRabbit");
            stage = Stage.RECREATE;
            // The monitor is registered before `recreate` so the new instance is caught. With
            // block false the activity still starts normally. The wait returns null after 5000 ms,
            // which fails `activity_recreated`.
            monitor = instrumentation.addMonitor(MainActivity.class.getName(),
                    null, false);
            main(() -> activity.recreate());
            Activity recreated = instrumentation.waitForMonitorWithTimeout(
                    monitor, 5_000);
            check(recreated != null && recreated != activity,
                    "activity_recreated");
            activity = recreated;
            ready();
            stage = Stage.RESTORED_CONTROLS;
            main(() -> {
                check(!oldRabbit.isAnimationRunning(), "detached_animator_stopped");
                check(!((Switch) field("fullSwitch")).isChecked(),
                        "full_preserved");
                check(services().get("youtube").isChecked()
                                && services().get("whatsapp").isChecked(),
                        "services_preserved");
                check(((Switch) field("compatibilitySwitch")).isChecked(),
                        "compatibility_preserved");
                check(((Spinner) field("connectionModes")).getSelectedItemPosition()
                                == ConnectionMode.RESERVE.ordinal(),
                        "mode_preserved");
            });

            stage = Stage.STATES;
            // Each call passes upstream OK, data plane OK, expected rabbit mood, chip label and an
            // optional screenshot name.
            state(TunnelSession.State.STOPPED, false, false, 0,
                    "НЕ ПОДКЛЮЧЕНО", "qa-princess-idle.png");
            state(TunnelSession.State.STARTING, false, false, 1,
                    "ПОДКЛЮЧАЕМСЯ", "qa-princess-connecting.png");
            state(TunnelSession.State.RUNNING, false, false, 1,
                    "ПРОВЕРЯЕМ СВЯЗЬ", null);
            main(() -> {
                // `state` has just started fresh diagnostics with nothing set, so only the tunnel
                // is OK here and DNS is not. The rabbit must stay at mood 1 and the chip must
                // still read as checking.
                ConnectionDiagnostics.current()
                        .tunnel
                        .set(ConnectionDiagnostics.Result.OK);
                invoke("updateActions");
                check(((PrincessRabbitView) field("princessRabbit"))
                                .currentMood() == 1,
                        "http_without_dns_keeps_waiting_rabbit");
                check(((TextView) field("stateChip")).getText().toString()
                                .contains("ПРОВЕРЯЕМ"),
                        "http_without_dns_is_not_ready");
            });
            // Upstream is OK but the data plane is not checked. The chip shows the active label in
            // an amber colour, and the title must not claim the link is working.
            state(TunnelSession.State.RUNNING, true, false, 1,
                    "ТУННЕЛЬ АКТИВЕН", null);
            main(() -> check(((TextView) field("stateChip"))
                            .getCurrentTextColor()
                            == Color.rgb(139, 82, 20),
                    "limited_status_is_amber"));
            main(() -> check(!((TextView) field("heroTitle")).getText()
                            .toString().contains("на связи"),
                    "upstream_not_verified_title"));
            state(TunnelSession.State.VERIFIED, true, true, 2,
                    "ПОДКЛЮЧЕНО", "qa-princess-connected.png");
            stage = Stage.ANIMATION;
            main(() -> {
                PrincessRabbitView hero = (PrincessRabbitView) field("princessRabbit");
                // A running animation is only required when animators are enabled and the view is
                // focused and shown. Hiding the view must stop the animator in every case.
                if (ValueAnimator.areAnimatorsEnabled()
                        && hero.hasWindowFocus() && hero.isShown()) {
                    check(hero.isAnimationRunning(),
                            "visible_connected_animates");
                }
                hero.setVisibility(View.INVISIBLE);
                check(!hero.isAnimationRunning(),
                        "hidden_animator_stopped");
                hero.setVisibility(View.VISIBLE);
            });
            state(TunnelSession.State.DEGRADED, false, false, 3,
                    "ТУННЕЛЬ АКТИВЕН", "qa-princess-degraded.png");
            // After the degraded state, 500 ms pass before the rabbit must be static and showing
            // artwork frame 5.
            SystemClock.sleep(500);
            main(() -> check(!((PrincessRabbitView) field("princessRabbit"))
                            .isAnimationRunning(),
                    "degraded_static"));
            main(() -> check(((PrincessRabbitView) field("princessRabbit"))
                            .artworkFrame() == 5,
                    "degraded_artwork_frame"));
            state(TunnelSession.State.ERROR, false, false, 0,
                    "НЕ ПОДКЛЮЧЕНО", null);
            state(TunnelSession.State.STOPPED, false, false, 0,
                    "НЕ ПОДКЛЮЧЕНО", null);

            stage = Stage.LAYOUT;
            main(() -> {
                textFits((TextView) field("heroTitle"), "hero");
                textFits((TextView) field("stateChip"), "state");
                textFits((TextView) field("connect"), "connect");
                // Back in STOPPED, the idle artwork frame must be 0.
                check(((PrincessRabbitView) field("princessRabbit")).artworkFrame() == 0,
                        "idle_artwork_frame");
                textFits((TextView) field("fullSwitch"), "full");
                for (Switch control : services().values()) {
                    textFits(control, "service");
                }
                // The controls' parent view is saved, so the image covers the switches and
                // whatever else shares that container.
                View parent = (View) ((Switch) field("fullSwitch"))
                        .getParent();
                save(parent, "qa-princess-controls.png");
            });
            return assertions;
        } finally {
            // Keeps the first failed check's label; otherwise the stage name records how far the
            // run got.
            if (failureLabel == null) {
                failureLabel = "princess_ui_stage_" + stage.name();
            }
            stage = Stage.CLEANUP;
            main(() -> {
                // The session is published as STOPPED and diagnostics are reset, so the next test
                // starts from a stopped state.
                TunnelSession.publish(
                        TunnelSession.State.STOPPED, "", null);
                ConnectionDiagnostics.begin(true);
                if (activity != null) activity.finish();
            });
            // The preferences are restored only after the UI is idle, so any writes the activity
            // makes while finishing happen first and are then overwritten.
            instrumentation.waitForIdleSync();
            if (monitor != null) instrumentation.removeMonitor(monitor);
            restore(routing, oldRouting);
            restore(transport, oldTransport);
        }
    }

    /**
     * Drives one tunnel state through the screen and checks the rabbit mood, the exact chip text
     * and that every switch stays editable.
     */
    private void state(TunnelSession.State state,
                       boolean upstream,
                       boolean plane,
                       int mood,
                       String label,
                       String screenshot) {
        main(() -> {
            // `begin(true)` starts a new diagnostics record each time, so results from the
            // previous state do not carry over. Upstream sets both tunnel and DNS, and plane sets
            // the data plane.
            ConnectionDiagnostics diagnostic =
                    ConnectionDiagnostics.begin(true);
            if (upstream) {
                diagnostic.tunnel.set(
                        ConnectionDiagnostics.Result.OK);
                diagnostic.dns.set(
                        ConnectionDiagnostics.Result.OK);
            }
            if (plane) {
                diagnostic.dataPlane.set(
                        ConnectionDiagnostics.Result.OK);
            }
            TunnelSession.publish(state, "", null);
            // `updateActions` is called directly so the checks below see the new state at once.
            invoke("updateActions");
            check(((PrincessRabbitView) field("princessRabbit"))
                            .currentMood() == mood,
                    "rabbit_" + state.name());
            // The expected chip text is a bullet and two spaces before the label, for example "●
            // ПОДКЛЮЧЕНО".
            check(((TextView) field("stateChip")).getText().toString()
                            .equals("●  " + label),
                    "label_" + state.name());
            check(((Switch) field("fullSwitch")).isEnabled(),
                    "full_editable_" + state.name());
            for (Switch control : services().values()) {
                check(control.isEnabled(),
                        "service_editable_" + state.name());
            }
        });
        instrumentation.waitForIdleSync();
        // Waits longer when a screenshot follows, so the rendered frame reflects the new state.
        SystemClock.sleep(screenshot == null ? 100 : 500);
        if (screenshot != null) {
            main(() -> save(activity.getWindow().getDecorView(),
                    screenshot));
        }
    }

    /**
     * Polls the activity's `loading` field every 25 ms for up to 3000 ms, then asserts it has
     * cleared.
     */
    private void ready() {
        instrumentation.waitForIdleSync();
        long until = SystemClock.elapsedRealtime() + 3_000;
        do {
            // A one-element array lets the main-thread lambda hand its result back to this thread.
            boolean[] loading = {true};
            main(() -> loading[0] = (Boolean) field("loading"));
            if (!loading[0]) break;
            SystemClock.sleep(25);
        } while (SystemClock.elapsedRealtime() < until);
        instrumentation.waitForIdleSync();
        main(() -> check(!(Boolean) field("loading"), "ui_ready"));
    }

    /**
     * Fails if the text has no layout, is taller than its content area, is ellipsized on any line,
     * or has a line wider than the layout. Each size check allows 2 px.
     */
    private void textFits(TextView view, String label) {
        Layout layout = view.getLayout();
        check(layout != null, "layout_" + label);
        // Example: height 100 with compound padding 10 top and 12 bottom gives 78, so a layout
        // height of up to 80 passes.
        int contentHeight = view.getHeight() - view.getCompoundPaddingTop()
                - view.getCompoundPaddingBottom();
        check(layout.getHeight() <= contentHeight + 2,
                "height_" + label);
        for (int line = 0; line < layout.getLineCount(); line++) {
            check(layout.getEllipsisCount(line) == 0,
                    "ellipsis_" + label);
            check(layout.getLineWidth(line) <= layout.getWidth() + 2,
                    "width_" + label);
        }
    }

    /**
     * Draws the laid-out view into an ARGB bitmap and writes it as PNG at quality 100 into the
     * app's private files under `name`.
     */
    private void save(View view, String name) {
        check(view.getWidth() > 0 && view.getHeight() > 0,
                "render_size");
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            view.draw(new Canvas(bitmap));
            try (FileOutputStream output =
                    context.openFileOutput(name, Context.MODE_PRIVATE)) {
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                        output), "render_png");
            }
        } catch (IOException ignored) {
            // The I/O failure is turned into an unchecked exception so `main` can rethrow it to
            // the test thread.
            throw new IllegalStateException("render_io");
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Renders the drawable in the given state at 72x72 and returns all 5184 ARGB pixels. It
     * changes the drawable's bounds and state, which the caller must put back.
     */
    private static int[] pixels(Drawable drawable, int[] state) {
        Bitmap bitmap = Bitmap.createBitmap(72, 72,
                Bitmap.Config.ARGB_8888);
        try {
            drawable.setBounds(0, 0, 72, 72);
            drawable.setState(state);
            drawable.draw(new Canvas(bitmap));
            int[] values = new int[72 * 72];
            bitmap.getPixels(values, 0, 72, 0, 0, 72, 72);
            return values;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * A failed check records a label such as "princess_ui_touch_target" and throws with it; a
     * passing check only increments the count.
     */
    private void check(boolean value, String label) {
        if (!value) {
            failureLabel = "princess_ui_" + label;
            throw new IllegalStateException(failureLabel);
        }
        assertions++;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example 48 at density 2.75 gives
     * 132.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The run's steps in the order they are entered; the current one names the fallback failure
     * label.
     */
    private enum Stage {
        PREFLIGHT,
        LAUNCH,
        NATIVE_SWITCH,
        TOGGLES,
        RECREATE,
        RESTORED_CONTROLS,
        STATES,
        ANIMATION,
        LAYOUT,
        CLEANUP
    }

    /**
     * Reads a declared field of the current `MainActivity` instance by name. A missing name fails
     * as "ui_field_" followed by that name.
     */
    private Object field(String name) {
        try {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("ui_field_" + name);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Switch> services() {
        return (Map<String, Switch>) field("serviceSwitches");
    }

    /**
     * Calls a no-argument declared method on the current activity.
     */
    private void invoke(String name) {
        try {
            Method method = MainActivity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(activity);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("ui_method_" + name);
        }
    }

    /**
     * Runs the action synchronously on the main thread and collects anything it throws. Runtime
     * exceptions, including failed checks, are rethrown unchanged on the calling thread; every
     * other throwable becomes a generic failure.
     */
    private void main(Runnable action) {
        Throwable[] failure = new Throwable[1];
        instrumentation.runOnMainSync(() -> {
            try {
                action.run();
            } catch (Throwable problem) {
                failure[0] = problem;
            }
        });
        if (failure[0] != null) {
            if (failure[0] instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException("princess_ui_main_failure");
        }
    }

    @SuppressWarnings("unchecked")
    private static void restore(SharedPreferences prefs,
                                Map<String, ?> values) {
        // Clears the file and rewrites every entry by its stored type, then commits synchronously
        // so a failed write is detected here.
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Boolean bool) {
                editor.putBoolean(key, bool);
            } else if (value instanceof String text) {
                editor.putString(key, text);
            } else if (value instanceof Integer number) {
                editor.putInt(key, number);
            } else if (value instanceof Long number) {
                editor.putLong(key, number);
            } else if (value instanceof Float number) {
                editor.putFloat(key, number);
            } else if (value instanceof Set<?> stored) {
                editor.putStringSet(key, new HashSet<>((Set<String>) stored));
            }
        }
        if (!editor.commit()) {
            throw new IllegalStateException("restore_preferences");
        }
    }
}
