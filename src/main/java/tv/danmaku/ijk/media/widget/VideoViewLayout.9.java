package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.service.AddonPlanModel;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.BaseDeviceWidget;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;

@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements OnDeviceCapabilitiesReadyListener, SoundPlayerActionListener, HeaderBar.OnHeaderBarButtonClickedListener, OnPopupMenuCheckChangeListener, IjkPlayerSession.OnPlayerSessionChangeListener, VideoView.PinchToZoomActionListener, VideoView.OnVideoViewSurfaceChangedListener, PlayerBottomBar.ActionListener, PlayerBottomBar.OnInterceptTouchEventListener, PlayerHeaderBar.ActionListener, PlayerHeaderBar.OnInterceptTouchEventListener, SessionSurfaceView {

    /**
     * These actions are passed to notifyActionButtonClick when a notification's action button is
     * pressed.
     */
    public enum Action {
        RMA,
        INACTIVE_CAMERA_UPGRADE_PLAN,
        INACTIVE_CAMERA_ACTIVATE,
        ARLO_MOBILE,
        UPDATE_BASESTATION,
        UPDATE_CAMERA,
    }

    private String cameraId;
    /**
     * These dismissal flags belong to this layout instance and are never reset here, so a
     * dismissed notice stays hidden for the layout's lifetime.
     */
    private boolean bNonCompatibleChargerMessageDismissed = false;
    private boolean bCriticalTemperatureMessageDismissed = false;

    /**
     * Cleared when the CVR charger notice is dismissed.
     */
    private boolean bActivityZonesCVRChargerNotificationRequired = false;
    /**
     * activityZonesNotSetUp shows exactly while this is true. Either of its two buttons clears it.
     */
    private boolean bActivityZonesNotSetUpNotificationRequired = false;
    private boolean canBeActivated = false;
    /**
     * Read by deactivated and cvrDisabledTimeline: a visible timeline suppresses the activation
     * actions and enables the CVR-disabled notice.
     */
    public boolean bShowTimeline = false;
    private CameraInfo camera;

    // Modal notification scenarios shown over the camera video: each scenario decides whether
    // it applies to the camera and builds the notification to display.
    private enum ModalNotificationScenario {
        restricted {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT,
                        videoViewLayout.getContext().getString(R.string.camera_state_label_rma_camera_disabled),
                        videoViewLayout.getContext().getString(R.string.camera_state_rma_activity_reenable_camera),
                        () -> videoViewLayout.notifyActionButtonClick(Action.RMA));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                // This applies if either the camera or its parent base station is restricted. A
                // missing parent counts as not restricted.
                return currentCamera.isRestricted() || (currentCamera.getParentBasestation() != null && currentCamera.getParentBasestation().isRestricted());
            }
        },
        deactivated {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                ModalNotification modalNotification = new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_label_activate_your_device));
                // With no current plan, or while the timeline is shown, the notification keeps
                // only its title and has no action button.
                if (VuezoneModel.getCurrentServicePlan() != null && !videoViewLayout.bShowTimeline) {
                    // The limit is the plan's camera maximum plus the cameras assigned to CVR. For
                    // example, a maximum of 5 with 2 CVR cameras gives 7, so 8 provisioned cameras
                    // exceed it unless canBeActivated is set.
                    boolean bMaxCamExceeded = (VuezoneModel.getProvisionedAndSyncCamerasCountWithoutFriends() > VuezoneModel.getCurrentServicePlan().getMaxNumCamerasSupported() + VuezoneModel.getCVRAssignedCameraCount()) && !videoViewLayout.canBeActivated;
                    if (bMaxCamExceeded) {
                        if (VuezoneModel.getCurrentServicePlan().isPlanUpgradeable()) {
                            modalNotification.setText(videoViewLayout.getContext().getString(R.string.camera_state_label_upgrade_your_device, String.valueOf(VuezoneModel.getTotalCamerasSupportedCount())));
                            modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.activity_upgrade_plan));
                        } else {
                            modalNotification.setText(videoViewLayout.getContext().getString(R.string.camera_state_max_cams_exceeded_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_max_cams_exceeded_body));
                            modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.camera_management_title_camera_management));
                        }
                        modalNotification.setActionRunnable(() -> videoViewLayout.notifyActionButtonClick(Action.INACTIVE_CAMERA_UPGRADE_PLAN));
                    } else {
                        modalNotification.setText(videoViewLayout.getContext().getString(R.string.camera_state_label_activate_your_device));
                        modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.activity_activate));
                        modalNotification.setActionRunnable(() -> videoViewLayout.notifyActionButtonClick(Action.INACTIVE_CAMERA_ACTIVATE));
                    }
                }

                return modalNotification;
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();

                // This applies whenever the camera's state is synced.
                return currentCamera.getState() == ArloSmartDevice.DEVICE_STATE.synced;
            }
        },
        networkNotAvailable {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.error_no_internet_connection));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                // This depends only on the device's network, not on the camera.
                return !NetworkUtils.getInstance().isNetworkAvailable();
            }
        },
        connecting {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.INFO, videoViewLayout.getContext().getString(R.string.status_label_getting_status));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // The camera must be connecting and its cached state must not be available. A
                // camera last known as available does not get this overlay while it reconnects.
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.connecting
                        && cameraInfo.getPropertiesData().getCachedConnectionState() != IBSNotification.ConnectionState.available;
            }
        },
        arloMobileThreshold {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();

                // The threshold notification can only be dismissed while usage is below 100%
                boolean dismissable;

                String percentageString;
                int color;

                // This method reads the statistics without a null check, so it relies on
                // shouldDisplay having passed, which tests them for null first.
                AddonPlanModel mobilePlan = VuezoneModel.getMobilePlan(currentCamera.getArloMobileStatistics().getPlanId());

                // The label is the band's lower edge, not the real usage. For example, 95% used
                // shows "90%" in red, 80% shows "75%" in orange, and 120% shows "100%" in gray.
                if (currentCamera.getArloMobileStatistics().getPercentUsed() >= 100) {
                    percentageString = "100%";
                    color = ContextCompat.getColor(videoViewLayout.getContext(), R.color.arlo_gray);
                    dismissable = false;
                } else {
                    dismissable = true;

                    if (currentCamera.getArloMobileStatistics().getPercentUsed() >= 90) {
                        percentageString = "90%";
                        color = ContextCompat.getColor(videoViewLayout.getContext(), R.color.arlo_alert_red);
                    } else {
                        percentageString = "75%";
                        color = ContextCompat.getColor(videoViewLayout.getContext(), R.color.arlo_bbc_orange);
                    }

                }
                String fullString;
                // Only a plan lasting exactly one month gets the monthly wording. Any other
                // length, or no matching plan (null), gets the annual wording.
                if (mobilePlan != null && mobilePlan.getPlanDurationMonths() == 1) {
                    fullString = videoViewLayout.getContext().getString(R.string.device_state_mvno_percent_monthly_used, percentageString, currentCamera.getArloMobileStatistics().getPlanMinutes());
                } else {
                    fullString = videoViewLayout.getContext().getString(R.string.device_state_mvno_percent_annual_used, percentageString, currentCamera.getArloMobileStatistics().getPlanMinutes());
                }
                // Html.fromHtml turns any markup in the localized string into styled text before
                // the spans are added.
                Spannable formattedText = new SpannableString(Html.fromHtml(fullString));
                // The offsets are looked up in the raw string but applied to the text that
                // Html.fromHtml produced. For example, if "90%" starts at index 10, the color and
                // bold spans cover 10 to 13.
                int rateStart = fullString.indexOf(percentageString);
                int rateEnd = rateStart + percentageString.length();
                formattedText.setSpan(new ForegroundColorSpan(color), rateStart, rateEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                formattedText.setSpan(new StyleSpan(Typeface.BOLD), rateStart, rateEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


                ModalNotification modalNotification = new ModalNotification(ModalNotification.Type.ALERT, formattedText);
                modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.activity_upgrade_plan));
                modalNotification.setActionRunnable(() -> videoViewLayout.notifyActionButtonClick(Action.ARLO_MOBILE));

                if (dismissable) {

                    Spannable secondaryActionText = new SpannableString(videoViewLayout.getContext().getString(R.string.activity_ok_got_it));
                    // Bold and underline cover the whole label, from 0 to its length.
                    secondaryActionText.setSpan(new StyleSpan(Typeface.BOLD), 0, secondaryActionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    secondaryActionText.setSpan(new UnderlineSpan(), 0, secondaryActionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    modalNotification.setSecondaryActionText(secondaryActionText);
                    modalNotification.setSecondaryActionRunnable(() -> {
                        // The dismissal is stored on the camera, so it applies to every layout
                        // showing that camera until usage reaches 100%.
                        currentCamera.setWasArloMobileThresholdNotificationDismissed(true);
                        videoViewLayout.refresh();
                    });
                }
                return modalNotification;
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {

                CameraInfo currentCamera = videoViewLayout.getCameraInfo();

                // Usage must reach 75% before this shows. A dismissal only hides it below 100%; at
                // 100% or more it shows even after "OK, got it", and getModalNotification then
                // offers no secondary action.
                return currentCamera.isArloMobilePlan() && currentCamera.getArloMobileStatistics() != null
                        && currentCamera.getArloMobileStatistics().getPercentUsed() >= 75
                        && (!currentCamera.wasArloMobileThresholdNotificationDismissed() || currentCamera.getArloMobileStatistics().getPercentUsed() >= 100);
            }
        },
        batteryCritical {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                // The model comparison ignores case, so "vmc3030" also matches.
                boolean isVMC3030 = currentCamera.getModelId().equalsIgnoreCase("VMC3030");
                if (isVMC3030) {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_battery_level_critical));
                } else {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_battery_needs_charging_header));
                }
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // Any one of three cases applies: the camera reports batteryCritical, the parent
                // base station is critical and offline, or the camera itself is critical and
                // unavailable.
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.batteryCritical
                        || ((cameraInfo.getParentBasestation() != null && cameraInfo.getParentBasestation().isCriticalBatteryState() && !cameraInfo.getParentBasestation().isOnline())
                        || (cameraInfo.isCriticalBatteryState() && cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.unavailable));
            }
        },
        shutdownHot {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_batt_above_65c_header));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.thermalShutdownHot;
            }
        },
        shutdownCold {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_batt_below_20c_header));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.thermalShutdownCold;
            }
        },
        temperatureLowPower {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_cool_down_before_use_header));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getPropertiesData().getActivityState() == IBSNotification.ActivityState.tempLowPowerMode;
            }
        },
        basestationOffline {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                String modalNotificationText;
                // The model checks run in order, and the generic gateway text covers every other
                // model.
                if (currentCamera.getModelId().equalsIgnoreCase("ABC1000")) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_powered_camera_offline_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_bbc_offline_body);
                } else if (currentCamera.getModelId().equalsIgnoreCase("VML4030")) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_device_offline_due_to_out_of_coverage_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_device_offline_due_to_out_of_coverage_body);
                } else {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_gateway_offline);
                }
                return new ModalNotification(ModalNotification.Type.ALERT, modalNotificationText);
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // The camera needs a parent base station that is offline, and it must be of type
                // camera or model VML4030.
                return cameraInfo.getParentBasestation() != null && !cameraInfo.getParentBasestation().isOnline()
                        && (cameraInfo.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.camera || cameraInfo.getModelId().equalsIgnoreCase("VML4030"));
            }
        },
        cameraOffline {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                String modalNotificationText;
                if (currentCamera.getModelId().equalsIgnoreCase("ABC1000")) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_powered_camera_offline_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_bbc_offline_body);
                } else if (currentCamera.getModelId().equalsIgnoreCase("VML4030")) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_device_offline_due_to_out_of_coverage_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_device_offline_due_to_out_of_coverage_body);
                } else if (currentCamera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.camera) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_device_offline_no_internet_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_device_offline_no_internet_body);
                } else {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_powered_camera_offline_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_powered_camera_offline_body);
                }

                // Only this scenario passes its text through Html.fromHtml, so markup in these
                // strings is rendered rather than shown literally.
                return new ModalNotification(ModalNotification.Type.ALERT, Html.fromHtml(modalNotificationText));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return cameraInfo.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.unavailable;
            }
        },
        cameraUpdating {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo currentCamera = videoViewLayout.getCameraInfo();
                // Only devices that are not of type camera and are not VML4030 get the generic
                // update-in-progress text.
                if (currentCamera.getDeviceType() != ArloSmartDevice.DEVICE_TYPE.camera && !currentCamera.getModelId().equalsIgnoreCase("VML4030")) {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.status_firmware_update_in_progress));
                } else {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_wireless_cam_header));
                }
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.camera.isDeviceUpdating();
            }
        },
        basestationUpdating {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // Wired devices are checked before VML4030, so a wired VML4030 gets the generic
                // text.
                if (cameraInfo.isWired()) {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.status_firmware_update_in_progress));
                } else if (cameraInfo.getModelId().equalsIgnoreCase("VML4030")) {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_wireless_cam_header));
                } else {
                    return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_base_station_in_progress_header));
                }
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // This stays null when there is no parent base station, so only the camera's own
                // activity state can match.
                IBSNotification.ActivityState basestationActivityState = null;
                if (cameraInfo.getParentBasestation() != null) {
                    basestationActivityState = cameraInfo.getParentBasestation().getActivityState();
                }

                // This applies if either the base station or the camera is upgrading or has an
                // update pending.
                return basestationActivityState == IBSNotification.ActivityState.upgradeInProgress
                        || basestationActivityState == IBSNotification.ActivityState.updatePending
                        || cameraInfo.getPropertiesData().getActivityState() == IBSNotification.ActivityState.upgradeInProgress
                        || cameraInfo.getPropertiesData().getActivityState() == IBSNotification.ActivityState.updatePending;
            }
        },
        chargingPausedHot {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT,
                        videoViewLayout.getContext().getString(R.string.camera_state_temp_too_high_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_temp_too_high_body),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    videoViewLayout.bCriticalTemperatureMessageDismissed = true;
                    videoViewLayout.refresh();
                });

            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // The charger must be reported and must not be "None". Both strings are compared
                // ignoring case.
                String chargerType = cameraInfo.getPropertiesData().getChargerTech();
                String chargingState = cameraInfo.getPropertiesData().getChargingState();
                // The hot and cold charging notices share bCriticalTemperatureMessageDismissed, so
                // dismissing one also hides the other. The flag lives on this layout, not on the
                // camera.
                return !videoViewLayout.bCriticalTemperatureMessageDismissed && chargerType != null && !chargerType.isEmpty() && !chargerType.equalsIgnoreCase("None") && chargingState != null && chargingState.equalsIgnoreCase("OffTooHot");
            }
        },
        chargingPausedCold {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT,
                        videoViewLayout.getContext().getString(R.string.camera_state_temp_too_low_header) + "\n" + videoViewLayout.getContext().getString(R.string.camera_state_temp_too_low_body),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    videoViewLayout.bCriticalTemperatureMessageDismissed = true;
                    videoViewLayout.refresh();
                });
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                String chargerType = cameraInfo.getPropertiesData().getChargerTech();
                String chargingState = cameraInfo.getPropertiesData().getChargingState();
                return !videoViewLayout.bCriticalTemperatureMessageDismissed && chargerType != null && !chargerType.isEmpty() && !chargerType.equalsIgnoreCase("None") && chargingState != null && chargingState.equalsIgnoreCase("OffTooCold");
            }
        },
        wrongCharger {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_incompatible_charger_generic),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    // The analytics label carries the camera's display order. For example, display
                    // order 2 gives "camera<2>".
                    AppSingleton.getInstance().sendEventGA("Devices", "QuickCharger", "camera<" + videoViewLayout.camera.getDisplayOrder() + ">");
                    videoViewLayout.bNonCompatibleChargerMessageDismissed = true;
                    videoViewLayout.refresh();
                });
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                // This dismissal flag is a field of this layout, so a new VideoViewLayout starts
                // with it cleared.
                return !videoViewLayout.bNonCompatibleChargerMessageDismissed && videoViewLayout.camera.isWrongChargerCharging();
            }
        },
        faultCharger {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_state_charging_fault),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    videoViewLayout.camera.setWasFaultChargerMessageDismissed(true);
                    videoViewLayout.refresh();
                });

            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // Unlike the wrong-charger flag, this dismissal is stored on CameraInfo rather
                // than on the layout.
                return !cameraInfo.wasFaultChargerMessageDismissed() && cameraInfo.isFaultCharger();
            }
        },
        basestationUpdateRequired {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                boolean bUserHasPermissionsToUpgrade;
                String modalNotificationText;
                String actionNotificationText = "";
                if (cameraInfo.isWired() || cameraInfo.getModelId().equalsIgnoreCase("VML4030")) {
                    // An update is offered only when the battery allows it. Otherwise the text
                    // explains that the battery is too low.
                    if (cameraInfo.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.batteryCritical && !DeviceFwUpdater.isBatteryTooLowForUpdate(cameraInfo)) {
                        modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_generic_cam_header);
                        actionNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_activity_update_camera);
                        // getParentBasestation() is dereferenced without a null check here and
                        // below. This holds only because shouldDisplay requires a parent base
                        // station.
                        bUserHasPermissionsToUpgrade = cameraInfo.getParentBasestation().getPermissions().canUpdateDevice();
                    } else {
                        // In the low-battery branch, actionNotificationText stays empty even
                        // though the flag is true.
                        bUserHasPermissionsToUpgrade = true;
                        modalNotificationText =
                                videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_available_low_batt_header) + "\n"
                                        + videoViewLayout.getContext().getString(cameraInfo.getModelId().equalsIgnoreCase("ABC1000") ? R.string.camera_state_firmware_update_available_bbc_low_batt_body :
                                        R.string.camera_state_firmware_update_available_wired_low_batt_body);
                    }
                } else {
                    // The message text depends on the camera's permissions, but whether the action
                    // button appears depends on the parent base station's permissions.
                    if (cameraInfo.getPermissions().canUpdateDevice()) {
                        modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_base_station_header);
                    } else {
                        modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_available);
                    }

                    actionNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_activity_update_base_station);
                    bUserHasPermissionsToUpgrade = cameraInfo.getParentBasestation().getPermissions().canUpdateDevice();
                }

                ModalNotification modalNotification = new ModalNotification(ModalNotification.Type.ALERT, modalNotificationText);
                if (bUserHasPermissionsToUpgrade) {
                    modalNotification.setActionText(actionNotificationText);
                    modalNotification.setActionRunnable(() -> {
                        videoViewLayout.notifyActionButtonClick(Action.UPDATE_BASESTATION);
                        // refresh() runs after the action so the overlay is rebuilt from the
                        // updated state.
                        videoViewLayout.refresh();
                    });
                }
                return modalNotification;
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                // A missing parent base station means no base-station update notice.
                return cameraInfo.getParentBasestation() != null
                        && cameraInfo.getParentBasestation().isUrgentUpdateRequired();
            }
        },
        cameraUpdateRequired {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                String modalNotificationText;
                ModalNotification modalNotification;
                // The update action appears only when the battery is neither critical nor too low
                // for an update, and the user can update the device.
                if (cameraInfo.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.batteryCritical && !DeviceFwUpdater.isBatteryTooLowForUpdate(cameraInfo)) {
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_generic_cam_header);
                    modalNotification = new ModalNotification(ModalNotification.Type.ALERT, modalNotificationText);
                    if (cameraInfo.getPermissions().canUpdateDevice()) {
                        modalNotification.setActionText(videoViewLayout.getContext().getString(R.string.camera_state_firmware_activity_update_camera));
                        modalNotification.setActionRunnable(() -> {
                            videoViewLayout.notifyActionButtonClick(Action.UPDATE_CAMERA);
                            videoViewLayout.refresh();
                        });
                    }

                } else {
                    // The low-battery body is picked by model: VMC3030 first, then ABC1000, and
                    // the wired text for any other model.
                    modalNotificationText = videoViewLayout.getContext().getString(R.string.camera_state_firmware_update_available_low_batt_header) + "\n"
                            + videoViewLayout.getContext().getString(cameraInfo.getModelId().equalsIgnoreCase("VMC3030") ? R.string.camera_state_firmware_update_available_low_batt_body :
                            (cameraInfo.getModelId().equalsIgnoreCase("ABC1000") ? R.string.camera_state_firmware_update_available_bbc_low_batt_body :
                                    R.string.camera_state_firmware_update_available_wired_low_batt_body));
                    modalNotification = new ModalNotification(ModalNotification.Type.ALERT, modalNotificationText);
                }

                return modalNotification;
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.camera.isUrgentUpdateRequired();
            }
        },
        privacyActive {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.INFO, videoViewLayout.getContext().getString(R.string.camera_state_privacy_off));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.camera.getPropertiesData().isPrivacyActive();
            }
        },
        cvrDisabledTimeline {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getContext().getString(R.string.camera_management_error_cvr_disabled) + "\n\n" +
                        videoViewLayout.getContext().getString(R.string.camera_management_label_enable_cvr_by_ac));
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                CameraInfo cameraInfo = videoViewLayout.getCameraInfo();
                return (cameraInfo.getModelId().equalsIgnoreCase("VMC4030p") || cameraInfo.getModelId().equalsIgnoreCase("VMC5040")) &&
                        cameraInfo.getPropertiesData().isConnectedToACPower() == Boolean.FALSE && videoViewLayout.bShowTimeline;
            }
        },
        cvrActivityZonesDisabled {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.ALERT, videoViewLayout.getPro2ChargeNotificationText(),
                        videoViewLayout.getContext().getString(R.string.activity_ok_got_it), () -> {
                    videoViewLayout.camera.setWasCVRZonesNotAvailableNotificationDismissed(true);
                    // The camera-level dismissal and this layout's flag are both cleared so that a
                    // new check does not raise the notice again.
                    videoViewLayout.bActivityZonesCVRChargerNotificationRequired = false;
                    videoViewLayout.refresh();
                });
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.shouldDisplayActivityZonesCVRChargerModalNotification();
            }
        },
        activityZonesNotSetUp {
            public ModalNotification getModalNotification(VideoViewLayout videoViewLayout) {
                return new ModalNotification(ModalNotification.Type.INFO, videoViewLayout.getContext().getString(R.string.camera_az_text_create_activity_zone),
                        videoViewLayout.getContext().getString(R.string.mode_wiz_activity_create_activity_zones_now), () -> {
                    // The flag is cleared before the settings activity starts, and no refresh()
                    // happens here, unlike the "not now" path.
                    videoViewLayout.bActivityZonesNotSetUpNotificationRequired = false;
                    Intent activityZonesSettingsActivityIntent = new Intent(videoViewLayout.getContext(), SettingsFragmentsActivity.class);
                    activityZonesSettingsActivityIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_ACTIVITY_ZONES_SETTINGS", true);
                    activityZonesSettingsActivityIntent.putExtra("com.torvilor.android.CAMERA_INFO", videoViewLayout.cameraId);
                    videoViewLayout.getContext().startActivity(activityZonesSettingsActivityIntent);
                }, videoViewLayout.getContext().getString(R.string.bbc_hk_setup_pg_cta_not_now), () -> {
                    // "Not now" is stored on the camera and also clears this layout's flag, so the
                    // prompt stays hidden even after the flag is set again.
                    videoViewLayout.camera.setActivityZoneNotNowClicked(true);
                    videoViewLayout.bActivityZonesNotSetUpNotificationRequired = false;
                    videoViewLayout.refresh();
                });
            }

            public boolean shouldDisplay(VideoViewLayout videoViewLayout) {
                return videoViewLayout.bActivityZonesNotSetUpNotificationRequired;
            }
        };

        /**
         * This builds the notification for this scenario. It assumes shouldDisplay has just
         * returned true for the same layout.
         */
        public abstract ModalNotification getModalNotification(VideoViewLayout videoViewLayout);

        /**
         * This reports whether the scenario applies to the layout's current camera. It must not
         * throw when optional data such as the parent base station is missing.
         */
        public abstract boolean shouldDisplay(VideoViewLayout videoViewLayout);

    }


}
