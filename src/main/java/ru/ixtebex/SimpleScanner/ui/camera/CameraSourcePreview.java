/*
 * Starts the camera source only once two things have happened, the caller's start request and the
 * SurfaceView's surface creation; whichever comes second triggers the start through startIfReady.
 * Once running, it passes the preview size, turned to match the screen orientation, and the camera
 * facing to the overlay so graphics scale correctly. stop clears the request and the overlay's
 * graphics; release also frees the source's detector and forgets the source.
 */
package ru.ixtebex.SimpleScanner.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView, with the overlay of the layout over it. The camera
 * source starts once both a start is requested and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private SurfaceView mSurfaceView;
    /**
     * Cleared after a successful start, so a later surface re-creation does not restart the camera
     * unless start is called again.
     */
    private boolean mStartRequested = false;
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * Throws the camera source's IOException only when the surface already exists; otherwise the
     * start is deferred, and any failure is then only logged from surfaceCreated.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
        // no frames come while stopped: drop the boxes of the last one
        if (mOverlay != null) {
            mOverlay.clear();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            // If start throws, mStartRequested stays true, so the next surfaceCreated tries again.
            mCameraSource.start(mSurfaceView.getHolder());
            Camera.Size size = mCameraSource.getPreviewSize();
            // A 1024×768 preview is reported to the overlay as 768 wide by 1024 tall on a portrait
            // screen, and as 1024 by 768 in landscape.
            int min = Math.min(size.width, size.height);
            int max = Math.max(size.width, size.height);
            // the detector sees the frames upright, so a portrait screen gets them tall
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
            } else {
                mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
            }
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Does not stop the camera; it only holds back a deferred start until a new surface
            // exists.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each child, the SurfaceView included, fills the whole view whatever the preview's aspect
        // ratio.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
