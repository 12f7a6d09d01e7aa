/*
 * Lets the user rename one smart device, looked up by the unique id in the fragment arguments.
 * onCreateView fills an EditTextVerified with a cached draft or the device's current name, and
 * writes each later edit into mCachedSettings. Save in the header bar runs updateBSInfo, which
 * validates the field and, if an edit was cached, sends the name through HttpApi.renameSmartDevice
 * behind a wait dialog. On success the name is copied to the matching in-memory devices, the cache
 * is cleared and the screen finishes; on failure the response text is shown as an error.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.VuezoneModel;

public class SettingsDeviceNameFragment extends SettingsBaseFragment
{
    public static final String TAG_LOG = "com.torvilor.android.settings.SettingsDeviceNameFragment";

    /**
     * Set in onCreateView and left null when no device has the given id, in which case the name
     * field is never set up.
     */
    ArloSmartDevice mDevice;
    /**
     * Holds the unsaved name draft; whether it has an entry is what decides if Save sends a
     * request at all.
     */
    CachedSettings mCachedSettings = new CachedSettings();

    private EditTextVerified editViewDeviceName; // Device name


    @Override
    public void setupHeader(View v)
    {

        View headerView = v.findViewById(R.id.settings_bar_edit_camera);

        if (headerView == null) {
            return;
        }

        // Order is back label, title, save label; onTextCmdClick matches tags against the same
        // back and save strings.
        String[] names = {
                getBackString(),
                getResourceString(R.string.system_settings_device_settings_label_device_name),
                getSaveString()
        };

        bar.setup(headerView, names, null, this);
    }

    @Override
    public void onTextCmdClick(String tag) {

        if (tag.equals(getBackString())) {

            AppSingleton.getInstance().sendEventGA("DeviceSettings_Name", "Cancel", null);

            onBack();
        } else if (tag.equals(getSaveString())) {

            AppSingleton.getInstance().sendEventGA("DeviceSettings_Name", "Save", null);

            updateBSInfo();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when onCreateView returned early because no device matched, so there is nothing to
        // focus.
        if (editViewDeviceName == null)
            return;
        // Focus must move to the field first so the soft keyboard is opened for it.
        editViewDeviceName.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput( editViewDeviceName,InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppSingleton.getInstance().sendViewGA("DeviceSettings_Name");

        String BS_id = getArguments().getString("com.torvilor.android.UNIQUE_ID");
        // The id is looked up as a generic device first; a base station with a built-in camera is
        // then looked up again under the same id as CameraInfo, so the rename goes to the camera
        // record.
        mDevice = DeviceUtils.getInstance().getDeviceByUniqueId(BS_id, ArloSmartDevice.class);
        if (mDevice instanceof BaseStation) {
            if (mDevice.isCameraBuiltInBasestation() )
                mDevice = DeviceUtils.getInstance().getDeviceByUniqueId(BS_id, CameraInfo.class);
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // With no matching device the bare layout is returned and no field is wired, so Save has
        // nothing to work with.
        if (mDevice == null)
            return v;

        editViewDeviceName = (EditTextVerified) v.findViewById(R.id.settings_device_name);
        editViewDeviceName.setRegExp(getResourceString(R.string.regexpr_device_name));

        // A cached draft wins over the device's stored name, so edits survive the view being
        // rebuilt by this fragment instance.
        if ( mCachedSettings.containsString(CACHED_SETTING.name) )
            editViewDeviceName.setText(mCachedSettings.getString(CACHED_SETTING.name));

        else
            editViewDeviceName.setText(mDevice.getDeviceName());

        // The watcher is added after the initial setText, so filling the field does not count as
        // an edit; only user typing caches a name.
        editViewDeviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caches on every change, so typing and then restoring the original name still
                // counts as a pending update.
                mCachedSettings.putSetting(CACHED_SETTING.name, s.toString());
            }
        });

        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(v, getActivity());

        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // One verified field, settings_device_name, inside the settings_device_name layout.
        return new SetupScreen(null, null, null, R.string.camera_settings_label_title, R.layout.settings_device_name,
                null, new SetupField[]{new SetupField(R.id.settings_device_name, null, null, null)});
    }


    /**
     * True once any edit has been cached, even if the text now equals the current name.
     */
    private boolean isUpdateNeeded() {
        return mCachedSettings.containsString(CACHED_SETTING.name);
    }

    private void updateBSInfo() {
        updateDeviceNameIfNecessary();
    }

    private void updateDeviceNameIfNecessary() {
        // Stops here when the field check fails; that call shows its own error.
        if (!AppSingleton.getInstance().CheckFieldForNullAndDisplayError(getContext(), editViewDeviceName,
                getResourceString(R.string.camera_settings_label_camera_name)))
            return;
        // A name not matching the regexp set in onCreateView is rejected with a generic error and
        // the field is refocused, sending nothing.
        if (!editViewDeviceName.isInputValid()) {
            VuezoneModel.reportUIError(null, getResourceString(R.string.error_invalid_input));
            editViewDeviceName.requestFocus();
        } else {
            if (isUpdateNeeded()) {
                final String enteredName = mCachedSettings.getString(CACHED_SETTING.name);
                try {
                    AppSingleton.getInstance().startWaitDialog(getActivity());

                    HttpApi.getInstance().renameSmartDevice(getContext(), enteredName, mDevice, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean status, int errorCode, String res) {
                            if (status) {
                                // Every device with the same unique id is renamed, so a base
                                // station entry and its built-in camera entry sharing that id both
                                // show the new name; entries with a null id are skipped.
                                DeviceUtils.getInstance().getDeviceStream()
                                        .filter(device -> device.getUniqueId() != null && device.getUniqueId().equals(mDevice.getUniqueId()))
                                        .forEach(device -> device.setDeviceName(enteredName));

                                // Clearing the draft means a second Save sends nothing until the
                                // user edits again.
                                mCachedSettings.clear();

                                delayedFinish();
                            } else {
                                VuezoneModel.reportUIError("", res);
                            }

                            // Runs for both outcomes, so the dialog opened before the request is
                            // always closed once the callback arrives.
                            AppSingleton.getInstance().stopWaitDialog();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Closes the dialog when starting the request throws, so it does not stay up.
                    AppSingleton.getInstance().stopWaitDialog();
                }
            }
        }

    }

}
