package com.torvilor.android.fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.text.SpannableString;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.arlosmart.Engagement;
import com.torvilor.android.arlosmart.EngagementsPendingModel;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.siren.SirenSwitcher;
import com.torvilor.android.e911.E911CallActivity;
import com.torvilor.android.e911.E911CallManager;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.geo.OnGeoLocationStateChangedListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.smartanalytics.SmartActionsLayout;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.GeneralUtils;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.OnTrimMemoryEventListener;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.widget.AlarmSwipeButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseStationBridgeWidget;
import com.torvilor.android.widget.ChimeWidget;
import com.torvilor.android.widget.DoorbellWidget;
import com.torvilor.android.widget.OnDeviceWidgetSettingsButtonClickListener;
import com.torvilor.android.widget.SirenCameraContainer;
import com.torvilor.android.widget.SirenWidget;
import com.torvilor.android.widget.dialog.ImageAlertDialogFragment;
import com.torvilor.android.widget.dialog.SmartAlertDialogFragment;
import com.torvilor.android.widget.light.LightWidget;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuAdapter;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItem;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItemText;

public class CameraViewFragment extends ArloFragment implements IjkPlayerController.IjkPlayerControllerActionListener,
        INotificationListener,
        VideoViewLayout.OnBtnNumRecordingsClickListener,
        DataModelEventClassListener,
        IConnectionChangeListener,
        IjkPlayerController.OnSnapshotRequestedListener,
        OnGeoLocationStateChangedListener,
        OnGeoNotificationDismissListener,
        OnTrimMemoryEventListener,
        IEducationalLayerClickListener,
        SirenWidget.OnSirenWidgetClickedListener,
        OnDeviceCapabilitiesReadyListener,
        BabycamControlsListener,
        VideoViewLayout.OnVideoViewActionButtonClickListener,
        IjkPlayerController.OnVideoPlayerControlClickListener,
        IjkPlayerSession.OnPlayerSessionChangeListener,
        LightWidget.OnLightWidgetSwitchedListener,
        OnDeviceWidgetSettingsButtonClickListener,
        VideoViewLayout.OnCVRButtonClickListener,
        StreamUtils.OnStreamSessionReplacedListener,
        LightWidget.OnLightWidgetAlertClickListener,
        LightWidget.OnLightWidgetUpdatingClickListener,
        DoorbellWidget.OnDoorbellAlertClickListener,
        ChimeWidget.OnChimeAlertClickListener,
        SmartActionsLayoutListener,
        BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener, VideoViewLayout.OnSpotlightSeekbarListener {

    /**
     * Keyed by camera device id.
     */
    private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<>(2); // contains views for known cameras

    BottomSheetDialog mOptionsPopupMenu;
    PopupMenuAdapter mOptionsPopupMenuAdapter;
    List<PopupMenuItem> mOptionsPopupMenuItems;

    private RelativeLayout mBridgeUpdateLayout;
    private BlockableScrollView mScrollView;

    private Set<SirenCameraContainer> setSirenContainers = new HashSet<>(); // contains siren containers
    SirenInfo selectedSiren = null;

    BottomSheetDialog mE911PopupMenu;
    BottomSheetBehavior e911Behavior;
    private View e911View;
    private View mE911StatusLayout;
    private SmartActionsLayout mSmartActionsLayout;
    public enum STORAGE_NOTIFICATION_TYPE {
        NOTIFICATION_STORAGE_NEEDS_FORMATTING,
        NOTIFICATION_STORAGE_IO_ERROR,
        NOTIFICATION_STORAGE_FULL,
        NOTIFICATION_STORAGE_NOT_WRITABLE,
        NOTIFICATION_STORAGE_LOW
    }


    public void updateSmartActionsLayout(boolean isLandscape) {
        // After the refresh, both the bar and the actions are always hidden, whatever the
        // orientation.
        mSmartActionsLayout.refresh();
        mSmartActionsLayout.setBarVisible(false);
        mSmartActionsLayout.setActionsVisible(false);
    }

    private void updateE911StatusLayout() {
        // The banner is visible only while an E911 session is active.
        mE911StatusLayout.setVisibility(E911CallManager.getInstance().getActiveE911Session() != null ? View.VISIBLE : View.GONE);
    }
    
    private void checkForUrgentBridgeFW() {
        // Visibility changes are posted to the UI thread because this may be called from another
        // thread.
        getActivity().runOnUiThread(() -> {
            boolean userDidNotUpdate = false;
            for (BridgeInfo bridge : DeviceUtils.getInstance().getProvisionedDevices(BridgeInfo.class)) {
                // Bridges with no update, or with no update info, are skipped, so isUrgent is
                // never called on null.
                if (!bridge.isUpdateAvailable() || bridge.getAvailableUpdateInfo() == null) continue;
                boolean urgent = bridge.getAvailableUpdateInfo().isUrgent();
                // A bridge that is already updating does not count, so the warning goes away once
                // its update starts.
                if (urgent && !bridge.isDeviceUpdating()) {
                    Log.d(CameraViewFragment.class.getSimpleName(), "Bridge " +
                            bridge.getDeviceId() + " needs urgent update");
                    userDidNotUpdate = true;
                }
            }

            // With no bridge needing an urgent update, the warning is hidden and the timestamp is
            // not checked.
            if (!userDidNotUpdate) {
                mBridgeUpdateLayout.setVisibility(View.GONE);
                return;
            }
            // Show the warning only if the last update trigger was more than 5 minutes ago
            Long lastTrigger = getActivity().getSharedPreferences("Phoenix", 0).getLong("com.torvilor.android.LAST_FW_TRIGGER_TIMESTAMP", 0);
            // Both values are in seconds. For example, now = 1,000,000 s gives a threshold of
            // 999,700. A trigger stored at 999,800 hides the warning, one at 999,600 shows it. The
            // default of 0 (never triggered) always shows it.
            Long fiveMinutesBeforeNowTimeStamp = System.currentTimeMillis() / 1000 - 300; // 300 seconds = 5 minutes

            if (lastTrigger < fiveMinutesBeforeNowTimeStamp) {
                mBridgeUpdateLayout.setVisibility(View.VISIBLE);
            } else {
                mBridgeUpdateLayout.setVisibility(View.GONE);
            }

        });
    }

    private void checkAndRunDeepLinkActions() {
        // This does nothing while the fragment is detached from its activity.
        if (getActivity() == null) {
            return;
        }
        MainScreenActivity activity = (MainScreenActivity) getActivity();

        // At most one deep-link action runs per call, in the order E911, call a friend, alarm. A
        // flag is cleared only when its feature is available; otherwise it stays pending for a
        // later call.
        if (activity.shouldStartE911() && SmartActionsLayout.isE911Available()) {
            // The flag is cleared before the action runs, so a repeat call does not start it
            // twice.
            activity.resetShouldStartE911();
            onCallE911Clicked();
        } else if (activity.shouldStartCallFriend() && SmartActionsLayout.isCallFriendAvailable()) {
            activity.resetShouldStartCallFriend();
            onCallFriendClicked();
        } else if (activity.shouldStartAlarm() && SmartActionsLayout.isAlarmAvailable()) {
            activity.resetStartAlarm();
            onAlarmClicked();
        }
    }

    private void checkAndShowArloSmartDialogs() {
        if (VuezoneModel.getArloSmart() == null ||
                VuezoneModel.getArloSmart().getEngagementsPending() == null) {
            return;
        }

        EngagementsPendingModel engagementsPending = VuezoneModel.getArloSmart().getEngagementsPending();

        // The 4K popup does not depend on the shared popup-shown flag, so it can appear in the
        // same pass as a welcome popup.
        if (engagementsPending.get(Engagement.ADDON_4K_POPUP)) {
            showPremiumVideoDialog();
        }

        // Both the general and the smoke/CO new-user engagements lead to the same new-user
        // welcome.
        final boolean newUserPopup = engagementsPending.get(Engagement.SMART_NEW_USER_POPUP) ||
                engagementsPending.get(Engagement.SMART_SMOKE_CO_NEW_USER_POPUP);
        final boolean existingUserPopup = engagementsPending.get(Engagement.SMART_EXISTING_USER_POPUP);
        final boolean smokeCOPopup = engagementsPending.get(Engagement.SMART_SMOKE_CO_EXISTING_USER_POPUP);

        // Only one welcome popup is shown, with the priority new user, then existing user, then
        // smoke/CO existing user. Setting the flag stops later calls from showing any of them
        // again.
        if (!VuezoneModel.isArloSmartPopupShown()) {
            if (newUserPopup) {
                showArloSmartWelcomeNewUser();
                VuezoneModel.setArloSmartPopupShown(true);
            } else if (existingUserPopup) {
                showArloSmartWelcomeExistingUser();
                VuezoneModel.setArloSmartPopupShown(true);
            } else if (smokeCOPopup) {
                showArloSmartSmokeCOAlarmExistingUser();
                VuezoneModel.setArloSmartPopupShown(true);
            }
        }
    }

    /**
     * All three deep-link flags are cleared together, whether or not their features are available.
     */
    private void resetDeepLinkActions() {
        if (getActivity() == null) {
            return;
        }
        MainScreenActivity activity = (MainScreenActivity) getActivity();
        activity.resetShouldStartE911();
        activity.resetShouldStartCallFriend();
        activity.resetStartAlarm();
    }

    public void focusAndStreamCamera(String cameraId) {
        if (cameraId == null) return;

        // Every container is refreshed, not only the one for the requested camera.
        for (SirenCameraContainer currentContainer: setSirenContainers) {
            if (currentContainer.getVideoViewLayout() == null) continue;

            if (cameraId.equals(currentContainer.getVideoViewLayout().getCameraInfo().getUniqueId())) {
                // The scroll is posted with a 100 ms delay, and getTop is read only when it runs.
                mScrollView.postDelayed(() -> mScrollView.smoothScrollTo(0, currentContainer.getTop()), 100);
            }

            currentContainer.getVideoViewLayout().refresh();
        }

        CameraInfo camera = DeviceUtils.getInstance().getCameraByUniqueId(cameraId);

        if (camera == null) return;

        // This map is keyed by device id, while the caller passes a unique id; the camera lookup
        // bridges the two.
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(camera.getDeviceId());

        if (videoViewLayout != null) {
            // A stream is started only when none exists, and only for a provisioned camera that is
            // not restricted and not in a non-streamable state.
            if (videoViewLayout.getController().getSession() == null &&
                camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                !camera.isRestricted() && !camera.isNonStreamableState()) {
                startVideoStream(camera.getDeviceId());
            }
        }
    }

    public void itemCAFClicked(View v) {
        onCallFriendClicked();
    }

    public void turnSirensOn() {
        // This does nothing until a siren has been selected.
        if (selectedSiren != null) {
            SirenSwitcher.switchState(selectedSiren, true, null);
        }
    }

    public void setOptionsPopupVisible(boolean visible) {
        // A new dialog is built and filled every time the menu is shown. Hiding it when none was
        // ever built does nothing.
        if (visible) {
            setupOptionsMenu();
            mOptionsPopupMenu.show();
        } else if (mOptionsPopupMenu != null) {
            mOptionsPopupMenu.dismiss();
        }
    }

    private void setupOptionsMenu() {
        mOptionsPopupMenu = new BottomSheetDialog(getContext());
        View view = View.inflate(getContext(), R.layout.options_menu_list, null);
        mOptionsPopupMenu.setContentView(view);

        View parent = (View) view.getParent();
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);

        mOptionsPopupMenu.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The sheet is forced fully open on show, so every item is visible without
                // dragging.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        mOptionsPopupMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        ListView listView = (ListView) view.findViewById(R.id.options_menu_listview);
        listView.setBackground(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener((parent1, view1, position, id) -> {
            // The list is read when the tap happens, so it must still hold the items that were on
            // screen.
            PopupMenuItem item = mOptionsPopupMenuItems.get(position);

            // A tap on a disabled item does nothing and leaves the menu open.
            if (!item.isEnabled()) {
                return;
            }

            // Items counted from the end: sound siren, call a friend, then E911 when shown
            int positionFromEnd = mOptionsPopupMenuItems.size() - 1 - position;
            setOptionsPopupVisible(false);

            // This mapping relies on the add order in updateOptionsMenu: optional E911 first, then
            // call a friend, then the siren last. With three items, position 0 gives 2 - 0 = 2
            // (E911). With only two items, position 0 gives 1 (call a friend). Adding an item
            // after the siren would break it.
            if (positionFromEnd == 0) {
                turnSirensOn();
            } else if (positionFromEnd == 1) {
                onCallFriendClicked();
            } else {
                onCallE911Clicked();
            }
        });

        // The list and adapter are created only the first time. updateOptionsMenu builds a new
        // adapter on every refresh.
        if (mOptionsPopupMenuItems == null) {
            mOptionsPopupMenuItems = new ArrayList<>();
            mOptionsPopupMenuAdapter = new PopupMenuAdapter(getContext(), mOptionsPopupMenuItems);
            mOptionsPopupMenuAdapter.setMenuType(PopupMenuAdapter.PopupMenuType.defaultMenu);
        }

        listView.setAdapter(mOptionsPopupMenuAdapter);

        updateOptionsMenu();
    }

    private void updateOptionsMenu() {
        // The E911 swipe panel is refreshed first, so its address matches the current owned
        // locations.
        setupE911Panel();

        if (mOptionsPopupMenuItems == null) {
            mOptionsPopupMenuItems = new ArrayList<>();
        }

        // The list is cleared and refilled in place rather than replaced, so the click listener
        // keeps reading the same instance.
        mOptionsPopupMenuItems.clear();
        mOptionsPopupMenuAdapter = new PopupMenuAdapter(getContext(), mOptionsPopupMenuItems);
        mOptionsPopupMenuAdapter.setMenuType(PopupMenuAdapter.PopupMenuType.defaultMenu);

        // Call a friend is enabled by any paid analytics plan, or by a service plan with person
        // detection.
        boolean hasCAF = VuezoneModel.getActiveAnalyticsPaidPlan() != null ||
                (VuezoneModel.getCurrentServicePlan() != null &&
                        VuezoneModel.getCurrentServicePlan().hasPersonDetection());
        boolean hasE911 = VuezoneModel.getCurrentServicePlan() != null &&
                VuezoneModel.getCurrentServicePlan().isE911();

        // When this is false the E911 item is left out and the list has only two entries; the
        // click mapping counts from the end for that reason.
        if (VuezoneModel.isE911FeatureAvailableForAnyServicePlan()) {
            PopupMenuItemText menuItemE911 = new PopupMenuItemText(getContext().getString(R.string.nsp_rn_cta_call_e911), false);
            menuItemE911.setImageLeftId(R.drawable.img_e911_n);
            menuItemE911.setImageLeftDisabledId(R.drawable.img_e911_d);
            menuItemE911.setEnabled(hasE911);

            // Pure-friend accounts get a "learn more" link. Others get an offer to sign up, shown
            // only when their plan lacks E911.
            if (VuezoneModel.isPureFriend()) {
                menuItemE911.setImageInformationId(R.drawable.ic_information_blue);
                menuItemE911.setInformationImageClick(() -> {
                    ImageAlertDialogFragment alertDialog = SmartAlertDialogFragment.newInstance(
                            getString(R.string.e911_dialog_help_title), getString(R.string.e911_dialog_help_text),
                            R.drawable.img_arlosmart_emergency);

                    alertDialog.setMainAlertButton(new AlertButton(getString(R.string.activity_learn_more),
                            (dialog, which) -> DeviceSupport.getInstance().runAfterInitialized(() ->
                                    GeneralUtils.openAuthcodePlayerWeb(getActivity(), R.string.e911_learn_more_url))));

                    alertDialog.show(getFragmentManager(), "ARLO_SMART_EMERGENCY");
                });
            } else {
                // The setup state depends only on whether at least one owned emergency location
                // exists.
                boolean hasE911Address = !E911LocationStorage.getInstance().getOwnedEmergencyLocations().isEmpty();
                menuItemE911.setSetup(hasE911Address);
                menuItemE911.setSubtitle(getString(R.string.settings_manage_arlo_smart_subtitle_set_up));

                if (!hasE911) {
                    // Current plan has no E911: offer to sign up
                    menuItemE911.setImageInformationId(R.drawable.ic_information_blue);
                    menuItemE911.setInformationImageClick(() -> {
                        ImageAlertDialogFragment alertDialog = SmartAlertDialogFragment.newInstance(
                                getString(R.string.e911_dialog_help_title), getString(R.string.e911_dialog_help_text),
                                R.drawable.img_arlosmart_emergency);
                        alertDialog.setMainAlertButton(
                                new AlertButton(getString(R.string.activity_sign_up_now), (dialog, which) -> runFastForwardSettingsFragmentActivity()));
                        alertDialog.show(getFragmentManager(), "ARLO_SMART_EMERGENCY");
                    });
                }
            }
            mOptionsPopupMenuItems.add(menuItemE911);
        }

        PopupMenuItemText menuItemCAF = new PopupMenuItemText(getContext().getString(R.string.settings_nsp_caf_title), false);
        menuItemCAF.setImageLeftId(R.drawable.img_caf_n);
        menuItemCAF.setEnabled(hasCAF);
        menuItemCAF.setImageLeftDisabledId(R.drawable.img_caf_d);

        if (VuezoneModel.isPureFriend()) {
            menuItemCAF.setImageInformationId(R.drawable.ic_information_blue);
            menuItemCAF.setInformationImageClick(() -> {
                ImageAlertDialogFragment alertDialog = SmartAlertDialogFragment.newInstance(getString(R.string.settings_nsp_caf_title),
                        getString(R.string.settings_nsp_caf_text), R.drawable.img_arlosmart_caf);

                alertDialog.setMainAlertButton(new AlertButton(getString(R.string.activity_learn_more),
                        (dialog, which) -> DeviceSupport.getInstance().runAfterInitialized(() ->
                                GeneralUtils.openAuthcodePlayerWeb(getActivity(), R.string.caf_learn_more_url))));

                alertDialog.show(getFragmentManager(), "ARLO_SMART_FRIEND");
            });
        } else {
            // The setup state depends only on whether at least one friend contact is saved.
            boolean hasCAFNo = FriendContact.hasAtLeastOneContact();
            menuItemCAF.setSetup(hasCAFNo);
            menuItemCAF.setSubtitle(getString(R.string.settings_manage_arlo_smart_subtitle_set_up));

            if (!hasCAF) {
                menuItemCAF.setImageInformationId(R.drawable.ic_information_blue);
                menuItemCAF.setInformationImageClick(() -> {
                    ImageAlertDialogFragment alertDialog = SmartAlertDialogFragment.newInstance(getString(R.string.settings_nsp_caf_title),
                            getString(R.string.settings_nsp_caf_text), R.drawable.img_arlosmart_caf);

                    alertDialog.setMainAlertButton(new AlertButton(getString(R.string.activity_sign_up_now), (dialog, which) ->
                            runFastForwardSettingsFragmentActivity()));

                    alertDialog.show(getFragmentManager(), "ARLO_SMART_FRIEND");
                });
            }
        }
        mOptionsPopupMenuItems.add(menuItemCAF);

        PopupMenuItemText menuItemSoundSiren = new PopupMenuItemText(getContext().getString(R.string.dialog_siren_title_activate_siren), false);
        menuItemSoundSiren.setImageLeftId(R.drawable.img_siren_n);
        menuItemSoundSiren.setImageLeftDisabledId(R.drawable.img_siren_d);

        // The siren item is enabled when any siren on a gateway or camera is online. It always
        // counts as set up.
        boolean hasOnlineSirens =
                DeviceUtils.getInstance().getSirensForGatewayAndCameras().anyMatch(SirenInfo::isOnline);

        menuItemSoundSiren.setEnabled(hasOnlineSirens);
        menuItemSoundSiren.setSetup(true);

        mOptionsPopupMenuItems.add(menuItemSoundSiren);

        mOptionsPopupMenuAdapter.notifyDataSetChanged();
    }

    private void runFastForwardSettingsFragmentActivity() {
        Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
        // This extra makes the settings screen open straight at subscription settings.
        intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
        startActivity(intent);
    }

    public void setupE911Panel() {
        // With no owned emergency location this does nothing. The warning text and swipe listener
        // keep whatever an earlier call set.
        if (!E911LocationStorage.getInstance().getOwnedEmergencyLocations().isEmpty()) {
            // Only the first owned location is used, both in the text and for the bold span.
            SpannableString warningText = new SpannableString(getResources()
                    .getString(R.string.e911_dialog_text,
                            ((EmergencyLocation) E911LocationStorage.getInstance().getOwnedEmergencyLocations().get(0)).getFullAddress()));

            // Only the address inside the message is made bold.
            VuezoneModel.applyStyleSpan(warningText, ((EmergencyLocation) E911LocationStorage.getInstance().getOwnedEmergencyLocations().get(0))
                    .getFullAddress(), Typeface.BOLD);

            ((ArloTextView) e911View.findViewById(R.id.tvCallE911Warning)).setText(warningText);

            ((AlarmSwipeButton) e911View.findViewById(R.id.activate_e911_swipe_button)).setSlideButtonListener(event -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // A fresh sheet callback is installed on each move event. It closes the
                        // E911 dialog once the sheet is hidden.
                        e911Behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                    mE911PopupMenu.dismiss();
                                }
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                            }
                        });

                        break;
                    // Releasing the swipe resets the button, closes the sheet and starts the E911
                    // call screen.
                    case MotionEvent.ACTION_UP:
                        ((AlarmSwipeButton) e911View.findViewById(R.id.activate_e911_swipe_button)).resetProgress();
                        mE911PopupMenu.dismiss();

                        Intent intent = new Intent(getActivity(), E911CallActivity.class);
                        // With SINGLE_TOP, an existing call screen on top of the stack is reused
                        // instead of a second one being stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // NEW_TASK lets the start go ahead from this context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        break;
                    default:
                        break;
                }
            });
        }
    }

    @Override
    public void onDisplaySoundSirenPanel(boolean display) {
        // Passing false does not hide an open panel; only true has an effect.
        if (display) {
            setOptionsPopupVisible(true);
        }
    }

    private void onStartAddDevice() {
        // The add-device flow starts only when hosted by MainScreenActivity; other hosts ignore
        // the call.
        if (getActivity() instanceof MainScreenActivity)
            ((MainScreenActivity) getActivity()).startAddDeviceFlow();
    }

    private void showEducationalLayer() {

    }

    @Override
    public void onPlayerSessionError(BasePlayerSession player, @NonNull com.torvilor.android.stream.error.Error error) {

    }


}
