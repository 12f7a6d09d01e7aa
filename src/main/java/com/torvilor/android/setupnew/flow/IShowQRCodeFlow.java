package com.torvilor.android.setupnew.flow;

import android.support.annotation.NonNull;

/**
 * Flows that show a QR code; the code is delivered through the callback, not returned.
 */
public interface IShowQRCodeFlow {

    /**
     * Requests the QR code to show.
     *
     * @param callback to get the result
     */
    void getQRCode(@NonNull QRCodeCallback callback);
}
