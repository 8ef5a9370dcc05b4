/*
 * Checks an update endpoint for a manifest verified against a public key from the app assets,
 * downloads the offered package, and hands it to the Android installer, driving a banner and
 * buttons built in code. Main-thread methods start jobs on a single background executor. Each job
 * reports back through post, which drops any result whose generation number is no longer current,
 * so a cancel or a newer job makes older results harmless. A verified newer manifest is cached
 * and, on the first check, re-checked together with the downloaded file to restore the offer
 * across restarts. Periodic checks run only between resume and pause.
 */
package ru.dralevio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

final class AppUpdater {
    private static final String ENDPOINT = "https://updates.example/api/client-updates/android/";
    /**
     * Six hours in milliseconds, 6*60*60*1000 = 21,600,000. It is used both as the minimum gap
     * between automatic checks and as the periodic timer delay.
     */
    private static final long INTERVAL = 6 * 60 * 60 * 1000;

    private final Activity activity;
    private final Runnable stopVpn;
    private final PrivateAppUpdater privateUpdater;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the connection in flight so closeConnection, called on the main thread by cancel or
     * destroy, can disconnect it and unblock a read on the worker.
     */
    private final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
    /**
     * Polled by the worker read loops and copy callbacks. It is set by cancelDownload and destroy,
     * and cleared at the start of each check or download.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final SharedPreferences updateState;
    private final LinearLayout banner;
    private final TextView heading;
    private final TextView message;
    private final Button action;
    private final Button cancel;
    private final Button check;

    /**
     * Last check or download job, cancelled with interruption on cancel or destroy.
     */
    private Future<?> pending;
    /**
     * Manifest currently offered to the user; download and install act on this one.
     */
    private UpdateManifest offered;
    /**
     * Set while a check, download or install job runs and blocks starting another, so jobs do not
     * overlap on the worker.
     */
    private boolean busy;
    private boolean ready;
    /**
     * Tells a check apart from a download, so cancelDownload leaves a running check alone.
     */
    private boolean checking;
    private boolean closed;
    private boolean restoreAttempted;
    /**
     * Mirrored in SharedPreferences so the flag survives the activity being recreated while the
     * user is in the install-permission settings.
     */
    private boolean awaitingPermission;
    private boolean foreground;
    /**
     * Bumped by every new job, by cancel and by destroy. post runs a result only if its captured
     * number still equals this value.
     */
    private int generation;
    /**
     * elapsedRealtime when the last check started. Zero means no check yet, which lets the first
     * automatic check through.
     */
    private long lastCheck;

    AppUpdater(Activity activity, LinearLayout root, LinearLayout settings, Runnable stopVpn) {
        this.activity = activity;
        this.stopVpn = stopVpn;
        privateUpdater = null;
        updateState = activity.getSharedPreferences("app_update_state", Activity.MODE_PRIVATE);
        awaitingPermission = updateState.getBoolean("awaiting_permission", false);

        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setPadding(dp(16), dp(10), dp(16), dp(12));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(216, 250, 111));
        shape.setCornerRadius(dp(20));
        banner.setBackground(shape);
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerParams.topMargin = dp(14);
        // Inserts the banner as the third child of root, so root must already hold at least two
        // children. The banner stays hidden until show is called.
        root.addView(banner, 2, bannerParams);
        banner.setVisibility(View.GONE);

        heading = text(banner, 18);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        message = text(banner, 13);
        action = button(banner, "Обновить");
        // One button serves both steps: before a verified file exists it downloads, and afterwards
        // it opens the install prompt.
        action.setOnClickListener(v -> {
            if (ready) askInstall();
            else download();
        });
        cancel = button(banner, "Отменить загрузку");
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(v -> cancelDownload());

        check = button(settings, "Проверить обновления");
        // An explicit check skips the six-hour throttle and reports "up to date" or failure with a
        // toast.
        check.setOnClickListener(v -> check(true));
        text(settings, 12).setText("Обновление загружается здесь. Android попросит подтвердить установку; доступ и настройки сохранятся.");
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return privateUpdater != null && privateUpdater.handleActivityResult(requestCode, resultCode, data);
    }

    void resume() {
        if (privateUpdater != null) {
            privateUpdater.resume();
            return;
        }
        foreground = true;
        // If ready is still false here because the offer has not been restored yet, the same step
        // is retried at the end of the check result.
        if (awaitingPermission && ready) permissionReturned();
        check(false);
        schedule();
    }

    void pause() {
        if (privateUpdater != null) {
            privateUpdater.pause();
            return;
        }
        foreground = false;
        // Only stops the timer; a running job still finishes and posts its result.
        main.removeCallbacks(periodic);
    }

    void destroy() {
        if (privateUpdater != null) {
            privateUpdater.destroy();
            worker.shutdownNow();
            main.removeCallbacksAndMessages(null);
            return;
        }
        // closed plus a new generation turn any queued or later result into a no-op. Disconnecting
        // and cancelling with interrupt stop a blocked transfer.
        closed = true;
        generation++;
        cancelled.set(true);
        closeConnection();
        if (pending != null) pending.cancel(true);
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Rechecks and reschedules itself only while visible; pause removes it.
     */
    private final Runnable periodic = () -> {
        if (foreground && !closed) {
            check(false);
            schedule();
        }
    };

    private void schedule() {
        // Removing first keeps at most one pending timer even when resume is called repeatedly.
        main.removeCallbacks(periodic);
        if (foreground) main.postDelayed(periodic, INTERVAL);
    }

    private void check(boolean explicit) {
        // Automatic checks are skipped within six hours of the last one. With lastCheck at
        // 1,000,000 ms, a call at 5,000,000 ms returns because 4,000,000 < 21,600,000.
        if (closed || busy || !explicit && lastCheck != 0 && SystemClock.elapsedRealtime() - lastCheck < INTERVAL) return;
        busy = true;
        checking = true;
        lastCheck = SystemClock.elapsedRealtime();
        cancelled.set(false);
        // Captured so the result is applied only if no cancel, download or destroy came in
        // between.
        final int request = ++generation;
        check.setEnabled(false);
        check.setText("Проверяем обновления…");
        pending = worker.submit(() -> {
            UpdateManifest found = null;
            boolean failed = false;
            Restored restored = null;
            // The cached offer is restored once per instance, on the first check, and off the main
            // thread because it hashes the downloaded file.
            if (!restoreAttempted) {
                restoreAttempted = true;
                restored = restore();
            }
            try {
                HttpURLConnection http = open(ENDPOINT, 15_000);
                connection.set(http);
                http.connect();
                requireOk(http, UpdateManifest.MAX_ENVELOPE);
                try (InputStream input = http.getInputStream();
                     ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] block = new byte[4096];
                    int count;
                    // A 20-second overall limit on top of the per-read timeout, so a slow trickle
                    // of bytes cannot keep the check running.
                    long deadline = SystemClock.elapsedRealtime() + 20_000;
                    while ((count = input.read(block)) != -1) {
                        // The size test uses the running total plus this block, so a body larger
                        // than MAX_ENVELOPE fails even when no Content-Length was sent.
                        if (cancelled.get() || SystemClock.elapsedRealtime() > deadline || bytes.size() + count > UpdateManifest.MAX_ENVELOPE)
                            throw new IOException("UPDATE_BOUNDS");
                        bytes.write(block, 0, count);
                    }
                    String key;
                    try (InputStream raw = activity.getAssets().open("updates/public-key.txt")) {
                        key = new String(readBounded(raw, 4096), StandardCharsets.US_ASCII).trim();
                    }
                    // verify throwing on a bad envelope lands in the catch and counts as a failed
                    // check.
                    found = UpdateManifest.verify(bytes.toByteArray(), key);
                    // Only an envelope offering a newer build is cached for restore. A cache write
                    // error also marks the whole check as failed.
                    if (found.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) cacheEnvelope(bytes.toByteArray());
                }
            } catch (Exception e) {
                failed = true;
            } finally {
                closeConnection();
            }
            UpdateManifest manifest = found;
            boolean error = failed;
            Restored previous = restored;
            post(request, () -> {
                busy = false;
                checking = false;
                check.setEnabled(true);
                check.setText("Проверить обновления");
                // A restored offer is shown first; a fresh manifest below may then replace it.
                if (previous != null) {
                    offered = previous.manifest;
                    ready = previous.ready;
                    show("Доступна версия " + offered.version, ready
                            ? "Обновление скачано. Установка сохраняет доступ и настройки."
                            : offered.notes);
                    action.setText(ready ? "Установить обновление" : "Обновить");
                }
                // When error is true, manifest may be null, so the error test must stay first.
                if (!error && manifest.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) {
                    // The same sha256 as the restored offer keeps ready, so a file already on disk
                    // is not downloaded again.
                    if (offered == null || !offered.sha256.equals(manifest.sha256)) {
                        offered = manifest;
                        ready = false;
                    }
                    show("Доступна версия " + manifest.version, manifest.notes);
                    action.setText(ready ? "Установить обновление" : "Обновить");
                } else if (explicit) {
                    Toast.makeText(activity,
                            error ? "Не удалось проверить обновления. Попробуйте позже."
                                    : "У вас последняя подходящая версия",
                            Toast.LENGTH_LONG).show();
                }
                // Covers the case where resume ran before the restore had set ready.
                if (awaitingPermission && ready && foreground) permissionReturned();
            });
        });
    }

    private void download() {
        if (closed || busy || offered == null) return;
        busy = true;
        checking = false;
        // The old file no longer counts as installable while it may be replaced.
        ready = false;
        cancelled.set(false);
        final int request = ++generation;
        final UpdateManifest manifest = offered;
        action.setEnabled(false);
        check.setEnabled(false);
        cancel.setVisibility(View.VISIBLE);
        show("Загружаем обновление", "0% · подключение продолжает работать");
        pending = worker.submit(() -> {
            File destination = UpdateFileProvider.file(activity);
            // Data goes to a side file in the same directory and replaces the real file only after
            // full verification, so a broken download never looks ready.
            File partial = new File(destination.getParentFile(), "update.part");
            boolean success = false;
            try {
                if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs())
                    throw new IOException("UPDATE_DIRECTORY");
                // A leftover side file from an earlier attempt is removed so the copy starts from
                // zero.
                if (partial.exists() && !partial.delete()) throw new IOException("UPDATE_PART");
                HttpURLConnection http = open(manifest.url, 20_000);
                connection.set(http);
                http.connect();
                // The manifest size is the cap, so a larger declared length is rejected in
                // requireOk.
                requireOk(http, manifest.size);
                long declared = http.getContentLengthLong();
                // getContentLengthLong gives -1 when the length is unknown; any other value must
                // match exactly.
                if (declared != -1 && declared != manifest.size) throw new IOException("UPDATE_SIZE");
                // Fifteen minutes, 900,000 ms, for the whole transfer, enforced through the
                // Control callback.
                long deadline = SystemClock.elapsedRealtime() + 15 * 60_000;
                // Starts at -1 so the first progress report always posts.
                AtomicInteger percent = new AtomicInteger(-1);
                try (InputStream input = http.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    UpdateTransfer.copy(input, output, manifest.size, manifest.sha256, new UpdateTransfer.Control() {
                        @Override public boolean cancelled() {
                            return AppUpdater.this.cancelled.get() || SystemClock.elapsedRealtime() > deadline;
                        }
                        @Override public void progress(long copied) {
                            // Integer percent: 5,000,000 of 20,000,000 bytes gives 25. getAndSet
                            // posts to the main thread only when the value changes.
                            int value = (int) (copied * 100 / manifest.size);
                            if (percent.getAndSet(value) != value) {
                                post(request, () -> message.setText(value + "% · подключение продолжает работать"));
                            }
                        }
                    });
                    // Forces the bytes to storage before they are verified and renamed.
                    output.getFD().sync();
                }
                UpdatePackageVerifier.verify(activity, partial, manifest);
                // A cancel that arrived during verification stops here, before the real file is
                // replaced.
                if (cancelled.get()) throw new InterruptedIOException();
                if (destination.exists() && !destination.delete()) throw new IOException("UPDATE_FILE");
                if (!partial.renameTo(destination)) throw new IOException("UPDATE_RENAME");
                success = true;
            } catch (Exception ignored) {
            } finally {
                closeConnection();
                // Removes the side file after failure or cancel; after success it has already been
                // renamed away.
                if (partial.exists()) partial.delete();
            }
            boolean ok = success;
            // Posted under the download's generation, so after cancelDownload this result is
            // dropped and the cancel message stays.
            post(request, () -> {
                busy = false;
                ready = ok;
                action.setEnabled(true);
                check.setEnabled(true);
                cancel.setVisibility(View.GONE);
                action.setText(ok ? "Установить обновление" : "Повторить загрузку");
                show(ok ? "Обновление готово" : "Загрузка не завершена",
                        ok ? "Нажмите «Установить». Android откроет подтверждение. Доступ и настройки останутся."
                                : "Проверьте сеть и повторите. Подключение не изменено.");
            });
        });
    }

    private void cancelDownload() {
        // A running check is not cancelled here.
        if (!busy || checking) return;
        // The new generation turns the worker's own result into a no-op, so the UI state set below
        // is final.
        generation++;
        cancelled.set(true);
        closeConnection();
        if (pending != null) pending.cancel(true);
        busy = false;
        ready = false;
        action.setEnabled(true);
        check.setEnabled(true);
        cancel.setVisibility(View.GONE);
        action.setText("Обновить");
        show("Загрузка отменена", "Можно продолжить позже. Подключение не изменено.");
    }

    private void askInstall() {
        if (closed || busy || !ready || offered == null) return;
        // Without the install-sources permission, the user is sent to its settings page. resume
        // then calls permissionReturned to continue.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Разрешить обновление Нырни")
                    .setMessage("Android требует разрешить установку из Нырни. Скачанный файл сохранён. После возврата подтвердите установку.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть настройку", (d, which) -> {
                        try {
                            awaitingPermission = true;
                            // Written before leaving, so the flag survives if the activity is
                            // recreated meanwhile.
                            updateState.edit().putBoolean("awaiting_permission", true).apply();
                            activity.startActivity(UpdatePackageVerifier.permissionIntent(activity));
                        } catch (RuntimeException unavailable) {
                            // If the settings screen cannot be opened, the flag is rolled back so
                            // resume does not reopen the prompt.
                            awaitingPermission = false;
                            updateState.edit().putBoolean("awaiting_permission", false).apply();
                            show("Обновление готово", "Не удалось открыть разрешение установки.");
                        }
                    })
                    .show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Установить обновление?")
                .setMessage("Подключение остановится на время установки. Доступ и настройки сохранятся. После обновления откройте Нырни и подключитесь.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Установить", (d, which) -> install())
                .show();
    }

    private void install() {
        if (closed || busy || !ready || offered == null) return;
        busy = true;
        check.setEnabled(false);
        action.setEnabled(false);
        final int request = ++generation;
        final UpdateManifest manifest = offered;
        // The file is hashed and verified again right before installing, so the installer gets
        // only a file that matches the offered manifest at that moment.
        worker.submit(() -> {
            boolean verified = false;
            try {
                File file = UpdateFileProvider.file(activity);
                try (InputStream input = new FileInputStream(file)) {
                    // Discarding sink: the copy is run only for the checks it makes against size
                    // and sha256.
                    OutputStream discard = new OutputStream() {
                        @Override public void write(int value) {
                        }
                        @Override public void write(byte[] value, int off, int len) {
                        }
                    };
                    UpdateTransfer.copy(input, discard, manifest.size, manifest.sha256, new UpdateTransfer.Control() {
                        @Override public boolean cancelled() {
                            return AppUpdater.this.cancelled.get();
                        }
                        @Override public void progress(long copied) {
                        }
                    });
                }
                UpdatePackageVerifier.verify(activity, file, manifest);
                verified = true;
            } catch (Exception failed) {
            }
            boolean ok = verified;
            post(request, () -> {
                busy = false;
                check.setEnabled(true);
                action.setEnabled(true);
                if (!ok) {
                    ready = false;
                    action.setText("Повторить загрузку");
                    show("Проверка обновления не пройдена", "Загрузите файл заново. Подключение не изменено.");
                    return;
                }
                try {
                    // The intent is built before the VPN is stopped, so a failure building it
                    // leaves the connection running.
                    Intent install = UpdatePackageVerifier.installIntent(activity);
                    stopVpn.run();
                    activity.startActivity(install);
                } catch (RuntimeException unavailable) {
                    show("Обновление готово", "Не удалось открыть установщик Android. Попробуйте снова.");
                }
            });
        });
    }

    private void permissionReturned() {
        // Cleared first, so one return from settings triggers this at most once.
        awaitingPermission = false;
        updateState.edit().putBoolean("awaiting_permission", false).apply();
        if (activity.getPackageManager().canRequestPackageInstalls()) askInstall();
        else show("Обновление скачано", "Разрешение не выдано. Можно разрешить установку позже.");
    }

    private File envelopeFile() {
        // Lives in the cache directory, where the system may delete it; restore then simply finds
        // no offer.
        return new File(new File(activity.getCacheDir(), "updates"), "offer.json");
    }

    private void cacheEnvelope(byte[] envelope) throws IOException {
        File file = envelopeFile();
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
            throw new IOException("UPDATE_DIRECTORY");
        // AtomicFile writes to a new file and commits it in finishWrite. failWrite discards that
        // file and leaves any earlier offer intact.
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(envelope);
            atomic.finishWrite(output);
        } catch (IOException e) {
            if (output != null) atomic.failWrite(output);
            throw e;
        }
    }

    /**
     * Result of restore: the cached manifest and whether the file on disk fully matched it.
     */
    private static final class Restored {
        final UpdateManifest manifest;
        final boolean ready;

        Restored(UpdateManifest manifest, boolean ready) {
            this.manifest = manifest;
            this.ready = ready;
        }
    }

    private Restored restore() {
        try {
            String key;
            try (InputStream keyInput = activity.getAssets().open("updates/public-key.txt")) {
                key = new String(readBounded(keyInput, 4096), StandardCharsets.US_ASCII).trim();
            }
            UpdateManifest manifest;
            try (InputStream envelope = new AtomicFile(envelopeFile()).openRead()) {
                manifest = UpdateManifest.verify(readBounded(envelope, UpdateManifest.MAX_ENVELOPE), key);
            }
            // An offer no newer than the running build, as after the update was installed, is
            // dropped.
            if (!manifest.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) return null;
            boolean complete = false;
            File file = UpdateFileProvider.file(activity);
            // A missing file or a failed hash or package check leaves complete false, so the offer
            // comes back with a download button.
            try (InputStream input = new FileInputStream(file)) {
                UpdateTransfer.copy(input, new OutputStream() {
                    @Override public void write(int value) {
                    }
                    @Override public void write(byte[] value, int off, int len) {
                    }
                }, manifest.size, manifest.sha256, new UpdateTransfer.Control() {
                    @Override public boolean cancelled() {
                        return cancelled.get();
                    }
                    @Override public void progress(long copied) {
                    }
                });
                UpdatePackageVerifier.verify(activity, file, manifest);
                complete = true;
            } catch (Exception incomplete) {
                // A missing or damaged download still keeps the cached offer.
            }
            return new Restored(manifest, complete);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static HttpURLConnection open(String url, int readTimeout) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed and compression is refused, so length limits apply to the raw
        // bytes the endpoint itself served.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(10_000);
        http.setReadTimeout(readTimeout);
        http.setRequestProperty("Accept-Encoding", "identity");
        return http;
    }

    private static void requireOk(HttpURLConnection http, long maxBytes) throws IOException {
        // An unknown length (-1) passes here, and the read loops enforce the limit instead. Any
        // content encoding other than identity is rejected.
        if (http.getResponseCode() != 200 || http.getContentLengthLong() > maxBytes
                || http.getContentEncoding() != null && !"identity".equalsIgnoreCase(http.getContentEncoding()))
            throw new IOException("UPDATE_HTTP");
    }

    private static byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[1024];
        int count;
        while ((count = input.read(block)) != -1) {
            // Exactly maxBytes is allowed: a 4096-byte key file passes, and one more byte throws.
            if (out.size() + count > maxBytes) throw new IOException("UPDATE_BOUNDS");
            out.write(block, 0, count);
        }
        return out.toByteArray();
    }

    private void closeConnection() {
        // getAndSet hands the connection to one caller only, so the worker and the main thread
        // never both disconnect it.
        HttpURLConnection http = connection.getAndSet(null);
        if (http != null) http.disconnect();
    }

    private void post(int request, Runnable update) {
        main.post(() -> {
            // Checked on the main thread when the update runs, not when it is queued, so a cancel
            // between the two still wins.
            if (!closed && request == generation && !activity.isDestroyed() && !activity.isFinishing()) update.run();
        });
    }

    private void show(String title, String text) {
        banner.setVisibility(View.VISIBLE);
        heading.setText(title);
        message.setText(text);
    }

    private TextView text(LinearLayout parent, int size) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(16, 38, 54));
        view.setPadding(0, dp(6), 0, dp(6));
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private Button button(LinearLayout parent, String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.rgb(216, 250, 111));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(16, 38, 54));
        shape.setCornerRadius(dp(16));
        button.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.topMargin = dp(8);
        parent.addView(button, params);
        return button;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels with rounding: at density 2.75, dp(16) =
        // 44.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
