/*
 * The Builder fills in the request fields, start opens the camera through createCamera and begins
 * the preview, and stop and release undo that, touching the Camera only under mCameraLock.
 * createCamera picks the camera, the preview size, the fps range and the orientation, then
 * registers the reusable frame buffers. FrameCallback wraps each filled buffer as a Frame, runs
 * the detector on a single-thread executor and hands the buffer back afterwards. mPreviewSize and
 * mRotation are set when the camera opens and are used both by the frames and by the preview view.
 */
package ru.ixtebex.SimpleScanner.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens the camera, shows its preview on a surface and hands each preview frame to the detector
 * on a thread of its own. The requested size, fps, focus and flash mode are applied as closely as
 * the camera allows; a null mode leaves the camera's default.
 */
public class CameraSource {
    // preview frames in flight: the camera waits while both are with the detector
    private static final int BUFFER_COUNT = 2;

    private Context mContext;
    private Detector<?> mDetector;

    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private float mRequestedFps = 30.0f;
    /**
     * Applied in createCamera only if the camera lists it as supported; otherwise it is ignored
     * without error.
     */
    private String mFocusMode;
    private String mFlashMode;

    /**
     * Guards mCamera across start, stop, setFlashMode and the processing thread's buffer return.
     */
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    /**
     * Set by createCamera; null until the first start and kept after stop.
     */
    private Camera.Size mPreviewSize;
    /**
     * Frame rotation in quarter turns, 0 to 3, computed as angle / 90 in createCamera.
     */
    private int mRotation;
    /**
     * Rises with each frame and is never reset, so IDs keep climbing across restarts.
     */
    private int mFrameId;
    /**
     * A new executor on each start, shut down on stop; its one thread processes frames in arrival
     * order.
     */
    private ExecutorService mProcessingThread;

    /**
     * Mutates a single CameraSource made when the builder is created, so build returns that same
     * instance every time.
     */
    public static class Builder {
        private final CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            mCameraSource.mContext = context;
            mCameraSource.mDetector = detector;
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Opens the camera and starts its preview on the surface. Does nothing while it is running.
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return;
            }
            // If createCamera throws, mCamera stays null, so a later start tries again.
            mCamera = createCamera();
            // Created before startPreview so the first frame callback has an executor to post to.
            mProcessingThread = Executors.newSingleThreadExecutor();
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        }
    }

    /**
     * Stops the preview and closes the camera. It may be started again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            // Detaching the callback first stops new frames from being queued for a camera about
            // to be released.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            // Nulling under the lock is what makes pending frame tasks skip returning their
            // buffers.
            mCamera = null;
            // shutdown lets queued frames finish in the detector but takes no new tasks.
            mProcessingThread.shutdown();
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        // Unlike stop, this also ends the detector, so the source cannot be started usefully
        // afterwards.
        mDetector.release();
    }

    /**
     * Takes effect at once on an open camera, else when it opens.
     */
    public void setFlashMode(String mode) {
        // A mode the open camera does not list is still stored, and it is checked again against
        // the next camera's list when createCamera runs.
        synchronized (mCameraLock) {
            mFlashMode = mode;
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                if (supports(parameters.getSupportedFlashModes(), mode)) {
                    parameters.setFlashMode(mode);
                    mCamera.setParameters(parameters);
                }
            }
        }
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    private Camera createCamera() throws IOException {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = -1;
        // The loop stops as soon as a match is found, so the first camera with the requested
        // facing wins and cameraInfo still holds its data for the orientation code below.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId == -1; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mFacing) {
                cameraId = i;
            }
        }
        // No camera has that facing: start fails and the source stays closed.
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        // the supported size and fps range nearest to the requested ones
        mPreviewSize = parameters.getSupportedPreviewSizes().get(0);
        // The distance is the width gap plus the height gap. For the default 1024×768 request,
        // 1280×720 scores 256+48=304 and 960×720 scores 64+48=112, so 960×720 wins. Ties keep the
        // earlier size, because only a strictly smaller score replaces it.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (Math.abs(size.width - mRequestedPreviewWidth) + Math.abs(size.height - mRequestedPreviewHeight)
                    < Math.abs(mPreviewSize.width - mRequestedPreviewWidth) + Math.abs(mPreviewSize.height - mRequestedPreviewHeight)) {
                mPreviewSize = size;
            }
        }
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        // The camera reports fps ranges scaled by 1000, so 30 fps becomes 30000.
        int fps = (int) (mRequestedFps * 1000.0f);
        int[] fpsRange = null;
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        // Each range is scored by the distance of both ends from the target. For 30000,
        // [15000,30000] scores 15000 and [30000,30000] scores 0, so the fixed range wins. A null
        // list leaves the camera's default range in place.
        for (int i = 0; fpsRanges != null && i < fpsRanges.size(); i++) {
            int[] range = fpsRanges.get(i);
            if (fpsRange == null || Math.abs(fps - range[0]) + Math.abs(fps - range[1])
                    < Math.abs(fps - fpsRange[0]) + Math.abs(fps - fpsRange[1])) {
                fpsRange = range;
            }
        }
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // NV21 is the format FrameCallback declares for the frames and the format the buffer size
        // below is computed from.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // turns the preview and the frames upright for the display's rotation
        int degrees = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        int angle;
        // Back camera with orientation 90 on a display rotated 90 gives (90 - 90 + 360) % 360 = 0,
        // where the +360 keeps the result non-negative. Front camera with orientation 270 at
        // rotation 0 gives angle 270 and a display orientation of 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - angle) % 360);
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(angle);
        }
        mRotation = angle / 90;

        if (supports(parameters.getSupportedFocusModes(), mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        if (supports(parameters.getSupportedFlashModes(), mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        camera.setParameters(parameters);

        // With a buffered callback, frames arrive only while a buffer is queued, so FrameCallback
        // must return each one.
        camera.setPreviewCallbackWithBuffer(new FrameCallback());
        // NV21 uses 12 bits per pixel, so a 1024×768 preview needs 1024*768*12/8 = 1,179,648 bytes
        // per buffer.
        int bufferSize = mPreviewSize.width * mPreviewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        return camera;
    }

    /**
     * A null mode, or a null list from a camera without that feature, both count as unsupported,
     * so nothing is set.
     */
    private static boolean supports(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }

    /**
     * Hands each preview frame to the detector off the UI thread, then gives its buffer back to
     * the camera.
     */
    private class FrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            // The byte array is wrapped, not copied, so it must not go back to the camera until
            // the detector has finished with the frame.
            final Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), mPreviewSize.width, mPreviewSize.height, ImageFormat.NV21)
                    .setId(mFrameId++)
                    .setTimestampMillis(SystemClock.elapsedRealtime())
                    .setRotation(mRotation)
                    .build();
            mProcessingThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mDetector.receiveFrame(frame);
                    } finally {
                        // a released camera takes no buffers
                        synchronized (mCameraLock) {
                            // Compares against the camera that produced the frame. After a stop
                            // and restart, mCamera is a new object, so the old buffer is dropped
                            // rather than given to the new camera.
                            if (mCamera == camera) {
                                camera.addCallbackBuffer(data);
                            }
                        }
                    }
                }
            });
        }
    }
}
