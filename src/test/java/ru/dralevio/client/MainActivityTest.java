/*
 * Exercises MainActivity under Robolectric by finding views by their text, clicking them,
 * answering dialogs and activity results, and polling until the screen shows the expected line.
 * ProviderServer is paid for tokens so that links resolve to one named node, and the loaded state
 * is recognised by the expiry line built from the same PAID_UNTIL instant. It covers a pasted
 * link, a picked QR image and a camera scan, then diagnostics copying, access deletion and licence
 * texts; the last two tests drive AccessStore and QrImport directly. The static helpers, views
 * among them, are also used by the service tests.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ru.dralevio.client.stubs.AndroidKeyStoreProvider;
import ru.dralevio.client.stubs.ProviderServer;

/** What the screen does, driven through MainActivity's views, dialogs and results. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed once for the class and cut to whole seconds; both the payment in paid and expiryLine
     * use it, so the shown expiry can be matched exactly.
     */
    private static final Instant PAID_UNTIL = Instant.now().plus(Duration.ofDays(30)).truncatedTo(ChronoUnit.SECONDS);
    /**
     * Every activity opened, torn down in tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        ProviderServer.start();
        AndroidKeyStoreProvider.install();
    }

    @After
    public void tearDown() {
        // Activities go first, then the provider, QR handoff, camera list and static session
        // state, so the next test starts stopped and empty.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        ProviderServer.reset();
        QrImport.clear();
        ShadowCamera.clearCameraInfo();
        TunnelSession.clearPending();
        TunnelSession.publish(TunnelSession.State.STOPPED, "", null);
    }

    /** A link whose token is 43 copies of c, paid with one node named name. */
    static String paid(char c, String name) {
        // 43 copies of c, so each letter gives a test its own token; the single node is on
        // loopback and carries name as its fragment.
        String token = String.valueOf(c).repeat(43);
        ProviderServer.pay(token, PAID_UNTIL, List.of("vless://00000000-0000-4000-8000-000000000001"
                + "@127.0.0.1:9?security=reality&sni=www.example.com&pbk=" + "C".repeat(43)
                + "&sid=ab12&type=tcp#" + name));
        return link(c);
    }

    static String link(char c) {
        return "https://subscriptions.example/sub/" + String.valueOf(c).repeat(43) + "/";
    }

    private MainActivity open() {
        // setup runs the activity through resume; idling the looper then lets work the first
        // screen posted run before the test looks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 s, running main-looper tasks that are already due without
        // moving its clock, and fails through assertTrue on timeout.
        for (long end = System.nanoTime() + 15_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Depth-first, parent before children, adding every view of the type to found and returning
     * that same list; callers pass a fresh one.
     */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    static TextView text(Activity activity, String text) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            // Exact match on the whole text; the first match in tree order wins.
            if (view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no view shows " + text);
    }

    static boolean shows(Activity activity, String text) {
        try {
            // False both when no view has the text and when it exists but it or a parent is not
            // visible.
            return text(activity, text).isShown();
        } catch (AssertionError e) {
            return false;
        }
    }

    static String expiryLine() {
        // Formatted with the default locale and zone, as the screen is expected to print
        // PAID_UNTIL.
        return "Доступ до " + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault())
                .withZone(ZoneId.systemDefault()).format(PAID_UNTIL);
    }

    /** The items of the nodes spinner (the one that is not the connection-mode spinner). */
    static List<String> nodeNames(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Spinner spinner : views(activity.getWindow().getDecorView(), Spinner.class, new ArrayList<>())) {
            Adapter adapter = spinner.getAdapter();
            // The mode spinner is told apart only by having exactly three items; a spinner with no
            // adapter is skipped too.
            if (adapter == null || adapter.getCount() == 3) continue;
            for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    /** Opens "Добавить доступ" and picks the item of the import dialog. */
    private static void chooseImport(Activity activity, String item) {
        text(activity, "Добавить доступ").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item is looked up by label among the dialog items, and a missing one fails the
        // assertion named after it.
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(item);
        assertTrue(item, index >= 0);
        shadowOf(dialog).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static void loaded(Activity activity, String node) throws InterruptedException {
        // Loading is done when the expiry line shows; by then the node spinner must hold exactly
        // that one node.
        waitFor(() -> shows(activity, expiryLine()));
        assertEquals(List.of(node), nodeNames(activity));
    }

    @Test
    public void opensIdleThenRestoresSavedAccess() throws Exception {
        MainActivity first = open();
        assertTrue(shows(first, "Начнём с доступа"));
        assertTrue(shows(first, "Добавить доступ"));
        // Removing it from opened keeps tearDown from destroying it a second time.
        opened.remove(0).pause().stop().destroy();

        String source = paid('R', "Рига");
        // Saving with a fresh write ticket succeeds, so the next open must restore the access from
        // the store.
        assertTrue(new AccessStore(first).saveIfCurrent(source, AccessStore.writeTicket()));
        loaded(open(), "Рига");
    }

    @Test
    public void linkLoadsAndSavesOrTellsWhyNot() throws Exception {
        MainActivity activity = open();
        chooseImport(activity, "Вставить ссылку");
        TextView field = views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        assertTrue(field.isShown());

        field.setText("https://subscriptions.example/sub/short?x=1");
        text(activity, "Добавить по ссылке").performClick();
        // A malformed link is refused at once, without waiting, with the URL error message.
        assertTrue(shows(activity, new SubscriptionException(SubscriptionException.Code.URL).getMessage()));

        field.setText(link('U'));
        text(activity, "Добавить по ссылке").performClick();
        // A well-formed token that was never paid for fails only after the fetch, with the
        // UNAVAILABLE message, and nothing is saved.
        waitFor(() -> shows(activity,
                new SubscriptionException(SubscriptionException.Code.UNAVAILABLE).getMessage()));
        assertNull(new AccessStore(activity).read());

        String source = paid('L', "Лондон");
        field.setText(source);
        text(activity, "Добавить по ссылке").performClick();
        loaded(activity, "Лондон");
        // Success both shows the saved notice and writes the exact link to the store.
        assertTrue(shows(activity, activity.getString(R.string.access_saved)));
        assertEquals(source, new AccessStore(RuntimeEnvironment.getApplication()).read());
    }

    static byte[] qrPng(String value, int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // null gives an all-white picture of the same size with no code in it; set bits are drawn
        // black and clear ones white.
        BitMatrix matrix = value == null ? new BitMatrix(size) : new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Picks "Выбрать изображение с QR" and answers the document picker with the picture. */
    private static void pickImage(MainActivity activity, byte[] png, String name) {
        chooseImport(activity, "Выбрать изображение с QR");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be asked with ACTION_OPEN_DOCUMENT; its answer is a content URI whose
        // stream the shadow resolver serves.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Uri uri = Uri.parse("content://media.example/picked/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void qrPictureLoadsItsLinkAndAPictureWithoutOneIsRefused() throws Exception {
        MainActivity activity = open();
        pickImage(activity, qrPng(null, 200), "blank.png");
        // The blank picture ends in the QR-not-found message.
        waitFor(() -> shows(activity, activity.getString(R.string.qr_not_found)));

        String source = paid('Q', "Кипр");
        pickImage(activity, qrPng(source, 300), "qr.png");
        loaded(activity, "Кипр");
    }

    @Test
    public void cameraScanFinishesWithTheLinkAndTheScreenLoadsIt() throws Exception {
        String source = paid('C', "Осло");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing and the permission is granted up front, so the
        // scanner opens it without a prompt.
        ShadowCamera.addCameraInfo(0, back);
        MainActivity activity = open();
        chooseImport(activity, "Сканировать QR камерой");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();

        ActivityController<QrScannerActivity> controller = Robolectric.buildActivity(
                QrScannerActivity.class, scan.intent).setup();
        opened.add(controller);
        QrScannerActivity scanner = controller.get();
        // Robolectric draws no hardware layer, so the texture is handed over as the layer would.
        TextureView preview = views(scanner.getWindow().getDecorView(), TextureView.class, new ArrayList<>()).get(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        // Called by hand as the framework would once the surface exists; the camera field must be
        // set afterwards.
        scanner.onSurfaceTextureAvailable(surface, 640, 480);
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        assertNotNull("camera not opened", camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR is drawn at the preview height, so it fits inside the frame as a square.
        BufferedImage qr = ImageIO.read(new ByteArrayInputStream(qrPng(source, size.height)));
        // A YUV 4:2:0 buffer: width*height luma bytes plus half as many chroma bytes, so a 640x480
        // preview gives 460800 bytes; filling with 0xFF makes the luma background white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.height; x++) {
                // Only the luma plane is written: the low byte of each gray pixel is its
                // brightness, placed row by row into the top-left height by height square.
                frame[y * size.width + x] = (byte) (qr.getRGB(x, y) & 0xFF);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The scanner finishes by itself once a frame decodes to an access link.
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The result carries no data: the link travels through QrImport, the screen takes it from
        // there, and the handoff is empty afterwards.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, null);
        loaded(activity, "Осло");
        assertNull(QrImport.take());
    }

    @Test
    public void copyDiagnosticsPutsTheReportWithTheStateInTheClipboard() throws Exception {
        MainActivity activity = open();
        ConnectionDiagnostics.begin(true);
        TunnelSession.publish(TunnelSession.State.ERROR, "Сбой", null);
        // A second of looper time lets the screen refresh from the published ERROR state before
        // the copy.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView copy = text(activity, "Скопировать диагностику");
        assertTrue(copy.isShown());
        copy.performClick();
        String clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // The report opens with the app name and version line, and its mode and state lines show
        // whole-internet routing and the published ERROR.
        assertTrue(clip, clip.startsWith("Нырни 0.13.0-test\n"));
        assertTrue(clip, clip.contains("\nРежим: весь интернет\nСостояние: ERROR\n"));
    }

    @Test
    public void deleteAccessEmptiesTheStoreAndResetsTheScreen() throws Exception {
        String source = paid('D', "Дублин");
        assertTrue(new AccessStore(RuntimeEnvironment.getApplication()).saveIfCurrent(source, AccessStore.writeTicket()));
        MainActivity activity = open();
        loaded(activity, "Дублин");
        text(activity, "Настройки и помощь").performClick();
        text(activity, "Удалить доступ с устройства").performClick();
        // Confirming the dialog's positive button is what deletes; idling lets the screen reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(new AccessStore(activity).read());
        assertTrue(nodeNames(activity).isEmpty());
        // The empty-state texts and the deletion notice must all be visible.
        for (String shown : new String[]{"Начнём с доступа", "Добавить доступ",
                "Ваш доступ появится здесь", "Доступ удалён с устройства."}) {
            assertTrue(shown, shows(activity, shown));
        }
    }

    @Test
    public void eachLicenceItemOpensItsText() throws Exception {
        MainActivity activity = open();
        text(activity, "Настройки и помощь").performClick();
        String[][] items = {{"AndroidLibXrayLite · LGPL-3.0", "LGPL-3.0.txt"}, {"GNU GPL-3.0", "GPL-3.0.txt"},
                {"Xray-core · MPL-2.0", "MPL-2.0.txt"}, {"gVisor · Apache-2.0", "gVisor-Apache-2.0.txt"},
                {"ZXing · Apache-2.0", "ZXing-Apache-2.0.txt"}, {"Исходники и замена библиотеки", "SOURCES.txt"}};
        for (int i = 0; i < items.length; i++) {
            // The list dialog is reopened each round and its ith item checked against the expected
            // label.
            text(activity, "Компоненты и лицензии").performClick();
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(items[i][0], shadowOf(list).getItems()[i].toString());
            shadowOf(list).clickOnItem(i);
            AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(items[i][0], shadowOf(licence).getTitle().toString());
            String expected;
            // The dialog body must equal the asset under licenses/ decoded as UTF-8, and the asset
            // itself must not be empty.
            try (InputStream input = activity.getAssets().open("licenses/" + items[i][1])) {
                expected = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertFalse(expected.isEmpty());
            assertEquals(expected, views(shadowOf(licence).getView(), TextView.class, new ArrayList<>())
                    .get(0).getText().toString());
            licence.dismiss();
        }
    }

    @Test
    public void accessStoreKeepsTheLinkSealedAndRefusesStaleOrTamperedData() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "rules.bin");
        // A store on its own file with its own name argument, apart from the one the screen uses.
        AccessStore store = new AccessStore(RuntimeEnvironment.getApplication(), target, "rules");
        String source = link('S');
        // Tickets order writes: cancelPendingWrites makes every ticket taken before it stale, so
        // this save is refused and no file appears.
        long stale = AccessStore.writeTicket();
        AccessStore.cancelPendingWrites();
        assertFalse(store.saveIfCurrent(source, stale));
        assertFalse(target.exists());
        assertTrue(store.saveIfCurrent(source, AccessStore.writeTicket()));
        byte[] sealed = Files.readAllBytes(target.toPath());
        // Read as Latin-1, the sealed bytes must not contain a run of the token's letter, so the
        // link is not kept in plain text.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("SSSS"));
        assertEquals(source, store.read());

        // clear also makes tickets taken before it stale, so a save still in flight cannot bring
        // the link back.
        long beforeClear = AccessStore.writeTicket();
        store.clear();
        assertNull(store.read());
        assertFalse(store.saveIfCurrent(source, beforeClear));
        try {
            // A link that is not an access link throws StoreException even with a valid ticket.
            store.saveIfCurrent("https://example.com/sub/x/", AccessStore.writeTicket());
            throw new AssertionError("saved a bad link");
        } catch (AccessStore.StoreException expected) {
        }

        // Flipping one bit of the last byte must make read fail instead of returning altered text.
        sealed[sealed.length - 1] ^= 1;
        Files.write(target.toPath(), sealed);
        try {
            store.read();
            throw new AssertionError("read a tampered file");
        } catch (AccessStore.StoreException expected) {
        }
    }

    @Test
    public void qrImportHandsOutOnlyAccessLinksAndOnlyOnce() throws Exception {
        BitMatrix other = new QRCodeWriter().encode("https://example.com/", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        // Row-major 200 by 200 ARGB: i%200 is x and i/200 is y, set bits black and the rest white
        // (-1).
        for (int i = 0; i < pixels.length; i++) pixels[i] = other.get(i % 200, i / 200) ? 0xFF000000 : -1;
        try {
            // A QR holding a foreign link still decodes, but is refused with the URL code.
            QrImport.decode(new RGBLuminanceSource(200, 200, pixels));
            throw new AssertionError("decoded a foreign link");
        } catch (SubscriptionException e) {
            assertEquals(SubscriptionException.Code.URL, e.code);
        }
        try {
            QrImport.offer("https://example.com/");
            throw new AssertionError("offered a foreign link");
        } catch (SubscriptionException expected) {
        }
        // Nothing was offered successfully, so the handoff is empty; a valid link is then handed
        // out once, and null after that.
        assertNull(QrImport.take());
        QrImport.offer(link('O'));
        assertEquals(link('O'), QrImport.take());
        assertNull(QrImport.take());
    }
}
