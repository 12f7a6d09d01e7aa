/*
 * Collects the WiFi network name and password that a device being set up, or an existing device
 * being reconfigured, should join. onCreate prefills the network name from the phone's current
 * WiFi connection, or from the camera's stored SSID in settings modes. onContinue turns the two
 * fields into a WiFi QR code bitmap and stores it in VuezoneModel. It then opens
 * SetupInformational at the press-sync page that matches the static
 * SetupInformational.currentPageType. Settings modes take that step only after DeviceSupport has
 * initialized, through gettingStartedHTML. RetrieveQRCode asks the server for the QR data instead,
 * and onPause cancels that request if it is still pending.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import com.appsee.Appsee;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.QRCodeGenerator;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloCheckBox;

public class SetupWiFiPassword extends SetupBase {

    /**
     * Bound in onCreate only when WiFi is present and the camera lookup succeeds; until then these
     * stay null.
     */
    EditTextVerified ssid;
    EditTextVerified password;
    ArloCheckBox showPasswordCheck;

    /**
     * Holds the pending server request started by RetrieveQRCode; its callback sets it back to
     * null, so a non-null value means onPause has a request to cancel.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getQRCodeForQWiFiTask = null;
    /**
     * onPause cancels this request and clears it when it is non-null.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDeviceSupport = null;

    public String TAG_LOG = "SetupWiFi";


    @Override
    public SetupScreen getSetupScreen() {
        // Gives SetupBase this screen's descriptor, which supplies the setup_wifipassword layout;
        // the empty SetupField array lists no fields.
        return new SetupScreen(MainScreenActivity.class, R.id.setup_informational_btn_continue, null, R.string.getting_started_label_title, R.layout.setup_wifipassword, null, new SetupField[]{});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        setActionBarTitleCentered(actionBar, getString(R.string.system_setup_title_network_credentials));

        // Check for WiFi connection.
        CameraInfo camera = null;
        NetworkUtils networkUtils = NetworkUtils.getInstance();
        // Without WiFi the screen closes and the views below are never bound.
        if (!networkUtils.checkForWiFi()) {
            finish();
        } else {

            // when changing the settings of an existing device, look up its camera
            if (SetupInformational.cameraId != null
                    && (SetupInformational.currentPageType == SetupInformational.SetupType.arloq_settings ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arloqs_settings ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby_settings)) {

                // Only the three settings modes with a cameraId look the camera up; in every other
                // mode camera stays null, so the stored-SSID fallback below is skipped.
                camera = DeviceUtils.getInstance().getCamera(SetupInformational.cameraId);
                if (camera == null) {
                    Log.e(TAG_LOG, "Error, no Camera Found for WiFi Setup!");
                    finish();
                    // finish() does not stop onCreate, so the return keeps the rest of the method
                    // from binding views on a closing screen.
                    return;
                }
            } else {
                // SCREEN: Network Credentials Entry
                AppSingleton.getInstance().sendViewGA("Setup_NetworkCredential");
            }

            ssid = (EditTextVerified) findViewById(R.id.setup_editNetworkName);
            password = (EditTextVerified) findViewById(R.id.setup_editPassword);
            // Asks the Appsee session-recording library to mask the password field.
            Appsee.markViewAsSensitive(password);
            showPasswordCheck = (ArloCheckBox)findViewById(R.id.checkBoxShowPassword);
            showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // InputType.TYPE_CLASS_TEXT alone shows the password as plain text.
                        // Unchecking puts back the password variation that masks it.
                        password.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // Reapplied after every change because setInputType can switch the typeface,
                    // since password variations use a monospace face.
                    password.setTypeface(OpenSans.REGULAR);
                }
            });

            {
                // Get the SSID of the WiFi network from where the device is being provisioned from
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A missing WiFi service is reported as having no WiFi, and the screen closes.
                if (wifiManager == null) {
                    // error
                    VuezoneModel.reportUIError("", getResources().getString(R.string.system_setup_powered_cam_label_error_no_wifi));
                    finish();
                } else {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null) {
                        String ssidTemp = info.getSSID();
                        // getSSID wraps names that decode as UTF-8 in double quotes, so
                        // "\"HomeNet\"" (length 9) becomes substring(1, 8) = HomeNet; a name
                        // without both quotes is kept as it is.
                        if (ssidTemp.startsWith("\"") && ssidTemp.endsWith("\"")) {
                            ssidTemp = ssidTemp.substring(1, ssidTemp.length() - 1);
                        }
                        ssid.setText(ssidTemp);

                        // camera is non-null only in the settings modes checked above.
                        if (camera != null && camera.getPropertiesData().getSSID() != null){
                            // fall back to the SSID stored on the camera if none was read
                            if (ssid.getText() == null || ssid.getText().length() < 1){
                                ssid.setText(camera.getPropertiesData().getSSID());
                            }
                        }

                    } else {
                        // error
                        VuezoneModel.reportUIError("", getResources().getString(R.string.system_setup_powered_cam_label_error_no_wifi));
                        // Clears any typed password before the screen closes on this error path.
                        password.setText("");
                        finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cancel any pending QR code request
        if (getQRCodeForQWiFiTask != null)
        {
            // The wait dialog that RetrieveQRCode showed is closed here because a cancelled
            // request's completion callback may never run to close it.
            this.getQRCodeForQWiFiTask.cancel(true);
            AppSingleton.getInstance().stopWaitDialog();
        }

        if (getDeviceSupport != null) {
            getDeviceSupport.cancel(true);
            getDeviceSupport = null;
            AppSingleton.getInstance().stopWaitDialog();
        }
    }

    @Override
    public void onBack(View v) {
        // The on-screen back control follows the same path as the hardware back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard, using the focused view's window token, before leaving the
        // screen.
        if(imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }

        // Only arloq rewinds SetupInformational.currentPage, to pc_plugin; the other listed types,
        // and any type not listed, keep the static state unchanged before the default back
        // navigation.
        switch (SetupInformational.currentPageType)
        {
            case arloq:
            {
                SetupInformational.currentPageType = SetupInformational.SetupType.arloq;
                SetupInformational.currentPage = SetupInformational.SetupPages.pc_plugin;
                break;
            }
            case arloq_settings:
            case arlobaby:
            case arlobaby_settings:
                break;
        }

        super.onBackPressed();
    }

    @Override
    public void onContinue(View view){


        // The single-bitmap success callback and the failure callback both close this dialog.
        AppSingleton.getInstance().startWaitDialog(SetupWiFiPassword.this);

        // The QR code is built on the device from the current text of both fields; no server call
        // is made on this path.
        QRCodeGenerator.generateWiFiQRCode(ssid.getText().toString(), password.getText().toString(), false,
                new QRCodeGenerator.QRCodeGeneratorCallback() {

                    @Override
                    public void onSuccess(Bitmap bitmap) {

                        AppSingleton.getInstance().stopWaitDialog();
                        // The bitmap goes into VuezoneModel rather than into the Intent extras.
                        VuezoneModel.setQRCodeWifiBitmap(bitmap);


                        Intent i = new Intent(SetupWiFiPassword.this, SetupInformational.class);

                        // arloq types go to pc_press_sync, arloqs types to arloqs_press_sync and
                        // arlobaby types to arlobaby_press_sync; any other type leaves both extras
                        // unset.
                        switch (SetupInformational.currentPageType){
                            case arloq:
                            case arloq_settings:
                                i.putExtra("currentPageType", SetupInformational.currentPageType);
                                i.putExtra("currentPage", SetupInformational.SetupPages.pc_press_sync);
                                break;
                            case arloqs:
                            case arloqs_settings:
                                i.putExtra("currentPageType", SetupInformational.currentPageType);
                                i.putExtra("currentPage", SetupInformational.SetupPages.arloqs_press_sync);
                                break;
                            case arlobaby:
                            case arlobaby_settings:
                                i.putExtra("currentPageType", SetupInformational.currentPageType);
                                i.putExtra("currentPage", SetupInformational.SetupPages.arlobaby_press_sync);
                                break;
                        }

                        // The password is cleared once the QR code holds it, so it does not stay
                        // in the field.
                        password.setText("");

                        // Settings modes do not use the Intent built above; gettingStartedHTML
                        // builds its own after DeviceSupport is ready.
                        if (SetupInformational.currentPageType == SetupInformational.SetupType.arloq_settings ||
                                SetupInformational.currentPageType == SetupInformational.SetupType.arloqs_settings ||
                                SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby_settings) {

                            gettingStartedHTML();

                        } else {
                            startActivity(i);
                        }


                    }

                    @Override
                    public void onSuccess(Bitmap[] bitmaps) {

                    }

                    @Override
                    public void onFail() {
                        AppSingleton.getInstance().stopWaitDialog();
                        VuezoneModel.reportUIError("", getString(R.string.error_internal_title));
                    }
                });
    }


    /**
     * Server-side counterpart of onContinue: it sends the SSID and password through HttpApi and
     * stores the returned message as the QR code data. It then routes exactly as onContinue does;
     * on failure the server's message is shown as the error.
     */
    void RetrieveQRCode(){

        // Get the password from the field
        String sPassword = password.getText().toString();

        AppSingleton.getInstance().startWaitDialog(SetupWiFiPassword.this);

        getQRCodeForQWiFiTask = HttpApi.getInstance().GetQRCodeForWiFi(ssid.getText().toString(), sPassword, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean bSuccess, int returnCode, String sReturnMessage) {
                // Cleared first so that a later onPause does not try to cancel a request that has
                // already finished.
                getQRCodeForQWiFiTask = null;

                AppSingleton.getInstance().stopWaitDialog();
                if (bSuccess) {


                    VuezoneModel.setQRCodeBitmap(sReturnMessage);


                    Intent i = new Intent(SetupWiFiPassword.this, SetupInformational.class);

                    switch (SetupInformational.currentPageType){
                        case arloq:
                        case arloq_settings:
                            i.putExtra("currentPageType", SetupInformational.currentPageType);
                            i.putExtra("currentPage", SetupInformational.SetupPages.pc_press_sync);
                            break;
                        case arloqs:
                        case arloqs_settings:
                            i.putExtra("currentPageType", SetupInformational.currentPageType);
                            i.putExtra("currentPage", SetupInformational.SetupPages.arloqs_press_sync);
                            break;
                        case arlobaby:
                        case arlobaby_settings:
                            i.putExtra("currentPageType", SetupInformational.currentPageType);
                            i.putExtra("currentPage", SetupInformational.SetupPages.arlobaby_press_sync);
                            break;
                    }

                    password.setText("");

                    if (SetupInformational.currentPageType == SetupInformational.SetupType.arloq_settings ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arloqs_settings ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby_settings) {

                        gettingStartedHTML();

                    } else {
                        startActivity(i);
                    }

                }
                else {
                    VuezoneModel.reportUIError("",sReturnMessage);
                }
            }
        });

    }

    /**
     * Defers navigation until DeviceSupport has initialized, showing the wait dialog while it
     * loads. It then opens SetupInformational with the same currentPageType. Unlike the switches
     * above, any type other than arloqs or arlobaby falls to pc_press_sync; for example,
     * arloq_settings ends on pc_press_sync.
     */
    public void gettingStartedHTML() {
        DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
            @Override
            public void onLoadStarted() {
                AppSingleton.getInstance().startWaitDialog(SetupWiFiPassword.this);
            }

            @Override
            public void onLoadFinished() {
                AppSingleton.getInstance().stopWaitDialog();
            }

            @Override
            public void onLoadFailed(String errorMessage) {
                // A load failure is shown to the user as an error.
                VuezoneModel.reportUIError("", errorMessage);
            }

            @Override
            public void run() {
                Intent i = new Intent(SetupWiFiPassword.this, SetupInformational.class);
                i.putExtra("currentPageType", SetupInformational.currentPageType);
                if (SetupInformational.currentPageType == SetupInformational.SetupType.arloqs ||
                    SetupInformational.currentPageType == SetupInformational.SetupType.arloqs_settings) {
                    i.putExtra("currentPage", SetupInformational.SetupPages.arloqs_press_sync);
                } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby ||
                           SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby_settings) {
                    i.putExtra("currentPage", SetupInformational.SetupPages.arlobaby_press_sync);
                } else {
                    i.putExtra("currentPage", SetupInformational.SetupPages.pc_press_sync);
                }

                startActivity(i);
            }
        });
    }
}
