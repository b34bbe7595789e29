/*
 * Supplies the multi-barcode processor with one tracker per newly detected barcode. Each tracker
 * gets a fresh graphic bound to the shared overlay and receives the stored context, which it
 * requires to implement the barcode listener or it throws.
 */
package ru.ixtebex.SimpleScanner.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import ru.ixtebex.SimpleScanner.ui.camera.GraphicOverlay;

/**
 * Makes a tracker, with its graphic on the overlay, for each barcode that the detector finds.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private Context mContext;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> graphicOverlay, Context context) {
        mGraphicOverlay = graphicOverlay;
        mContext = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic, mContext);
    }
}
