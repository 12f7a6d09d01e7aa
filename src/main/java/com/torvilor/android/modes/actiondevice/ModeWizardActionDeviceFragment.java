/*
 * Lets the user pick one device for a mode rule to act on, from a list grouped into camera, light,
 * siren and chime sections. A presenter calls setDevices to build the list, which also preselects
 * the first device. It may then call setSelectedDevice to restore an earlier choice. Taps go
 * through onItemClick or onCheckClick, which keep a single checked entry, update the large preview
 * image and enable the bar's right button. The presenter reads the result back with
 * getSelectedDevice when its action runs.
 */
package com.torvilor.android.modes.actiondevice;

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
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.actiondevice.SettingsActionDevicePresenter;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ModeWizardActionDeviceFragment extends BaseSettingsViewFragment implements ModeWizardActionDeviceView, ICheckClickedListener, AdapterView.OnItemClickListener {

    private ListView mListViewDevices;
    private EntryAdapter adapter;
    /**
     * Shared with adapter, so it must be changed in place (clear and add) rather than replaced,
     * with notifyDataSetChanged called after edits.
     */
    private ArrayList<Item>                         mListItems = new ArrayList<>();
    private OnDeviceSelectedListener deviceSelectedListener;
    /**
     * Last list passed to setDevices, kept so setSelectedDevice can rebuild the list.
     */
    private List<ArloSmartDevice> devices;
    /**
     * The device the right bar button acts on; set by setDevices, setSelectedDevice and
     * onCheckClick.
     */
    private ArloSmartDevice selectedDevice;
    private ImageView imageView;

    public ModeWizardActionDeviceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new EntryAdapter(getActivity(),mListItems);
        adapter.setOnCheckClickedListener(this);

        mListViewDevices = (ListView) view.findViewById(R.id.mode_wizard_action_device_listview);
        mListViewDevices.setAdapter(adapter);
        mListViewDevices.setOnItemClickListener(this);

        imageView = (ImageView) view.findViewById(R.id.mode_wizard_action_device_image);

        return view;
    }

    @Override
    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        deviceSelectedListener = listener;
    }

    @Override
    public void setDevices(List<ArloSmartDevice> devices) {
        this.devices = devices;
        mListItems.clear();

        // Each type is filtered out of devices and collected into a TreeSet, which orders entries
        // by their natural ordering and drops any that compare equal. A device that is an instance
        // of several of these types appears in each matching section.
        Set<CameraInfo> cameras = Stream.of(devices).select(CameraInfo.class).sorted().collect(Collectors.toCollection(TreeSet::new));
        Set<LightInfo> lights = Stream.of(devices).select(LightInfo.class).sorted().collect(Collectors.toCollection(TreeSet::new));
        Set<SirenInfo> sirens = Stream.of(devices).select(SirenInfo.class).sorted().collect(Collectors.toCollection(TreeSet::new));
        Set<ChimeInfo> chimes = Stream.of(devices).select(ChimeInfo.class).sorted().collect(Collectors.toCollection(TreeSet::new));

        // Sections appear in the fixed order cameras, lights, alarms, chimes, and a header is
        // added only when its section has at least one device.
        if(!cameras.isEmpty()) {
            mListItems.add(new SectionItem(getResourceString(R.string.header_label_cameras)));
            for(CameraInfo device : cameras) {
                EntryItemCheck itemCheck = createDeviceItem(device);
                mListItems.add(itemCheck);
            }
        }

        if(!lights.isEmpty()) {
            mListItems.add(new SectionItem(getResourceString(R.string.cw_Lights)));

            for(LightInfo device : lights) {
                EntryItemCheck itemCheck = createDeviceItem(device);
                mListItems.add(itemCheck);
            }
        }

        if(!sirens.isEmpty()) {
            mListItems.add(new SectionItem(getResourceString(R.string.cw_Alarms)));

            for(SirenInfo device : sirens) {
                EntryItemCheck itemCheck = createDeviceItem(device);
                mListItems.add(itemCheck);
            }
        }

        if(!chimes.isEmpty()) {
            mListItems.add(new SectionItem("Chimes"));

            for(ChimeInfo device : chimes) {
                EntryItemCheck itemCheck = createDeviceItem(device);
                mListItems.add(itemCheck);
            }
        }

        // The first checkable entry is preselected, so the screen opens with a choice and the
        // right button enabled. This needs at least one device of the four types: with none,
        // findFirst is empty and get() fails.
        EntryItemCheck defaultItemCheck = Stream.of(mListItems).select(EntryItemCheck.class).findFirst().get();
        defaultItemCheck.setSelected(true);
        ArloSmartDevice defaultOption = (ArloSmartDevice) defaultItemCheck.getItemObject();
        selectedDevice = defaultOption;
        bar.setRightEnabled(selectedDevice != null);

        imageView.setImageResource(defaultOption.getDrawableIdBig());

        adapter.notifyDataSetChanged();
    }

    @Override
    public void setSelectedDevice(ArloSmartDevice device) {
        // Rebuilding resets the list and selects the first device; the loop below then moves the
        // check to the given device. If the device matches no entry, every entry ends unchecked
        // but it still becomes selectedDevice. With null, the first device stays selected.
        setDevices(devices);
        if (device != null) {
            for (Item mItem : mListItems) {
                if (mItem instanceof EntryItemCheck) {
                    EntryItemCheck check = (EntryItemCheck) mItem;
                    check.setSelected(device.equals(check.getItemObject()));
                }
            }
            this.selectedDevice = device;
            imageView.setImageResource(device.getDrawableIdBig());
            adapter.notifyDataSetChanged();
        }
        if (selectedDevice != null) {
            bar.setRightEnabled(true);
        }
    }

    @Override
    public ArloSmartDevice getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Builds a clickable, circle-icon check row that carries the device as its item object, which
     * later handlers cast back. For sirens, the parent's icon becomes the main icon when the
     * parent exists and has a non-zero drawable, and the siren's own icon goes to the side. Other
     * devices use their own icon.
     */
    private EntryItemCheck createDeviceItem(ArloSmartDevice device) {
        EntryItemCheck entryItem = new EntryItemCheck(device.getDeviceName(), null);
        entryItem.setClickable(true);
        if (device instanceof SirenInfo) {
            if (device.getParent() != null && device.getParent().getDrawableId() != 0)
                entryItem.setDrawableId(device.getParent().getDrawableId());
            entryItem.setSideDrawableId(device.getDrawableId());
        } else {
            entryItem.setDrawableId(device.getDrawableId());
        }
        entryItem.setItemObject(device);
        entryItem.setCircleIcon(true);
        entryItem.setEnabled(true);

        return entryItem;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.mode_wizard_action_device);
    }

    @Override
    public void setupHeader(View rootView) {
        View v = rootView.findViewById(R.id.mode_wizard_action_device_bar);
        if(v == null) return;

        String leftTitle = getBackString();
        String mainTitle = getResourceString(R.string.mode_rule_edit_label_choose_device);
        // The right title starts empty; the rule presenter sets the action text after binding.
        String rightTitle = "";
        String[] texts = {leftTitle, mainTitle, rightTitle};
        bar.setup(v, texts, null, this);
        // Disabled until a device has been chosen.
        bar.setRightEnabled(selectedDevice != null);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle arguments) {
        ModeWizardArguments args = new ModeWizardArguments();
        SettingsMotionAudioArguments smaArgs = new SettingsMotionAudioArguments();

        // For mode wizard arguments, the external-automation flag is read from the bundle and
        // defaults to false. Otherwise, motion/audio settings arguments select the per-device
        // presenter. Null is returned when neither parses.
        if (args.parse(arguments)) {
            boolean isExternal = arguments.getBoolean("com.torvilor.android.AUTOMATION_EXTERNAL", false);
            return new ModeWizardActionDeviceRulePresenter(args, isExternal);
        }
        if (smaArgs.parse(arguments)) return SettingsActionDevicePresenter.forDevice(smaArgs.getDevice());
        return null;
    }

    /**
     * Radio-style selection: all checks are cleared, then only the tapped entry is set. For
     * example, tapping the second camera unchecks the preselected first one. The preview image and
     * selectedDevice change before the listener is told.
     */
    @Override
    public void onCheckClick(EntryItemCheck item) {
        ArloSmartDevice device = (ArloSmartDevice) item.getItemObject();
        imageView.setImageResource(device.getDrawableIdBig());

        selectedDevice = device;

        bar.setRightEnabled(true);

        for (Item mItem : mListItems) {
            if (mItem instanceof EntryItemCheck)
                ((EntryItemCheck) mItem).setSelected(false);
        }

        item.setSelected(true);
        adapter.notifyDataSetChanged();

        if (deviceSelectedListener != null) {
            deviceSelectedListener.onDeviceSelected(device);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index mListItems directly, the same list the adapter shows; taps on section
        // headers are ignored.
        Item item = mListItems.get(position);
        if (item instanceof EntryItemCheck) {
            onCheckClick((EntryItemCheck) item);
        }
    }

}
