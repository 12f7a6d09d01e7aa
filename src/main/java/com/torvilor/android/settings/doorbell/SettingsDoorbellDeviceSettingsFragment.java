/*
 * Shows and edits the settings of one doorbell. The doorbell is looked up by the unique id in the
 * fragment arguments, and the screen finishes if no such device exists. refresh() rebuilds the row
 * list from the doorbell's state, its base station's chime group and its permissions. The refresh
 * runs on every resume and on each matching server-sent notification. The listener is registered
 * in onResume and removed in onPause. Taps on rows open sub-screens, which get the same unique id
 * through a Bundle. Removing the device calls the HTTP API, reloads the device list and restarts
 * the main screen with a fresh task.
 */
package com.torvilor.android.settings.doorbell;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.MultipleAsyncResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.chime.ChimeSoundRepository;
import com.torvilor.android.devices.chime.MelodyInfo;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.SettingsDeviceInfoFragment;
import com.torvilor.android.settings.chime.SettingsChimeSelectionFragment;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.fragments.SetupDeviceSelectionFragment;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloSettingsProductInfoWidget;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Serves as the list's click and switch listener, the product card's listener and the device
 * source for a device-selection screen.
 */
public class SettingsDoorbellDeviceSettingsFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener,
                                                                                            ISwitchClicked,
                                                                                            ArloSettingsProductInfoWidget.ProductInfoCardListener,
                                                                                            SetupDeviceSelectionFragment.DevicesForSelectionProvider{
    private final static String TAG = SettingsDoorbellDeviceSettingsFragment.class.getName();
    private EntryAdapter mAdapter;
    /**
     * The adapter is built on this same list, so refresh() changes it in place and then notifies
     * the adapter instead of replacing it.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private ListView mListView;
    private ArloSettingsProductInfoWidget mProductInfoWidget;
    /**
     * Read once in onCreateView. While it is null the battery row is left out.
     */
    private DeviceCapabilities mCapabilities = null;
    private ArloButton mButtonRemove;
    /**
     * Row fields are kept so onItemClick can tell which row was tapped by comparing with equals.
     * Most of them are created again on each refresh, and only when their condition holds.
     */
    private EntryItem mCameraItem;
    private EntryItem mMelodyItem;
    private EntryItem mPairToCameraItem;
    private EntryItem mAudioSettingsItem;
    private EntryItem mCallSettingsItem;
    private EntryItem mLanguageSettingsItem;
    /**
     * Set in setupHeader or onCreateView from the "com.torvilor.android.UNIQUE_ID" argument. Every
     * later method dereferences it, which is why refresh() checks it for null.
     */
    private DoorbellInfo mDoorbellInfo;
    private EntryItem mDeviceUtililitiesItem;
    private EntryItem BatteryItem;
    private EntryItem ConnectedToItem;
    private EntryItem mDeviceInfoItem;
    private EntryItem mMotionSettingsItem;
    private ArloButton mAddChimeButton;

    /**
     * Supplies only the layout to inflate. The screen declares no setup fields.
     */
    @Override public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_doorbell_device_settings, null, new SetupField[0]);
    }

    /**
     * Leaves early when the layout has no doorbell header. It resolves the doorbell here first so
     * a missing device finishes the screen before the bar is set up. The bar's third title is left
     * null.
     */
    @Override public void setupHeader(View view) {
        View settingsHeader = view.findViewById(R.id.settings_bar_doorbell);
        if (settingsHeader == null) {
            return;
        }
        mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(getArguments().getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);
        if (mDoorbellInfo == null) {
            delayedFinish();
            return;
        }
        String[] titles = {getBackString(), getString(R.string.base_station_settings_label_settings), null };
        bar.setup(settingsHeader, titles, null, this);
    }

    /**
     * Only the back command is handled. Any other header command is ignored.
     */
    @Override
    public void onTextCmdClick (String command)
    {
        if (command.equals(getBackString()))
        {
            onBack();
        }
    }

    /**
     * Builds the battery row's value view from the single battery level. A level of 75 shows the
     * text "75%" and sets image level 75 on the battery_levels drawable.
     */
    @SuppressWarnings("ConstantConditions")
    private View buildBatteryLayout() {
        LinearLayout entryView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_light_battery, null);

        ArloTextView percentageTextView = (ArloTextView) entryView.findViewById(R.id.list_item_entry_battery_signal_percentage);
        percentageTextView.setText(mDoorbellInfo.getBatteryLevel() + "%");
        percentageTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.arlo_green));
        ImageView imageView = (ImageView) entryView.findViewById(R.id.settings_imageview_battery_level);
        imageView.setImageResource(R.drawable.battery_levels);
        imageView.setImageLevel(mDoorbellInfo.getBatteryLevel());

        // The cast expects the image's parent in the inflated layout to be a LinearLayout. Both
        // sizes wrap the content, with 8dp of margin on each side.
        LinearLayout.LayoutParams linlp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        linlp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        linlp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        linlp.leftMargin = PixelUtil.dpToPx(getContext(), 8);
        linlp.rightMargin = PixelUtil.dpToPx(getContext(), 8);
        imageView.setLayoutParams(linlp);
        imageView.requestLayout();

        return entryView;
    }

    /**
     * Inflates through the base class, then binds the product card, the list, the adapter and both
     * buttons. A doorbell already resolved in setupHeader is reused here. If the lookup fails, the
     * plain view is returned without wiring anything, and refresh() later stops at its null check.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mDoorbellInfo == null) {
            mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(getArguments().getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);
            if (mDoorbellInfo == null) {
                delayedFinish();
                return view;
            }
        }
        mCapabilities = mDoorbellInfo.getDeviceCapabilities();
        mProductInfoWidget = (ArloSettingsProductInfoWidget)view.findViewById(R.id.productInfoWidget);
        mProductInfoWidget.setProductInfoCardListener(this);
        mProductInfoWidget.setDeviceOnPanelVisible(false);
        // Renaming from the product card is allowed only when the doorbell's permissions permit a
        // name change.
        mProductInfoWidget.setEditable(mDoorbellInfo.getPermissions().canChangeName());

        mProductInfoWidget.setArloSmartDevice(mDoorbellInfo);
        mProductInfoWidget.setNetworkState(mDoorbellInfo.getNetworkState());
        mProductInfoWidget.setPowerState(mDoorbellInfo.getPowerState());

        mListView = (ListView) view.findViewById(R.id.listView_settings);
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(0);

        mAdapter = new EntryAdapter(getActivity(), mItems);
        mAdapter.setOnSwitchClickedListener(this);
        mListView.setAdapter(mAdapter);

        mAddChimeButton = (ArloButton)view.findViewById(R.id.settings_add_chime);
        mAddChimeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
                startNextFragment(new SupportFragmentKlassBundle(args, SettingsChimeSelectionFragment.class));
            }
        });
        // Users who cannot change paired devices do not see the add-chime entry point.
        if (!mDoorbellInfo.getPermissions().canChangePairedDevices()) {
            mAddChimeButton.setVisibility(View.GONE);
        }

        mButtonRemove = (ArloButton)view.findViewById(R.id.settings_device_button_remove);
        mButtonRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick (View v)
            {
                // Asks for confirmation first. Only the positive button runs processRemoval, and
                // the negative button has no listener.
                Alert alert = new Alert(getContext(), Alert.ALERT_TYPE.CONFIRM);
                alert.setPositiveButtonText(CommonFlowBaseFragment.getResourceString(R.string.activity_yes));
                alert.setNegativeButtonText(CommonFlowBaseFragment.getResourceString(R.string.activity_no));

                alert.show(null, CommonFlowBaseFragment.getResourceString(R.string.gen_prompt_remove_device),
                        (dialog, which) -> processRemoval(), null);
            }
        });
        return view;
    }

    /**
     * Registers for notifications before rebuilding. A return from any sub-screen therefore shows
     * its changes, and updates arriving from now on trigger further refreshes.
     */
    @Override
    public void onResume() {
        super.onResume();
        SseUtils.addSSEListener(this);
        refresh();
    }

    @Override
    public void onPause() {
        // Unregistering here stops notifications from refreshing the list while the fragment is
        // not in the foreground.
        super.onPause();
        SseUtils.removeSSEListener(this);
    }

    /**
     * No action is needed when the card refreshes.
     */
    @Override
    public void productInfoCardRefreshed() {

    }

    /**
     * Joins the titles of the doorbell's melodies with commas and no spaces. Melodies for the
     * "traditionalChime" id are skipped, as are tracks the sound repository does not know. The
     * counter counts only appended titles, so skipped entries add no stray comma. For example,
     * melodies for traditionalChime, chime X (title Ding) and chime Y (title Bell) give
     * "Ding,Bell".
     */
    private String buildMelodyTitle() {
        StringBuilder sb = new StringBuilder();
        ChimeSoundRepository repo = ChimeSoundRepository.getInstance();
        int i = 0;
        for (DoorbellInfo.ChimeMelody melody : mDoorbellInfo.getChimesMelodies()) {
            if (melody.getChimeID().equals("traditionalChime"))
                continue;
            MelodyInfo melodyInfo = repo.getSound(melody.getTrackID());
            if (melodyInfo != null) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(melodyInfo.getTitle());
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Waits on two sources through one MultipleAsyncResponseProcessor. One processor is handed to
     * getChimeMelodies on the parent base station, and the other is completed by the sound
     * repository's init callback. The lambda then fills the melody row or reports the failing
     * response.
     */
    private void fetchChimeMelodies() {
        MultipleAsyncResponseProcessor chimesMelodiesHandler = new MultipleAsyncResponseProcessor((success, httpStatus, response) -> {
            if (success) {
                // The callback changes the existing row object in place. The adapter only shows
                // the change after the notify call below.
                mMelodyItem.setText(buildMelodyTitle());
                mMelodyItem.setTextColorId(R.color.arlo_green);
                mMelodyItem.setEnabled(true);
                // The notify is skipped once the fragment is detached. It runs on the UI thread
                // because the list adapter must be notified from there.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                }
            } else {
                VuezoneModel.reportUIError(null, response);
            }
        });
        HttpApi.getInstance().getChimeMelodies(mDoorbellInfo.getParentBasestation(), chimesMelodiesHandler.addSSEResponseProcessor(null));
        IAsyncResponseProcessor fetchMelodiesRequest = chimesMelodiesHandler.addResponseProcessor(null);
        // init reports only a success flag, so status 0 and a null response fill the other
        // arguments of the second processor.
        ChimeSoundRepository.getInstance().init((success) -> fetchMelodiesRequest.onHttpFinished(success, 0, null));
    }

    /**
     * Rebuilds the whole row list on each call. It does nothing before onCreateView has bound the
     * widget or when the doorbell could not be resolved.
     */
    private void refresh() {
        Log.d(TAG, "refresh: ");
        if (mDoorbellInfo == null || mProductInfoWidget == null) {
            return;
        }
        mProductInfoWidget.setMotionState(mDoorbellInfo.getMotionState());
        mProductInfoWidget.setNetworkState(mDoorbellInfo.getNetworkState());
        mProductInfoWidget.setPowerState(mDoorbellInfo.getPowerState());
        mProductInfoWidget.refresh();

        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        mItems.clear();

        mItems.add(new SectionItem(getString(R.string.cw_general).toUpperCase()));

        // A battery row appears only when capabilities were read and report a battery.
        if (mCapabilities != null) {
            if (mCapabilities.hasBattery()) {
                BatteryItem = new EntryItem(getString(R.string.system_settings_camera_label_battery), null);
                BatteryItem.setEnabled(true);
                BatteryItem.setView(buildBatteryLayout());
                mItems.add(BatteryItem);
            }
        }
        ConnectedToItem = new EntryItem(getString(R.string.chime_device_settings_connected_to), null);
        ConnectedToItem.setEnabled(true);
        // Without a parent base station the row is still shown, but with no value text.
        if(mDoorbellInfo.getParentBasestation() != null) {
            ConnectedToItem.setText(mDoorbellInfo.getParentBasestation().getName());
            ConnectedToItem.setTextColorId(R.color.arlo_green);
        }
        mItems.add(ConnectedToItem);

        // True when the doorbell's chime group lists any id other than "traditionalChime". For
        // example, ["traditionalChime"] gives false and hides the melody row, while
        // ["traditionalChime", "c1"] gives true.
        boolean hasPairedChimeDevices = false;
        DoorbellChimesGroup group = DoorbellChimesGroup.getGroupByDoorbell(mDoorbellInfo.getParentBasestation(), mDoorbellInfo.getDeviceId());
        if (group != null) {
            if (group.getChimes() != null && !group.getChimes().isEmpty()) {
                for (String chimeID : group.getChimes()) {
                    if (!chimeID.equals("traditionalChime"))
                        hasPairedChimeDevices = true;
                }
            }
        }

        // The melody row needs both a real paired chime and the melody permission.
        if (hasPairedChimeDevices && mDoorbellInfo.getPermissions().canChangeChimeMelody()) {
            mMelodyItem = new EntryItem(getString(R.string.cw_melody), null);
            mMelodyItem.setEnabled(true);
            mMelodyItem.setArrowVisible(true);
            // If the repository already holds melodies, the title is built at once. Otherwise the
            // row is disabled, shown in gray as "getting information", and a fetch is started.
            // Each refresh made while the repository is still empty starts another fetch.
            if (!ChimeSoundRepository.getInstance().getMelodies().isEmpty()) {
                mMelodyItem.setText(buildMelodyTitle());
                mMelodyItem.setTextColorId(R.color.arlo_green);
                mMelodyItem.setEnabled(true);
            } else {
                mMelodyItem.setText(getString(R.string.status_getting_information));
                mMelodyItem.setTextColorId(R.color.arlo_gray);
                mMelodyItem.setEnabled(false);
                fetchChimeMelodies();
            }
            mItems.add(mMelodyItem);
        }

        mDeviceInfoItem = new EntryItem(getString(R.string.system_settings_device_settings_label_device_info), null);
        mDeviceInfoItem.setEnabled(true);
        mDeviceInfoItem.setArrowVisible(true);
        mItems.add(mDeviceInfoItem);

        // The motion settings row and its separator appear only with the motion/audio permission.
        if (mDoorbellInfo.getPermissions().canChangeMotionAudioSettings()) {
            mItems.add(new SeparatorItem());
            mMotionSettingsItem = new EntryItem(getString(R.string.mode_wiz_activity_motion_settings), null);
            mMotionSettingsItem.setEnabled(true);
            mMotionSettingsItem.setArrowVisible(true);
            mItems.add(mMotionSettingsItem);
        }

        // The audio section header and its row appear only with the doorbell audio permission.
        if (mDoorbellInfo.getPermissions().canChangeDoorbellAudioSettings()) {
            mItems.add(new SeparatorItem());
            mItems.add(new SectionItem(getString(R.string.mode_wiz_common_word_audio).toUpperCase()));
            mAudioSettingsItem = new EntryItem(getString(R.string.mode_wiz_tittle_audio_settings), null);
            mAudioSettingsItem.setEnabled(true);
            mAudioSettingsItem.setArrowVisible(true);
            mItems.add(mAudioSettingsItem);
        }

        // The call settings and language rows are added on every refresh, whatever the
        // permissions.
        mItems.add(new SeparatorItem());
        mItems.add(new SectionItem(getString(R.string.chime_device_settings_label_doorbell_call).toUpperCase()));
        mCallSettingsItem = new EntryItem(getString(R.string.chime_device_settings_label_call_settings), null);
        mCallSettingsItem.setEnabled(true);
        mCallSettingsItem.setArrowVisible(true);
        mItems.add(mCallSettingsItem);

        mLanguageSettingsItem = new EntryItem(getString(R.string.a9a5e47e5d049ebe6b58467336720ac15), null);
        mLanguageSettingsItem.setEnabled(true);
        mLanguageSettingsItem.setArrowVisible(true);
        mItems.add(mLanguageSettingsItem);

        // With this permission the paired-devices header is shown even when there is no base
        // station or group. In that case the section stays empty.
        if (mDoorbellInfo.getPermissions().canChangePairedDevices()) {
            mItems.add(new SeparatorItem());
            mItems.add(new SectionItem(getString(R.string.chime_device_settings_label_paired_devices).toUpperCase()));
            if (mDoorbellInfo.getParentBasestation() != null) {
                // The group is looked up again with the same base station and device id as above.
                group = DoorbellChimesGroup.getGroupByDoorbell(mDoorbellInfo.getParentBasestation(), mDoorbellInfo.getDeviceId());
                if (group != null) {
                    // A paired camera id gives a row for that camera, or no row if the camera is
                    // not found locally. No camera id gives the "pair to camera" row instead.
                    if (group.getCameraID() != null) {
                        CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(group.getCameraID());
                        if (cameraInfo != null) {
                            mCameraItem = new EntryItem(cameraInfo.getDeviceName(), null);
                            mCameraItem.setEnabled(true);
                            mCameraItem.setArrowVisible(true);
                            mCameraItem.setItemObject(cameraInfo);
                            mItems.add(mCameraItem);
                        }
                    } else {
                        mPairToCameraItem = new EntryItem(getString(R.string.db_device_settings_label_pair_to_cam), null);
                        mPairToCameraItem.setEnabled(true);
                        mPairToCameraItem.setArrowVisible(true);
                        mItems.add(mPairToCameraItem);
                    }
                    // Each chime id in the group is resolved to a device, and ids with no local
                    // device are skipped. "traditionalChime" is not filtered out here. The device
                    // is stored as the row's object, which is how onItemClick recognizes chime
                    // rows.
                    if (group.getChimes() != null && !group.getChimes().isEmpty()) {
                        for (String chimeID : group.getChimes()) {
                            ChimeInfo chimeInfo = DeviceUtils.getInstance().getDeviceByDeviceId(chimeID, ChimeInfo.class);
                            if(chimeInfo == null) {
                                continue;
                            }
                            EntryItem chimeItem = new EntryItem(chimeInfo.getDeviceName(), null);
                            chimeItem.setEnabled(true);
                            chimeItem.setArrowVisible(true);
                            chimeItem.setItemObject(chimeInfo);
                            mItems.add(chimeItem);
                        }
                    }
                }
            }

        }
        // One notify after the full rebuild redraws the list once.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Offers as candidates the chimes that pass isChimeFromCurBasestation.
     */
    @Override
    public List<ArloSmartDevice> getDevicesForSelection() {
        List<ArloSmartDevice> devices = new ArrayList<>();

        devices.addAll(Stream.of(DeviceUtils.getInstance().getDevices(ChimeInfo.class))
                .filter(this::isChimeFromCurBasestation)
                .toList());
        return devices;
    }

    /**
     * Selected devices are only logged, one line per device id.
     */
    @Override
    public void onDevicesSelected(Set<ArloSmartDevice> devices) {
        if (devices != null) {
            for (ArloSmartDevice device : devices) {
                Log.d(TAG, "Selected device " + device.getDeviceId());
            }
        }
    }

    /**
     * Accepts a device only when all three hold: the user owns it, its base station has the same
     * device id as the doorbell's, and its state is provisioned.
     */
    private boolean isChimeFromCurBasestation(ArloSmartDevice device) {
        return device.getUserRole() == USER_ROLE.OWNER && device.getParentBasestation().getDeviceId().equals(mDoorbellInfo.getParentBasestation().getDeviceId()) && device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned;
    }

    /**
     * Matches the tapped row against the stored row fields in order, and the first equal one wins.
     * Any row that matches nothing and carries no ChimeInfo, such as a section header, a
     * separator, the battery row or the connected-to row, does nothing. Every target gets the
     * doorbell's unique id. The camera and chime targets also get a device type, and the chime
     * target also gets that chime's device id.
     */
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {
        Item item = mAdapter.getItem(position);
        if (item.equals(mMelodyItem)) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
            this.startNextFragment(new SupportFragmentKlassBundle(args, SettingsMelodySettingsFragment.class));
        } else if (item.equals(mAudioSettingsItem)) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
            this.startNextFragment(new SupportFragmentKlassBundle(args, SettingsDoorbellAudioFragment.class));
        } else if (item.equals(mCallSettingsItem)) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
            this.startNextFragment(new SupportFragmentKlassBundle(args, SettingsDoorbellCallSettingsFragment.class));
        } else if (item.equals(mLanguageSettingsItem)) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
            this.startNextFragment(new SupportFragmentKlassBundle(args, SettingsDoorbellLanguageFragment.class));
        } else if (item.equals(mDeviceInfoItem)) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
            this.startNextFragment(new SupportFragmentKlassBundle(args, SettingsDeviceInfoFragment.class));
        }else if (item.equals(mCameraItem)) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.DEVICE_TYPE", ArloSmartDevice.DEVICE_TYPE.camera.name());
            args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
            this.startNextFragment(new SupportFragmentKlassBundle(args, SettingsPairedDevicesFragment.class));
        } else if (item.equals(mPairToCameraItem)) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
            this.startNextFragment(new SupportFragmentKlassBundle(args, SettingsCameraSelectionFragment.class));
        } else if (item.equals(mMotionSettingsItem)) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
            this.startNextFragment(new SupportFragmentKlassBundle(args, SettingsMotionAudioFragment.class));
        } else if(item.getItemObject() instanceof ChimeInfo) {
            Bundle args = new Bundle();
            args.putString("com.torvilor.android.DEVICE_TYPE", ArloSmartDevice.DEVICE_TYPE.chime.name());
            args.putString("com.torvilor.android.UNIQUE_ID", mDoorbellInfo.getUniqueId());
            args.putString("com.torvilor.android.CHIME", ((ChimeInfo)item.getItemObject()).getDeviceId());
            this.startNextFragment(new SupportFragmentKlassBundle(args, SettingsPairedDevicesFragment.class));
        }

    }

    /**
     * Shows a wait dialog and asks the HTTP API to remove the doorbell. The callback always closes
     * the dialog first. Any Throwable thrown while handling the result is logged and not rethrown.
     */
    final void processRemoval() {
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().removeSmartDevice(getActivity(), mDoorbellInfo, (success, httpStatus, response) -> {
            AppSingleton.getInstance().stopWaitDialog();
            try {
                if (success) {
                    // remove after successful API call for automation service
                    ArloAutomationConfig.getInstance().removeLocation(mDoorbellInfo.getUniqueId());
                    // The devices-changed flag set here is read back in the device-reload callback
                    // below, which fires the DEVICES_ADDED data-model event only if the flag is
                    // still set.
                    AppSingleton.getInstance().setDevicesChanged(true);
                    setModifiedFlag(true);
                    refreshSettingsItems();
                    DeviceUtils.getInstance().callGetDevices(AppSingleton.getInstance(), (getDeviceSuccess, getDevicestatus, getDeviceresponse) -> {
                        if (AppSingleton.getInstance().isDevicesChanged()) {
                            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_ADDED);
                        }
                    });

                    Intent myIntent = new Intent(getActivity(), MainScreenActivity.class);
                    // Starting the main screen in a new, cleared task drops the back stack, so
                    // back navigation cannot return to settings of the removed device.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(myIntent);
                } else {
                    // The failure toast is shown only while the fragment still has a context.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getResourceString(R.string.device_error_not_removed), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG_LOG, "Error in processRemoval");
                if(e.getMessage() != null) {
                    Log.e(TAG_LOG, e.getMessage());
                }
            }
        });
    }

    /**
     * Ignored when the fragment is detached or the notification has no resource. A refresh happens
     * for resources starting with "doorbells", equal to "devices", or equal to the doorbell
     * resource constant. For example, "doorbells/abc" matches and "cameras" does not. The refresh
     * is posted to the UI thread because it touches views and the adapter.
     */
    @Override
    public void onNotification (IBSNotification devNotification)
    {
        if (getActivity()==null || devNotification.getResource()==null) return;
        boolean isDoorbellOrDevicesResource = devNotification.getResource().startsWith("doorbells") ||
                devNotification.getResource()
                .equals("devices") ||
                devNotification.getResource().equals("com.torvilor.android.RESOURCE_DOORBELL");
        if (isDoorbellOrDevicesResource) {
            getActivity().runOnUiThread(() -> refresh());
        }
    }

    /**
     * Nothing to do here, since refresh() adds no switch rows.
     */
    @Override
    public void onSwitchClick(EntryItemSwitch eis) { }
}
