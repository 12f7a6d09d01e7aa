/*
 * Receives generated QR code bitmaps; shown implementers send an empty list on failure.
 */
package com.torvilor.android.setupnew.flow;

import android.graphics.Bitmap;

import java.util.List;

public interface QRCodeCallback {
    void onQRCodeReady(List<Bitmap> bitmaps);
}
