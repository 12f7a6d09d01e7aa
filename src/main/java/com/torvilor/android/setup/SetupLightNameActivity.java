/*
 * Setup screen where the user names a newly added light. onCreate wires the continue button and
 * enables it only while the text field holds valid, non-empty input; it also caps the field's
 * width after layout. onContinue stores the name for setup, refreshes the device list and then
 * renames the discovered light on the server. It opens the sync-complete page of
 * SetupInformational at once, without waiting for either request.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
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

public class SetupLightNameActivity extends SetupBase {
    public static final String TAG;
    private Button mButtonContinue;
    private EditTextVerified mEditTextName;

    public SetupLightNameActivity() {
    }

    public SetupScreen getSetupScreen()
    {
        return new SetupScreen(null, null, null, Integer.valueOf(R.string.system_setup_name_device_title_name_your_device), R.layout.activity_setup_light_name, null, new SetupField[0]);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar bar = this.getActionBar();
        this.setActionBarTitleCentered(bar, this.getString(R.string.lights_setting_place_holder_name_your_light));
        this.mButtonContinue = (Button)this.findViewById(R.id.setup_name_device_btn_continue);
        this.mButtonContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                SetupLightNameActivity.this.onContinue();
            }
        });
        this.mEditTextName = (EditTextVerified)this.findViewById(R.id.setup_name_device_edittext);
        this.mEditTextName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every edit. The button is enabled only when the text is non-empty and the
            // field's own validation passes, so an empty field keeps it disabled even when
            // isInputValid returns true.
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!text.isEmpty() && SetupLightNameActivity.this.mEditTextName.isInputValid()) {
                    SetupLightNameActivity.this.mButtonContinue.setEnabled(true);
                } else {
                    SetupLightNameActivity.this.mButtonContinue.setEnabled(false);
                }
            }
        });
        // Posted so it runs after layout, when getWidth gives the measured width instead of 0.
        this.mEditTextName.post(new Runnable() {
            public void run() {
                // 400 dp converted to pixels for this screen's density; a wider field is clamped
                // to that width and a narrower one keeps its laid-out size.
                int width = AppSingleton.getInstance().getPixelsForDp(400);
                if (SetupLightNameActivity.this.mEditTextName.getWidth() > width) {
                    // The cast requires the field's parent to be a LinearLayout; any other parent
                    // type throws ClassCastException here.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)SetupLightNameActivity.this.mEditTextName.getLayoutParams();
                    params.width = width;
                    SetupLightNameActivity.this.mEditTextName.setLayoutParams(params);
                }

            }
        });
    }

    private void onContinue() {
        // When the check helper returns false, the method ends without saving a name, sending
        // requests or navigating.
        if (this.mEditTextName != null && !AppSingleton.getInstance().CheckFieldForNullAndDisplayError(this, this.mEditTextName, null)) {
            return;
        } else {
            // The name is stored in the shared model before any request, so it is set even if a
            // later request fails.
            VuezoneModel.setDeviceNameDuringSetup(this.mEditTextName.getText().toString());
            // The device list is refreshed first so getLight below looks the light up in current
            // data; if the refresh fails, the result is logged and no rename request is sent.
            HttpApi.getInstance().getDevices(this, false, new IAsyncResponseProcessor() {
                public void onHttpFinished(boolean success, int callID, String errMessage) {
                    Log.d(SetupLightNameActivity.TAG, "APD Add Light - getDevices to with result: " + success + " errMessage: " + errMessage);
                    if (success) {
                        // Replaces the shared lightDiscovered reference with the object from the
                        // refreshed list that has the same device ID.
                        lightDiscovered = DeviceUtils.getInstance().getLight(lightDiscovered.getDeviceId());
                        // The name is read from the field again when the refresh completes, so any
                        // edit made in the meantime is the one sent.
                        HttpApi.getInstance().renameLight(SetupLightNameActivity.this, SetupLightNameActivity.this.mEditTextName.getText().toString(), bsDiscovered, lightDiscovered, new IAsyncResponseProcessor() {
                            public void onHttpFinished(boolean success, int callID, String errMessage) {
                                Log.d(TAG, "APD - Add Light - Rename Light success: " + success + " errMessage: " + errMessage);
                            }
                        });
                    }

                }
            });
            // Navigation runs right after getDevices is started, without waiting for its result.
            Intent intent = new Intent(this, SetupInformational.class);
            // Passes the page type currently held in SetupInformational's static field, so the
            // flow continues in whatever setup type last set it.
            intent.putExtra("currentPageType", SetupInformational.currentPageType);
            intent.putExtra("currentPage", SetupInformational.SetupPages.arloLights_sync_complete);
            this.startActivity(intent);
        }
    }

    static {
        TAG = SetupLightNameActivity.class.getName();
    }
}
