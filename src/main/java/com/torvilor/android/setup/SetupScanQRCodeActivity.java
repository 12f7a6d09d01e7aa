/*
 * Shows a help web page above a camera barcode scanner and turns a scanned QR code into the
 * pairing data for the next setup step. onCreate resolves the page URL, loads it with the app
 * language header, and once camera permission is granted starts continuous decoding into callback;
 * onResume and onPause resume and pause the camera. callback parses the text in one of three
 * layouts: the lights layout fills a new lightDiscovered, while the comma and ampersand bridge
 * layouts store a key and serial number in BLEUtils. Each success stops decoding and opens the
 * next page chosen from SetupInformational's static page and type, and text that matches no layout
 * is ignored so scanning continues. onBackPressed resets the static page type when leaving outside
 * the lights flow.
 */
package com.torvilor.android.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.torvilor.android.R;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.tip.TIPHelper;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.RequestPermissionsActivity;
import com.torvilor.android.widget.ArloTextView;

import java.util.HashMap;
import java.util.List;

public class SetupScanQRCodeActivity extends SetupBase {
    public static final String TAG = SetupScanQRCodeActivity.class.getName();
    private CompoundBarcodeView barcodeView;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, R.string.system_setup_lte_title_scan_qr_code_single_page,
                R.layout.activity_setup_scan_qr_code, null, new SetupField[0]);
    }

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitleCentered(getActionBar(), getString(R.string.system_setup_lte_title_scan_qr_code_single_page));
        String setupUrl = getIntent().getStringExtra("com.torvilor.android.SETUP_URL");
        // On the lights how-to page, the URL passed in the intent is replaced by the device
        // support entry's qrHowTo URL.
        if (SetupInformational.currentPage == SetupInformational.SetupPages.arloLights_qr_how_to) {
            setupUrl = DeviceSupport.getInstance().getDeviceByDeviceType("lights").getUrl("qrHowTo");
        }

        webView = findViewById(R.id.webviewInformational);
        if (setupUrl != null && !setupUrl.isEmpty() && !setupUrl.contains("http://") && !setupUrl.contains("https://")) {
            setupUrl = DeviceSupport.getInstance().getBaseUrl() + setupUrl;
        }
        Log.d(TAG, "Scan QR Code Web Page URL - " + setupUrl);
        HashMap<String, String> headers = new HashMap<String, String>();
        // The header asks the server for the page in the app's current language rather than the
        // WebView default.
        headers.put("Accept-Language", LocaleChangeReceiver.getLanguage());
        webView.loadUrl(setupUrl, headers);

        // scanning starts once the camera permission is granted
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        // The runnable runs only once camera permission is granted; it then requests location
        // permission and starts decoding, while a denial just logs and leaves the scanner idle.
        checkPermissionsAndRun(getString(R.string.system_setup_bridge_scan_qr_code_permissions_text), new Runnable() {
            @Override
            public void run() {
                checkAndDisplayLocationPermission();
                barcodeView.decodeContinuous(callback);
            }
        }, new RequestPermissionsActivity.OnPermissionDeniedListener() {
            @Override
            public void onPermissionDenied() {
                Log.d(TAG, "APD - User denied permission for camera preventing scanning of QR-Code");
            }
        }, "android.permission.CAMERA");
        ((ArloTextView) findViewById(R.id.footer)).setVisibility(View.GONE);
    }

    private void checkAndDisplayLocationPermission() {
        checkPermissionsAndRun(getString(R.string.arlo_app_location_permission), new Runnable() {
            @Override
            public void run() {
//                What do we want to do in case location permission is granted.
            }
        }, new RequestPermissionsActivity.OnPermissionDeniedListener() {
            @Override
            public void onPermissionDenied() {
//                What do we want to do in case location permission is denied.
            }
        }, "android.permission.ACCESS_FINE_LOCATION");
    }

    @Override
    public void onResume() {
        // The camera preview is resumed before decoding restarts, and super.onResume runs last.
        barcodeView.resume();
        barcodeView.decodeContinuous(callback);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing releases the camera preview while the screen is not in the foreground.
        barcodeView.pause();
        super.onPause();
    }


    /**
     * Called for each decoded frame; any return before navigation leaves decoding running, so the
     * next frame is tried.
     */
    private BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {

            if (result.getText() != null) {
                if (SetupInformational.currentPage == SetupInformational.SetupPages.arloLights_qr_how_to) {
                    // Only positions 1 to 3 are read and the key names before each = are not
                    // checked; for example x&d=AB&u=CD&a=EF gives device id AB, UUID CD and auth
                    // code EF.
                    String[] qrCodeParts = result.getText().split("&");
                    if (qrCodeParts.length >= 4) {
                        // A new LightInfo is assigned only if every pair has a value; otherwise
                        // scanning continues with the next frame.
                        String[] deviceIdParts = qrCodeParts[1].split("=");
                        String[] uuidParts = qrCodeParts[2].split("=");
                        String[] authCodeParts = qrCodeParts[3].split("=");
                        if (deviceIdParts.length < 2 || uuidParts.length < 2 || authCodeParts.length < 2) {
                            return;
                        }
                        lightDiscovered = new LightInfo();
                        lightDiscovered.setDeviceId(deviceIdParts[1]);
                        lightDiscovered.setUUID(uuidParts[1]);
                        lightDiscovered.setAuthCode(authCodeParts[1]);

                        // Decoding stops before navigating so later frames cannot open a second
                        // copy of the next page.
                        barcodeView.getBarcodeView().stopDecoding();
                        AppSingleton.getInstance().doAsyncEvents();
                        Intent qrInfoIntent = new Intent(SetupScanQRCodeActivity.this, SetupInformational.class);
                        qrInfoIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                        qrInfoIntent.putExtra("currentPage", SetupInformational.SetupPages.arloLights_add_battery);
                        startActivity(qrInfoIntent);
                    }
                } else {
                    //region E: QR Code Reader
                    // serial number,bridge key
                    Log.d(TAG, "APD BLE - QR Code Reader Results received");
                    // The comma layout is checked first, so text containing both a comma and &
                    // takes this path; for serial,hexkey text such as ABC123,0a1b the serial is
                    // ABC123 and the key is 2 bytes, while an odd-length key is rejected.
                    if (result.getText().contains(",")) {
                        String qrParts[] = result.getText().split(",");
                        if (qrParts.length >= 2) {
                            if ((qrParts[1].length() % 2) == 0) {
                                byte newKey[] = TIPHelper.hexStringToBytes(qrParts[1]);
                                Log.d(TAG, "APD BLE - QR Code Reader New Key with byte length: " + newKey.length);
                                BLEUtils.getInstance().setBridgeKey(newKey);
                                BLEUtils.getInstance().setBridgeSerialNumber(qrParts[0]);
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else if (result.getText().contains("&")) {
                        // ?d=<device id>&u=<serial number>&a=<key>
                        String qrCodeParts[] = result.getText().split("&");
                        // Pairs are taken by position, not by key name, and the key must also have
                        // an even number of hex digits.
                        if (qrCodeParts.length >= 3) {
                            String serialParts[] = qrCodeParts[1].split("=");
                            String keyParts[] = qrCodeParts[2].split("=");
                            if (serialParts.length >= 2 && keyParts.length >= 2) {
                                if ((keyParts[1].length() % 2) == 0) {
                                    byte newKey[] = TIPHelper.hexStringToBytes(keyParts[1]);
                                    Log.d(TAG, "APD BLE - QR Code Reader New Key with byte length: " + newKey.length);
                                    BLEUtils.getInstance().setBridgeKey(newKey);
                                    BLEUtils.getInstance().setBridgeSerialNumber(serialParts[1]);
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    //endregion

                    if (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeWiFi) {
                        Intent qrInfoIntent = new Intent(SetupScanQRCodeActivity.this, SetupInformational.class);
                        qrInfoIntent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_pluginNoLED);
                        qrInfoIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                        startActivity(qrInfoIntent);
                    } else {
                        Intent stubIntent = new Intent(SetupScanQRCodeActivity.this, SetupStubActivity.class);
                        stubIntent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupInformational.SetupPages.arloBridge_plugin);

                        stubIntent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupInformational.currentPageType);
                        startActivity(stubIntent);
                    }

                    // Here decoding stops after the next activity is started, unlike the lights
                    // branch, which stops it before navigating.
                    barcodeView.getBarcodeView().stopDecoding();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };
    static final int CAMERA_REQUEST = 0xa;

    @Override
    public void onBack(View v) {
        // Routed through onBackPressed so the toolbar back and the system back share the same
        // page-type reset.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Outside the lights how-to page, going back resets the static page type to device
        // selection so the next scan does not reuse the bridge type.
        if (SetupInformational.currentPage != SetupInformational.SetupPages.arloLights_qr_how_to)
            SetupInformational.currentPageType = SetupInformational.SetupType.DeviceSelection;

        super.onBackPressed();
    }
}
