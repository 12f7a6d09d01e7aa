/*
 * Wizard step that lets the user pick one camera, light or siren as the device a mode rule acts
 * on. onCreate resolves the mode: the location's mode under construction in the wizard flow, or
 * the app singleton's temporary mode when editing. onCreateView builds a sectioned, single-choice
 * list of the devices still free for this rule and preselects the rule's current action device.
 * Tapping a row or its check box records the device and enables the right bar command. That
 * command is Next in the wizard, which writes the device into the rule and opens
 * ModeWizardActionFragment, or Save when editing, which writes it and goes back.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class ModeWizardActionDeviceFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener {

    private ListView mListViewDevices;
    private ArrayList<Item> mListItems = new ArrayList<>();
    private EntryAdapter adapter;
    /**
     * Set in onCreate. If resolving it throws, the fragment schedules its own finish instead.
     */
    private BaseMode mode;

    /**
     * Null until a row is chosen or preselected. The right command stays disabled while it is
     * null, which the Next and Save branches rely on when they dereference it.
     */
    private ArloSmartDevice mSelectedDevice;

    private boolean isExternal = false;

    // When set, the rule's previously selected action devices are cleared on the next onCreateView
    private boolean shouldResetActionDevice = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Failure to resolve the mode is logged and closes the screen rather than crashing it.
        try {
            if (isModeWizard) {
                mode = location.getCreatingMode();
                // A new wizard rule should start with no action device, so the first view build
                // clears any left from an earlier pass.
                shouldResetActionDevice = true;
            } else {
                mode = AppSingleton.getInstance().getTempMode();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            delayedFinish();
        }

        if (getArguments() != null) {
            isExternal = getArguments().getBoolean("com.torvilor.android.AUTOMATION_EXTERNAL", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The flag is cleared at once so that later view rebuilds keep the selection. The Next
        // branch sets it again for automation rules, so returning from the next step removes the
        // device actions added there and the user picks again.
        if (shouldResetActionDevice) {
            shouldResetActionDevice = false;
            if (rule.hasAutomation()) {
                for (String deviceId : rule.getActionDevicesIds()) {
                    ((ArloRule) rule).removeDeviceActions(deviceId);
                }
            } else {
                rule.setActionDeviceId(null);
            }
        }

        // The list is rebuilt from scratch on every view creation, and addDeviceItem restores the
        // selection from the rule.
        mListItems.clear();
        mSelectedDevice = null;

        // The free devices come as one mixed set, which is split by type into TreeSets. TreeSet
        // orders by natural ordering, so each device type must be Comparable.
        Set<ArloSmartDevice> devices = VuezoneModel.getFreeProvisionedDevicesForRuleAction(mode, rule);

        Set<CameraInfo> cameras = Stream.of(devices).select(CameraInfo.class).sorted().collect(Collectors.toCollection(TreeSet::new));

        Set<LightInfo> lights = Stream.of(devices).select(LightInfo.class).sorted().collect(Collectors.toCollection(TreeSet::new));

        // A siren is listed only when its parent base station exists, is provisioned and has
        // exactly the "VMB4000" model id checked here.
        Set<SirenInfo> sirens = Stream.of(devices).select(SirenInfo.class)
                .filter(siren -> siren.getParentBasestation() != null && siren.getParentBasestation().getState() == ArloSmartDevice.DEVICE_STATE.provisioned && "VMB4000".equals(siren.getParentBasestation().getModelId()))
                .sorted().collect(Collectors.toCollection(TreeSet::new));

        // Section headers are added only for non-empty groups, in the fixed order cameras, lights,
        // sirens.
        if (!cameras.isEmpty()) {
            mListItems.add(new SectionItem(getResourceString(R.string.header_label_cameras)));
            for (CameraInfo camera : cameras) {
                addDeviceItem(camera);
            }
        }

        if (!lights.isEmpty()) {
            mListItems.add(new SectionItem(getResourceString(R.string.cw_Lights)));
            for (LightInfo light : lights) {
                addDeviceItem(light);
            }
        }

        if (!sirens.isEmpty()) {
            mListItems.add(new SectionItem(getResourceString(R.string.cw_Alarms)));
            for (SirenInfo siren : sirens) {
                addDeviceItem(siren);
            }
        }

        // With nothing preselected, Next or Save cannot fire with a null device.
        if (mSelectedDevice == null) {
            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);
        }

        adapter = new EntryAdapter(getActivity(), mListItems);
        adapter.setOnCheckClickedListener(this);

        mListViewDevices = (ListView) v.findViewById(R.id.mode_wizard_action_device_listview);
        mListViewDevices.setAdapter(adapter);
        mListViewDevices.setOnItemClickListener(this);

        return v;
    }

    private void addDeviceItem(ArloSmartDevice device) {
        EntryItemCheck itemCheck = new EntryItemCheck(device.getDeviceName(), null);
        itemCheck.setClickable(true);

        // A siren row shows its parent's icon (when non-zero) as the main image and its own icon
        // at the side. Every other device shows only its own icon.
        if (device instanceof SirenInfo) {
            if (device.getParent() != null && device.getParent().getDrawableId() != 0) {
                itemCheck.setDrawableId(device.getParent().getDrawableId());
            }
            itemCheck.setSideDrawableId(device.getDrawableId());
        } else {
            itemCheck.setDrawableId(device.getDrawableId());
        }
        itemCheck.setItemObject(device);
        itemCheck.setCircleIcon(true);

        // Preselects the row whose device id equals the rule's current action device id.
        if (rule.getActionDevice() != null && rule.getActionDevice().getDeviceId().equals(device.getDeviceId())) {
            mSelectedDevice = device;
            itemCheck.setSelected(true);
        }

        mListItems.add(itemCheck);
    }

    @Override
    public void onTextCmdClick(String txt) {
        hideSoftKeyboard(getActivity());

        if (getBackString().equals(txt)) {
            onBack();
        } else if (getNextString().equals(txt)) {
            // Automation rules gain the device with its default action. The reset flag ensures
            // that navigating back here undoes that addition before the list is rebuilt.
            if (rule.hasAutomation()) {
                ((ArloRule) rule).addDeviceWithDefaultAction(mSelectedDevice);
                shouldResetActionDevice = true;
            } else {
                rule.setActionDeviceId(mSelectedDevice.getDeviceId());
            }

            Bundle args = getDefaultBundle();
            // The next step receives the chosen device id in its arguments.
            args.putString("com.torvilor.android.ACTION_DEVICE_ID", mSelectedDevice.getDeviceId());

            startNextFragment(new SettingsFragmentKlassBundle(args, ModeWizardActionFragment.class));
        } else if (getSaveString().equals(txt)) {
            if (rule.hasAutomation()) {
                ((ArloRule) rule).addDeviceWithDefaultAction(mSelectedDevice);
            } else {
                rule.setActionDeviceId(mSelectedDevice.getDeviceId());
                // When editing a non-automation rule that has no trigger device yet, the selected
                // device also becomes the trigger.
                if (rule.getTriggerDeviceId() == null) {
                    rule.setTriggerDeviceId(mSelectedDevice.getDeviceId(), true);
                }
            }

            onBack();
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Supplies only the layout; the screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.mode_wizard_action_device, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.mode_wizard_action_device_bar);
        if (view != null) {
            // The right label is Next in the wizard and Save otherwise, which decides which branch
            // of onTextCmdClick runs.
            bar.setup(view, new String[]{getBackString(),
                            getResourceString(R.string.mode_rule_edit_label_choose_device),
                            (isModeWizard ? getNextString() : getSaveString())},
                    null, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mListItems directly, since the adapter was built on that same list.
        EntryItemCheck myCheck = (EntryItemCheck) mListItems.get(position);

        refreshSelection(myCheck);
    }

    @Override
    public void onCheckClick(EntryItemCheck myCheck) {
        refreshSelection(myCheck);
    }

    private void refreshSelection(EntryItemCheck itemCheck) {
        // Enforces single selection by clearing every check row before marking the chosen one.
        for (Item obj : mListItems) {
            if (obj.isCheck()) {
                ((EntryItemCheck) obj).setSelected(false);
            }
        }

        itemCheck.setSelected(true);

        mSelectedDevice = (ArloSmartDevice) itemCheck.getItemObject();

        bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);

        // Redraws the rows so the cleared and new check states become visible.
        adapter.notifyDataSetChanged();
    }
}
