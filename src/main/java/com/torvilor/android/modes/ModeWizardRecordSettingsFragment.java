/*
 * Lets the user choose how a camera rule's video recording ends: until the trigger stops, offered
 * only when the action device's capabilities allow an automated stop, or after a fixed length set
 * on a slider. onCreate sets up one of three cases: an alert-settings screen for a base station's
 * gateway camera, a mode wizard step using the location's creating mode, or an edit of the app's
 * temporary mode. All three work on the inherited rule and actionDeviceId. onCreateView builds the
 * check items and slider, then selects an item from the rule's stored stop type. refreshSelection
 * keeps the checks, the slider's visibility and, in wizard or alert use, the rule in step, while
 * onTextCmdClick handles Back, Next and Save.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.RuleOverridden;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

/**
 * Receives both row taps and check taps from the list; both end in refreshSelection.
 */
public class ModeWizardRecordSettingsFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener {

    private BaseLocation location;
    private BaseMode mode;
    private ArrayList<Item> mListItems = new ArrayList<>();
    /**
     * Stays null when the action device has no automated-stop capability, so every use checks it
     * for null first.
     */
    private EntryItemCheck mItemTriggerEnd;
    private EntryItemCheck mItemTimeout;
    private EntryAdapter adapter;
    private SeekBar mSeekBarRecording;
    private LinearLayout layoutSlider;
    private ArloTextView mTextLength;

    /**
     * Set from the fragment arguments; when true, the rule is saved over HTTP instead of by
     * returning to the previous screen.
     */
    private boolean isAlertSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isAlertSettings = getArguments().getBoolean("com.torvilor.android.ALERT_SETTINGS", false);
        if(isAlertSettings){
            // Forcing non-wizard behaviour makes the header show Save and makes onCreateView apply
            // the capability-based default.
            isModeWizard = false;
            location = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            actionDeviceId = location.getLocationGatewayDeviceId();//set camera as action device id
            CameraInfo camera = DeviceUtils.getInstance().getCamera(actionDeviceId);
            // In this case mode stays null, which is why every analytics call below passes a null
            // mode id when mode is null.
            rule = camera.getPropertiesData().getOverriddenRule().createTempCopy();
        }
        else {
            location = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            // The creating mode is used only in the wizard with a known location; in any other
            // case the app's temporary mode is edited.
            if(isModeWizard && location != null) {
                mode = location.getCreatingMode();
            } else {
                mode = AppSingleton.getInstance().getTempMode();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Clearing prevents duplicate rows if the view is created again for the same fragment
        // instance.
        mListItems.clear();

        ArloSmartDevice deviceAction = rule.getActionDevice(actionDeviceId);

        // get the camera's capabilities
        DeviceCapabilities cameraCapabilities = deviceAction.getDeviceCapabilities();

        // With null capabilities the list holds only the fixed-length item.
        if (cameraCapabilities != null && cameraCapabilities.hasRecordingActionAutomatedStop()) {
            mItemTriggerEnd= new EntryItemCheck(String.format(getResourceString(R.string.mode_rule_label_record_until_motion_stops), 300), null);
            mItemTriggerEnd.setTitleMultiline(true);
            mListItems.add(mItemTriggerEnd);
        }

        mItemTimeout = new EntryItemCheck(getResourceString(R.string.mode_rule_label_record_fixed_length), null);
        mListItems.add(mItemTimeout);

        // The list order (trigger-end first when present) is what onItemClick's position indexes
        // into.
        adapter = new EntryAdapter(getActivity(), mListItems);
        adapter.setOnCheckClickedListener(this);
        ListView listView = (ListView)v.findViewById(R.id.mode_wizard_recording_listview);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);


        // Must run before any selection, since refreshSelection shows or hides layoutSlider, which
        // this call assigns.
        setupRecordVideoSeekBar(v);

        try {
            // Display the action device's states if available, otherwise show default state
            if (isModeWizard) {
                // In the wizard, a null stop type or one other than FixedTime selects the
                // trigger-end item when it exists; otherwise the fixed-length item is selected.
                refreshSelection(mItemTriggerEnd != null && rule.getStopType(actionDeviceId) != DeviceCapabilities.RecordingAction.FixedTime ? mItemTriggerEnd : mItemTimeout);

            } else {

                EntryItemCheck checkToSelect = null;

                // get the camera's capabilities
                DeviceCapabilities capabilities = rule.getActionDevice(actionDeviceId).getDeviceCapabilities();

                // if there are no previous recording settings, set the default based on capability
                if (rule.getStopType(actionDeviceId) == null) {
                    boolean bDefaultAutomatedStop = false;
                    try {
                        // If this throws, for example because capabilities is null, the flag stays
                        // false and the rule defaults to FixedTime.
                        bDefaultAutomatedStop = capabilities.hasRecordingActionDefault(DeviceCapabilities.RecordingAction.AutomatedStop);
                    } catch (Exception e) {
                        Log.e(TAG_LOG, "Exception e: " + e.getMessage());
                    }
                    if (bDefaultAutomatedStop) {
                        // default to automated stop
                        rule.setStopType(actionDeviceId, DeviceCapabilities.RecordingAction.AutomatedStop);
                    } else {
                        // default to fixed time
                        rule.setStopType(actionDeviceId, DeviceCapabilities.RecordingAction.FixedTime);
                    }
                }
                // If previous recording setting if for automated stop but camera does not support that capability, we need to change it to fixed time.
                else if (rule.getStopType(actionDeviceId) == DeviceCapabilities.RecordingAction.AutomatedStop && (capabilities == null || !capabilities.hasRecordingActionAutomatedStop())) {
                    rule.setStopType(actionDeviceId, DeviceCapabilities.RecordingAction.FixedTime);
                }

                // Any other stop type leaves checkToSelect null.
                if(rule.getStopType(actionDeviceId) == DeviceCapabilities.RecordingAction.FixedTime){
                    checkToSelect = mItemTimeout;
                } else if(rule.getStopType(actionDeviceId) == DeviceCapabilities.RecordingAction.AutomatedStop){
                    checkToSelect = mItemTriggerEnd;
                }

                refreshSelection(checkToSelect);
            }
        } catch (Exception e) {
            // Any failure while choosing the selection is only printed, and the view is still
            // returned.
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied; the screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.mode_wizard_recording, null, new SetupField[0]);
    }

    @Override
    public void onTextCmdClick(String text) {

        // Commands arrive as their displayed labels and are matched against the same label strings
        // given to the bar.
        if (getBackString().equals(text)) {

            // mode_id is null when there is no mode (e.g. alert settings)
            AppSingleton.getInstance().sendEventGA("Rule_RecordVideo", "Cancel", mode != null ? mode.getModeId() : null);

            // User pressed Back - go to previous screen
            getActivity().onBackPressed();

        } else if (getNextString().equals(text)) {
            // Only the stop type is written here; the recording timeout was already written by the
            // slider listener on each change.
            rule.setStopType(actionDeviceId, mItemTriggerEnd != null && mItemTriggerEnd.isSelected() ? DeviceCapabilities.RecordingAction.AutomatedStop : DeviceCapabilities.RecordingAction.FixedTime);

            Bundle args = getDefaultBundle();

            GatewayArloSmartDevice gatewayArloSmartDevice = location != null ? DeviceUtils.getInstance().getDeviceByDeviceId(location.getLocationGatewayDeviceId(), GatewayArloSmartDevice.class) : null;
            // Gateways of the two listed base station types skip the action device step and go
            // straight to notifications.
            if (gatewayArloSmartDevice instanceof BaseStation && (((BaseStation) gatewayArloSmartDevice).getBSDeviceType() == BaseStation.BS_DEVICE_TYPE.arloq || ((BaseStation) gatewayArloSmartDevice).getBSDeviceType() == BaseStation.BS_DEVICE_TYPE.arloqs)){
                startNextFragment(new SettingsFragmentKlassBundle(args, ModeWizardNotificationsFragment.class));
            } else {
                startNextFragment(new SettingsFragmentKlassBundle(args, ModeWizardActionDeviceFragment.class));
            }
        } else if (getSaveString().equals(text)) {
            if(isAlertSettings){
                sendUpdatedOverriddenRule();
            }else {
                AppSingleton.getInstance().sendEventGA("Rule_RecordVideo", "Save", mode != null ? mode.getModeId() : null);

                rule.setStopType(actionDeviceId, mItemTriggerEnd != null && mItemTriggerEnd.isSelected() ? DeviceCapabilities.RecordingAction.AutomatedStop : DeviceCapabilities.RecordingAction.FixedTime);
                // The slider stores an offset, so the minimum is added back: with a minimum of 10
                // and progress 20, the timeout saved is 30.
                rule.setRecordingTimeout(actionDeviceId, mSeekBarRecording.getProgress() + rule.getMinRecordingDuration(actionDeviceId));

                onBack();
            }
        }
    }

    @Override
    public void setupHeader(View v) {
        // set up the command bar
        View view = v.findViewById(R.id.mode_wizard_recording_bar);
        if (view != null) {
            // The third label is null inside the wizard, so Save appears only when editing a mode
            // or alert settings.
            bar.setup(view, new String[]{getBackString(), getResourceString(R.string.mode_wiz_tittle_recording_settings), isModeWizard ? null : getSaveString()}, null, this);
        }
    }


    private void sendUpdatedOverriddenRule() {
        // If the rule is not a RuleOverridden, Save does nothing.
        if(rule instanceof RuleOverridden){
            AppSingleton.getInstance().startWaitDialog(getActivity());
            HttpApi.getInstance().setCameraOverriddenAlertSettings((CameraInfo) rule.getActionDevice(),(RuleOverridden) rule, (success, id, errMessage) -> {
                // The wait dialog is closed whatever the result; only success finishes the screen,
                // and an error shows errMessage.
                AppSingleton.getInstance().stopWaitDialog();
                if (success) {
                    delayedFinish();
                }
                else{
                    VuezoneModel.reportUIError("", errMessage);
                }
            });
        }
    }

    private void setupRecordVideoSeekBar(View v) {
        layoutSlider = (LinearLayout) v.findViewById(R.id.mode_wizard_recording_seekbar_layout);
        mTextLength = (ArloTextView) v.findViewById(R.id.slider_value_indication_text);
        mSeekBarRecording = (SeekBar) v.findViewById(R.id.mode_wizard_recording_seekbar);
        // The bar runs from 0 to max minus min, so a progress value is always an offset from the
        // minimum duration.
        mSeekBarRecording.setMax(rule.getMaxRecordingDuration(actionDeviceId) - rule.getMinRecordingDuration(actionDeviceId));
        mSeekBarRecording.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made in code also send the event and write the
                // timeout to the rule.
                AppSingleton.getInstance().sendEventGA("Rule_RecordVideo", "Duration", mode != null ? mode.getModeId() : null);

                int progress_value = progress + rule.getMinRecordingDuration(actionDeviceId);
                refreshRecordingLengthText(progress_value);
                rule.setRecordingTimeout(actionDeviceId, progress_value);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The listener is already attached, so this write goes through onProgressChanged whenever
        // the value changes.
        mSeekBarRecording.setProgress(rule.getRecordingTimeout(actionDeviceId) - rule.getMinRecordingDuration(actionDeviceId));
        // Set directly because SeekBar calls the listener only when the progress actually changes,
        // for example not when the offset is 0.
        refreshRecordingLengthText(rule.getRecordingTimeout(actionDeviceId));

        TextView textViewMinTimeout = (ArloTextView)v.findViewById(R.id.mode_wizard_recording_min_text);
        // The min and max labels show the rule's limits in the format-string arguments, not the
        // slider's offset range.
        textViewMinTimeout.setText(getString(R.string.mode_rule_label_min_video_start_with_param, rule.getMinRecordingDuration(actionDeviceId)));

        TextView textViewMaxTimeout = (ArloTextView)v.findViewById(R.id.mode_wizard_recording_max_text);
        textViewMaxTimeout.setText(getString(R.string.mode_rule_label_max_video_start_with_param, rule.getMaxRecordingDuration(actionDeviceId)));

    }

    void refreshRecordingLengthText(int length) {
        // The length is passed in already converted back from the slider offset by the caller.
        mTextLength.setText(String.format(getString(R.string.rule_label_recording_time_unit_seconds), length));
    }



    @Override
    public void onCheckClick(EntryItemCheck myCheck) {
        refreshSelection(myCheck);
    }

    private void refreshSelection(EntryItemCheck myCheck) {

        // The cast relies on mListItems holding only EntryItemCheck rows, which onCreateView
        // guarantees.
        for ( Item item : mListItems ){
            ((EntryItemCheck)item).setSelected(false);
        }
        myCheck.setSelected(true);

        // Any item other than the fixed-length one is treated as automated stop and hides the
        // slider.
        if(myCheck.equals(mItemTimeout)) {
            AppSingleton.getInstance().sendEventGA("Rule_RecordVideo", "TypeFixed", mode != null ? mode.getModeId() : null);
            layoutSlider.setVisibility(View.VISIBLE);
        }else {
            AppSingleton.getInstance().sendEventGA("Rule_RecordVideo", "TypeAutomated", mode != null ? mode.getModeId() : null);
            layoutSlider.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();

        // When editing a mode outside the wizard, the stop type is written only on Save, so Back
        // leaves the rule's stop type as it was.
        if(isModeWizard || isAlertSettings)
            rule.setStopType(actionDeviceId, mItemTriggerEnd != null && mItemTriggerEnd.isSelected() ? DeviceCapabilities.RecordingAction.AutomatedStop : DeviceCapabilities.RecordingAction.FixedTime);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position matches mListItems because the adapter was built from that same list.
        refreshSelection((EntryItemCheck)mListItems.get(position));
    }

}
