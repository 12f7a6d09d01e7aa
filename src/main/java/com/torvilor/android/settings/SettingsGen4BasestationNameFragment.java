/*
 * Lets the user rename a base station and save the new name to the server. A text watcher copies
 * every edit of the name field into a per-fragment cache, and that cache both restores the field
 * when the view is rebuilt and signals that a save is needed. Save validates the field and, only
 * when a cached name exists, shows a wait dialog, disables the Save command and sends the rename
 * request. On success the local model is renamed, the cache is cleared and the screen closes. On
 * failure an error is reported and Save is enabled again.
 */
package com.torvilor.android.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

/**
 * A fragment to edit the name of the basestation
 */
public class SettingsGen4BasestationNameFragment extends SetupBaseFragment {

    public static final String TAG = "SettingsGen4BasestationNameFragment";
    public static final String TAG_LOG = SettingsBasestationFragment.class.getName();
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> rebootBSTask = null;


    // Basestation being renamed
    private BaseStation info;
    // Layout
    private LinearLayout llSettingsBS;

    /**
     * Name input, checked against the device-name pattern set in onCreateView.
     */
    private EditTextVerified editViewBSName;
    ArrayList<Item> itemsStatus = new ArrayList<Item>();
    /**
     * Holds the name the user typed. Its presence means a save is needed. It belongs to the
     * fragment instance, so it outlives a rebuilt view.
     */
    private CachedSettings mCachedSettings = new CachedSettings();

    /**
     * Setup the header bar of the screen.
     *
     * @param v The fragment view
     */
    @Override
    public void setupHeader(View v) {

        View header = v.findViewById(R.id.settings_bar_edit_camera);
        if (header != null) {
            final String[] commands = {
                    getBackString(), getResourceString(R.string.base_station_settings_label_title),
                    getSaveString()
            };
            // The right-hand command is the Save string, which onTextCmdClick compares against to
            // start the rename.
            bar.setup(header, commands, null, this);
        }
    }

    /**
     * Callback for the click for commands.
     *
     * @param command the command executed
     */
    @Override
    public void onTextCmdClick(String command) {

        // Back leaves without sending anything, while Save goes through updateBSInfo to the rename
        // request.
        if (command.equals(getBackString())) {
            activity.onBackPressed();
        } else if (command.equals(getSaveString())) {

            updateBSInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    /**
     * Graphic layout creation for the fragment.
     *
     * @param inflater           inflater
     * @param container          viewgroup
     * @param savedInstanceState instance state to store the state
     * @return the view
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppSingleton.getInstance().sendViewGA("BaseStationNameSettings_Main");
        // Looked up through the app-wide base station info by the id in the arguments; it may be
        // null, in which case the field is filled only from the cache.
        info = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        View v = super.onCreateView(inflater, container, savedInstanceState);

        llSettingsBS = (LinearLayout)v.findViewById(R.id.settings_bs);

        editViewBSName = (EditTextVerified)v.findViewById(R.id.settings_bs_name);
        editViewBSName.setRegExp(getResourceString(R.string.regexpr_device_name));

        // Restore from previous session
        if (mCachedSettings.containsString(CACHED_SETTING.name)) {
            // Cached text from an earlier view of this fragment wins over the stored device name.
            editViewBSName.setText(mCachedSettings.getString(CACHED_SETTING.name));
        } else if(info!=null) {
            // Set before the watcher is attached, so the initial name never enters the cache and
            // isUpdateNeeded stays false until the user edits the field.
            editViewBSName.setText(info.getDeviceName());

        }
        editViewBSName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the full current text on every edit, even text equal to the original, so
                // retyping the same name still counts as a change.
                mCachedSettings.putSetting(CACHED_SETTING.name, s.toString());
            }
        });
        AppSingleton.getInstance().setupUI(v, activity);

        return v;
    }

    /**
     * Returns the setup screen to setup the screen.
     *
     * @return the setup screen
     */
    @Override
    public SetupScreen getSetupScreen() {
        return SetupScreens.screens[40];
    }

    /**
     * True once any text has been cached since the last successful save cleared the cache.
     */
    private boolean isUpdateNeeded(){
        return (mCachedSettings.containsString(CACHED_SETTING.name));
    }


    private void updateBSInfo(){

        updateDeviceNameIfNecessary();

    }


    /**
     * Finds the right-hand header command in the activity and toggles its clickability; when the
     * view is absent the call does nothing.
     */
    private void enableDoneBtn(boolean isEnble){
        View view = activity.findViewById(R.id.three_action_command_right);
        if (view != null) {
            view.setClickable(isEnble);
            Log.d(TAG_LOG, "=============== Setting Done button to:" +isEnble);
        }
    }

    private void updateDeviceNameIfNecessary(){
        final String enteredName;
        // Nothing happens, and no dialog opens, unless the field passes the null check (which
        // shows its own error) and a cached name exists.
        if (AppSingleton.getInstance()
                .CheckFieldForNullAndDisplayError(
                        activity,
                        editViewBSName,
                        getResourceString(R.string.camera_settings_label_camera_name)) && isUpdateNeeded()) {
            // The dialog is shown before the request and is stopped in the callback on both
            // outcomes.
            AppSingleton.getInstance().startWaitDialog(activity);
            enteredName = mCachedSettings.getString(CACHED_SETTING.name);
            // Save stays unclickable while the request runs, so repeated taps cannot send
            // duplicate renames.
            enableDoneBtn(false);

            HttpApi.getInstance().renameBasestation(activity, enteredName, info, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    // The sent name is copied into the local model and the cache is cleared, so
                    // pressing Save again finds nothing to send. The activity is then marked
                    // modified and its settings list is refreshed before the delayed finish.
                    if (success) {
                        info.setDeviceName(enteredName);
                        mCachedSettings.clear();

                        activity.setModifiedFlag(true);
                        activity.updateDisplayedSettingsItems();
                        delayedFinish();
                    } else {
                        // The cache is kept and Save is enabled again, so the user can retry with
                        // the same text.
                        VuezoneModel.reportUIError("", errMessage);
                        enableDoneBtn(true);
                    }
                    AppSingleton.getInstance().stopWaitDialog();
                }
            });
        }
    }

}
