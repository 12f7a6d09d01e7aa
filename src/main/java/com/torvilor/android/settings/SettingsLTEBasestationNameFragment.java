/*
 * Lets the user rename a base station and send the new name to the server. The name field is
 * filled from a pending edit in mCachedSettings, or else from the BaseStation found by the
 * argument ID, and every later keystroke is stored back into that cache. Save sends the cached
 * name through HttpApi.renameBasestation. On success the local BaseStation takes the new name, the
 * cache is emptied and the activity is told that settings changed before the fragment finishes; on
 * failure the error is reported and the right bar button becomes clickable again.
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

public class SettingsLTEBasestationNameFragment extends SetupBaseFragment
{
    public final static  String TAG     = "SettingsGen4BasestationNameFragment";
    /**
     * Built from SettingsBasestationFragment's class name, so this fragment's debug lines appear
     * under that class's tag rather than under TAG.
     */
    public static final String TAG_LOG = SettingsBasestationFragment.class.getName();

    private LinearLayout llSettingsBS;
    private EditTextVerified editViewBSName;
    private BaseStation info;

    /**
     * Holds the unsaved name and lives as long as the fragment, so it outlasts view recreation; an
     * entry here is the only signal that a rename is pending.
     */
    private CachedSettings mCachedSettings = new CachedSettings();

    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> rebootBSTask = null;

    @Override
    public SetupScreen getSetupScreen()
    {
        return SetupScreens.screens[41];
    }

    @Override
    public void setupHeader(View v)
    {
        View bView = v.findViewById(R.id.settings_bar_edit_camera);
        if (bView != null)
        {
            String[] cmds = {getBackString(), getResourceString(R.string.base_station_settings_label_title), getSaveString()};
            bar.setup(bView, cmds, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text)
    {
        String cmd = text;

        if (cmd.equals(getBackString()))
        {
            activity.onBackPressed();
        }
        else if (cmd.equals(getSaveString()))
        {
            updateBSInfo();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    ArrayList<Item> itemsStatus = new ArrayList<Item>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppSingleton.getInstance().sendViewGA("BaseStationNameSettings_Main");

        // Can be null when no base station matches the ID; the field is then left unfilled unless
        // a cached edit exists.
        info = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));

        final View v = super.onCreateView(inflater, container, savedInstanceState);
        llSettingsBS = (LinearLayout) v.findViewById(R.id.settings_bs);
        editViewBSName = ((EditTextVerified) v.findViewById(R.id.settings_bs_name));
        editViewBSName.setRegExp(getResourceString(R.string.regexpr_device_name));

        // A cached edit takes priority over the stored name, so recreating the view does not
        // discard what the user typed.
        if (mCachedSettings.containsString(CACHED_SETTING.name))
        {
            editViewBSName.setText(mCachedSettings.getString(CACHED_SETTING.name));
        }
        else if (info != null)
        {
            editViewBSName.setText(info.getDeviceName());
        }

        // The watcher is attached after setText, so filling the field does not count as an edit;
        // only user typing creates the cache entry.
        editViewBSName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                mCachedSettings.putSetting(CACHED_SETTING.name, s.toString());
            }
        });
        AppSingleton.getInstance().setupUI(v, activity);

        return v;
    }

    /**
     * True after any text change since the last successful rename, even if the text was typed back
     * to the original name.
     */
    private boolean isUpdateNeeded()
    {
        return mCachedSettings.containsString(CACHED_SETTING.name);
    }

    private void updateBSInfo()
    {
        updateDeviceNameIfNecessary();
    }

    private void enableDoneBtn(boolean isEnble)
    {
        // Looks up the right command of the action bar in the activity's views and changes only
        // whether it takes clicks; nothing happens if it is not present.
        View rightBtn = activity.findViewById(R.id.three_action_command_right);
        if(rightBtn!=null) {
            rightBtn.setClickable(isEnble);
            Log.d(TAG_LOG, "=============== Setting Done button to:" + isEnble);
        }
    }

    private void updateDeviceNameIfNecessary()
    {
        // Continues only when this field check returns true; otherwise nothing is sent.
        if (AppSingleton.getInstance().CheckFieldForNullAndDisplayError(activity, editViewBSName, getResourceString(R.string.camera_settings_label_camera_name)))
        {
            if (isUpdateNeeded())
            {
                AppSingleton.getInstance().startWaitDialog(activity);
                final String enteredName = mCachedSettings.getString(CACHED_SETTING.name);
                // Blocks further Save taps while the request runs; the failure branch turns the
                // button back on and the success branch finishes the fragment.
                enableDoneBtn(false);
                HttpApi.getInstance().renameBasestation(activity, enteredName, info, new IAsyncResponseProcessor()
                {
                    @Override
                    public void onHttpFinished(boolean r, int error, String res)
                    {
                        if (r)
                        {
                            info.setDeviceName(enteredName);
                            // Emptying the cache makes isUpdateNeeded false, so another Save sends
                            // nothing until the user edits the name again.
                            mCachedSettings.clear();
                            activity.setModifiedFlag(true);
                            activity.updateDisplayedSettingsItems();
                            delayedFinish();
                        }
                        else
                        {
                            VuezoneModel.reportUIError("", res);
                            enableDoneBtn(true);
                        }

                        // Runs after both branches, so the wait dialog opened before the request
                        // is always closed.
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                });
            }
        }
    }

}
