/*
 * Edits the name of an automation location. onCreate picks the mode: with a location id in the
 * arguments it edits that existing location, and otherwise it edits the location being created in
 * ArloAutomationConfig. The header's Save command starts disabled and is enabled by the first text
 * change. For a new location, saving just sets the name on the local object. For an existing one,
 * it sends a copy carrying the new name to the server and applies the name locally only after a
 * successful reply.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.LocationInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class SettingsLocationNameFragment extends SetupBaseFragment
{
    public static final String TAG = SettingsLocationNameFragment.class.getName();
    private EditTextVerified mEditText;
    private boolean isNew = false;
    private LocationInfo mLocationInfo;

    @Override
    public void setupHeader(View v)
    {
        View bar = v.findViewById(R.id.settings_bar);
        String[] text =
                {getBackString(),
                        getResourceString(R.string.smart_home_settings_locations_title_location_name),
                        getSaveString()};
        this.bar.setup(bar, text, null, this);
        // Save stays disabled until the text watcher added in onResume sees an edit.
        this.bar.setRightEnabled(false);
    }

    @Override
    public void onTextCmdClick(String id)
    {
        if (id.equals(getBackString()))
        {
            activity.onBackPressed();
        }
        else if (id.equals(getSaveString()))
        {
            saveName(mEditText.getText().toString());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The presence of the location key alone decides edit versus create mode. The id is looked
        // up through ArloAutomationConfig.
        if (getArguments()!=null && getArguments().containsKey("com.torvilor.android.LOCATION"))
        {
            this.isNew = false;
            String locationId = getArguments().getString("com.torvilor.android.LOCATION");
            mLocationInfo = ArloAutomationConfig.getInstance().getLocationById(locationId).getLocationInfo();
        } else {
            this.isNew = true;
            mLocationInfo = ArloAutomationConfig.getInstance().getCreatingLocation();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mEditText.requestFocus();
        // Any edit enables Save, even one that puts the original name back. No comparison with the
        // stored name is made.
        mEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                bar.setRightEnabled(true);
            }
        });

        // After focusing the field, the soft keyboard is requested with SHOW_IMPLICIT.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mEditText = (EditTextVerified) v.findViewById(R.id.settings_name_textview);
        mEditText.setRegExp(getResourceString(R.string.regexpr_device_name));
        // The field is pre-filled here, before onResume attaches the text watcher, so the pre-fill
        // itself does not enable Save.
        mEditText.setText(mLocationInfo.getLocationName());
        AppSingleton.getInstance().setupUI(v, activity);
        return v;
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        return new SetupScreen(null, null, null, null, R.layout.settings_location_name, null);
    }

    private void saveName(final String name)
    {
        // A location still being created is renamed in memory only, and finish() is called without
        // any request.
        if (isNew){
            mLocationInfo.setLocationName(name);
            finish();
        } else {
            AppSingleton.getInstance().startWaitDialog(getActivity());
            // The change goes to the server on a copy, so mLocationInfo keeps its old name until
            // the reply confirms success.
            final LocationInfo tempLocation = mLocationInfo.createCopy();
            tempLocation.setLocationName(name);
            HttpApi.getInstance().setArloAutomationLocation(mLocationInfo.getLocationId(), tempLocation, new IAsyncResponseProcessor(){
                @Override
                public void onHttpFinished(boolean success, int status, String response)
                {
                    // The wait dialog started above is closed on both outcomes, before the result
                    // is examined.
                    AppSingleton.getInstance().stopWaitDialog();
                    if (success){
                        mLocationInfo.setLocationName(name);
                        finish();
                    } else {
                        // On failure the server response text is reported, the local name is left
                        // unchanged, and the screen stays open so the user can try again.
                        VuezoneModel.reportUIError("", response);
                    }
                }
            });
        }
    }
}
