/*
 * Collects a name for the discovered device during setup, then either claims the device on the
 * server or sends the user to sign in. onCreate prefills the field with the device's serial number
 * and enables the continue button only while the text is non-empty and valid. onContinue stores
 * the name and model id in VuezoneModel, then branches on whether a token exists. With a token,
 * claimDevice builds the JSON body and hands it to HttpApi, and its callback chooses between sync
 * instructions and the service flow. Without a token, the user goes to the terms screen when
 * cached credentials exist, otherwise to the account start screen; bsDiscovered, inherited from
 * SetupBase, is the shared device state every step reads.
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
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.sso.SetupNetgearAccountGetStarted;
import com.torvilor.android.setup.sso.SetupNetgearAccountTC;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup screen for naming the discovered device before it is claimed
 */
public class SetupNameDeviceActivity extends SetupBase {
    public static final String TAG = SetupNameDeviceActivity.class.getName();

    private Button mButtonContinue = null;
    private EditTextVerified mEditTextName = null;

    @Override
    public SetupScreen getSetupScreen() {
        // Supplies only the title string and the layout, with an empty field array rather than
        // null.
        return new SetupScreen(null, null, null, R.string.system_setup_name_device_title_name_your_device,
                R.layout.activity_setup_name_device, null, new SetupField[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitleCentered(getActionBar(), getString(R.string.system_setup_name_device_title_name_your_device));

        //if we were waken up by a re open then bsDiscovered could be null - simple disconnect
        if (bsDiscovered == null) {
            // Finishing here skips all view binding, so mButtonContinue and mEditTextName stay
            // null for this instance.
            finish();

        } else {

            mButtonContinue = findViewById(R.id.setup_name_device_btn_continue);
            mButtonContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onContinue();
                }
            });

            mEditTextName = findViewById(R.id.setup_name_device_edittext);
            // The text is set before the watcher is attached, so the watcher does not run for this
            // prefilled serial number and the button keeps its layout-defined enabled state until
            // the first edit.
            mEditTextName.setText(bsDiscovered.getSerialNumber());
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
                    // Both checks must pass: clearing the field disables the button, and so does
                    // any text EditTextVerified rejects; typing a valid character re-enables it.
                    if (!name.isEmpty() && mEditTextName.isInputValid()) {
                        mButtonContinue.setEnabled(true);
                    } else {
                        mButtonContinue.setEnabled(false);
                    }
                }
            });

            //this is for the tablet case, otherwise the EditTextVerified tries to span the whole screen :(
            mEditTextName.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after layout, when getWidth returns the measured width; a
                    // field wider than the pixel equivalent of 400 dp is narrowed to that width,
                    // and narrower fields are left alone. The cast requires the field's parent to
                    // be a LinearLayout.
                    int px = AppSingleton.getInstance().getPixelsForDp(400);
                    if (mEditTextName.getWidth() > px) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mEditTextName.getLayoutParams();
                        layoutParams.width = px;
                        mEditTextName.setLayoutParams(layoutParams);
                    }
                }
            });
        }
    }

    /**
     * Acts only when CheckFieldForNullAndDisplayError returns true for the name field. The name
     * and model id are saved to VuezoneModel before branching so claimDevice and the later sign-in
     * screens read them from there.
     */
    private void onContinue() {
        if (mEditTextName == null ||
                AppSingleton.getInstance().CheckFieldForNullAndDisplayError(this, mEditTextName, null)) {

            VuezoneModel.setDeviceNameDuringSetup(mEditTextName.getText().toString());
            VuezoneModel.setDistributorModelId(bsDiscovered.getModelId());
            if (VuezoneModel.getToken() != null) {
                Log.d(TAG, "User is logged in, so performing Claim");
                // user is logged in so may just complete claim
                // Let's claim now then....
                AppSingleton.getInstance().startWaitDialog(this);
                // Disabled so a second tap cannot send a second claim while the request runs; the
                // HTTP callback re-enables it on both success and failure.
                mButtonContinue.setEnabled(false);
                claimDevice(false);
            } else {
                // User is not logged in
                if (VuezoneModel.getCachedSSOUsername() != null && VuezoneModel.getCachedSSOPassword() != null) {

                    // cached credentials are available, continue with the terms and conditions page
                    Intent intent = new Intent(this, SetupNetgearAccountTC.class);
                    // Lowercasing with Locale.ROOT keeps the email independent of the device
                    // language, for example avoiding the dotless i that a Turkish locale would
                    // produce.
                    intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", VuezoneModel.getCachedSSOUsername().toLowerCase(java.util.Locale.ROOT));
                    intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", VuezoneModel.getCachedSSOPassword());
                    startActivity(intent);
                } else {
                    // the user is not logged in, so asking them to log in via User Account Type Page
                    Intent intent = new Intent(this, SetupNetgearAccountGetStarted.class);
                    // If the account start screen is already in the back stack, the activities
                    // above it are cleared rather than a new copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Builds a body of the form {xCloudId, deviceId, timeZone: {location, id}, deviceName} from
     * bsDiscovered and VuezoneModel, then sends it through HttpApi with useV2 passed through
     * unchanged.
     */
    private void claimDevice(boolean useV2) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("xCloudId", bsDiscovered.getxCloudId());
            obj.put("deviceId", bsDiscovered.getDeviceId());
            NetgearTimeZone zone = bsDiscovered.getNetgearTimeZone();
            String location = zone.getLocation();
            String id = zone.getId();

            JSONObject jsonObject = new JSONObject();
            // The nested object is attached before it is filled; JSONObject holds the reference,
            // so the later puts still appear in the sent body.
            obj.put("timeZone", jsonObject);
            jsonObject.put("location", location);
            jsonObject.put("id", id);

            // device name available (user entered - name your device activity)
            if (VuezoneModel.getDeviceNameDuringSetup() != null) {
                String sSet = VuezoneModel.getDeviceNameDuringSetup();
                obj.put("deviceName", sSet);

            // device name not available ("never got this far during setup"), but we have the device object
            } else if (bsDiscovered != null && bsDiscovered.getDeviceId() != null) {
                obj.put("deviceName", bsDiscovered.getDeviceId());
            }


            //claim device
            HttpApi.getInstance().claimDevice(useV2, bsDiscovered, this, obj, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bStatus, int handle, String details) {
                    // Runs for both outcomes, so the wait dialog never stays up and the button is
                    // always usable again.
                    AppSingleton.getInstance().stopWaitDialog();
                    mButtonContinue.setEnabled(true);
                    if (bStatus) {
                        if (VuezoneModel.getToken() != null) {
                            // With a token, a device type that has sync URLs goes to the sync
                            // instructions; otherwise mobile cameras and all other devices get
                            // different payment flow types.
                            if (DeviceSupport.getInstance().getDeviceByDeviceType(SetupInformational.currentPageType.name()) != null
                                    && !DeviceSupport.getInstance().getDeviceByDeviceType(SetupInformational.currentPageType.name()).getSyncUrls().isEmpty()) {
                                startSyncInstructions();
                            } else if (isArloMobileCamera(bsDiscovered)) {
                                startServiceFlow(Setup4Service.PAYMENT_FLOW_TYPE.addMobileFlow);
                            } else {
                                startServiceFlow(Setup4Service.PAYMENT_FLOW_TYPE.addNonAMFlow);
                            }
                        } else if (isArloMobileCamera(bsDiscovered)) {
                            startServiceFlow(Setup4Service.PAYMENT_FLOW_TYPE.newMobileFlow);
                        } else {
                            // Passing null makes startServiceFlow omit the flow type extra
                            // entirely.
                            startServiceFlow(null);
                        }
                    } else {
                        VuezoneModel.reportUIError("", details);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startServiceFlow(Setup4Service.PAYMENT_FLOW_TYPE flowType) {
        // The setup flag is set before navigating so the service screen can see it.
        VuezoneModel.setWasInSetup(true);
//      Navigate to Service Flow
        Intent intent = new Intent(SetupNameDeviceActivity.this, Setup4Service.class);
        if (flowType != null) {
            intent.putExtra("com.torvilor.android.PAYMENT_FLOW_TYPE", flowType);
        }
        startActivity(intent);
    }

    private void startSyncInstructions() {
        //start synchronization instructions procedure
        Intent intentSyncInstructions = new Intent(this, Setup6SyncInstructions.class);
        intentSyncInstructions.putExtra("SHOULD_GO_TO_SUBSCRIPTION", true);

        // The static page index is reset so the instructions always start from the first page,
        // whatever an earlier visit left behind.
        Setup6SyncInstructions.iSynchPage = 0;
        startActivity(intentSyncInstructions);
    }
}
