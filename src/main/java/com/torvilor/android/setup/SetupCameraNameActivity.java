/*
 * Asks for a name for a camera found during router-based setup, renames it on the server, and
 * moves on to the sync-complete page. The continue button is enabled only while the field holds
 * non-empty text that the field reports valid. A posted runnable caps the field's width at 400dp
 * once it has been laid out. On continue the name is stored in VuezoneModel and the device list is
 * refreshed. On success the cameraDiscovered field is reloaded by its id and renamed. The next
 * page opens right away without waiting for either request.
 */
package com.torvilor.android.setup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class SetupCameraNameActivity extends SetupBase {

    public static final String TAG = SetupCameraNameActivity.class.getName();

    private Button mButtonContinue;
    private EditTextVerified mEditTextName;



    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, R.string.system_setup_name_device_title_name_your_device, R.layout.activity_setup_camera_name, null, new SetupField[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleCentered(getActionBar(), getString(R.string.system_setup_name_device_title_name_your_device));

        mButtonContinue = (Button) findViewById(R.id.setup_name_device_btn_continue);
        mButtonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinue();
            }
        });

        mEditTextName = (EditTextVerified) findViewById(R.id.setup_name_device_edittext);
        mEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                // Both conditions are rechecked on every edit, so clearing the text or entering
                // text the field rejects disables the button again.
                if (!name.isEmpty() && mEditTextName.isInputValid())
                    mButtonContinue.setEnabled(true);
                else
                    mButtonContinue.setEnabled(false);
            }
        });

        //make sure the width of the edit text doesn't exceed 400dp
        mEditTextName.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays this until after layout, when getWidth returns the measured width
                // instead of 0.
                int px = AppSingleton.getInstance().getPixelsForDp(400);
                // Only shrinks a wider field; a narrower one keeps its layout width.
                if(mEditTextName.getWidth() > px){
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mEditTextName.getLayoutParams();
                    layoutParams.width = px;
                    mEditTextName.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Continue with the camera setup
     */
    private void onContinue() {
        // Proceeds only when the check returns true; otherwise nothing further happens and the
        // user stays on this page.
        if (mEditTextName == null
                || AppSingleton.getInstance().CheckFieldForNullAndDisplayError(this, mEditTextName, null)) { // ensures there is text input

            VuezoneModel.setDeviceNameDuringSetup(mEditTextName.getText().toString());

            // Runs asynchronously; the rename below is attempted only after the device list has
            // been refreshed successfully.
            HttpApi.getInstance().getDevices(this, false, (success, id, errMessage) -> {
                Log.d(TAG, "APD Orbi Add Camera - getDevices to with result: " + success + " errMessage: " + errMessage );
                if (success) {
                    // Replaces the reference with the refreshed device of the same id so that the
                    // rename acts on current device data.
                    cameraDiscovered = DeviceUtils.getInstance().getCamera(cameraDiscovered.getDeviceId());
                    // Reads the field again when the callback runs, not when the button was
                    // tapped; the result is only logged and does not affect navigation.
                    HttpApi.getInstance().renameCamera(this,mEditTextName.getText().toString(),cameraDiscovered,new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int id, String errMessage) {
                            Log.d(TAG, "APD - Orbi Add Camera - Rename Camera success: " + success + " errMessage: " + errMessage);
                        }
                    });

                }
            });

            // Reached right after the request is queued, so the user moves on whether or not the
            // rename succeeds.
            Intent intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", SetupInformational.currentPageType);

            // For any setup type other than these two, no currentPage extra is added.
            if(SetupInformational.currentPageType == SetupInformational.SetupType.routerOrbi) {
                intent.putExtra("currentPage", SetupInformational.SetupPages.routerOrbi_syncComplete);
            }
            else if(SetupInformational.currentPageType == SetupInformational.SetupType.routerM1) {
                intent.putExtra("currentPage", SetupInformational.SetupPages.routerM1_syncComplete);
            }
            startActivity(intent);
        }
    }
}
