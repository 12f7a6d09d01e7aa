/*
 * Lets the user set a rule's motion sensitivity and pick the activity zones it watches. It works
 * in three modes: the mode wizard, editing a stored temporary rule, or the camera's alert
 * settings. onCreate chooses which rule to edit. onCreateView builds the sensitivity seek bar and
 * the zone list, and refresh fills that list from the trigger camera's zones. Seek bar moves and
 * zone clicks write straight into the rule, and zone clicks go through refreshSelection and then
 * refreshZonesInRule. The header command then moves to the next wizard step or sends the alert
 * settings, and server notifications received between onStart and onStop re-run refresh.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RuleOverridden;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingItemClickListener;
import com.torvilor.android.settings.SettingsActivityZoneEditFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment class for the Modes motion configuration screen.
 */
public class ModeWizardMotionFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener {

    /**
     * Chooses the sensitivity text suffix: true shows a bare number, false appends "%". onCreate
     * overwrites it from the device capabilities.
     */
    private boolean isIVMotionDetectionTrigger = true;

    /**
     * Set from device capabilities in onCreate, and checked together with
     * isActivityZonesAvailable() before any zone UI is shown.
     */
    private boolean bActivityZonesSupport = false;

    private SeekBar mSeekBarMotion;

    /**
     * Backing list of mAdapter, rebuilt by refresh. When zones are shown, index 0 is
     * mItemCheckEverywhere and each later entry holds one ActivityZone as its item object.
     */
    private ArrayList<Item> mItemsZones;

    private ArloButton mButtonRestoreDefaults;

    private EntryAdapter mAdapter;

    /**
     * The "everywhere" row, which carries no zone object. It stays null until refresh shows zones,
     * and is kept selected exactly when no zone row is selected.
     */
    private EntryItemCheck mItemCheckEverywhere;

    private View mLayoutZones;

    /**
     * Rule being edited, chosen in onCreate by mode. The seek bar and zone selection write into it
     * directly.
     */
    private BaseRule rule;

    /**
     * Wizard mode shows Next in the header; alert settings forces this to false and shows Save
     * instead.
     */
    private boolean isModeWizard = true;

    private boolean isAlertSettings = false;

    private ArloTextView mTextViewHintActivityZones;

    private ListView mListViewZones;

    private ArloTextView mTextViewSensitivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isAlertSettings = getArguments().getBoolean("com.torvilor.android.ALERT_SETTINGS", false);
        // Alert settings edit a temporary copy of the camera's overridden rule, so nothing reaches
        // the camera until Save sends it.
        if (isAlertSettings) {
            isModeWizard = false;
            CameraInfo camera = DeviceUtils.getInstance().getCamera(location.getLocationGatewayDeviceId());
            rule = camera.getPropertiesData().getOverriddenRule().createTempCopy();
            // In this branch capabilities come from the location's gateway device, not from the
            // rule's trigger device.
            DeviceCapabilities capabilities = location.getGatewayDevice().getDeviceCapabilities();
            bActivityZonesSupport = capabilities.hasActivityZonesSupport();
            isIVMotionDetectionTrigger = capabilities.hasIVMotionDetectionTrigger();
        } else {
            // Defaults to the wizard when the argument is absent.
            isModeWizard = getArguments().getBoolean("com.torvilor.android.MODE_WIZARD", true);

            try {
                if (isModeWizard) {
                    rule = location.getCreatingRule();
                } else {
                    rule = AppSingleton.getInstance().getTempRule();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }

            try {
                DeviceCapabilities capabilities = rule.getTriggerDevice().getDeviceCapabilities();
                bActivityZonesSupport = capabilities.hasActivityZonesSupport();
                isIVMotionDetectionTrigger = capabilities.hasIVMotionDetectionTrigger();
                // The wizard resets sensitivity to the default on every creation, so the rule
                // agrees with the seek bar, which also starts at the default in this mode.
                if (isModeWizard) {
                    rule.setMotionSensitivity(rule.getDefaultMotionSensitivity());
                }
            } catch (Exception e) {
                Log.e(TAG_LOG, "Exception e: " + e.getMessage());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Must run before the restore button is wired, because its handler uses mSeekBarMotion and
        // mTextViewSensitivity.
        setupMotionSeekBar(v);

        mButtonRestoreDefaults = (ArloButton) v.findViewById(R.id.mode_wizard_motion_restore_defaults_button);
        mButtonRestoreDefaults.setOnClickListener(view -> {
            // Restores the default and maps it onto the seek bar: with a minimum of 1 and a
            // default of 80, progress becomes 79. The text is set explicitly because the change
            // listener does not fire when the progress is already at that value.
            rule.setMotionSensitivity(rule.getDefaultMotionSensitivity());
            int value_to_set = rule.getMotionSensitivity() - rule.getMinMotionSensitivity();

            mSeekBarMotion.setProgress(value_to_set);
            setStartTriggerSensitivity(rule.getMotionSensitivity());

            // Selecting "everywhere" clears every zone row and writes an empty zone list into the
            // rule.
            if (bActivityZonesSupport && isActivityZonesAvailable()) {
                if(mItemCheckEverywhere != null){
                    refreshSelection(mItemCheckEverywhere);
                }
            }
        });

        mLayoutZones = v.findViewById(R.id.mode_wizard_motion_zones_layout);

        final View editZonesImage = v.findViewById(R.id.mode_wizard_motion_zones_edit_image);
        editZonesImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = getDefaultBundle();
                // Passes the mode along so the zones screen edits the same kind of rule; the base
                // station id is added only for rules with automation.
                args.putBoolean("com.torvilor.android.ALERT_SETTINGS", isAlertSettings);
                if (rule.hasAutomation()) {
                    args.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
                }
                ((OnSettingItemClickListener) getActivity()).nextFragment(new SettingsFragmentKlassBundle(args, ModeWizardActivityZonesFragment.class));
            }
        });
        // The edit icon is shown only when a trigger device exists and its permissions allow
        // changing activity zones.
        editZonesImage.setVisibility(getTriggerDevice() != null && getTriggerDevice().getPermissions().canChangeActivityZones() ? View.VISIBLE : View.GONE);

        mItemsZones = new ArrayList<>();
        mAdapter = new EntryAdapter(getActivity(), mItemsZones);
        mAdapter.setOnCheckClickedListener(this);
        mListViewZones = (ListView) v.findViewById(R.id.mode_wizard_motion_zones_listview);
        mListViewZones.setAdapter(mAdapter);
        mListViewZones.setOnItemClickListener(this);

        mTextViewHintActivityZones = (ArloTextView) v.findViewById(R.id.mode_wizard_motion_activity_zones_hint);

        // Needs mItemsZones, mAdapter, mLayoutZones and the hint view assigned above, because
        // refresh dereferences them.
        refresh();

        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,null, null,null, R.layout.mode_wizard_motion,null, new SetupField[0]);
    }

    final void refresh() {

        // refresh can also arrive from onNotification through runOnUiThread; once the fragment is
        // detached, getString and view access would fail, so it returns early.
        if (this.isAdded() == false) {
            return;
        }

        mItemsZones.clear();
        // Zones are listed only when the device reports support and the camera has zones with
        // automation support. Otherwise the whole zone block is hidden, and the hint is hidden in
        // both branches.
        if (bActivityZonesSupport && isActivityZonesAvailable()) {
            mTextViewHintActivityZones.setVisibility(View.GONE);

            mItemCheckEverywhere = new EntryItemCheck(getString(R.string.mode_rule_zone_everywhere), null);
            mItemCheckEverywhere.setDrawable(SettingsActivityZoneEditFragment.getCircleDrawable(getResourceColor(R.color.arlo_yellow)));
            mItemCheckEverywhere.setClickable(true);
            mItemsZones.add(mItemCheckEverywhere);

            // The rule's zone list is refreshed before its ids are read, so the selections below
            // reflect the current zones.
            rule.refreshZonesList();
            ArrayList<String> listZonesId = rule.getItemsActivityZoneIds();

            HashMap<String, ActivityZone> mapActivityZones = null;
            if (rule.getTriggerDevice() instanceof CameraInfo) {
                mapActivityZones = ((CameraInfo) rule.getTriggerDevice()).getPropertiesData().getMapActivityZones();
            }
            if (mapActivityZones != null) {
                // One row per zone in the camera's map, in map iteration order. A row is selected
                // when its id appears in the rule's list.
                for (ActivityZone zone : mapActivityZones.values()) {
                    EntryItemCheck itemZone = new EntryItemCheck(zone.getName(), null);
                    itemZone.setItemObject(zone);
                    itemZone.setClickable(true);
                    itemZone.setDrawable(SettingsActivityZoneEditFragment.getCircleDrawable(zone.getColor()));
                    mItemsZones.add(itemZone);

                    if (listZonesId != null) {
                        itemZone.setSelected(listZonesId.contains(zone.getId()));
                    }
                }
            }

            // An absent or empty id list means "everywhere", so that row starts selected;
            // otherwise it keeps its default state.
            if (listZonesId == null || listZonesId.isEmpty()) {
                mItemCheckEverywhere.setSelected(true);
            }

            mAdapter.notifyDataSetChanged();
            mLayoutZones.setVisibility(View.VISIBLE);
        } else {
            mTextViewHintActivityZones.setVisibility(View.GONE);

            mLayoutZones.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // Header commands are told apart by comparing the clicked label with the localized Back,
        // Next and Save strings.
        if (getBackString().equals(text)) {
            getActivity().onBackPressed();
        } else if (text.equals(getNextString())) {
            Bundle args = getDefaultBundle();

            // Next goes to the audio step if the audio trigger is on. Otherwise it goes to the
            // action step when the trigger device has a gateway, or to the device action step in
            // wizard mode when it does not.
            if (rule.getTriggerEnabled(BaseRule.TriggerProxyType.audio)) {
                activityMain.nextFragment(new SettingsFragmentKlassBundle(args, ModeWizardAudioFragment.class));
            } else {
                if (rule.getTriggerDevice().hasGateway()) {
                    activityMain.nextFragment(new SettingsFragmentKlassBundle(args, ModeWizardActionFragment.class));
                } else {
                    args.putBoolean("com.torvilor.android.MODE_WIZARD", true);
                    activityMain.nextFragment(new SettingsFragmentKlassBundle(args, ModeWizardActionDeviceFragment.class));
                }
            }
        } else if (text.equals(getSaveString())) {
            sendUpdatedOverriddenRule();
        }
    }

    private void sendUpdatedOverriddenRule() {
        // Only overridden rules are sent. The wait dialog stays up until the callback, and success
        // closes the screen. A failure reports the error and leaves the screen open with the edits
        // intact.
        if (rule instanceof RuleOverridden) {
            AppSingleton.getInstance().startWaitDialog(getActivity());

            HttpApi.getInstance().setCameraOverriddenAlertSettings((CameraInfo) rule.getTriggerDevice(), (RuleOverridden) rule,
                    (success, id, errMessage) -> {
                        AppSingleton.getInstance().stopWaitDialog();
                        if (success) {
                            finish();
                        } else {
                            VuezoneModel.reportUIError("", errMessage);
                        }
                    });
        }
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.mode_wizard_motion_bar);
        if (view != null) {
            String rightText = null;
            // The right-hand button is Next in the wizard and Save in alert settings. When editing
            // a temporary rule it is null, so no right-hand button text is given.
            if (isModeWizard) {
                rightText = getNextString();
            } else if (isAlertSettings) {
                rightText = getSaveString();
            }
            String[] text = new String[]{getBackString(), getResourceString(R.string.mode_wiz_tittle_motion_settings), rightText};
            bar.setup(view, text, null, this);
        }
    }

    /***
     * Setup seekbar for sensivity when it is shown
     */
    private void setupMotionSeekBar(View v) {
        mTextViewSensitivity = (ArloTextView) v.findViewById(R.id.mode_wizard_motion_sensitivity_text);

        mSeekBarMotion = (SeekBar) v.findViewById(R.id.mode_wizard_motion_sensitivity_seekbar);
        // Progress runs from 0 to max minus min, with progress equal to sensitivity minus min.
        // With min 10 and max 100, the bar's maximum is 90 and a sensitivity of 50 sits at
        // progress 40.
        mSeekBarMotion.setMax(rule.getMaxMotionSensitivity() - rule.getMinMotionSensitivity());

        int sensivityStart;
        // The wizard starts from the default, matching the reset in onCreate; other modes show the
        // rule's current value.
        if (isModeWizard) {
            sensivityStart = rule.getDefaultMotionSensitivity();
        } else {
            sensivityStart = rule.getMotionSensitivity();
        }

        int value_to_set = sensivityStart - rule.getMinMotionSensitivity();
        mSeekBarMotion.setProgress(value_to_set);
        setStartTriggerSensitivity(sensivityStart);

        mSeekBarMotion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seekbar progress starts at zero, so shift it by the minimal sensitivity
                int progress_value = progress + rule.getMinMotionSensitivity();
                setStartTriggerSensitivity(progress_value);
                // Each change, whether from the user or from setProgress, is written to the rule
                // at once, so no separate save of the slider is needed.
                rule.setMotionSensitivity(progress_value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /***
     * Sets the start text value for sensitivity with suffix depends on what type of triger it is
     */
    void setStartTriggerSensitivity(int sensitivity) {
        // For example, 50 shows as "50" for an IV motion trigger and "50%" otherwise.
        mTextViewSensitivity.setText(Integer.toString(sensitivity) + (isIVMotionDetectionTrigger ? "" : "%"));
    }

    @Override
    public void onCheckClick(EntryItemCheck myCheck) {
        refreshSelection(myCheck);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a zone row toggles it. Tapping "everywhere" does not toggle it here, and
        // refreshSelection then forces it selected.
        EntryItemCheck itemCheck = (EntryItemCheck) mItemsZones.get(position);
        if (!itemCheck.equals(mItemCheckEverywhere)) {
            itemCheck.setSelected(!itemCheck.isSelected());
        }

        refreshSelection(itemCheck);
    }

    /**
     * Keeps "everywhere" selected exactly when no zone is selected. With zones A and B, selecting
     * A clears "everywhere", and deselecting A again reselects it. Choosing "everywhere" clears
     * all zone rows, and the result is then written into the rule.
     */
    private void refreshSelection(EntryItemCheck itemCheck) {
        if (!itemCheck.equals(mItemCheckEverywhere)) {
            boolean isMotionSelected = false;
            for (Item item : mItemsZones) {
                EntryItemCheck tempItem = (EntryItemCheck) item;
                if (!tempItem.equals(mItemCheckEverywhere) && tempItem.isSelected()) {
                    isMotionSelected = true;
                    break;
                }
            }
            mItemCheckEverywhere.setSelected(!isMotionSelected);
        } else {
            for (Item item : mItemsZones) {
                ((EntryItemCheck) item).setSelected(false);
            }
            mItemCheckEverywhere.setSelected(true);
        }

        mAdapter.notifyDataSetChanged();
        refreshZonesInRule();
    }

    private void refreshZonesInRule() {
        // Does nothing while the list is empty, since "everywhere" would be null then.
        if (mItemsZones != null && mItemsZones.size() > 0) {
            ArrayList<String> mListZonesId = new ArrayList<>();
            boolean everywhereSelected = mItemCheckEverywhere.isSelected();

            for (Item item : mItemsZones) {
                EntryItemCheck itemCheck = (EntryItemCheck) item;
                // When "everywhere" is selected, the rule gets an empty list, which refresh reads
                // back as "everywhere". The "everywhere" row itself is skipped because it has no
                // item object.
                if (!everywhereSelected && itemCheck.getItemObject() != null && itemCheck.isSelected()) {
                    mListZonesId.add(((ActivityZone) itemCheck.getItemObject()).getId());
                }
            }
            rule.setItemsActivityZones(mListZonesId);
        }
    }

    private ArloSmartDevice getTriggerDevice() {
        return rule.getTriggerDevice();
    }

    private boolean isActivityZonesAvailable() {
        // True only when the trigger device is a camera that reports zones available and whose
        // capabilities exist and include activity zone automation support.
        return getTriggerDevice() != null && getTriggerDevice() instanceof CameraInfo && ((CameraInfo) getTriggerDevice()).isActivityZonesAvailable() && getTriggerDevice().getDeviceCapabilities() != null && getTriggerDevice().getDeviceCapabilities().hasActivityZonesAutomationSupport();
    }

    @Override
    public void onNotification(IBSNotification notification) {
        // Refreshes only for notifications about the trigger device, matched case-insensitively by
        // device id or by the attached smart device's id. The refresh runs on the UI thread
        // because it touches views.
        if (((notification.getDeviceId() != null && notification.getDeviceId().equalsIgnoreCase(getTriggerDevice().getDeviceId()))
                || (notification.getSmartDevice() != null && notification.getSmartDevice().getDeviceId().equalsIgnoreCase(getTriggerDevice().getDeviceId())))
                && getActivity() != null) {
            getActivity().runOnUiThread(this::refresh);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Notifications are received only while the fragment is started; onStop removes the
        // listener.
        AppSingleton.getInstance().addSSEListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppSingleton.getInstance().removeSSEListener(this);
    }
}
