/*
 * Base for device flows that show a Wi-Fi QR code. The network name and password are stored
 * through setters and read when getQRCode runs, and each generator outcome is turned into a list
 * for the caller. Subclasses may swap in another password page fragment.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.fragments.SetupNewBaseFragment;
import com.torvilor.android.setupnew.fragments.SetupWiFiPasswordFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.QRCodeGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public abstract class SetupWiFiDeviceFlow extends DeviceDiscoverySetupFlow implements IShowQRCodeFlow {

    /**
     * Both values stay null until their setters run. getQRCode reads them at call time, so set
     * them before asking for the code.
     */
    private String ssid;

    private String password;

    public SetupWiFiDeviceFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler) {
        super(resources, setupSessionModel, setupFlowHandler);
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void getQRCode(@NonNull final QRCodeCallback callback) {
        QRCodeGenerator.generateWiFiQRCode(ssid, password, new QRCodeGenerator.QRCodeGeneratorCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                callback.onQRCodeReady(Collections.singletonList(bitmap));
            }

            @Override
            public void onSuccess(Bitmap[] bitmaps) {
                // Several codes arrive as an array and are passed on as a fixed-size list view
                // over that array.
                callback.onQRCodeReady(Arrays.asList(bitmaps));
            }

            @Override
            public void onFail() {
                // On failure the error is logged and the callback receives an empty list.
                Log.e(SetupWiFiDeviceFlow.class.getSimpleName(), "Failed to create QR codes");
                callback.onQRCodeReady(new ArrayList<Bitmap>());
            }
        });
    }

    /**
     * Default password page; override to use another fragment.
     */
    public Class<? extends SetupNewBaseFragment> getWiFiPasswordFragment() {
        return SetupWiFiPasswordFragment.class;
    }
}
