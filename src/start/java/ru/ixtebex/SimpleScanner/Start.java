package ru.ixtebex.SimpleScanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start, not a test: Robolectric stands in for the phone, and this class does the host's part.
 * It grants the camera, adds a back camera, starts MainActivity as the launcher does, gives the
 * preview its surface, points the app at the scanner service on this machine (-Dport) and runs
 * the main looper for -Dseconds, then saves a PNG of the screen. The decoder module that finds
 * codes in camera frames is a device part this host lacks: each code in -Dscan (comma separated)
 * is shown as a user does, by tapping the link or scan button, and handed to the app's detector
 * processor the way the decoder hands it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static int nextBarcodeId = 1;

    @Test
    public void start() throws Exception {
        System.setProperty("scanner.url", "http://127.0.0.1:" + System.getProperty("port", "8099") + "/project12work/api/scanner/");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        surfaceCreated(activity);
        for (String code : System.getProperty("scan", "").split(",")) {
            if (code.isEmpty())
                continue;
            if (!code.startsWith("sklad_") && !code.startsWith("kassa_"))
                activity.findViewById(R.id.ibScanCode).performClick();
            else if (activity.findViewById(R.id.ibLinkPhone).getVisibility() == View.VISIBLE)
                activity.findViewById(R.id.ibLinkPhone).performClick();
            else
                activity.findViewById(R.id.ibLink).performClick();
            detect(activity, code);
            run(2000);
        }
        run(Long.parseLong(System.getProperty("seconds", "10")) * 1000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }

    /** Robolectric never creates the preview's surface: tells its callbacks that it exists. */
    static void surfaceCreated(MainActivity activity) {
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.cameraPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
    }

    /** Runs the main looper, with its clock, for this many real milliseconds. */
    static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Hands the barcodes of one frame (none: a frame without any) to the processor of MainActivity's detector, as the decoder does. */
    @SuppressWarnings("unchecked")
    static void detect(MainActivity activity, String... codes) throws Exception {
        Object detector = field(field(activity, MainActivity.class, "mCameraSource"),
                Class.forName("ru.ixtebex.SimpleScanner.ui.camera.CameraSource"), "mDetector");
        Detector.Processor<Barcode> processor = null;
        for (Field f : Detector.class.getDeclaredFields())
            if (f.getType() == Detector.Processor.class)
                processor = (Detector.Processor<Barcode>) field(detector, Detector.class, f.getName());
        SparseArray<Barcode> items = new SparseArray<>();
        for (String code : codes) {
            Barcode barcode = new Barcode();
            barcode.rawValue = code;
            barcode.displayValue = code;
            barcode.cornerPoints = new Point[] {new Point(40, 60), new Point(200, 60), new Point(200, 140), new Point(40, 140)};
            items.append(nextBarcodeId++, barcode);
        }
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
