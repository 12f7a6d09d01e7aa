/*
 * Shows a QR code that encodes the device's Wi-Fi access point SSID and pre-shared key, so another
 * device can scan it and join. The code is built only when the access point is on and its
 * configuration can be read. Otherwise the screen shows a message asking the user to turn the
 * access point on. While QRCodeGenerator works, a progress spinner stands in for the image. The
 * single-bitmap success callback swaps the spinner for the finished code, and the fail callback
 * hides both.
 */
package com.torvilor.android.activity;

import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsee.Appsee;
import com.torvilor.android.R;
import com.torvilor.android.network.WiFiManager;
import com.torvilor.android.utils.QRCodeGenerator;
import com.torvilor.android.utils.RequestPermissionsActivity;

public class CustomQRCodeActivity extends RequestPermissionsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_qrcode);

        boolean isAPOn = WiFiManager.isApOn();
        WifiConfiguration wifiAPConfiguration = WiFiManager.getWiFiAPConfiguration();

        TextView textView = (TextView) findViewById(R.id.custom_qrcode_textview);
        // Both conditions are required. An access point that is on but has no readable
        // configuration still gets the error text.
        if (wifiAPConfiguration != null && isAPOn) {
            textView.setText("Scan QR code with your BBC.");
            final ImageView imageQRCode = ((ImageView) findViewById(R.id.qrimage));
            // The image will carry the network key, so it is masked from Appsee session capture
            // before any bitmap is set.
            Appsee.markViewAsSensitive(imageQRCode);
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.qr_progressbar);
            // The spinner shows and the image stays hidden until one of the callbacks below
            // reports a result.
            progressBar.setVisibility(View.VISIBLE);
            imageQRCode.setVisibility(View.INVISIBLE);
            QRCodeGenerator.generateWiFiQRCode(wifiAPConfiguration.SSID, wifiAPConfiguration.preSharedKey, new QRCodeGenerator.QRCodeGeneratorCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                    imageQRCode.setVisibility(View.VISIBLE);
                    imageQRCode.setImageBitmap(bitmap);
                }

                @Override
                public void onSuccess(Bitmap[] bitmaps) {

                }

                @Override
                public void onFail() {
                    // On failure the spinner disappears but no error text replaces the scan
                    // prompt, so the screen is left with the prompt and no image.
                    progressBar.setVisibility(View.GONE);
                    imageQRCode.setVisibility(View.INVISIBLE);
                }

            });
        }
        else {
            textView.setText("WiFi Access Point is either not found or disabled. Turn it on first and revisit that page.");
        }
    }
}
