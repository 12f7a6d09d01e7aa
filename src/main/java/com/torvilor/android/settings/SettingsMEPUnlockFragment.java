/*
 * Lets the user type an eight-character network unlock code for one base station and submit it
 * through the setup flow. onCreateView finds the base station from the id in the fragment
 * arguments and leaves the screen if none is found. It then keeps the continue button disabled
 * until the typed code is valid. onClick passes the code and device id to SetupActivity and waits
 * for a result. onActivityResult marks the base station unlocked on success, and closes the screen
 * on success or cancel.
 */
package com.torvilor.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.MEPStatus;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.PinEntryEditText;

public class SettingsMEPUnlockFragment extends SettingsBaseFragment implements View.OnClickListener{

    private static final String TAG = SettingsMEPUnlockFragment.class.getSimpleName();
    private PinEntryEditText mEditText;
    private ArloButton mContinueButton;
    /**
     * The same value is given to fastForward and startActivityForResult, and onActivityResult
     * checks for it, so all three must agree.
     */
    private final static int REQUEST_CODE_MEP_UNLOCK = 1;
    /**
     * Set in onCreateView. onClick and onActivityResult dereference it, and they are reachable
     * only after the lookup succeeded.
     */
    private BaseStation mBasestation;

    @Override
    public void setupHeader(View view) {
        View appBar = view.findViewById(R.id.settings_bar);
        if (appBar == null) return;
        // Slot 0 holds the back text, which onTextCmdClick compares against getBackString() to
        // detect the back press.
        String buttons[] = new String[3];
        buttons[0] = getBackString();
        buttons[1] = getResourceString(R.string.setup_lte_att_title_network_unlock);
        buttons[2] = null;//add icon in the last element
        bar.setup(appBar,buttons,null, this);
    }


    @Override
    public void onTextCmdClick(String button) {
        // Only the back text is acted on; any other header text is ignored.
        if(button.equals(getBackString())){
            onBack();
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The argument key here is the same one onClick uses when it hands the device id on to the
        // setup flow.
        mBasestation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        if(mBasestation == null){
            Log.e(TAG, "Not found basestation");
            // This return skips the rest of the view setup, so the button and text field are never
            // wired up.
            onBack();
            return view;
        }

        mContinueButton = (ArloButton)view.findViewById(R.id.settings_mep_unlock_continue_button);
        mContinueButton.setOnClickListener(this);
        // Starts disabled so an empty field cannot be submitted; afterTextChanged enables it.
        mContinueButton.setEnabled(false);

        mEditText = (PinEntryEditText) view.findViewById(R.id.settings_mep_unlock_code_edittext);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked again after every edit. Typing the eighth character enables the button,
                // and deleting one disables it again.
                mContinueButton.setEnabled(isCodeValid(s.toString()));
            }
        });
        // Focus must come first, because showSoftKeyboard opens the keyboard for the activity's
        // currently focused view.
        mEditText.requestFocus();
        showSoftKeyboard(getActivity());
        return view;
    }

    private void showSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, the keyboard request is skipped without any error.
        if (view != null) {
            imm.showSoftInput(view, 0);
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,null,null,R.string.setup_lte_att_title_network_unlock,R.layout.settings_mep_unlock,null,null);
    }

    private boolean isCodeValid(String code){
        // Only the length is checked, so any eight characters pass. For example, "1234567" has
        // seven characters and keeps the button disabled.
        return code.length() == 8;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.settings_mep_unlock_continue_button){

            // The capacity of 2 matches the two extras put below.
            Bundle arg = new Bundle(2);
            arg.putString("com.torvilor.android.MEP_CODE", mEditText.getText().toString());
            arg.putString("com.torvilor.android.BASESTATION", mBasestation.getDeviceId());
            Intent intent = SetupActivity.fastForward(REQUEST_CODE_MEP_UNLOCK, getActivity(), arg);
            startActivityForResult(intent,REQUEST_CODE_MEP_UNLOCK);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_MEP_UNLOCK){
            boolean isSuccess = false;
            boolean isCanceled = false;
            // A null result leaves both flags false, so the screen stays open and the user can try
            // again.
            if (data != null) {
                isSuccess = data.getBooleanExtra("com.torvilor.android.SUCCESS", false);
                isCanceled = data.getBooleanExtra("com.torvilor.android.CANCELLED", false);
            }
            if(isSuccess){
                // Only a reported success changes the base station's status.
                mBasestation.setMepStatus(MEPStatus.notLocked);
            }

            // If neither flag is set, the user stays on the entry screen.
            if(isSuccess || isCanceled){
                onBack();
            }
        }
    }
}
