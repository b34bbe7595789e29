/*
 * Each test gets a fresh in-process HTTP server that stands in for the scanner service. It records
 * every JSON body it receives and answers with a reply the test picks per method. The server's
 * address goes to the app through the scanner.url system property before MainActivity is built.
 * The app's timer sends real requests to that server while the test runs the main looper with
 * Start.run and polls with waitFor, so assertions about sent codes wait for real round trips.
 * Barcodes enter through Start.detect, which feeds the app's detector processor directly.
 */
package ru.ixtebex.SimpleScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.ixtebex.SimpleScanner.ui.camera.CameraSource;
import ru.ixtebex.SimpleScanner.ui.camera.GraphicOverlay;

/**
 * What the app does, run through MainActivity against a scanner service in the test whose
 * replies each test chooses; then the rules that it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The default success reply; the app marks a code sent when it gets this.
     */
    private static final String OK = "{\"statusCode\":100}";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    /** request bodies, in the order they came */
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** reply body by request method; status 100 for the others */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between steps.
     */
    private volatile int httpCode = 200;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // a path of its own, so that the timers of earlier tests' activities never reach it
        String path = "/" + System.nanoTime() + "/";
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A GET carries no body and gets a plain reply that the HTTP request test checks;
            // other requests default to OK.
            byte[] reply = exchange.getRequestMethod().equals("GET") ? "got".getBytes() : OK.getBytes();
            // Empty bodies are not recorded, so requests holds only JSON calls.
            if (!body.isEmpty()) {
                try {
                    JSONObject request = new JSONObject(body);
                    requests.add(request);
                    // A reply set for the request's method overrides OK; a body without a method
                    // field throws and fails the exchange.
                    reply = replies.getOrDefault(request.getString("method"), OK).getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            // A length of -1 tells the server that no body follows, which covers the empty reply
            // the request test sets. The status always comes from httpCode, whatever the body
            // says.
            exchange.sendResponseHeaders(httpCode, reply.length == 0 ? -1 : reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Set before each activity is built so the app talks to this test's server.
        System.setProperty("scanner.url", url);
        // The granted camera and the added back camera let MainActivity build its camera source.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void storeToken(String token) {
        // commit writes synchronously, so the next activity built reads the token. The file name
        // is the one Activity.getPreferences uses for MainActivity, as the later getPreferences
        // assertions rely on.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("tokenDevice", token).commit();
    }

    private static MainActivity start() {
        // setup drives create, start and resume, so the returned activity is already resumed.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Start.run(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static BarCodeAdapter list(MainActivity activity, int id) {
        return (BarCodeAdapter) ((RecyclerView) activity.findViewById(id)).getAdapter();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the private camera through reflection; it is null while the camera source is stopped
     * or not yet started.
     */
    private static Camera camera(MainActivity activity) throws Exception {
        return (Camera) Start.field(Start.field(activity, MainActivity.class, "mCameraSource"), CameraSource.class, "mCamera");
    }

    private static String error(int status) {
        // A reply whose statusCode marks a failure, with the text the app shows as a warning row.
        return "{\"statusCode\":" + status + ",\"errorText\":\"Ошибка " + status + "\"}";
    }

    @Test
    public void startShowsLinkOrScanScreenAndEndsWhenCameraRefused() {
        MainActivity activity = start();
        assertTrue(shown(activity, R.id.ibLinkPhone));
        assertFalse(shown(activity, R.id.ibBackButton));
        assertFalse(shown(activity, R.id.ibScanCode));

        storeToken("sklad_1");
        activity = start();
        assertTrue(shown(activity, R.id.ibScanCode));
        assertTrue(shown(activity, R.id.llLastCode));
        assertFalse(shown(activity, R.id.ibLinkPhone));

        // With the camera refused, the activity requests the permission instead of starting a
        // camera source.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity = start();
        // with no camera source yet, the screens and the torch buttons still switch
        for (int id : new int[] {R.id.ibScanCode, R.id.ibLightOnButton, R.id.ibLightOffButton, R.id.ibLink, R.id.ibListBarcodes, R.id.ibBackButton})
            activity.findViewById(id).performClick();
        assertTrue(shown(activity, R.id.ibScanCode));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers a denial as the system would; the activity answers with a dialog whose positive
        // button finishes it.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_camera_permission), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the click run before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkCodeIsSentAndStored() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.ibLinkPhone).performClick();
        assertEquals("наведите на QR код в сервисе", text(activity, R.id.tvScanCaption));

        // A failing connect reply is shown as the app's own link failure warning, not as the
        // server's text.
        replies.put("connect", error(505));
        Start.detect(activity, "kassa_old");
        waitFor(() -> list(activity, R.id.rvWarnings).getItemCount() == 1);
        assertEquals("Ошибка при выполнении привязки", list(activity, R.id.rvWarnings).getItem(0).getBarcode());

        replies.remove("connect");
        // A code starting with sklad_ is taken as a link token. It is sent with method connect
        // and, once acknowledged, stored, and the scan screen is shown.
        Start.detect(activity, "sklad_1");
        waitFor(() -> shown(activity, R.id.ibScanCode));
        assertEquals("sklad_1", requests.get(requests.size() - 1).getString("token_device"));
        assertEquals("connect", requests.get(requests.size() - 1).getString("method"));
        assertEquals("Получен токен привязки", list(activity, R.id.rvWarnings).getItem(0).getBarcode());
        assertEquals("sklad_1", activity.getPreferences(Context.MODE_PRIVATE).getString("tokenDevice", ""));

        activity.findViewById(R.id.ibLink).performClick();
        // On the link screen a plain product code is rejected with a toast and never added to the
        // list.
        Start.detect(activity, "4601234567890");
        assertTrue(ShadowToast.showedCustomToast("Не верный формат штрихкода.", R.id.textMessage));
        assertEquals(0, list(activity, R.id.rvCodes).getItemCount());
    }

    @Test
    public void scannedCodesAreSentInOrderAndErrorsHandled() throws Exception {
        storeToken("sklad_1");
        MainActivity activity = start();
        BarCodeAdapter codes = list(activity, R.id.rvCodes);
        BarCodeAdapter warnings = list(activity, R.id.rvWarnings);
        EditText etBarcode = activity.findViewById(R.id.etBarcode);
        // Status 500 keeps every send failing, so both codes stay queued.
        httpCode = 500;
        activity.findViewById(R.id.ibScanCode).performClick();
        assertEquals("наведите на штрихкод", text(activity, R.id.tvScanCaption));
        Start.detect(activity, "111");
        // Each detection ends scanning and returns to the idle screen, which is why the scan
        // button is pressed again before the second code.
        activity.findViewById(R.id.ibScanCode).performClick();
        Start.detect(activity, "222");
        // The oldest pending code is item 0, and the text field shows the newest one.
        assertEquals(2, codes.getUnsentItemCount());
        assertEquals("111", codes.getItem(0).getBarcode());
        assertEquals("222", etBarcode.getText().toString());
        assertTrue(shown(activity, R.id.ibScanCode));

        httpCode = 200;
        // Once the server answers 200, the timer drains the queue. Retries during the failures
        // recorded repeats, hence distinct, but the first occurrences keep scan order.
        waitFor(() -> codes.getUnsentItemCount() == 0);
        assertEquals(List.of("111", "222"), requests.stream().map(r -> r.optString("barcode")).distinct().collect(Collectors.toList()));
        assertEquals("sklad_1", requests.get(requests.size() - 1).getString("token_device"));
        assertTrue(codes.getItem(0).getSended() && codes.getItem(1).getSended());
        assertEquals(ContextCompat.getColor(activity, R.color.appGreen), etBarcode.getCurrentTextColor());

        // A failing statusCode in the body, under HTTP 200, marks the code as an error and adds
        // the server's text as a warning.
        replies.put("code", error(500));
        Start.detect(activity, "333");
        waitFor(() -> warnings.getItemCount() == 1);
        // Item 0 is 333, because processed codes are listed newest first.
        assertTrue(codes.getItem(0).getError());
        assertEquals("Ошибка 500", warnings.getItem(0).getBarcode());
        assertEquals(ContextCompat.getColor(activity, R.color.appRed), etBarcode.getCurrentTextColor());

        // This status leaves the code pending and adds one warning; the extra 2.5 s shows that
        // retries add no further warnings.
        replies.put("code", error(604));
        Start.detect(activity, "444");
        waitFor(() -> warnings.getItemCount() == 2);
        Start.run(2500);
        assertEquals(2, warnings.getItemCount());
        assertTrue(warnings.getItem(0).getWarning());
        assertEquals(1, codes.getUnsentItemCount());
        assertTrue(ShadowToast.showedCustomToast("Штрихкод ожидает отправки. В базе находится несчитанный штрихкод.", R.id.textMessage));

        // This status on the still-pending 444 unlinks the device: the token is cleared and the
        // link screen shown.
        replies.put("code", error(506));
        waitFor(() -> shown(activity, R.id.ibLinkPhone));
        assertFalse(shown(activity, R.id.ibBackButton));
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("tokenDevice", "x"));
    }

    @Test
    public void trashUndoesTheLastPendingCode() throws Exception {
        storeToken("sklad_1");
        MainActivity activity = start();
        // With nothing pending, trash only explains that it cannot act.
        activity.findViewById(R.id.ibTrash).performClick();
        assertTrue(ShadowToast.showedCustomToast("Все коды отправлены, данное действие не возможно.", R.id.textMessage));

        httpCode = 500;
        Start.detect(activity, "111");
        // Trash on a pending code sends clear. While the server fails, the code stays pending; it
        // is removed only after clear succeeds.
        activity.findViewById(R.id.ibTrash).performClick();
        Start.run(1500);
        assertEquals(1, list(activity, R.id.rvCodes).getUnsentItemCount());
        httpCode = 200;
        waitFor(() -> list(activity, R.id.rvCodes).getItemCount() == 0);
        assertEquals("clear", requests.get(requests.size() - 1).getString("method"));
        assertEquals("", text(activity, R.id.etBarcode));
        // The removal is also written to the saved barcodes preference.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getString("barcodes", "").contains("111"));
    }

    @Test
    public void listsShowRowsColouredByState() throws Exception {
        storeToken("sklad_1");
        MainActivity activity = start();
        Start.detect(activity, "111");
        waitFor(() -> list(activity, R.id.rvCodes).getUnsentItemCount() == 0);
        replies.put("code", error(500));
        Start.detect(activity, "222");
        waitFor(() -> list(activity, R.id.rvCodes).getUnsentItemCount() == 0);
        replies.put("code", error(604));
        Start.detect(activity, "333");
        // Two warnings, one from the error and one from the yellow status, with 333 still pending.
        waitFor(() -> list(activity, R.id.rvWarnings).getItemCount() == 2);

        activity.findViewById(R.id.ibListBarcodes).performClick();
        assertTrue(shown(activity, R.id.rvCodes));
        assertFalse(shown(activity, R.id.rvWarnings));
        // A short run lets the RecyclerView lay out its rows before they are read as children.
        Start.run(100);
        RecyclerView rvCodes = activity.findViewById(R.id.rvCodes);
        // Pending rows keep the plain background, errors are red and sent codes green.
        assertRow(rvCodes, 0, "333", R.color.backGround);
        assertRow(rvCodes, 1, "222", R.color.backRed);
        assertRow(rvCodes, 2, "111", R.color.backGreen);
        assertTrue(((TextView) rvCodes.getChildAt(0).findViewById(R.id.tvDate)).getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));

        activity.findViewById(R.id.ibWarn).performClick();
        assertTrue(shown(activity, R.id.rvWarnings));
        assertFalse(shown(activity, R.id.rvCodes));
        Start.run(100);
        // Warnings are listed newest first.
        assertRow(activity.findViewById(R.id.rvWarnings), 0, "Ошибка 604", R.color.backYellow);
        assertRow(activity.findViewById(R.id.rvWarnings), 1, "Ошибка 500", R.color.backRed);
    }

    /**
     * Reads the child at that index, which matches the adapter position only while every row is
     * laid out and none has scrolled away.
     */
    private static void assertRow(RecyclerView list, int position, String code, int colour) {
        View row = list.getChildAt(position);
        assertEquals(code, ((TextView) row.findViewById(R.id.tvBarCode)).getText().toString());
        assertEquals(ContextCompat.getColor(list.getContext(), colour), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void torchButtonsSwitchTheFlash() throws Exception {
        // Flash modes must be listed as supported or setFlashMode ignores them, so they are set
        // before the app opens its camera.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        storeToken("sklad_1");
        MainActivity activity = start();
        // The surface must exist for the camera to start. The list screen then stops the camera
        // and the scan screen starts it again.
        Start.surfaceCreated(activity);
        activity.findViewById(R.id.ibListBarcodes).performClick();
        assertNull(camera(activity));
        activity.findViewById(R.id.ibScanCode).performClick();
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        activity.findViewById(R.id.ibLightOnButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertTrue(shown(activity, R.id.ibLightOffButton));
        assertFalse(shown(activity, R.id.ibLightOnButton));
        activity.findViewById(R.id.ibLightOffButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertTrue(shown(activity, R.id.ibLightOnButton));
    }

    @Test
    public void backReturnsToIdleScreenAndTwiceLeaves() {
        storeToken("sklad_1");
        MainActivity activity = start();
        activity.findViewById(R.id.ibListBarcodes).performClick();
        // Back from the list returns to the idle scan screen instead of leaving.
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.ibScanCode));
        assertFalse(shown(activity, R.id.llTables));

        activity.onBackPressed();
        assertTrue(ShadowToast.showedCustomToast("Для выхода нажмите назад ещё раз.", R.id.textMessage));
        // Four seconds outlasts the double-back window, so the next back only warns again and the
        // one after it leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stateSurvivesRestart() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.ibLinkPhone).performClick();
        Start.detect(activity, "sklad_1");
        waitFor(() -> shown(activity, R.id.ibScanCode));
        httpCode = 500;
        activity.findViewById(R.id.ibScanCode).performClick();
        Start.detect(activity, "111");

        MainActivity restarted = start();
        assertTrue(shown(restarted, R.id.ibScanCode));
        assertEquals(1, list(restarted, R.id.rvCodes).getUnsentItemCount());
        assertEquals("111", list(restarted, R.id.rvCodes).getItem(0).getBarcode());
        assertEquals("Получен токен привязки", list(restarted, R.id.rvWarnings).getItem(0).getBarcode());
    }

    /**
     * Counts only pixels exactly equal to Color.GREEN, the colour BarcodeGraphic draws in, so
     * blended edge pixels are left out.
     */
    private static int greenPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int green = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                green += bitmap.getPixel(x, y) == Color.GREEN ? 1 : 0;
        return green;
    }

    @Test
    public void cameraFollowsTheActivityLifeAndOverlayDrawsTrackedCodes() throws Exception {
        httpCode = 500;
        // The sticky low-storage broadcast makes the activity warn with a toast when it is
        // created.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(app.getString(R.string.low_storage_error), ShadowToast.getTextOfLatestToast());
        Dialog playServices = ShadowDialog.getLatestDialog();
        assertTrue(playServices != null && playServices.isShowing());

        Start.surfaceCreated(activity);
        Camera camera = camera(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One NV21 frame at 12 bits per pixel, hence width*height*3/2 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // The buffers createCamera queued plus the one FrameCallback returns after the detector
        // runs make three.
        waitFor(() -> shadowOf(camera).getAddedCallbackBuffers().size() == 3);

        activity.findViewById(R.id.ibLinkPhone).performClick();
        Start.run(100);
        GraphicOverlay<?> overlay = activity.findViewById(R.id.graphicOverlay);
        // Start.detect's corner points span 160×80 preview units, which covers well over 100 green
        // pixels once scaled.
        Start.detect(activity, "kassa_1");
        assertTrue(greenPixels(overlay) > 100);
        // A frame with no barcodes makes the tracker's onMissing remove its graphic, so nothing
        // green remains.
        Start.detect(activity);
        assertEquals(0, greenPixels(overlay));

        // Pausing releases the camera, and resuming opens a new one, hence camera(activity) is
        // read again.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        // the link request repeats each second until the activity is destroyed
        waitFor(() -> !requests.isEmpty());
        // After destroy, 500 ms lets any in-flight request land; the count must then stay flat for
        // 2.5 s.
        controller.pause().stop().destroy();
        Start.run(500);
        int sent = requests.size();
        Start.run(2500);
        assertEquals(sent, requests.size());
    }

    /** the rows in display order: barcode, then s(ent), e(rror) or w(arning) */
    private static String rows(BarCodeAdapter adapter) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            BarCodeItem item = adapter.getItem(i);
            rows.append(' ').append(item.getBarcode()).append(item.getSended() ? "s" : "")
                    .append(item.getError() ? "e" : "").append(item.getWarning() ? "w" : "");
        }
        return rows.toString().trim();
    }

    @Test
    public void adapterKeepsPendingFirstMovesDeletesAndRoundTrips() throws JSONException {
        BarCodeAdapter adapter = new BarCodeAdapter(app, new ArrayList<>(), new ArrayList<>());
        // Each barcodeSended, barcodeError or barcodeWarning call resolves the oldest pending
        // code, so 1 becomes sent, 2 an error and 3 a warning. Processed rows follow the pending
        // ones, newest first.
        for (String code : new String[] {"1", "2", "3", "4", "5"})
            adapter.addItem("17.12.2026 10:00:0" + code, code);
        adapter.barcodeSended();
        adapter.barcodeError();
        adapter.barcodeWarning();
        assertEquals("4 5 3w 2e 1s", rows(adapter));
        assertEquals(2, adapter.getUnsentItemCount());
        // The stored caption is split at the space into a date part and a time part.
        assertEquals("17.12.2026", adapter.getItem(0).getDate());
        assertEquals("10:00:04", adapter.getItem(0).getTime());

        BarCodeAdapter restored = new BarCodeAdapter(app, new ArrayList<>(), new ArrayList<>());
        restored.setJSONString(adapter.getJSONString());
        assertEquals("4 5 3w 2e 1s", rows(restored));
        // setJSONString appends to the existing rows rather than replacing them, so the sent 6
        // lands after the others.
        restored.setJSONString("{\"prepared\":[],\"sended\":[{\"mBarcode\":\"6\",\"mCaption\":\"a b\",\"mSended\":true,\"mError\":false}]}");
        assertEquals("4 5 3w 2e 1s 6s", rows(restored));

        // Two deleteLast calls take out both pending codes and leave the processed rows untouched.
        adapter.deleteLast();
        adapter.deleteLast();
        assertEquals("3w 2e 1s", rows(adapter));
        adapter.barcodeSended();
        adapter.deleteLast();
        assertEquals("2e 1s", rows(adapter));
    }

    @Test
    public void timerWaitsItsDelayAndSendsLinkThenClearThenCode() throws Exception {
        MainActivity activity = start();
        BarCodeAdapter adapter = new BarCodeAdapter(activity, new ArrayList<>(), new ArrayList<>());
        AsyncTimerTask task = new AsyncTimerTask(activity, adapter, "sklad_1");
        // A run with nothing queued and no flags sends nothing, as the final count of three
        // confirms.
        task.run();
        adapter.addItem("17.12.2026 10:00:00", "111");
        task.SetSendLink(true);
        task.SetClearList(true);
        // Four runs follow, with the link flag set for two of them, yet only three requests come:
        // one run is spent on the delay, then link, clear and code go in that order.
        task.SetDelay(1);
        task.run();
        task.run();
        task.SetSendLink(false);
        task.run();
        task.SetClearList(false);
        task.run();
        // The requests go out asynchronously, hence waitFor and the extra run to catch any stray
        // one.
        waitFor(() -> requests.size() == 3);
        Start.run(500);
        assertEquals(List.of("connect", "clear", "code"), requests.stream().map(r -> r.optString("method")).collect(Collectors.toList()));
        assertEquals("111", requests.get(2).getString("barcode"));
        assertEquals("sklad_1", requests.get(2).getString("token_device"));
    }

    @Test
    public void httpRequestPostsBodiesAndAcceptsOnlyItsCodes() {
        EgHttpRequest request = new EgHttpRequest();
        // A non-empty body is sent as a POST and an empty one as a GET.
        assertTrue(request.DoRequest(url, "{\"method\":\"code\"}"));
        assertEquals("POST", request.strMethod);
        assertEquals(OK, request.strResponce);
        assertTrue(request.DoRequest(url, ""));
        assertEquals("GET", request.strMethod);
        assertEquals("got", request.strResponce);

        // 403 and 401 still count as success with the body read, while 500 fails and iResponce
        // keeps the status.
        httpCode = 403;
        assertTrue(request.DoRequest(url, "{\"method\":\"code\"}"));
        assertEquals(OK, request.strResponce);
        // An empty reply, sent with no body, leaves strResponce empty.
        replies.put("code", "");
        assertTrue(request.DoRequest(url, "{\"method\":\"code\"}"));
        assertEquals("", request.strResponce);
        httpCode = 401;
        assertTrue(request.DoRequest(url, "{\"method\":\"code\"}"));
        httpCode = 500;
        assertFalse(request.DoRequest(url, "{\"method\":\"code\"}"));
        assertEquals(500, request.iResponce);
        // With the server gone the connection fails and iResponce is 0.
        server.stop(0);
        assertFalse(request.DoRequest(url, "{\"method\":\"code\"}"));
        assertEquals(0, request.iResponce);
    }
}
