/*
 * Graphics are kept in a set guarded by mLock; add, remove, clear and setCameraInfo take the lock
 * from any thread and then post a redraw. onDraw, on the UI thread, takes the same lock,
 * recomputes the scale factors from the view size and the preview size, and draws each graphic.
 * Each graphic's translateX and translateY read those factors. Graphics are drawn in no set order,
 * since they sit in a HashSet.
 */
package ru.ixtebex.SimpleScanner.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Draws graphics over the camera preview. Graphics give their positions in preview coordinates,
 * which the overlay scales to its own size (and mirrors for the front camera). Graphics may be
 * added and removed from the detector's thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object mLock = new Object();
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * These stay at 1 until a nonzero preview size arrives, so graphics drawn before then use raw
     * preview coordinates.
     */
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Adding a graphic that is already present, as the tracker does on every update, keeps a
     * single copy.
     */
    private Set<T> mGraphics = new HashSet<>();

    public static abstract class Graphic {
        private GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * A view 1080 wide with a preview 768 wide gives a factor of 1.40625, so x = 100 maps to
         * 140.625, or to 1080 - 140.625 = 939.375 for the front camera.
         */
        public float translateX(float x) {
            float scaled = x * mOverlay.mWidthScaleFactor;
            if (mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return mOverlay.getWidth() - scaled;
            }
            return scaled;
        }

        public float translateY(float y) {
            return y * mOverlay.mHeightScaleFactor;
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            // A zero preview dimension, before setCameraInfo, keeps the previous factors rather
            // than dividing by zero.
            if ((mPreviewWidth != 0) && (mPreviewHeight != 0)) {
                mWidthScaleFactor = (float) getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / (float) mPreviewHeight;
            }
            // Iterating under the lock keeps the detector thread from changing the set in the
            // middle of a draw.
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
