/*
 * Builds the whole screen in code and drives a VPN client from it: it restores a saved access
 * link, fetches and checks the subscription behind it, and asks DralevioService to start, stop,
 * reconfigure or switch routes. Restoring the link, finding a QR code in an image and fetching the
 * subscription all run on one background thread, and their results are posted back to the main
 * thread. Each such job carries a generation number and its result is dropped if that number has
 * moved on. A one-second main-thread poll keeps the labels, buttons and expiry in step with the
 * latest TunnelSession snapshot. Routing, compatibility and connection-mode changes are saved
 * first and, if a tunnel is up, applied after a short debounce. Connecting needs a loaded
 * subscription, then notification permission (API 33+), then VPN consent, in that order.
 */
package ru.dralevio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.RGBLuminanceSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class MainActivity extends Activity {
    private static final int NAVY = Color.rgb(16, 38, 54);
    private static final int CREAM = Color.rgb(247, 247, 238);
    private static final int LIME = Color.rgb(216, 250, 111);
    private static final int MUTED = Color.rgb(105, 119, 123);
    /**
     * Request codes for permission and activity results; onActivityResult and
     * onRequestPermissionsResult branch on them, so each must stay distinct.
     */
    private static final int VPN_PERMISSION = 10;
    private static final int NOTIFICATION_PERMISSION = 11;
    private static final int CAMERA_PERMISSION = 12;
    private static final int QR_SCAN = 13;
    private static final int QR_IMAGE = 14;

    private EditText link;
    private Spinner nodes;
    private Button connect;
    private Button nextRoute;
    private Button disconnect;
    private Button load;
    private Button addAccess;
    private TextView status;
    private TextView expiry;
    private TextView stateChip;
    private TextView heroTitle;
    private TextView heroHint;
    private LinearLayout manualPanel;
    private LinearLayout detailsPanel;
    private PrincessRabbitView princessRabbit;
    private Switch compatibilitySwitch;
    private Spinner connectionModes;
    private Button copyDiagnostics;
    private TextView diagnosticsText;
    /**
     * Parsed subscription from the last successful fetch; null before any fetch, while a new fetch
     * runs, after it expires, and after access is deleted.
     */
    private Subscription subscription;
    /**
     * Link read from AccessStore or last fetched successfully; while set, the main button
     * re-fetches instead of offering import.
     */
    private String knownSource;
    /**
     * Link behind the currently loaded subscription, set only on a successful fetch and reset to
     * null when a fetch fails; startConnection validates it before connecting.
     */
    private String loadedSource;
    /**
     * True from the moment a background job is submitted until finishFetch; most entry points
     * return early and most controls are disabled while it is set.
     */
    private boolean loading;
    private boolean compatibility;
    /**
     * Set while the compatibility switch is reset in code, so its listener ignores the change it
     * triggers itself.
     */
    private boolean updatingTransport;
    private Switch fullSwitch;
    /**
     * Same guard for the routing switches: refreshRoutingControls sets it so setChecked calls
     * don't come back through changeRouting and save again.
     */
    private boolean updatingRouting;
    private RoutingPolicy routing;
    private TextView routingHint;
    /**
     * Service switches keyed by service id in catalog order, so refreshRoutingControls can match
     * each one to the policy's service set.
     */
    private final Map<String, Switch> serviceSwitches = new LinkedHashMap<>();
    private RoutingStore routingStore;
    private TransportStore transportStore;
    private ConnectionMode connectionMode;
    /**
     * One shared Runnable instance, so removeCallbacks(reconfigure) can cancel a debounced
     * reconfigure that is still waiting.
     */
    private final Runnable reconfigure = this::applyLiveSettings;
    /**
     * Last snapshot seen by expiryCheck; the poll compares new snapshots against it by reference.
     */
    private TunnelSession.Snapshot lastSession = TunnelSession.current();
    private AccessStore accessStore;
    private AppUpdater updater;
    /**
     * Replaced by a fresh instance on every cancelFetch, after the old one is closed, so a
     * cancelled fetch cannot share a client with the next request.
     */
    private SubscriptionClient client = new SubscriptionClient();
    /**
     * A single thread, so restore, image import and fetch jobs never run at the same time and run
     * in the order they were submitted.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the image stream that is being read, so the watchdog thread or cancelFetch on the main
     * thread can close it and unblock a stuck read.
     */
    private final AtomicReference<InputStream> imageStream = new AtomicReference<>();
    /**
     * Timer thread for the 20-second image-read watchdog, kept apart from the background thread
     * that may be blocked on that read.
     */
    private final ScheduledExecutorService imageTimer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Future of the running background job, kept so cancelFetch and onDestroy can interrupt it.
     */
    private Future<?> pending;
    // Incremented for every new background request; stale results are dropped.
    private int generation;
    /**
     * Runs on the main thread once a second and posts itself again at the end; it stops when the
     * activity is destroyed or onDestroy removes all callbacks.
     */
    private final Runnable expiryCheck = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed()) {
                return;
            }
            // An expired subscription is discarded and the server list emptied, so Connect falls
            // back to refreshing access.
            if (subscription != null && !subscription.isActive(Instant.now())) {
                subscription = null;
                setNodes(new ArrayList<>());
                expiry.setText(R.string.access_expired);
                status.setText(R.string.access_expired_hint);
            }
            TunnelSession.Snapshot session = TunnelSession.current();
            // Snapshots are compared by identity, so any new snapshot object counts as a change,
            // even if its contents are the same.
            if (session != lastSession) {
                boolean stopped = lastSession.active() && !session.active();
                status.setText(session.message);
                lastSession = session;
                // When a tunnel has just stopped and no valid subscription is held, the saved link
                // is fetched again. For example, access that expires while connected is cleared by
                // the check above and then re-checked as soon as the tunnel drops.
                if (stopped && subscription == null && knownSource != null && !loading) {
                    link.setText(knownSource);
                    loadSubscription();
                }
            }
            // An expiry carried by the running session overwrites the expiry line on each tick,
            // even after a fetch has written its own.
            if (session.expiresAt != null) {
                expiry.setText(getString(R.string.expires_at,
                        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault())
                                .withZone(ZoneId.systemDefault())
                                .format(session.expiresAt)));
            }
            updateActions();
            main.postDelayed(this, 1_000);
        }
    };

    /**
     * getAndSet(null) hands the stream to exactly one caller, so the watchdog, the worker's
     * finally block and cancelFetch never close the same stream twice.
     */
    private void closeImageStream() {
        InputStream input = imageStream.getAndSet(null);
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads the stores before building any view, because the spinner and switches take their first
     * state from them. The one-second poll starts before restoreAccess submits the first
     * background job.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        accessStore = new AccessStore(this);
        routingStore = new RoutingStore(this);
        routing = routingStore.read();
        transportStore = new TransportStore(this);
        compatibility = transportStore.compatibility();
        connectionMode = transportStore.mode();
        // FLAG_SECURE keeps the window, including the access link, out of screenshots and out of
        // displays that are not secure.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(CREAM);
        getWindow().setNavigationBarColor(CREAM);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(20), dp(24), dp(28));
        root.setBackgroundColor(CREAM);
        scroll.addView(root);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo = new TextView(this);
        logo.setText(getString(R.string.logo));
        logo.setTextSize(34);
        logo.setTextColor(NAVY);
        logo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        top.addView(logo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView badge = new TextView(this);
        // Evaluates to "ТЕСТ 0.13", because ".0-test" is stripped from VERSION_NAME "0.13.0-test".
        badge.setText("ТЕСТ " + BuildConfig.VERSION_NAME.replace(".0-test", ""));
        badge.setTextSize(11);
        badge.setTextColor(NAVY);
        badge.setPadding(dp(12), dp(8), dp(12), dp(8));
        badge.setBackground(shape(LIME, 18));
        top.addView(badge);
        root.addView(top);
        label(root, "Меньше преград. Больше интернета.", 14, MUTED);

        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(dp(24), dp(26), dp(24), dp(28));
        hero.setBackground(shape(NAVY, 28));
        LinearLayout.LayoutParams heroParams = fullWidth();
        heroParams.topMargin = dp(22);
        root.addView(hero, heroParams);

        stateChip = label(hero, "●  НЕ ПОДКЛЮЧЕНО", 11, LIME);
        stateChip.setGravity(Gravity.CENTER);
        // Orb drawn from the view's own size: a dark ring with a radius of 46% of the width, a
        // lime disc at 34%, and a navy tick drawn as a cubic curve. At 132dp wide, the disc radius
        // is about 45dp.
        View orb = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            private final Path path = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                float width = getWidth();
                float height = getHeight();
                paint.setColor(Color.rgb(29, 60, 75));
                canvas.drawCircle(width / 2f, height / 2f, width * .46f, paint);
                paint.setColor(LIME);
                canvas.drawCircle(width / 2f, height / 2f, width * .34f, paint);
                paint.setColor(NAVY);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(6));
                paint.setStrokeCap(Paint.Cap.ROUND);
                path.reset();
                path.moveTo(width * .32f, height * .48f);
                path.cubicTo(width * .4f, height * .68f, width * .6f, height * .68f,
                        width * .68f, height * .4f);
                canvas.drawPath(path, paint);
                // The Paint is reused on every draw, so it is set back to FILL; otherwise the next
                // frame's circles would come out as outlines.
                paint.setStyle(Paint.Style.FILL);
            }
        };
        orb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(orb, new LinearLayout.LayoutParams(dp(132), dp(132)));
        heroTitle = label(hero, "Начнём с доступа", 27, Color.WHITE);
        heroTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heroTitle.setGravity(Gravity.CENTER);
        heroHint = label(hero, "Добавьте QR-код из кабинета.\nВсё остальное мы подготовим.",
                15, Color.rgb(205, 220, 223));
        heroHint.setGravity(Gravity.CENTER);
        connect = button(hero, "Добавить доступ", LIME, NAVY);
        // Checks in order: an active tunnel is stopped, a loaded subscription connects, a known
        // link is re-fetched, and with none of these the import dialog opens.
        connect.setOnClickListener(v -> {
            if (TunnelSession.current().active()) {
                stopConnection();
            } else if (subscription != null) {
                requestConnection();
            } else if (knownSource != null) {
                link.setText(knownSource);
                loadSubscription();
            } else {
                showImportOptions();
            }
        });
        nextRoute = button(hero, "Сменить маршрут", LIME, NAVY);
        // Drops any pending debounced reconfigure, so it cannot restart the tunnel right after the
        // route change it requested.
        nextRoute.setOnClickListener(v -> {
            main.removeCallbacks(reconfigure);
            if (TunnelSession.current().active()) {
                startService(new Intent(this, DralevioService.class)
                        .setAction(DralevioService.ACTION_NEXT_ROUTE));
            }
        });
        expiry = label(root, "Ваш доступ появится здесь", 14, MUTED);
        expiry.setGravity(Gravity.CENTER);
        buildRoutingControls(root);
        label(root, "Как подключаться", 18, NAVY);
        connectionModes = new Spinner(this);
        connectionModes.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Авто · лучший доступный маршрут", "Обычное · основные серверы",
                        "Резервное · альтернативный маршрут"}));
        // The three labels are looked up by ConnectionMode ordinal, so their order must match the
        // enum's declaration order.
        connectionModes.setSelection(connectionMode.ordinal());
        root.addView(connectionModes, fullWidth());
        connectionModes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made in code, the first one set above and the revert after a failed
                // save, arrive here with the current mode and return at the equality check.
                ConnectionMode selected = ConnectionMode.values()[position];
                if (selected == connectionMode) {
                    return;
                }
                // The new mode is kept only if the store accepts it; otherwise the spinner goes
                // back to the saved mode.
                if (transportStore.mode(selected)) {
                    connectionMode = selected;
                    scheduleSettings();
                } else {
                    connectionModes.setSelection(connectionMode.ordinal());
                }
            }
        });
        label(root, "Авто проверяет до четырёх маршрутов. Новые серверы появляются из "
                + "вашей подписки автоматически. Изменение настроек во время подключения "
                + "применится с переподключением.", 12, MUTED);
        compatibilitySwitch = routingSwitch(root, "Режим совместимости");
        compatibilitySwitch.setChecked(compatibility);
        // While a fetch runs, a flip is undone at once. After a failed save the switch is also set
        // back to the stored value, with updatingTransport stopping the revert from looping back
        // here.
        compatibilitySwitch.setOnCheckedChangeListener((button, selected) -> {
            if (updatingTransport) {
                return;
            }
            if (loading) {
                updatingTransport = true;
                compatibilitySwitch.setChecked(compatibility);
                updatingTransport = false;
                return;
            }
            if (transportStore.save(selected)) {
                compatibility = selected;
                scheduleSettings();
            } else {
                updatingTransport = true;
                compatibilitySwitch.setChecked(compatibility);
                updatingTransport = false;
            }
        });
        label(root, "Дополнительная настройка обычного маршрута. Резервное подключение "
                + "использует другой транспорт. Выбор сайтов и приложений сохраняется.", 12, MUTED);
        addAccess = button(root, "Добавить или обновить доступ", Color.WHITE, NAVY);
        addAccess.setOnClickListener(v -> showImportOptions());
        manualPanel = new LinearLayout(this);
        manualPanel.setOrientation(LinearLayout.VERTICAL);
        manualPanel.setVisibility(View.GONE);
        root.addView(manualPanel);
        label(manualPanel, "Вставьте ссылку из кабинета", 16, NAVY);
        link = new EditText(this);
        link.setHint("Персональная ссылка");
        link.setTextColor(NAVY);
        link.setHintTextColor(MUTED);
        // Password input masks the link, setSaveEnabled(false) keeps it out of saved instance
        // state, and autofill is told to ignore the field.
        link.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        link.setSingleLine(true);
        link.setSaveEnabled(false);
        link.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        manualPanel.addView(link, fullWidth());
        load = button(manualPanel, "Добавить по ссылке", NAVY, Color.WHITE);
        load.setOnClickListener(v -> loadSubscription());
        status = label(root, "QR-код можно сканировать камерой или выбрать из изображения.",
                14, MUTED);
        status.setGravity(Gravity.CENTER);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        diagnosticsText = label(root, "", 13, MUTED);
        copyDiagnostics = button(root, "Скопировать диагностику", Color.WHITE, NAVY);
        copyDiagnostics.setOnClickListener(v -> {
            String versionName = "0.9.0-test";
            // The installed package's versionName goes into the report; the literal above is used
            // only if the package lookup fails.
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            String report = ConnectionDiagnostics.snapshot().report(
                    versionName, Build.VERSION.SDK_INT);
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    "Диагностика Нырни", report));
            Toast.makeText(this, "Диагностика скопирована. Её можно отправить поддержке.",
                    Toast.LENGTH_SHORT).show();
        });
        Button settings = button(root, "Настройки и помощь", CREAM, NAVY);
        detailsPanel = new LinearLayout(this);
        detailsPanel.setOrientation(LinearLayout.VERTICAL);
        detailsPanel.setVisibility(View.GONE);
        root.addView(detailsPanel);
        // Settings toggles the details panel between shown and hidden.
        settings.setOnClickListener(v -> detailsPanel.setVisibility(
                detailsPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        label(detailsPanel, "Серверы подписки · выбор автоматический", 15, NAVY);
        nodes = new Spinner(this);
        nodes.setEnabled(false);
        detailsPanel.addView(nodes, fullWidth());
        disconnect = new Button(this);
        disconnect.setVisibility(View.GONE);
        Button delete = button(detailsPanel, "Удалить доступ с устройства", Color.WHITE, NAVY);
        // Deleting access always goes through a confirmation dialog, since clearData also stops
        // the tunnel.
        delete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Удалить доступ?")
                .setMessage("Подключение остановится. Добавить доступ снова можно по QR из кабинета.")
                .setPositiveButton("Удалить", (d, w) -> clearData())
                .setNegativeButton("Отмена", null)
                .show());
        label(detailsPanel, "Доступ сохранён на этом устройстве в зашифрованном виде. "
                + "После перезапуска приложение проверит подписку; подключение включаете вы. "
                + "Кнопка «Отключиться» не удаляет доступ.", 13, MUTED);
        label(detailsPanel, "Само приложение загружает подписку вне туннеля. Постоянная "
                + "блокировка интернета при завершении приложения пока не поддерживается.",
                13, MUTED);
        Button licenses = button(detailsPanel, "Компоненты и лицензии", CREAM, NAVY);
        licenses.setOnClickListener(v -> showLicenses());
        // The updater gets stopConnection as a callback, so it can bring the tunnel down itself.
        updater = new AppUpdater(this, root, detailsPanel, this::stopConnection);

        setContentView(scroll);
        main.post(expiryCheck);
        // Must run after every view is built, because its posted result writes to link, status and
        // the buttons.
        restoreAccess();
    }

    private void alignPrincessRabbit(View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        princessRabbit.setButtonBounds(connect.getLeft(), connect.getTop(),
                connect.getRight(), connect.getBottom());
    }

    /**
     * The white panel holds the whole-internet switch and one switch per catalog service. Each
     * listener builds an updated policy from the current one and passes it to changeRouting. The
     * closing refresh sets the first checked states under the updatingRouting guard, so building
     * the panel saves nothing.
     */
    private void buildRoutingControls(LinearLayout root) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(10), dp(18), dp(14));
        panel.setBackground(shape(Color.WHITE, 22));
        LinearLayout.LayoutParams params = fullWidth();
        params.topMargin = dp(14);
        root.addView(panel, params);
        TextView title = label(panel, "Куда ныряем", 20, NAVY);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        fullSwitch = routingSwitch(panel, "Весь интернет");
        label(panel, "Весь трафик идёт через VPN", 13, MUTED);
        fullSwitch.setOnCheckedChangeListener((button, checked) ->
                changeRouting(routing.toggleFull(checked)));
        for (RoutingCatalog.Service service : RoutingCatalog.SERVICES) {
            Switch toggle = routingSwitch(panel, service.name);
            serviceSwitches.put(service.id, toggle);
            toggle.setOnCheckedChangeListener((button, checked) ->
                    changeRouting(routing.toggleService(service.id, checked)));
        }
        routingHint = label(panel, "", 13, MUTED);
        label(panel, "Приложения выбранных сервисов, включая звонки, идут через VPN. "
                        + "Их сайты определяются по адресу. Остальной интернет идёт напрямую. "
                        + "DNS и служебная проверка связи с vpn-service.example идут через VPN.",
                12, MUTED);
        refreshRoutingControls(false);
    }

    /**
     * The empty state set matches every state, so it has to come after state_checked. The thumb is
     * lime either way, and the track is navy when checked and olive when not.
     */
    private Switch routingSwitch(LinearLayout parent, String text) {
        Switch toggle = new Switch(this);
        toggle.setText(text);
        toggle.setTextSize(16);
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        toggle.setThumbTintList(new ColorStateList(states,
                new int[]{LIME, LIME}));
        toggle.setTrackTintList(new ColorStateList(states,
                new int[]{NAVY, Color.rgb(95, 120, 56)}));
        toggle.setTextColor(NAVY);
        toggle.setMinHeight(dp(50));
        toggle.setSwitchMinWidth(dp(48));
        toggle.setPadding(0, dp(6), 0, dp(6));
        toggle.setShowText(false);
        parent.addView(toggle, fullWidth());
        return toggle;
    }

    /**
     * Changes made in code are ignored. During a fetch the switches are set back to the saved
     * policy and stay disabled. Otherwise the policy is adopted only if routingStore saves it, and
     * is then applied to a live tunnel through the debounce.
     */
    private void changeRouting(RoutingPolicy updated) {
        if (updatingRouting) {
            return;
        }
        if (loading) {
            refreshRoutingControls(true);
            return;
        }
        if (routingStore.save(updated)) {
            routing = updated;
            updateActions();
            scheduleSettings();
        } else {
            refreshRoutingControls(false);
            status.setText("Не удалось сохранить выбор. Попробуйте ещё раз.");
        }
    }

    private void refreshRoutingControls(boolean disabled) {
        // Returns early if the routing panel hasn't been built yet.
        if (fullSwitch == null) {
            return;
        }
        updatingRouting = true;
        fullSwitch.setChecked(routing.full);
        fullSwitch.setEnabled(!disabled);
        for (Map.Entry<String, Switch> item : serviceSwitches.entrySet()) {
            item.getValue().setChecked(routing.services.contains(item.getKey()));
            item.getValue().setEnabled(!disabled);
        }
        routingHint.setText(routing.summary());
        updatingRouting = false;
    }

    /**
     * Reads the saved link off the main thread under a new generation. A read error shows a
     * restore failure, a missing link changes nothing, and a found link becomes knownSource and is
     * fetched at once if no tunnel is active.
     */
    private void restoreAccess() {
        int expected = generation + 1;
        generation = expected;
        loading = true;
        updateActions();
        pending = background.submit(() -> {
            String saved;
            boolean failed = false;
            try {
                saved = accessStore.read();
            } catch (AccessStore.StoreException ignored) {
                saved = null;
                failed = true;
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            String restored = saved;
            boolean unreadable = failed;
            main.post(() -> {
                if (isDestroyed() || isFinishing() || expected != generation) {
                    return;
                }
                // finishFetch must come before loadSubscription, which returns at once while
                // loading is still true.
                finishFetch();
                if (unreadable) {
                    status.setText(R.string.access_restore_failed);
                } else if (restored != null) {
                    knownSource = restored;
                    link.setText(restored);
                    updateActions();
                    if (!TunnelSession.current().active()) {
                        loadSubscription();
                    }
                }
            });
        });
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private Button button(LinearLayout parent, String text, int color, int textColor) {
        // In PRINCESS builds the text color is forced dark and the flat background is replaced by
        // a pink-to-lime gradient with a pink outline.
        boolean candy = BuildConfig.PRINCESS;
        if (candy) {
            textColor = Color.rgb(50, 12, 42);
        }
        Button view = new Button(this);
        view.setText(text);
        view.setAllCaps(false);
        view.setTextSize(16);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setTextColor(textColor);
        // Clearing the tint list stops the theme from tinting the custom background.
        view.setBackgroundTintList(null);
        view.setBackground(shape(color, 18));
        if (candy) {
            GradientDrawable drawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.rgb(255, 156, 218), Color.rgb(255, 99, 192), LIME});
            drawable.setCornerRadius(dp(18));
            drawable.setStroke(dp(1), Color.rgb(220, 45, 148));
            view.setBackground(drawable);
        }
        view.setMinHeight(dp(54));
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams params = fullWidth();
        params.topMargin = dp(10);
        parent.addView(view, params);
        return view;
    }

    /**
     * Not offered while a fetch runs or a tunnel is active. Item 0 scans with the camera, item 1
     * opens the system image picker, and item 2 shows the manual link field.
     */
    private void showImportOptions() {
        if (loading || TunnelSession.current().active()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Добавить доступ")
                .setItems(new String[]{
                        "Сканировать QR камерой",
                        "Выбрать изображение с QR",
                        "Вставить ссылку"},
                        (dialog, which) -> {
                            if (which == 0) {
                                requestCamera();
                            } else if (which == 1) {
                                Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                request.setType("image/*");
                                request.addCategory(Intent.CATEGORY_OPENABLE);
                                // If no app can pick images, the manual link field is shown
                                // instead.
                                try {
                                    startActivityForResult(request, QR_IMAGE);
                                } catch (ActivityNotFoundException ignored) {
                                    status.setText(R.string.image_picker_failed);
                                    manualPanel.setVisibility(View.VISIBLE);
                                }
                            } else {
                                manualPanel.setVisibility(View.VISIBLE);
                                link.requestFocus();
                            }
                        })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Without camera permission it asks for it and stops; a grant brings it back here through
     * onRequestPermissionsResult, and this time the scanner opens.
     */
    private void requestCamera() {
        if (loading || TunnelSession.current().active()) {
            return;
        }
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        } else {
            startActivityForResult(new Intent(this, QrScannerActivity.class), QR_SCAN);
        }
    }

    /**
     * A decoded value goes into the link field only if it passes URL validation; otherwise a "QR
     * has no link" message is shown and the field is left as it was.
     */
    private void acceptQr(String candidate) {
        if (candidate == null || loading || TunnelSession.current().active()) {
            return;
        }
        try {
            SubscriptionParser.validateUrl(candidate);
            link.setText(candidate);
            manualPanel.setVisibility(View.GONE);
            loadSubscription();
        } catch (SubscriptionException ignored) {
            status.setText(R.string.qr_without_link);
        }
    }

    /**
     * Accepts only content URIs. It cancels any running job, then reads, bounds-checks,
     * downsamples and decodes the image on the background thread. Any exception there leaves found
     * null, which shows as "QR not found".
     */
    private void importImage(Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())
                || loading || TunnelSession.current().active()) {
            return;
        }
        cancelFetch();
        int expected = generation + 1;
        generation = expected;
        loading = true;
        updateActions();
        status.setText(R.string.qr_searching);
        pending = background.submit(() -> {
            String found = null;
            AtomicBoolean expired = new AtomicBoolean();
            // Closing the stream unblocks a read that takes too long.
            ScheduledFuture<?> watchdog = imageTimer.schedule(() -> {
                expired.set(true);
                closeImageStream();
            }, 20, TimeUnit.SECONDS);
            try (InputStream input = getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) {
                    throw new IOException();
                }
                imageStream.set(input);
                // Covers a watchdog that fired before the stream was published: closeImageStream
                // found nothing to close then, so the expired flag is checked here.
                if (expired.get() || Thread.currentThread().isInterrupted()) {
                    throw new IOException();
                }
                byte[] chunk = new byte[8192];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // The read stops once the total would pass 8 MiB (8,388,608 bytes), checked
                    // before each chunk is written.
                    if (expired.get() || Thread.currentThread().isInterrupted()
                            || output.size() + count > 8 * 1024 * 1024) {
                        throw new IOException();
                    }
                    output.write(chunk, 0, count);
                }
                byte[] encoded = output.toByteArray();
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                    // The first decode reads only the header. Images with no size, or with more
                    // than 100 million pixels, are rejected before any pixels are decoded.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
                        throw new IOException();
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // Doubles the sample size until both sides fit within 2048. For a 5000×3000
                    // image: at 1, 5000 > 2048; at 2, 2500 > 2048; at 4, 1250 and 750 fit, so the
                    // bitmap is about 1250×750.
                    while (bounds.outWidth / options.inSampleSize > 2048
                            || bounds.outHeight / options.inSampleSize > 2048) {
                        options.inSampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            encoded, 0, encoded.length, options);
                    if (bitmap == null) {
                        throw new IOException();
                    }
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int[] pixels = new int[width * height];
                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                        try {
                            found = QrImport.decode(
                                    new RGBLuminanceSource(width, height, pixels));
                        } finally {
                            // Pixel and encoded buffers are zeroed after use, so the image
                            // contents are not left in these arrays.
                            Arrays.fill(pixels, 0);
                        }
                    } finally {
                        bitmap.recycle();
                    }
                } finally {
                    Arrays.fill(encoded, (byte) 0);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs whether the read succeeded or not, so the watchdog never fires against a
                // later import's stream.
                watchdog.cancel(false);
                closeImageStream();
            }
            String decoded = found;
            main.post(() -> {
                if (isDestroyed() || isFinishing() || expected != generation) {
                    return;
                }
                finishFetch();
                if (decoded != null) {
                    acceptQr(decoded);
                } else {
                    status.setText(R.string.qr_not_found);
                }
            });
        });
    }

    /**
     * Validates the trimmed link before cancelling anything. It then clears the current
     * subscription and server list, and fetches and saves on the background thread. The posted
     * success or failure is dropped if a newer job has started or the activity is gone.
     */
    private void loadSubscription() {
        if (loading || TunnelSession.current().active()) {
            return;
        }
        String candidate = link.getText().toString().trim();
        try {
            SubscriptionParser.validateUrl(candidate);
        } catch (SubscriptionException e) {
            status.setText(e.getMessage());
            return;
        }
        // cancelFetch already increments generation, so this request's number is one higher still,
        // and anything from the cancelled job no longer matches.
        cancelFetch();
        int expected = generation + 1;
        generation = expected;
        // The ticket is taken on the main thread before the fetch, and saveIfCurrent gets it back
        // to decide whether this save still goes ahead.
        long requestTicket = AccessStore.writeTicket();
        subscription = null;
        setNodes(new ArrayList<>());
        expiry.setText(R.string.access_loading);
        status.setText(R.string.loading);
        loading = true;
        updateActions();
        link.setEnabled(false);
        // Captured in a local because cancelFetch replaces the field; the job keeps the instance
        // that cancelFetch closes.
        SubscriptionClient requestClient = client;
        pending = background.submit(() -> {
            SubscriptionException failure;
            try {
                Subscription result = requestClient.fetch(candidate);
                boolean saved = false;
                try {
                    // A failed save doesn't fail the fetch; the subscription is still used and the
                    // status says the access wasn't saved.
                    saved = accessStore.saveIfCurrent(candidate, requestTicket);
                } catch (AccessStore.StoreException ignored) {
                }
                boolean stored = saved;
                main.post(() -> {
                    if (isDestroyed() || isFinishing() || expected != generation) {
                        return;
                    }
                    subscription = result;
                    knownSource = candidate;
                    loadedSource = candidate;
                    expiry.setText(getString(R.string.expires_at,
                            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault())
                                    .withZone(ZoneId.systemDefault())
                                    .format(result.expiresAt)));
                    List<String> names = new ArrayList<>();
                    for (Subscription.Node node : result.nodes) {
                        names.add(node.name);
                    }
                    setNodes(names);
                    manualPanel.setVisibility(View.GONE);
                    status.setText(stored ? R.string.access_saved : R.string.access_save_failed);
                    finishFetch();
                });
                // Returns so the failure block below runs only when fetch threw.
                return;
            } catch (SubscriptionException e) {
                failure = e;
            }
            main.post(() -> {
                if (isDestroyed() || isFinishing() || expected != generation) {
                    return;
                }
                // On failure the field goes back to the last known link and loadedSource is
                // cleared, so startConnection refuses until a fetch succeeds.
                if (knownSource != null) {
                    link.setText(knownSource);
                }
                loadedSource = null;
                // An EXPIRED failure shows the expired text; any other code shows the unverified
                // text.
                expiry.setText(failure.code == SubscriptionException.Code.EXPIRED
                        ? R.string.access_expired : R.string.access_unverified);
                status.setText(failure.getMessage());
                finishFetch();
            });
        });
    }

    /**
     * Ends a background job on the main thread: clears loading and pending, re-enables the link
     * field and redraws every action.
     */
    private void finishFetch() {
        loading = false;
        link.setEnabled(true);
        pending = null;
        updateActions();
    }

    /**
     * Works out every button state, label and hero text from loading, the diagnostics snapshot,
     * subscription and knownSource; it is called after each state change and on every poll tick.
     */
    private void updateActions() {
        ConnectionDiagnostics.View diagnostics = ConnectionDiagnostics.snapshot();
        TunnelSession.Snapshot session = diagnostics.session;
        boolean active = session.active();
        if (nextRoute != null) {
            nextRoute.setVisibility(active ? View.VISIBLE : View.GONE);
            nextRoute.setEnabled(active && !loading
                    && TunnelSession.current().state != TunnelSession.State.STARTING);
        }
        if (compatibilitySwitch != null) {
            compatibilitySwitch.setEnabled(!loading);
        }
        if (connectionModes != null) {
            connectionModes.setEnabled(!loading);
        }
        load.setEnabled(!loading && !active);
        // Connect stays enabled to disconnect, or to add or refresh access; to start a connection
        // it also needs a routing policy that canConnect.
        connect.setEnabled(!loading && (active || subscription == null || routing.canConnect()));
        refreshRoutingControls(loading);
        disconnect.setEnabled(active);
        // Hidden only when there is no subscription, no known link and no tunnel, since the main
        // button offers import in that case.
        addAccess.setVisibility(subscription == null && knownSource == null && !active
                ? View.GONE : View.VISIBLE);
        addAccess.setEnabled(!loading && !active);
        nodes.setEnabled(false);
        // "Limited" means the tunnel is running, the tunnel and DNS checks passed, and the data
        // check hasn't run yet. It gets the same amber chip as a degraded session.
        boolean verified = session.state == TunnelSession.State.VERIFIED;
        // The tunnel and DNS answer, but no data has been checked yet.
        boolean limited = session.state == TunnelSession.State.RUNNING
                && diagnostics.tunnel.last == ConnectionDiagnostics.Result.OK
                && diagnostics.dns.last == ConnectionDiagnostics.Result.OK
                && diagnostics.dataPlane.current == ConnectionDiagnostics.Result.NOT_RUN;
        // Texts are chosen by precedence: loading, then verified, degraded or limited, starting,
        // any other active state, and finally whether a subscription or a known link is held.
        connect.setText(loading ? "Подождите…"
                : active ? "Отключиться"
                : subscription == null
                ? knownSource != null ? "Обновить доступ" : "Добавить доступ"
                : "Подключиться");
        boolean degraded = session.state == TunnelSession.State.DEGRADED;
        boolean starting = session.state == TunnelSession.State.STARTING;
        // The diagnostics text and copy button stay hidden while the mode still reads as the
        // not-started label.
        boolean hasDiagnostics = !diagnostics.mode.equals("не запускался");
        if (diagnosticsText != null) {
            diagnosticsText.setText(diagnostics.summary());
            diagnosticsText.setVisibility(hasDiagnostics ? View.VISIBLE : View.GONE);
            copyDiagnostics.setVisibility(hasDiagnostics ? View.VISIBLE : View.GONE);
        }
        stateChip.setText(verified ? "●  ПОДКЛЮЧЕНО"
                : degraded || limited ? "●  ТУННЕЛЬ АКТИВЕН"
                : starting ? "●  ПОДКЛЮЧАЕМСЯ"
                : active ? "●  ПРОВЕРЯЕМ СВЯЗЬ" : "●  НЕ ПОДКЛЮЧЕНО");
        stateChip.setTextColor(degraded || limited ? Color.rgb(255, 203, 119) : LIME);
        heroTitle.setText(loading ? "Готовим доступ"
                : verified ? "Вы на связи"
                : degraded || limited ? "Туннель активен" : starting ? "Подключаемся…"
                : active ? "Проверяем связь"
                : subscription == null
                ? knownSource != null ? "Проверим доступ" : "Начнём с доступа" : "Можно нырять");
        heroHint.setText(loading
                ? "Это займёт несколько секунд"
                : verified ? "Можно свернуть приложение.\nПодключение продолжит работать."
                : limited ? "Сервер отвечает. Если интернет не работает,\nсмените маршрут одной кнопкой."
                : degraded ? "Проверка связи не прошла.\nДиагностика ниже."
                : starting ? "Проверяем доступ и запускаем туннель"
                : active ? "Проверяем доступные маршруты и передачу данных"
                : subscription == null
                ? knownSource != null ? "Доступ сохранён.\nОбновите данные подписки."
                : "Добавьте QR-код из кабинета.\nВсё остальное мы подготовим."
                : "Один шаг до подключения");
    }

    /**
     * Returns quietly without a usable subscription or routing policy. On API 33+ without
     * notification permission it asks for it and stops; onRequestPermissionsResult goes on to
     * prepareConnection whatever the answer.
     */
    private void requestConnection() {
        if (subscription == null || !subscription.isActive(Instant.now()) || !routing.canConnect()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION);
            return;
        }
        prepareConnection();
    }

    private void prepareConnection() {
        // VpnService.prepare returns a consent intent when the user hasn't yet approved this app
        // as a VPN, and null once approved.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, VPN_PERMISSION);
        } else {
            startConnection();
        }
    }

    /**
     * Checks the subscription, server list and routing again, because it can run after a consent
     * screen while any of them may have changed. A null or invalid loadedSource stops here with
     * the validation message.
     */
    private void startConnection() {
        if (subscription == null || !subscription.isActive(Instant.now())
                || nodes.getSelectedItemPosition() < 0 || !routing.canConnect()) {
            return;
        }
        String source = loadedSource;
        try {
            SubscriptionParser.validateUrl(source);
        } catch (SubscriptionException e) {
            status.setText(e.getMessage());
            return;
        }
        main.removeCallbacks(reconfigure);
        // Publishes the request through TunnelSession before sending the start intent. The same
        // request shape is used by applyLiveSettings.
        TunnelSession.offer(new TunnelSession.Request(source, "", routing, compatibility,
                connectionMode));
        // Connect stays disabled until the next updateActions, at the latest on the next
        // one-second tick.
        connect.setEnabled(false);
        startForegroundService(new Intent(this, DralevioService.class)
                .setAction(DralevioService.ACTION_START));
        status.setText(R.string.connection_starting);
    }

    /**
     * Debounces settings for a live tunnel: each change resets the 450 ms wait, so three switch
     * flips 200 ms apart lead to one reconfigure. With no active tunnel nothing is posted, and the
     * saved settings apply on the next connect.
     */
    private void scheduleSettings() {
        main.removeCallbacks(reconfigure);
        if (TunnelSession.current().active()) {
            main.postDelayed(reconfigure, 450);
        }
    }

    /**
     * Re-checks state when the debounce fires. A policy that can't connect stops the tunnel
     * instead. Otherwise it uses the loaded link, or the known link if none is loaded, and sends
     * ACTION_RECONFIGURE with the current settings.
     */
    private void applyLiveSettings() {
        if (isDestroyed() || isFinishing() || !TunnelSession.current().active()) {
            return;
        }
        if (!routing.canConnect()) {
            stopConnection();
            status.setText("Выберите весь интернет или хотя бы один сервис.");
            return;
        }
        String source = loadedSource != null ? loadedSource : knownSource;
        try {
            SubscriptionParser.validateUrl(source);
        } catch (SubscriptionException ignored) {
            status.setText("Не удалось применить настройки. Обновите доступ.");
            return;
        }
        TunnelSession.offer(new TunnelSession.Request(source, "", routing, compatibility,
                connectionMode));
        startService(new Intent(this, DralevioService.class)
                .setAction(DralevioService.ACTION_RECONFIGURE));
        status.setText("Применяем настройки и переподключаемся…");
    }

    /**
     * Any pending reconfigure is dropped first, so it can't restart the tunnel after the stop; the
     * stop intent is sent only while a session is active.
     */
    private void stopConnection() {
        main.removeCallbacks(reconfigure);
        if (TunnelSession.current().active()) {
            startService(new Intent(this, DralevioService.class)
                    .setAction(DralevioService.ACTION_STOP));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The updater handles its own request codes first; if it consumes the result, nothing
        // below runs.
        if (updater != null && updater.handleActivityResult(request, result, data)) {
            return;
        }
        if (request == QR_SCAN) {
            // QrImport.take() runs for every scanner result, but its value is used only when the
            // scan returned RESULT_OK.
            String qrValue = QrImport.take();
            if (result == RESULT_OK) {
                acceptQr(qrValue);
            }
        }
        if (request == QR_IMAGE && result == RESULT_OK && data != null) {
            importImage(data.getData());
        }
        if (request == VPN_PERMISSION) {
            if (result == RESULT_OK) {
                startConnection();
            } else {
                status.setText(R.string.vpn_consent_required);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
        super.onRequestPermissionsResult(request, names, grants);
        if (request == NOTIFICATION_PERMISSION) {
            // Moves on to VPN consent whether or not notification permission was granted.
            prepareConnection();
        }
        if (request == CAMERA_PERMISSION) {
            // An empty grants array, which a cancelled request can return, is treated as a denial.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                requestCamera();
            } else {
                status.setText(R.string.camera_unavailable);
            }
        }
    }

    private void showLicenses() {
        String[] names = new String[]{
                "AndroidLibXrayLite · LGPL-3.0",
                "GNU GPL-3.0",
                "Xray-core · MPL-2.0",
                "gVisor · Apache-2.0",
                "ZXing · Apache-2.0",
                "Исходники и замена библиотеки"
        };
        // Matched to names by index, so both arrays must keep the same order and length.
        String[] files = new String[]{
                "LGPL-3.0.txt", "GPL-3.0.txt", "MPL-2.0.txt", "gVisor-Apache-2.0.txt",
                "ZXing-Apache-2.0.txt", "SOURCES.txt"
        };
        new AlertDialog.Builder(this)
                .setTitle("Открытые компоненты")
                .setItems(names, (dialog, which) -> {
                    // The chosen asset is read whole, decoded as UTF-8 and shown in a scrollable,
                    // selectable dialog; a read error shows a status message instead.
                    try (InputStream input = getAssets().open("licenses/" + files[which]);
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[4096];
                        int count;
                        while ((count = input.read(chunk)) != -1) {
                            output.write(chunk, 0, count);
                        }
                        TextView text = new TextView(this);
                        text.setText(new String(output.toByteArray(), StandardCharsets.UTF_8));
                        text.setTextIsSelectable(true);
                        text.setPadding(dp(16), dp(8), dp(16), dp(8));
                        ScrollView scroll = new ScrollView(this);
                        scroll.addView(text);
                        new AlertDialog.Builder(this)
                                .setTitle(names[which])
                                .setView(scroll)
                                .setPositiveButton("Закрыть", null)
                                .show();
                    } catch (IOException e) {
                        status.setText(R.string.license_open_failed);
                    }
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /**
     * Invalidates and interrupts the current background job, closes the image stream, and closes
     * and replaces the HTTP client. It doesn't reset loading; the caller either starts a new job
     * or calls finishFetch.
     */
    private void cancelFetch() {
        generation += 1;
        AccessStore.cancelPendingWrites();
        closeImageStream();
        if (pending != null) {
            pending.cancel(true);
        }
        pending = null;
        // Closing the client the running fetch captured is meant to abort that fetch, and the new
        // instance serves later requests.
        client.close();
        client = new SubscriptionClient();
    }

    /**
     * Stops the tunnel, cancels pending work and clears the QR handoff, all cached access state
     * and the stored link.
     */
    private void clearData() {
        stopConnection();
        cancelFetch();
        QrImport.clear();
        subscription = null;
        knownSource = null;
        loadedSource = null;
        link.setText(R.string.link_cleared);
        setNodes(new ArrayList<>());
        boolean removed = true;
        try {
            accessStore.clear();
        } catch (AccessStore.StoreException ignored) {
            removed = false;
        }
        expiry.setText(R.string.access_placeholder);
        status.setText(removed ? R.string.access_deleted : R.string.access_delete_failed);
        // Needed because the cancelled job's posted result is now dropped and would never reset
        // loading itself.
        finishFetch();
    }

    private void setNodes(List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nodes.setAdapter(adapter);
        // Enabled only when the list is non-empty; updateActions turns it off again on its next
        // run.
        nodes.setEnabled(!names.isEmpty());
    }

    private TextView label(LinearLayout parent, String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(8), 0, dp(8));
        parent.addView(view, fullWidth());
        return view;
    }

    private LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels using the screen density, rounded to the nearest pixel; at density
     * 2.75, dp(24) gives 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updater != null) {
            updater.resume();
        }
    }

    @Override
    protected void onPause() {
        if (updater != null) {
            updater.pause();
        }
        super.onPause();
    }

    /**
     * Repeats cancelFetch's invalidation, then shuts both executors.
     * removeCallbacksAndMessages(null) stops the one-second poll, any pending reconfigure and any
     * queued result posts. The link field is overwritten so the link doesn't stay in the view.
     */
    @Override
    protected void onDestroy() {
        if (updater != null) {
            updater.destroy();
        }
        generation += 1;
        AccessStore.cancelPendingWrites();
        closeImageStream();
        imageTimer.shutdownNow();
        if (pending != null) {
            pending.cancel(true);
        }
        client.close();
        background.shutdownNow();
        main.removeCallbacksAndMessages(null);
        subscription = null;
        knownSource = null;
        loadedSource = null;
        if (link != null) {
            link.setText(R.string.link_cleared_on_close);
        }
        super.onDestroy();
    }
}
