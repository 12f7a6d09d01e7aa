package com.torvilor.android.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.activity.CallFriendListActivity;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.devices.update.NoFwUpdateAvailableException;
import com.torvilor.android.e911.E911CallActivity;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.geo.OnGeoLocationStateChangedListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.rma.RMASecurityWizard;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.card.DeviceCardActivity;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.Dialer;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.OnTrimMemoryEventListener;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloAlertSupportDialog;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.BaseStationBridgeWidget;
import com.torvilor.android.widget.ChimeWidget;
import com.torvilor.android.widget.DoorbellWidget;
import com.torvilor.android.widget.OnDeviceWidgetSettingsButtonClickListener;
import com.torvilor.android.widget.SirenWidget;
import com.torvilor.android.widget.bridge.BridgeWidget;
import com.torvilor.android.widget.light.LightWidget;
import java.util.HashMap;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

/**
 * Main camera list screen. It hosts one VideoViewLayout per camera plus device widgets, and it is
 * the listener for player, widget, stream and notification callbacks. getActivity() is cast to
 * MainScreenActivity throughout, so it must be hosted there.
 */
public class CameraViewFragment extends ArloFragment implements
        IjkPlayerController.IjkPlayerControllerActionListener,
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
        OnDeviceCapabilitiesReadyListener, BabycamControlsListener,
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
        BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener,
        VideoViewLayout.OnSpotlightSeekbarListener {

    // Stores reference for each VideoViewLayout's instance.
    private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<>(2);
    /**
     * Its touch listener is swapped while the spotlight seekbar is held and restored afterwards.
     */
    private BlockableScrollView mScrollView;
    // Touching the scroll view clears the focused camera.
    private View.OnTouchListener mScrollViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ((MainScreenActivity) CameraViewFragment.this.getActivity()).setFocusCameraUniqueId(null);
            // Returning false leaves the touch unconsumed, so the scroll view still scrolls.
            // Clearing the focused camera is only a side effect.
            return false;
        }
    };

    @Override
    public void onVideoViewActionButtonClicked(VideoViewLayout videoViewLayout, VideoViewLayout.Action action) {
        switch (action) {
            case UPDATE_BASESTATION:

                // The event label embeds the display order, e.g. display order 2 gives
                // "camera<2>".
                AppSingleton.getInstance().sendEventGA("Devices", "UpdateBaseStation", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");

                final BaseStation station = videoViewLayout.getCameraInfo().getParentBasestation();
                if (station.getAvailableUpdateInfo() != null) {
                    Log.d("CameraViewFragment", "APD - updating to version: " + station.getAvailableUpdateInfo().getVersion());
                }

                // The fragment is captured so the callback below can check whether it is still
                // attached to an activity.
                CameraViewFragment fragment = this;
                try {
                    // Only a failure with a message, while the fragment still has an activity, is
                    // acted on. The message is posted to the UI thread, and every camera under
                    // this base station is refreshed.
                    new DeviceFwUpdater(station).requestUpdate((success, errorCode, errorMsg) -> {
                        if (!success && errorMsg != null && fragment.getActivity() != null) {
                            fragment.getActivity().runOnUiThread(() -> videoViewLayout.showDismissibleNotification(errorMsg));

                            // A base station update affects every camera provisioned under it, so
                            // each camera whose parent is this station is refreshed, not just the
                            // tapped one.
                            Stream.of(DeviceUtils.getInstance().getProvisionedDevicesByParentId(station.getDeviceId(), CameraInfo.class))
                                    .map(ArloSmartDevice::getDeviceId)
                                    .forEach(id -> fragment.updateCamerasOnUIThread(fragment, false, id));
                        }
                    });
                } catch (NoFwUpdateAvailableException e) {
                    e.printStackTrace();
                }

                // When NoFwUpdateAvailableException is thrown the callback above
                // is never received. However, UI elements still have to be updated.
                Stream.of(DeviceUtils.getInstance().getProvisionedDevicesByParentId(station.getDeviceId(), CameraInfo.class))
                        .map(ArloSmartDevice::getDeviceId)
                        .forEach(id -> fragment.updateCamerasOnUIThread(fragment, false, id));


                break;

            case UPDATE_CAMERA:
                AppSingleton.getInstance().sendEventGA("Devices", "UpdateCamera", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");
                if (videoViewLayout.getCameraInfo().getAvailableUpdateInfo() != null) {
                    Log.d("CameraViewFragment", "APD - updating to version: " + videoViewLayout.getCameraInfo().getAvailableUpdateInfo().getVersion());
                }

                CameraViewFragment frag = this;

                try {
                    new DeviceFwUpdater(videoViewLayout.getCameraInfo())
                            .requestUpdate((success, code, msg) -> {
                                // Only this camera is refreshed on failure, unlike the base
                                // station case, which refreshes all of its cameras.
                                if (!success && msg != null && frag.getActivity() != null) {
                                    frag.getActivity().runOnUiThread(() -> videoViewLayout.showDismissibleNotification(msg));
                                    frag.updateCamerasOnUIThread(frag, false, videoViewLayout.getCameraId());
                                }
                            });
                } catch (NoFwUpdateAvailableException e) {
                    e.printStackTrace();
                }

                // When NoFwUpdateAvailableException is thrown the callback above
                // is never received. However, UI elements still have to be updated.
                updateCamerasOnUIThread(this, false, videoViewLayout.getCameraId());
                break;

            case RMA:
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                new RMASecurityWizard(getActivity(), cameraInfo.getParentBasestation()).start();
                break;
            case INACTIVE_CAMERA_UPGRADE_PLAN:
                // Dealer plans only get an info alert telling the user to contact their dealer.
                // The break skips both the upgrade and the camera-management navigation.
                if (VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isDealer()) {
                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.INFO);
                    alert.show(null,
                            AppSingleton.getInstance().getString(R.string.system_settings_dealer_label_contact_security_dealer),
                            null,
                            null);
                    break;
                }

                if (VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isPlanUpgradeable()) {
                    AppSingleton.getInstance().sendEventGA("Devices", "UpgradePlan", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");
                    Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                    intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                    // Request code 547 is shared by the upgrade, manage-cameras and activate
                    // paths, so the result handler cannot tell them apart by code.
                    getActivity().startActivityForResult(intent, 547);

                } else {
                    AppSingleton.getInstance().sendEventGA("Devices", "CameraManagement", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");
                    Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                    intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS", true);
                    getActivity().startActivityForResult(intent, 547);

                }
                break;
            case INACTIVE_CAMERA_ACTIVATE: {
                AppSingleton.getInstance().sendEventGA("Devices", "CameraManagement", "camera<" + videoViewLayout.getCameraInfo().getDisplayOrder() + ">");
                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS", true);
                getActivity().startActivityForResult(intent, 547);
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void onVideoPlayerPlayClicked(IjkPlayerController controller) {
        startVideoStream(controller.getCameraInfo().getDeviceId());
        // The stopped flag is cleared after the stream is requested, so the camera is no longer
        // treated as user-paused.
        controller.getCameraInfo().setWasStreamStopped(false);
    }

    @Override
    public void onVideoPlayerPauseClicked(IjkPlayerController controller) {
        AppSingleton.getInstance().sendEventGA("Devices", "Pause", "camera<" + controller.getCameraInfo().getDisplayOrder() + ">");
        controller.getCameraInfo().setWasStreamStopped(true);
        // An always-listening stream keeps running when the picture is paused. Only the video is
        // turned off for it, while any other stream is stopped outright.
        if (!StreamUtils.getInstance().isAlwaysListening(controller.getCameraInfo().getDeviceId())) {
            StreamUtils.getInstance().stop(controller.getCameraInfo().getDeviceId());
        }
        // The session is detached before video is disabled. onStreamSessionReplaced only rebinds a
        // session while video is enabled, so a paused layout stays detached even when its stream
        // is replaced.
        controller.setSession(null);
        StreamUtils.getInstance().setVideoEnabled(controller.getCameraInfo().getDeviceId(), false);

        // If the paused camera held focus, focus is cleared and the smart actions layout is
        // refreshed to match.
        if (controller.getCameraInfo().getUniqueId().equals(((MainScreenActivity) getActivity()).getFocusCameraUniqueId())) {
            ((MainScreenActivity) getActivity()).setFocusCameraUniqueId(null);
            updateSmartActionsLayout(true);
        }
    }

    @Override
    public void onLightWidgetSwitched(LightWidget lightWidget, boolean isChecked) {
        lightWidget.setLoading(true);
        final LightInfo lightInfo = lightWidget.getLightInfo();
        // The lamp state is changed at once, before the request completes. The previous state is
        // kept so a failed request can roll it back, and loading is cleared on success and failure
        // alike.
        final OnOff lightWasOn = lightInfo.getLampState();
        OnOff newState = isChecked ? OnOff.on : OnOff.off;
        lightInfo.setLampState(newState);
        HttpApi.getInstance().setLightOn(lightInfo, newState, (success, code, msg) -> {
            if (!success) {
                lightInfo.setLampState(lightWasOn);
            }
            lightWidget.setLoading(false);
        });
    }

    @Override
    public void onBaseStationBridgeWidgetClickedListener() {
        Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
        intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_BASE_STATION_BRIDGE_SETTINGS", true);
        getActivity().startActivity(intent);
    }

    @Override
    public void onDeviceWidgetSettingsButtonClicked(BaseDeviceWidget baseDeviceWidget) {

        // Only light, bridge, doorbell and chime widgets are handled; any other widget type does
        // nothing.
        if (baseDeviceWidget instanceof LightWidget) {
            final LightInfo lightInfo = ((LightWidget) baseDeviceWidget).getLightInfo();
            // The light card permission decides the destination: the device card when allowed,
            // otherwise the light's device settings.
            if (lightInfo.getPermissions().canViewLightCard()) {
                ((MainScreenActivity) getActivity()).clearModesBackStack();
                Intent intent = new Intent(getActivity(), DeviceCardActivity.class);
                intent.putExtra("com.torvilor.android.UNIQUE_ID", lightInfo.getUniqueId());
                startActivity(intent);
            } else {
                Intent intent = new Intent(getContext(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
                intent.putExtra("com.torvilor.android.LIGHT", lightInfo.getDeviceId());
                startActivity(intent);
            }
        } else if (baseDeviceWidget instanceof BridgeWidget) {
            BridgeInfo bridgeInfo = ((BridgeWidget) baseDeviceWidget).getBridgeInfo();
            ((MainScreenActivity) getActivity()).clearModesBackStack();

            Intent deviceCardIntent = new Intent(getActivity(), SettingsFragmentsActivity.class);
            deviceCardIntent.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
            deviceCardIntent.putExtra("com.torvilor.android.BRIDGE", bridgeInfo.getDeviceId());
            getActivity().startActivity(deviceCardIntent);
        } else if (baseDeviceWidget instanceof DoorbellWidget) {
            DoorbellInfo doorbellInfo = ((DoorbellWidget) baseDeviceWidget).getDoorbellInfo();
            ((MainScreenActivity) getActivity()).clearModesBackStack();
            Intent deviceCardIntent = new Intent(getActivity(), DeviceCardActivity.class);
            deviceCardIntent.putExtra("com.torvilor.android.UNIQUE_ID", doorbellInfo.getUniqueId());
            startActivity(deviceCardIntent);
        } else if (baseDeviceWidget instanceof ChimeWidget) {
            ChimeInfo chimeInfo = ((ChimeWidget) baseDeviceWidget).getChimeInfo();
            ((MainScreenActivity) getActivity()).clearModesBackStack();
            Intent deviceCardIntent = new Intent(getActivity(), SettingsFragmentsActivity.class);
            deviceCardIntent.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
            deviceCardIntent.putExtra("com.torvilor.android.CHIME", chimeInfo.getDeviceId());
            getActivity().startActivity(deviceCardIntent);
        }
    }

    @Override
    public void onPlayerSessionStateChanged(BasePlayerSession session, BasePlayerSession.State newState) {
        // Sessions for devices with no layout in the map are ignored.
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(session.getDeviceId());

        if (videoViewLayout != null) {
            // The loading flag is read from the session itself, not from the callback arguments,
            // so this handler and onPlayerSessionBufferingUpdate always apply the same rule:
            // loading while PREPARING or buffering.
            videoViewLayout.setAudioStreamLoading(session.getState() == BasePlayerSession.State.PREPARING || session.isBuffering());
        }
    }

    @Override
    public void onPlayerSessionBufferingUpdate(BasePlayerSession session, boolean isBuffering) {
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(session.getDeviceId());

        if (videoViewLayout != null) {
            videoViewLayout.setAudioStreamLoading(session.getState() == BasePlayerSession.State.PREPARING || session.isBuffering());
        }
    }

    @Override
    public void onCVRButtonClicked(VideoViewLayout viewLayout) {
        CameraInfo cameraInfo = viewLayout.getCameraInfo();
        if (cameraInfo != null) {
            // Before the timeline opens, the live stream is stopped and always-listening is
            // switched off, so no audio keeps playing behind the timeline.
            StreamUtils.getInstance().stop(cameraInfo.getDeviceId());
            StreamUtils.getInstance().setAlwaysListening(cameraInfo.getDeviceId(), false);
            StreamUtils.getInstance().setTimelineId(cameraInfo.getDeviceId());
            AppSingleton.getInstance().sendEventGA("Devices", "Timeline", "camera<" + cameraInfo.getDisplayOrder() + ">");
            ((MainScreenActivity) getActivity()).clearModesBackStack();

            Intent timelineIntent = new Intent(getActivity(), CameraTimelineActivity.class);
            timelineIntent.putExtra("com.torvilor.android.CAMERA_INFO", cameraInfo.getDeviceId());

            // The timeline is started with request code 0.
            getActivity().startActivityForResult(timelineIntent, 0);

        }
    }

    @Override
    public void onSpotlightSeekbarTouch(VideoViewLayout VideoViewLayout, boolean isTouching) {
        if (isTouching) {
            // While the spotlight seekbar is held, scrolling is blocked and this listener consumes
            // every touch, so the focus-clearing listener does not run. On release, the shared
            // listener is restored.
            mScrollView.setScrollable(false);
            mScrollView.setOnTouchListener(new View.OnTouchListener() {
                                               @Override
                                               public boolean onTouch(View v, MotionEvent event) {
                                                   return true;
                                               }
                                           }
            );
        } else {
            mScrollView.setScrollable(true);
            mScrollView.setOnTouchListener(mScrollViewOnTouchListener);
        }
    }

    @Override
    public void onStreamSessionReplaced(String deviceId, BasePlayerSession oldSession, BasePlayerSession newSession) {
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(deviceId);
        // Only layouts with video enabled take the new session. A paused layout has video disabled
        // and keeps no session, so a replacement must not restart its picture.
        if (videoViewLayout != null && StreamUtils.getInstance().isVideoEnabled(videoViewLayout.getCameraId())) {
            videoViewLayout.getController().setSession(newSession);
        }
    }

    @Override
    public void onLightWidgetAlertClicked(LightWidget lightWidget) {
        LightInfo lightInfo = lightWidget.getLightInfo();
        lightInfo.getParent();

        // The checks run in priority order and show at most one dialog: the light's own update,
        // then its bridge's update, then offline. A light matching none of them shows nothing.
        if (lightInfo.isUpdateInProgress()) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.app_tv_cam_state_fw_update_in_progress), getString(R.string.camera_state_firmware_update_light));
            dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
            dialog.setBlackButton(false);
            dialog.show(getFragmentManager(), "LIGHT_UPDATE_POPUP");
        } else if (lightInfo.getParent() != null && lightInfo.getParent() instanceof BridgeInfo && ((BridgeInfo) lightInfo.getParent()).isDeviceUpdating() ) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.app_tv_cam_state_fw_update_in_progress), null);
            dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
            dialog.show(getFragmentManager(), "BRIDGE_UPDATE_POPUP");
        } else if (lightInfo.getConnectionState() == ConnectionState.unavailable) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.lights_devices_status_offline), null);
            dialog.setOKButtonText(getString(R.string.activity_cancel));
            dialog.setBlackButton(true);

            dialog.show(getFragmentManager(), "LIGHT_OFFLINE_POPUP");
        }
    }

    @Override
    public void onLightWidgetUpdatingClicked(LightWidget lightWidget) {
        LightInfo lightInfo = lightWidget.getLightInfo();

        // The light's parent must be a BridgeInfo here; any other type fails the cast.
        if (((BridgeInfo) lightInfo.getParent()).isDeviceUpdating()) {
            Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
            alert.setPositiveButtonText(getString(R.string.activity_ok_got_it));
            alert.show(null, getString(R.string.status_firmware_update_bridge_in_progress));
        }
    }

    @Override
    public void onAlarmClicked() {
        onDisplaySoundSirenPanel(false);
    }

    @Override
    public void onCallFriendClicked() {
        DatabaseModelController dbMC = new DatabaseModelController();
        List<FriendContact> gatheredContacts = dbMC.getFriendsContacts();
        // The database is closed before the list is used, so the contacts must already be loaded
        // into the returned list.
        dbMC.CloseDatabase();

        // Exactly one saved contact is dialled directly. Zero or several contacts open the list
        // screen instead.
        if (1 == gatheredContacts.size()) {
            Dialer dialer = new Dialer(getActivity());
            dialer.dial(gatheredContacts.get(0).getPhoneNumber());
        } else {
            Intent intent = new Intent(getActivity(), CallFriendListActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCallE911Clicked() {
        // The call screen starts only from the confirmation callback. Single-top avoids stacking a
        // second instance, and the new-task flag starts it in its own task.
        E911CallActivity.displayCallConfirmationDialog(getActivity(), E911LocationStorage.getInstance().getActiveEmergencyLocation(), (dialog, which) -> {

            Intent intent = new Intent(getActivity(), E911CallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }, null);
    }

    @Override
    public void onDoorbellAlertClicked(DoorbellWidget doorbellWidget) {

        DoorbellInfo doorbellInfo = doorbellWidget.getDoorbellInfo();

        // Being offline is checked before an update in progress, so a disconnected doorbell always
        // gets the offline dialog. Otherwise, if it is not updating, nothing is shown.
        if (doorbellInfo.getConnectionState() == ConnectionState.unavailable) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.error_tittle_doorbell_is_disconnected), getString(R.string.error_message_doorbell_out_of_sync));
            dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
            dialog.setBlackButton(false);

            dialog.show(getFragmentManager(), "DOORBELL_OFFLINE_POPUP");
        } else if (doorbellInfo.isUpdateInProgress()) {
            ArloAlertSupportDialog dialog = ArloAlertSupportDialog.newInstance(getString(R.string.app_tv_cam_state_fw_update_in_progress), getString(R.string.camera_state_firmware_update_wireless_cam_header));
            dialog.setOKButtonText(getString(R.string.activity_ok_got_it));
            dialog.setBlackButton(false);
            dialog.show(getFragmentManager(), "DOORBELL_UPDATE_POPUP");
        }
    }

}
