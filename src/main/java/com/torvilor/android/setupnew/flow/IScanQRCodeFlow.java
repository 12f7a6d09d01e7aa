package com.torvilor.android.setupnew.flow;

import android.support.annotation.NonNull;

/**
 * Flows that accept a scanned QR code; the outcome returns through the callback.
 */
public interface IScanQRCodeFlow {

    /**
     * Send a qrcode value to flow.
     *
     * @param qrCode the qrcode value.
     * @param callback to get result of processing.
     */
    void onQRCodeScanned(@NonNull String qrCode, @NonNull QRCodeProcessingCallback callback);
}
