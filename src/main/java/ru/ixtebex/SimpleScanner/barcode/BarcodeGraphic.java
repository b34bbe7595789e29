/*
 * Draws one tracked barcode as a green outlined box with its tracking ID written under it. The
 * tracker sets the ID once and passes each new detection to updateItem. updateItem stores the
 * barcode in a volatile field and asks the overlay to redraw. draw, run from the overlay's onDraw
 * on the UI thread, draws nothing until a barcode has arrived.
 */
package ru.ixtebex.SimpleScanner.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import ru.ixtebex.SimpleScanner.ui.camera.GraphicOverlay;

/**
 * Draws a tracked barcode's box and its tracking ID on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private int mId;
    private Paint mRectPaint;
    private Paint mTextPaint;
    private volatile Barcode mBarcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        mRectPaint = new Paint();
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setTextSize(36.0f);
    }

    void setId(int id) {
        mId = id;
    }

    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read into a local once, so a concurrent updateItem cannot swap the barcode between the
        // null check and the drawing.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.set(translateX(rect.left), translateY(rect.top), translateX(rect.right), translateY(rect.bottom));
        // For the front camera translateX mirrors, which makes left larger than right; sort swaps
        // them back so the rectangle is not inverted.
        rect.sort();
        canvas.drawRect(rect, mRectPaint);
        // The text baseline sits one text size below the box's bottom edge.
        canvas.drawText("ID " + mId, rect.left, rect.bottom + mTextPaint.getTextSize(), mTextPaint);
    }
}
