/*
 * Reports whether a processed QR code was valid, with an error message.
 */
package com.torvilor.android.setupnew.flow;

public interface QRCodeProcessingCallback {
    void onQRCodeProcessed(boolean isValid, String errorMessage);
}
