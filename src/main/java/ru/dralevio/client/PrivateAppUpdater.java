/*
 * Lets the user pick an APK through the system document picker, copies it into the update file,
 * verifies it, and hands it to the Android installer after running the supplied stopVpn runnable.
 * The constructor builds a banner inside root plus a picker button and note inside section, and
 * the activity forwards resume, pause, destroy and activity results to it. Disk and verification
 * work runs on one worker thread, and results return through post, which drops any result whose
 * generation no longer matches. busy keeps restore, prepare and install from overlapping, and
 * ready holds the last verified package that askInstall and install act on.
 */
package ru.dralevio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

final class PrivateAppUpdater {
    /**
     * Request code passed to startActivityForResult in pick and matched in handleActivityResult,
     * so the activity's other request codes must differ from it.
     */
    static final int PICK_APK = 41;

    private final Activity activity;
    private final Runnable stopVpn;
    private final SharedPreferences state;
    private final LinearLayout banner;
    private final TextView title;
    private final TextView message;
    private final Button install;
    private final Button cancel;
    private final Button picker;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread means restore, prepare and install never touch the update file at the same
     * time; shutdownNow in destroy interrupts whichever task is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Polled through each Control by copy and inspect; reset to false when a job starts and set by
     * cancel and destroy.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * The source stream being read, published so cancel can close it from the main thread and
     * break a blocking read in the worker.
     */
    private final AtomicReference<InputStream> stream = new AtomicReference<>();
    /**
     * Shared by the metadata query and the descriptor open, so cancelSource can abort a content
     * provider that is slow to answer.
     */
    private final AtomicReference<CancellationSignal> sourceCancellation = new AtomicReference<>();

    private Future<?> pending;
    /**
     * Incremented by each new job, by cancel and by destroy; each job captures its value, and post
     * discards callbacks whose captured value is stale.
     */
    private int generation;
    private boolean busy;
    private boolean restored;
    private boolean foreground;
    private boolean awaitingPermission;
    private boolean closed;
    /**
     * Info of the APK last verified in the update file; null means there is nothing to install.
     */
    private PrivateUpdatePackageVerifier.Info ready;

    PrivateAppUpdater(Activity activity, LinearLayout root, LinearLayout section, Runnable stopVpn) {
        this.activity = activity;
        this.stopVpn = stopVpn;
        state = activity.getSharedPreferences("private_app_update_state", Activity.MODE_PRIVATE);
        // The flag is persisted so a return from the install-permission settings screen is still
        // recognised if the activity was recreated meanwhile.
        awaitingPermission = state.getBoolean("awaiting_permission", false);

        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setPadding(dp(18), dp(12), dp(18), dp(16));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.rgb(255, 221, 237));
        card.setCornerRadius(dp(24));
        banner.setBackground(card);
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerParams.topMargin = dp(14);
        // Inserts the banner as the third child, or at the end when root has fewer children; with
        // one child the index is 1.
        root.addView(banner, Math.min(2, root.getChildCount()), bannerParams);
        banner.setVisibility(View.GONE);

        title = text(banner, 18);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        message = text(banner, 13);
        install = button(banner, "Установить обновление");
        install.setOnClickListener(v -> askInstall());
        cancel = button(banner, "Отменить подготовку");
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(v -> cancel());

        picker = button(section, "Установить обновление из APK");
        picker.setOnClickListener(v -> pick());
        TextView note = text(section, 12);
        note.setText("Личная Принцесска обновляется только из отдельного APK. Выберите файл новой версии: оформление, доступ и настройки сохранятся.");
    }

    void resume() {
        foreground = true;
        // Only the first resume looks for a draft left by an earlier run, and only when no pick
        // delivered before it is being prepared. Later resumes only handle a return from the
        // install-permission screen.
        if (!restored) {
            restored = true;
            if (!busy) restore();
        } else if (awaitingPermission && ready != null && !busy) {
            permissionReturned();
        }
    }

    void pause() {
        foreground = false;
    }

    /**
     * After this, closed blocks every entry point and the executor is shut down, so the instance
     * cannot be reused. Clearing the handler also removes the five-minute timeout, and bumping
     * generation drops results already queued.
     */
    void destroy() {
        closed = true;
        generation++;
        cancelled.set(true);
        cancelSource();
        closeStream();
        if (pending != null) pending.cancel(true);
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true for PICK_APK even when the user backed out, so the result counts as handled;
     * only RESULT_OK with a Uri starts prepare.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_APK) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) prepare(data.getData());
        return true;
    }

    private void pick() {
        if (closed || busy) return;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/vnd.android.package-archive");
            // The extra types widen the filter so files a provider labels as generic binary or zip
            // can still be chosen.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/vnd.android.package-archive",
                    "application/octet-stream", "application/zip" });
            activity.startActivityForResult(intent, PICK_APK);
        } catch (RuntimeException error) {
            Toast.makeText(activity, "Не удалось открыть выбор APK", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel-only Control for inspect calls; progress reports are ignored.
     */
    private UpdateTransfer.Control control() {
        return new UpdateTransfer.Control() {
            @Override public boolean cancelled() { return cancelled.get(); }
            @Override public void progress(long bytes) {}
        };
    }

    /**
     * Re-inspects the file an earlier run left in the update location; any failure is swallowed,
     * so ready stays null and the banner stays hidden.
     */
    private void restore() {
        busy = true;
        picker.setEnabled(false);
        int request = ++generation;
        cancelled.set(false);
        pending = worker.submit(() -> {
            PrivateUpdatePackageVerifier.Info result = null;
            try {
                result = PrivateUpdatePackageVerifier.inspect(activity, UpdateFileProvider.file(activity), control());
            } catch (Exception ignored) {
                // Повреждённый прошлый черновик не мешает выбрать новый APK.
            }
            PrivateUpdatePackageVerifier.Info verified = result;
            post(request, () -> {
                busy = false; picker.setEnabled(true); ready = verified;
                if (verified != null) {
                    show("Обновление готово", "Версия " + verified.version + " · доступ и настройки сохранятся");
                    install.setEnabled(true);
                    // Resume skipped permissionReturned while this restore was busy, so the
                    // permission flow continues here once the draft is verified.
                    if (awaitingPermission && foreground) permissionReturned();
                }
            });
        });
    }

    private void prepare(Uri source) {
        if (closed || busy) return;
        // Only content Uris are accepted, which is what ACTION_OPEN_DOCUMENT delivers.
        if (!"content".equals(source.getScheme())) {
            Toast.makeText(activity, "Выберите APK через файловый менеджер", Toast.LENGTH_LONG).show();
            return;
        }
        // ready is dropped up front, so a failed or cancelled preparation leaves nothing
        // installable even though the old file stays until the new one verifies.
        busy = true; ready = null; cancelled.set(false); picker.setEnabled(false); install.setEnabled(false);
        cancel.setVisibility(View.VISIBLE);
        int request = ++generation;
        show("Готовим обновление", "Проверяем файл. Подключение продолжает работать.");
        CancellationSignal documentRequest = new CancellationSignal();
        sourceCancellation.set(documentRequest);
        // Watchdog of 300000 ms that cancels only if this same request is still running.
        main.postDelayed(() -> { if (!closed && generation == request && busy) cancel(); }, 5 * 60 * 1000L);
        pending = worker.submit(() -> {
            File target = UpdateFileProvider.file(activity);
            // The part file sits beside the target so renameTo moves it within one directory.
            File temporary = new File(target.getParentFile(), "private-update.part");
            InputStream input = null;
            PrivateUpdatePackageVerifier.Info verified = null;
            try {
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                    throw new IOException("PRIVATE_UPDATE_DIRECTORY");
                }
                // -1 means unknown size; a missing or null SIZE column leaves it there and
                // progress falls back to megabytes.
                long expected = -1;
                try (Cursor metadata = activity.getContentResolver().query(source, new String[] { OpenableColumns.SIZE },
                        null, null, null, documentRequest)) {
                    if (metadata != null && metadata.moveToFirst()) {
                        int column = metadata.getColumnIndex(OpenableColumns.SIZE);
                        if (column >= 0 && !metadata.isNull(column)) expected = metadata.getLong(column);
                    }
                }
                AssetFileDescriptor descriptor = activity.getContentResolver().openAssetFileDescriptor(
                        source, "r", documentRequest);
                if (descriptor == null) throw new IOException("PRIVATE_UPDATE_SOURCE");
                // Until the stream exists nothing else owns the descriptor, so it is closed here
                // on failure.
                try { input = descriptor.createInputStream(); }
                catch (Exception error) { descriptor.close(); throw error; }
                stream.set(input);
                AtomicInteger lastReported = new AtomicInteger(-1);
                long knownSize = expected;
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    PrivateUpdateTransfer.copy(input, output, knownSize, new UpdateTransfer.Control() {
                        @Override public boolean cancelled() { return cancelled.get(); }
                        @Override public void progress(long copied) {
                            // With a known size of 50 MB and 25 MB copied this gives 50; with no
                            // size, 3,500,000 bytes gives 3 (whole MiB). lastReported limits UI
                            // posts to changes of that number.
                            int percent = (int) (knownSize > 0 ? copied * 100 / knownSize : copied / (1024 * 1024));
                            if (lastReported.getAndSet(percent) != percent) post(request, () ->
                                    message.setText(knownSize > 0 ? percent + "% · проверяем APK"
                                            : percent + " МБ · проверяем APK"));
                        }
                    });
                    // Flushes the copy to disk before it is verified and renamed over the target.
                    output.getFD().sync();
                }
                // Releases the source before verification; compareAndSet leaves the slot alone if
                // cancel already took it.
                input.close(); stream.compareAndSet(input, null);
                verified = PrivateUpdatePackageVerifier.inspect(activity, temporary, control());
                // A cancel that arrives during inspect must not replace the existing update file.
                if (cancelled.get()) throw new InterruptedIOException();
                if (target.exists() && !target.delete()) throw new IOException("PRIVATE_UPDATE_FILE");
                if (!temporary.renameTo(target)) throw new IOException("PRIVATE_UPDATE_RENAME");
            } catch (Exception ignored) {
                verified = null;
            } finally {
                // Clears only this job's signal and removes any leftover part file.
                sourceCancellation.compareAndSet(documentRequest, null);
                closeStream();
                if (temporary.exists()) temporary.delete();
            }
            PrivateUpdatePackageVerifier.Info result = verified;
            post(request, () -> {
                busy = false; picker.setEnabled(true); cancel.setVisibility(View.GONE); ready = result;
                install.setEnabled(result != null);
                show(result == null ? "Этот APK не подходит" : "Обновление готово",
                        result == null ? "Нужна более новая версия Принцесски с той же подписью. Доступ и подключение не изменены."
                                : "Версия " + result.version + " проверена. Нажмите «Установить обновление».");
            });
        });
    }

    /**
     * Called by the cancel button and by the watchdog. The UI is reset at once instead of waiting
     * for the worker, and a new job queues behind the interrupted one on the single thread.
     */
    private void cancel() {
        if (closed || !busy) return;
        generation++;
        cancelled.set(true);
        cancelSource();
        closeStream();
        if (pending != null) pending.cancel(true);
        busy = false; ready = null; picker.setEnabled(true); install.setEnabled(false); cancel.setVisibility(View.GONE);
        show("Подготовка отменена", "Можно выбрать файл позже. Подключение не изменено.");
    }

    /**
     * Without permission to request package installs, the flag is set and persisted before the
     * settings screen opens, so resume or restore can continue the flow on return.
     */
    private void askInstall() {
        if (closed || busy || ready == null) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("Разрешить обновление Принцесски")
                    .setMessage("Android требует разрешить установку из Принцесски. Проверенный APK сохранится; после возврата подтвердите установку.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть настройку", (dialog, which) -> {
                        try {
                            awaitingPermission = true; state.edit().putBoolean("awaiting_permission", true).apply();
                            activity.startActivity(UpdatePackageVerifier.permissionIntent(activity));
                        } catch (RuntimeException error) {
                            // Reverts the flag when the settings screen cannot be opened, so a
                            // later resume does not treat it as a return.
                            awaitingPermission = false; state.edit().putBoolean("awaiting_permission", false).apply();
                            show("Обновление готово", "Не удалось открыть настройку установки.");
                        }
                    }).show();
        } else new AlertDialog.Builder(activity).setTitle("Обновить Принцесску?")
                .setMessage("Подключение остановится на время установки. Доступ и настройки сохранятся. После обновления откройте Принцесску и подключитесь.")
                .setNegativeButton("Позже", null).setPositiveButton("Установить", (dialog, which) -> install()).show();
    }

    /**
     * Clears the flag first so the dialog flow runs once; if permission is now granted, askInstall
     * shows the install confirmation.
     */
    private void permissionReturned() {
        awaitingPermission = false; state.edit().putBoolean("awaiting_permission", false).apply();
        if (activity.getPackageManager().canRequestPackageInstalls()) askInstall();
        else show("Обновление готово", "Разрешение не выдано. Можно установить позже.");
    }

    /**
     * Re-inspects the file and compares version code, size and SHA-256 against ready, so a file
     * changed since verification is not handed to the installer; an inspect that throws, or a null
     * result, counts as a mismatch.
     */
    private void install() {
        if (closed || busy || ready == null) return;
        busy = true; picker.setEnabled(false); install.setEnabled(false); cancelled.set(false);
        int request = ++generation;
        PrivateUpdatePackageVerifier.Info expected = ready;
        pending = worker.submit(() -> {
            boolean trusted = false;
            try {
                PrivateUpdatePackageVerifier.Info current = PrivateUpdatePackageVerifier.inspect(
                        activity, UpdateFileProvider.file(activity), control());
                trusted = current.code == expected.code && current.size == expected.size
                        && current.sha256.equals(expected.sha256);
            } catch (Exception ignored) {
                trusted = false;
            }
            boolean ok = trusted;
            post(request, () -> {
                // On success the install button stays enabled so the user can try again if the
                // installer is dismissed.
                busy = false; picker.setEnabled(true); install.setEnabled(ok);
                if (!ok) {
                    ready = null;
                    show("Проверка APK не пройдена", "Выберите файл новой версии ещё раз. Подключение не изменено.");
                    return;
                }
                try {
                    Intent intent = UpdatePackageVerifier.installIntent(activity);
                    // stopVpn runs only after installIntent returns, so a failure building the
                    // intent leaves it uncalled; a failure in startActivity comes after it has
                    // already run.
                    stopVpn.run(); activity.startActivity(intent);
                } catch (RuntimeException error) {
                    show("Обновление готово", "Не удалось открыть установщик Android. Попробуйте снова.");
                }
            });
        });
    }

    private void cancelSource() {
        // getAndSet hands the signal to exactly one caller, so cancel and the worker's finally
        // cannot both act on it.
        CancellationSignal signal = sourceCancellation.getAndSet(null);
        if (signal != null) signal.cancel();
    }
    private void closeStream() {
        InputStream input = stream.getAndSet(null);
        // Closing the stream from the main thread makes a read blocked in the worker's copy fail.
        if (input != null) try { input.close(); } catch (IOException ignored) {}
    }
    private void post(int owner, Runnable action) {
        // Drops the action if the updater is closed, a newer job or cancel has changed generation,
        // or the activity is going away.
        main.post(() -> { if (!closed && generation == owner && !activity.isDestroyed() && !activity.isFinishing()) action.run(); });
    }
    private void show(String heading, String detail) {
        banner.setVisibility(View.VISIBLE); title.setText(heading); message.setText(detail);
    }
    private TextView text(LinearLayout parent, int size) {
        TextView view = new TextView(activity); view.setTextSize(size); view.setTextColor(Color.rgb(83, 35, 65));
        view.setPadding(0, dp(6), 0, dp(6)); parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return view;
    }
    private Button button(LinearLayout parent, String label) {
        Button button = new Button(activity); button.setText(label); button.setAllCaps(false); button.setTextColor(Color.WHITE);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(Color.rgb(169, 47, 106)); shape.setCornerRadius(dp(18));
        button.setBackground(shape); button.setMinHeight(dp(50)); button.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(8);
        parent.addView(button, params); return button;
    }
    /**
     * Converts dp to pixels; at density 2.75, dp(18) gives 49.5, rounded to 50.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
