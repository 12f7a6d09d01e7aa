/*
 * Asks the user to confirm before turning on a siren for the device whose unique id arrives in the
 * intent. The siren is looked up first as a base station's own siren, then among the sirens for
 * gateways and cameras by a case-insensitive id match. With no id, or no siren found, the activity
 * closes without showing anything. Confirming sends an on state with the non-stop duration, first
 * getting a session from the stored token when the user is not logged in.
 */
package com.torvilor.android.activity;

import android.os.Bundle;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertCreator;
import com.torvilor.android.utils.alert.AlertModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SirenConfirmationActivity extends RequestPermissionsCompatActivity{
    private SirenInfo mSirenInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an id there is nothing to look up, so the activity ends without any UI.
        String cameraUniqueId = getIntent().getStringExtra("com.torvilor.android.UNIQUE_ID");
        if (cameraUniqueId == null) {
            finish();
            return;
        }
        // Restores devices from the database when the in-memory device list is not ready, so the
        // lookups below have data.
        if (!DeviceUtils.getInstance().isDevicesReady()){ // if not call restore devices
            DatabaseModelController dbController = new DatabaseModelController();
            dbController.restoreDevices();
            dbController.CloseDatabase();
        }
        BaseStation gateway;
        // The assignments run inside the condition: the base station's siren is tried first, and
        // the filtered search runs only if there is no such base station or it has no siren.
        if ( ((gateway = DeviceUtils.getInstance().getDeviceByUniqueId(cameraUniqueId, BaseStation.class))!=null && (mSirenInfo = gateway.getSirenInfo()) !=null ) || (mSirenInfo = (SirenInfo) DeviceUtils.getInstance().getSirensForGatewayAndCameras().filter(info -> (info.getUniqueId().equalsIgnoreCase(cameraUniqueId))).findSingle().orElse(null))!=null ){
            AlertModel alertModel = new AlertModel();
            alertModel.setTitle(getString(R.string.siren_widget_dialog_title_are_you_sure_trigger_alarm));
            alertModel.setMessage(getString(R.string.siren_widget_dialog_subtitle_this_may_get_loud));
            // Every dismissal ends the activity, since it exists only to host this dialog.
            alertModel.setOnDismissListener(dialog -> {
                finish();
            });

            SirenConfirmationActivity activity = this;
            alertModel.setCancelableOnTouchOutside(false);
            alertModel.setPositiveButton(new AlertButton(getString(R.string.activity_ok), (dialog, which) -> {
                if (VuezoneModel.isLoggedIn()) {
                    activity.turnOnSiren(activity.mSirenInfo);
                } else {
                    // The siren is turned on only once a session has been obtained; when that
                    // fails, nothing is sent.
                    HttpApi.getInstance().getSession(VuezoneModel.getTokenFromStaticStorage(), (success, errorCode, session) -> {
                        //waiting session gained
                        if (success) {
                            activity.turnOnSiren(activity.mSirenInfo);
                        }
                    });
                }
                // Called straight away, without waiting for the session callback.
                activity.finish();
            }));
            alertModel.setNegativeButton(new AlertButton(getString(R.string.activity_cancel), null));
            new AlertCreator(alertModel).createAndShowAlert(this);
        }else {
            finish();
        }
    }

    private void turnOnSiren(SirenInfo mSirenInfo) {
        try {
            JSONObject object = new JSONObject();
            // The same JSON object is applied to the local SirenInfo and then sent through HttpApi
            // with no completion callback.
            object.put("sirenState", SirenInfo.SIREN_STATE.on.name());
            object.put("duration", AppSingleton.getInstance().getResources().getInteger(R.integer.siren_duration_non_stop));
            mSirenInfo.updateSirenInfo(object);
            HttpApi.getInstance().setSiren(object, mSirenInfo, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
