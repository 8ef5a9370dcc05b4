/*
 * Robolectric tests of the update flow as seen on MainActivity's screen, driven by finding views
 * by their text. setUp gives the installed package and the fake archives at update.part and
 * update.apk one shared signer and version 14, and ProviderServer offers the APK. The tests then
 * click through offer, download, cancel, refused download, install confirmation and the install
 * permission detour, checking the files in cache/updates and the intents started. TunnelSession is
 * process-wide static state, so tearDown resets it and no pending request or RUNNING state leaks
 * into the next test.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import ru.dralevio.client.stubs.AndroidKeyStoreProvider;
import ru.dralevio.client.stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private static final String NOTES = "Маршруты выбираются быстрее";
    private static final String OFFER = "Доступна версия 0.14.0-test";
    /**
     * A progress line is a number followed by this suffix, e.g. 0, 37 or 100 in front of it.
     */
    private static final String PROGRESS = "% · подключение продолжает работать";
    private Application app;
    private File updates;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        ProviderServer.start();
        app = RuntimeEnvironment.getApplication();
        updates = new File(app.getCacheDir(), "updates");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The installed package gets the same one-signature SigningInfo as the archives below, so
        // the signer sets compare equal.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signed();
        // What the host would parse out of the offered APK, at both paths the app checks it:
        // this package, version 14, the installed app's signer.
        for (String name : new String[]{"update.part", "update.apk"}) {
            PackageInfo archive = new PackageInfo();
            archive.packageName = app.getPackageName();
            archive.setLongVersionCode(14);
            archive.signingInfo = signed();
            archive.applicationInfo = new ApplicationInfo();
            archive.applicationInfo.minSdkVersion = 26;
            pm.setPackageArchiveInfo(new File(updates, name).getPath(), archive);
        }
        // Install permission is granted by default; the permission test revokes it.
        pm.setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        ProviderServer.reset();
        TunnelSession.clearPending();
        TunnelSession.publish(TunnelSession.State.STOPPED, "", null);
    }

    /**
     * Each call builds a new SigningInfo over the same three bytes. Signature compares by bytes,
     * so separate instances still match.
     */
    private static SigningInfo signed() {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        return info;
    }

    /** The launcher opens the app while apk is offered: the check on resume shows the banner. */
    private void open(byte[] apk) throws Exception {
        // The offer must be in place before setup, since the banner comes from the check run as
        // the activity resumes.
        ProviderServer.offerUpdate(14, "0.14.0-test", NOTES, apk);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> shown(OFFER));
        assertTrue(shown(NOTES));
    }

    /** Runs the main looper's due tasks one at a time, so each state the screen passes is seen. */
    private static void await(BooleanSupplier done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Fifteen seconds of wall time, after which the loop fails with timed out.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // When the looper has nothing due, a short sleep lets background threads post their
            // results instead of the loop spinning.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
        }
    }

    private List<TextView> texts() {
        return MainActivityTest.views(controller.get().getWindow().getDecorView(), TextView.class, new ArrayList<>());
    }

    private TextView view(String text) {
        // Matches the whole text exactly; the first such view wins and null means none.
        for (TextView view : texts()) if (text.equals(view.getText().toString())) return view;
        return null;
    }

    private boolean shown(String text) {
        TextView view = view(text);
        // isShown is false when the view or any ancestor is not visible, so a hidden banner counts
        // as not shown.
        return view != null && view.isShown();
    }

    private void click(String text) {
        TextView view = view(text);
        // Asserting existence and enabled state makes a missing or disabled button fail here,
        // rather than the click silently doing nothing.
        assertNotNull(text, view);
        assertTrue(text, view.isEnabled());
        view.performClick();
    }

    private static void confirm(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper is drained before the caller checks
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offerDownloadsWithProgressAndInstallStopsTheVpn() throws Exception {
        byte[] apk = new byte[300 * 1024];
        // A seeded random 300 KiB body is reproducible and large enough to show several progress
        // steps.
        new Random(14).nextBytes(apk);
        open(apk);
        click("Обновить");
        Set<String> seen = new HashSet<>();
        // Every text seen while waiting is recorded, because each progress line replaces the one
        // before.
        await(() -> {
            for (TextView view : texts()) seen.add(view.getText().toString());
            return shown("Обновление готово");
        });
        // Requires 0, 100 and at least one value from 1 to 99, so progress was reported between
        // the start and the end, not only at the ends.
        assertTrue(seen.toString(), seen.contains("0" + PROGRESS) && seen.contains("100" + PROGRESS)
                && seen.stream().anyMatch(text -> text.matches("[1-9][0-9]?" + PROGRESS)));
        // The file UpdateFileProvider serves holds exactly the offered bytes.
        assertArrayEquals(apk, Files.readAllBytes(UpdateFileProvider.file(app).toPath()));

        // With an active tunnel, installing must also stop the VPN, which shows up as the STOP
        // service start checked below.
        TunnelSession.publish(TunnelSession.State.RUNNING, "", null);
        click("Установить обновление");
        confirm("Установить обновление?");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateFileProvider.uri(app), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DralevioService.class.getName(), stop.getComponent().getClassName());
        assertEquals("ru.dralevio.client.STOP", stop.getAction());
    }

    @Test
    public void withoutInstallPermissionTheSettingOpensAndTheReturnOffersInstall() throws Exception {
        // Without permission, the install button leads to a dialog and then to the setting instead
        // of the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        open(new byte[1000]);
        click("Обновить");
        await(() -> shown("Обновление готово"));
        click("Установить обновление");
        confirm("Разрешить обновление Нырни");
        Intent setting = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:" + app.getPackageName(), setting.getDataString());

        // Leaving for the setting and coming back with permission now granted must show the
        // install confirmation on resume.
        controller.pause().stop();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Установить обновление?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        open(new byte[1000]);
        // holdDownloads keeps the download at 0 percent, so the cancel lands while it is running.
        // releaseDownloads in finally frees the server even if an assertion fails.
        ProviderServer.holdDownloads();
        try {
            click("Обновить");
            assertTrue(shown("0" + PROGRESS));
            click("Отменить загрузку");
        } finally {
            ProviderServer.releaseDownloads();
        }
        assertTrue(shown("Загрузка отменена"));
        assertFalse(shown("Отменить загрузку"));
        // The check queues behind the cancelled download on the updater's one worker thread.
        click("Проверить обновления");
        await(() -> view("Проверить обновления") != null);
        assertTrue(shown(OFFER));
        assertTrue(view("Обновить").isEnabled());
        // A cancelled download leaves neither the partial nor the final file behind.
        assertFalse(new File(updates, "update.part").exists());
        assertFalse(UpdateFileProvider.file(app).exists());
    }

    @Test
    public void aDownloadThatIsNotTheSignedFileIsRefused() throws Exception {
        open(new byte[1000]);
        // The served file changes after the signed manifest was read: same size, other bytes.
        byte[] other = new byte[1000];
        other[0] = 1;
        ProviderServer.offerUpdate(14, "0.14.0-test", NOTES, other);
        click("Обновить");
        await(() -> shown("Загрузка не завершена"));
        assertTrue(shown("Повторить загрузку"));
        // The refused download is removed at both paths, so nothing is left for the installer.
        assertFalse(new File(updates, "update.part").exists());
        assertFalse(UpdateFileProvider.file(app).exists());
    }

    /** The private flavour's picker: a recreated screen gets the pick's result before it resumes. */
    @Test
    public void aPickAnsweredBeforeTheFirstResumeStillEnds() throws Exception {
        // root collects the updater's banner views so the test can read them directly.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        LinearLayout root = new LinearLayout(app);
        PrivateAppUpdater updater = new PrivateAppUpdater(controller.get(), root, new LinearLayout(app), () -> {});
        // No provider serves this document, so preparing it fails.
        updater.handleActivityResult(PrivateAppUpdater.PICK_APK, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://missing.documents/update.apk")));
        // resume comes after the result, the order a recreated screen goes through, and the failed
        // prepare must still reach its end state.
        updater.resume();
        List<TextView> banner = MainActivityTest.views(root, TextView.class, new ArrayList<>());
        // Waits for the first TextView of root to show the refusal text; the fourth must then be
        // hidden.
        await(() -> "Этот APK не подходит".equals(banner.get(0).getText().toString()));
        assertEquals(View.GONE, banner.get(3).getVisibility());
        updater.destroy();
    }
}
