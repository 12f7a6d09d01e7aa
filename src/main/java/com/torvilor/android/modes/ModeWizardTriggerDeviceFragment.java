/*
 * Lets the user pick the one provisioned device that triggers a mode rule. onCreate resolves which
 * mode is being worked on. onCreateView lists the free devices from VuezoneModel, cameras first
 * and then lights, and preselects the rule's current trigger device or else the first device row.
 * refreshSelection keeps exactly one row checked and keeps mSelectedDevice, the large device image
 * and the right command in step. The right command either copies the device into the rule and
 * moves on to the trigger-type step, or saves it and goes back.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class ModeWizardTriggerDeviceFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener
{

    private ListView mListViewDevices;
    private EntryAdapter adapter;
    private BaseMode mode;

    /**
     * Set by addDeviceItem when a row matches the rule's trigger device, by the default pick in
     * onCreateView, or by refreshSelection; the Next and Save commands read its device id.
     */
    private ArloSmartDevice mSelectedDevice;

    private ImageView mImageViewDevice;

    /**
     * Backs the adapter, so a ListView position indexes this list directly; it is cleared on each
     * onCreateView so recreating the view does not duplicate rows.
     */
    private ArrayList<Item> mListItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // In the wizard the mode being created comes from location; otherwise the temporary
            // mode held by AppSingleton is edited. Any exception while resolving it prints the
            // trace and leaves the screen through onBack.
            if(isModeWizard)
            {
                mode = location.getCreatingMode();
            }
            else
                mode = AppSingleton.getInstance().getTempMode();
        } catch (Exception e) {
            e.printStackTrace();
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater,container,savedInstanceState);
        mImageViewDevice = view.findViewById(R.id.mode_wizard_trigger_device_image);

        mListItems.clear();

        Set<ArloSmartDevice> provisionedDevices = VuezoneModel.getFreeProvisionedDevicesForRuleTrigger(mode, rule);
        // select keeps only CameraInfo instances, and the TreeSet orders them by their natural
        // ordering, dropping any two that compare as equal.
        Set<CameraInfo> cameras =  Stream.of(provisionedDevices).select(CameraInfo.class).sorted().collect(Collectors.toCollection(TreeSet::new));
        Set<LightInfo> lights =  Stream.of(provisionedDevices).select(LightInfo.class).sorted().collect(Collectors.toCollection(TreeSet::new));

        if(!cameras.isEmpty())
        {
            // Section headers are added only when both kinds are present; two cameras and no
            // lights give just two rows with no header.
            if(!lights.isEmpty())
                mListItems.add(new SectionItem(getResourceString(R.string.header_label_cameras)));
            for(CameraInfo c: cameras)
            {
                addDeviceItem(c);
            }
        }

        if(!lights.isEmpty())
        {
            if(!cameras.isEmpty())
                mListItems.add(new SectionItem(getResourceString(R.string.cw_Lights)));
            for(LightInfo l: lights)
            {
                addDeviceItem(l);
            }
        }

        // Still null here when no row matched the rule's existing trigger device.
        if(mSelectedDevice == null)
        {
            if(mListItems.isEmpty())
            {
                // With no free devices there is nothing to choose, so Next or Save is disabled.
                bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT,false);
            }
            else
            {
                // Defaults the selection to the first device row, below any section header, so
                // the command bar always acts on a device.
                EntryItemCheck item = Stream.of(mListItems).select(EntryItemCheck.class).findFirst().get();
                // The list is non-empty here, and headers are only ever added together with device
                // rows, so findFirst always finds a device row.
                item.setSelected(true);
                mSelectedDevice = (ArloSmartDevice) item.getItemObject();
                mImageViewDevice.setImageResource(mSelectedDevice.getDrawableIdBig());
            }

        }

        adapter = new EntryAdapter(getActivity(), mListItems);
        adapter.setOnCheckClickedListener(this);
        mListViewDevices = view.findViewById(R.id.mode_wizard_trigger_device_listview);
        mListViewDevices.setAdapter(adapter);
        mListViewDevices.setOnItemClickListener(this);
        return view;
    }

    /**
     * Builds one checkable row that carries the device as its item object, which refreshSelection
     * later casts back. It restores an earlier choice by matching device ids rather than object
     * identity.
     */
    private void addDeviceItem(ArloSmartDevice device) {

        EntryItemCheck item = new EntryItemCheck(device.getDeviceName(), null);
        item.setClickable(true);
        item.setItemObject(device);
        item.setDrawableId(device.getDrawableId());
        item.setCircleIcon(true);
        if(rule.getTriggerDevice() != null && rule.getTriggerDevice().getDeviceId().equals(device.getDeviceId()))
        {
            mSelectedDevice = device;
            item.setSelected(true);
            // The large image always shows the selected device, both at build time and after each
            // selection change.
            mImageViewDevice.setImageResource(mSelectedDevice.getDrawableIdBig());
        }
        mListItems.add(item);
    }

    @Override
    public void onTextCmdClick(String cmd)
    {
        hideSoftKeyboard(getActivity());

        if(getBackString().equals(cmd))
        {
            onBack();
        }
        else if(getNextString().equals(cmd))
        {
            // In the wizard the trigger device also becomes the action device before the
            // trigger-type step opens.
            rule.setTriggerDeviceId(mSelectedDevice.getDeviceId(), true);
            rule.setActionDeviceId(mSelectedDevice.getDeviceId());
            Bundle bundle = getDefaultBundle();
            startNextFragment(new SupportFragmentKlassBundle(bundle, ModeWizardTriggerFragment.class));
        }
        else if(getSaveString().equals(cmd))
        {
            // Save path, used when an existing mode is edited.
            rule.setTriggerDeviceId(mSelectedDevice.getDeviceId(), true);
            // Without an action device, default to the first free one for this rule
            if(rule.getActionDeviceId() == null){
                // Takes whichever free action device the returned set's iterator yields first.
                rule.setActionDeviceId(((ArloSmartDevice) VuezoneModel.getFreeProvisionedDevicesForRuleAction(mode, rule).iterator().next()).getDeviceId());
            } else if(VuezoneModel.shouldResetCameraInfoAction(mode, rule)){
                // When VuezoneModel reports through shouldResetCameraInfoAction that the current
                // action no longer fits the new trigger, the action device is cleared.
                rule.setActionDeviceId(null);
            }
            onBack();
        }
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        // Only the layout is supplied; the screen has no setup fields.
        return new SetupScreen(null, null, null, null,
                R.layout.mode_wizard_trigger_device,null,
                new SetupField[0]);
    }

    @Override
    public void setupHeader(View viewHeader)
    {
        View bar_view = viewHeader.findViewById(R.id.mode_wizard_trigger_device_bar);

        if(bar_view == null)
            return;

        String leftText = getBackString();
        String middleText = getResourceString(R.string.mode_wiz_title_trigger_device);
        // The right label is Next in the wizard and Save when editing, and onTextCmdClick picks
        // its branch by comparing against these same strings.
        String rightText = isModeWizard ? getNextString() : getSaveString();

        String[] texts = new String[]{leftText,middleText,rightText};
        bar.setup(bar_view, texts, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        EntryItemCheck item =  (EntryItemCheck) mListItems.get(position);
        refreshSelection(item);
    }

    @Override
    public void onCheckClick(EntryItemCheck item) {
        refreshSelection(item);
    }

    /**
     * Gives radio-button behaviour: every check row is cleared, then only the given one is set.
     * Any pick makes a device available, so the right command is enabled again.
     * notifyDataSetChanged redraws the check marks.
     */
    private void refreshSelection(EntryItemCheck item){
        for(Item i: mListItems)
        {
            if(!(i instanceof EntryItemCheck))
                continue;
            EntryItemCheck ec = (EntryItemCheck) i;
            ec.setSelected(false);
        }
        item.setSelected(true);
        mSelectedDevice = (ArloSmartDevice) item.getItemObject();
        bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT,true);
        adapter.notifyDataSetChanged();
        mImageViewDevice.setImageResource(mSelectedDevice.getDrawableIdBig());
    }
}
