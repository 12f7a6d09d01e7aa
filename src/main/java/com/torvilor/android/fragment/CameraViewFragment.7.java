package com.torvilor.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.educational.BabyCamTutorialDialogFragment;
import com.torvilor.android.educational.BabyCamTutorialItem;
import com.torvilor.android.educational.EducationalLayerItem;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.educational.OnEducationalDialogActionListener;
import com.torvilor.android.geo.OnGeoLocationStateChangedListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.OnTrimMemoryEventListener;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.BaseStationBridgeWidget;
import com.torvilor.android.widget.ChimeWidget;
import com.torvilor.android.widget.DoorbellWidget;
import com.torvilor.android.widget.OnDeviceWidgetSettingsButtonClickListener;
import com.torvilor.android.widget.SirenWidget;
import com.torvilor.android.widget.light.LightWidget;
import java.util.ArrayList;
import java.util.HashMap;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

public class CameraViewFragment extends ArloFragment implements IjkPlayerController.IjkPlayerControllerActionListener, INotificationListener,
        VideoViewLayout.OnBtnNumRecordingsClickListener,
        DataModelEventClassListener, IConnectionChangeListener, IjkPlayerController.OnSnapshotRequestedListener, OnGeoLocationStateChangedListener,
        OnGeoNotificationDismissListener, OnTrimMemoryEventListener, IEducationalLayerClickListener, SirenWidget.OnSirenWidgetClickedListener, OnDeviceCapabilitiesReadyListener,
        BabycamControlsListener, VideoViewLayout.OnVideoViewActionButtonClickListener, IjkPlayerController.OnVideoPlayerControlClickListener,
        IjkPlayerSession.OnPlayerSessionChangeListener, LightWidget.OnLightWidgetSwitchedListener, OnDeviceWidgetSettingsButtonClickListener,
        VideoViewLayout.OnCVRButtonClickListener, StreamUtils.OnStreamSessionReplacedListener, LightWidget.OnLightWidgetAlertClickListener,
        LightWidget.OnLightWidgetUpdatingClickListener, DoorbellWidget.OnDoorbellAlertClickListener, ChimeWidget.OnChimeAlertClickListener, SmartActionsLayoutListener,
        BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener, VideoViewLayout.OnSpotlightSeekbarListener {

    private BabyCamTutorialDialogFragment babyCamTutorialDialogFragment;

    /**
     * Video layouts are keyed by camera device ID. The tours look up their anchor views here, so a
     * camera must have a layout registered before its tour is shown.
     */
    private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<String, VideoViewLayout>(2);

    /**
     * A single flag is shared by both baby camera tours, so only one tour dialog is open at a
     * time.
     */
    private boolean isBabyCamTutorialDisplayed = false;

    /**
     * There is one constant per storage alert kind, passed along with each dialog that is built.
     */
    public enum STORAGE_NOTIFICATION_TYPE {
        NOTIFICATION_STORAGE_NEEDS_FORMATTING,
        NOTIFICATION_STORAGE_IO_ERROR,
        NOTIFICATION_STORAGE_FULL,
        NOTIFICATION_STORAGE_NOT_WRITABLE,
        NOTIFICATION_STORAGE_LOW,
    }

    /**
     * There is one flag per alert kind, so each kind is shown at most once. Each flag is set when
     * its dialog is queued, and nothing here clears it.
     */
    private boolean bAlertStorageFullDisplayed = false;
    private boolean bAlertStorageUnformattedDisplayed = false;
    private boolean bAlertStorageWriteProtectedDisplayed = false;
    private boolean bAlertStorageIOErrorDisplayed = false;
    private boolean bAlertStorageLowDisplayed = false;

    /**
     * Builds a cancelable storage alert. The negative button only dismisses the dialog. The
     * positive button opens the SD card page of the settings screen for the given storage device
     * and camera.
     */
    private AlertDialog createNotificationAlertDialog(String title, String buttonTitlePositive, String buttonTitleNegative, String text, STORAGE_NOTIFICATION_TYPE notificationType, final String StorageDeviceID, final String DeviceID) {
        // The fragment is captured so the anonymous click listener can reach its activity and
        // start the settings screen.
        final CameraViewFragment detailFragment = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(detailFragment.getActivity());
        builder.setTitle(title);

        // Set the Action button text
        builder.setCancelable(true).setPositiveButton(buttonTitlePositive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        MainScreenActivity activity = (MainScreenActivity) detailFragment.getActivity();
                        // This requires the host activity to be a MainScreenActivity. The modes
                        // back stack is cleared before leaving for settings.
                        activity.clearModesBackStack();

                        // Open the SD card settings
                        Intent intent = new Intent(detailFragment.getActivity(), SettingsFragmentsActivity.class);
                        // The settings activity reads these extra keys. Renaming them here without
                        // changing them there breaks the jump to the SD card page.
                        intent.putExtra("com.torvilor.android.storage.GOTO_SD_CARD_SETTINGS", true);
                        intent.putExtra("com.torvilor.android.storage.SD_DEVICEID", StorageDeviceID);
                        intent.putExtra("com.torvilor.android.CAMERA_INFO", DeviceID);
                        detailFragment.startActivity(intent);
                    }
                }
        )
                .setNegativeButton(buttonTitleNegative, null);
        // Create the AlertDialog
        builder.setMessage(text);
        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    // True when 20% or less of the base station's SD card is free
    private boolean isStorageBelowThreshold(CameraInfo camera) {
        // An unknown or zero card size counts as not low. This also keeps the division below from
        // ever having a zero divisor.
        if (camera.getParentBasestation().getSDCardSizeBytes() <= 0L) {
            return false;
        }
        // The cast to float is needed because long-by-long division would truncate any free/size
        // below 1 to 0, making every card look low. Example: 2,000,000,000 free of 10,000,000,000
        // gives 0.2, which counts as low; 2,100,000,000 free gives 0.21, which does not.
        return (float) camera.getParentBasestation().getSDCardFreeBytes()
                / camera.getParentBasestation().getSDCardSizeBytes() <= 0.2;
    }

    // Shows at most one SD card warning of each kind for an Arlo Q Plus camera
    private void displaySDCardAlertForCamera(final CameraInfo camera) {
        // Only arloqs cameras that have a parent base station are checked. A null camera or any
        // other device type is ignored.
        if (camera != null && camera.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs
                && camera.getParentBasestation() != null) {
            Log.d("CameraViewFragment", "APD - SD Alert Card Status : " + camera.getParentBasestation().getSDCardStatus());
            // The else-if order sets the priority, and at most one dialog is queued per call:
            // unformatted first, then I/O error, then not writable, then full, then low. A card
            // that is both unformatted and low only gets the formatting alert on this call.
            if ((camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotPartitioned
                    || camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotMountable)
                    && !bAlertStorageUnformattedDisplayed) {
                // The flag is set before the dialog is posted, so repeated status updates arriving
                // before the UI thread runs cannot queue a second copy.
                bAlertStorageUnformattedDisplayed = true;
                // The dialog is built and shown through runOnUiThread, so this method can be
                // called from a non-UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_needs_formatting),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_format),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_needs_formatting),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NEEDS_FORMATTING,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        // The theme is applied after show(), once the dialog's window and buttons
                        // exist.
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            } else if (camera.getParentBasestation().getSDCardStatus() == StorageStatus.IOError
                    && !bAlertStorageIOErrorDisplayed) {
                bAlertStorageIOErrorDisplayed = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_io_error),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_io_error),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_IO_ERROR,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            } else if (camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotWritable
                    && !bAlertStorageWriteProtectedDisplayed) {
                bAlertStorageWriteProtectedDisplayed = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_not_writable),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_not_writable),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NOT_WRITABLE,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            } else if (camera.getParentBasestation().getSDPolicyTable() != null
                    && !camera.getParentBasestation().getSDPolicyTable().isOverwriteEnabled()
                    && camera.getParentBasestation().getSDCardStatus() == StorageStatus.InsufficientSpace
                    && !bAlertStorageFullDisplayed) {
                bAlertStorageFullDisplayed = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_no_storage_available),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_storage_full),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_FULL,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            } else if (isStorageBelowThreshold(camera) && camera.getParentBasestation().getSDPolicyTable() != null
                    && !camera.getParentBasestation().getSDPolicyTable().isOverwriteEnabled()
                    && !bAlertStorageLowDisplayed) {
                bAlertStorageLowDisplayed = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = createNotificationAlertDialog(getString(R.string.system_sd_storage_notification_dialog_title_low_storage_available),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
                                getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                                getString(R.string.system_sd_storage_notification_dialog_text_storage_low),
                                STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_LOW,
                                camera.getParentBasestation().getStorageDeviceID(), camera.getDeviceId());
                        alertDialog.show();
                        VuezoneModel.setArloTheme(alertDialog);
                    }
                });
            }
        }
    }

    @Override
    public void onEducationalLayerClickListener(EducationalLayerItem educationalLayerItem, boolean isOutsideTouchEvent) {
        if (firstCamera == null) {
            return;
        }
    }

    private boolean isArloBabyTourVisible() {
        return isBabyCamTutorialDisplayed;
    }

    /**
     * Shows the air sensor timeline tour once. A null camera falls back to the first provisioned
     * baby camera. Nothing happens if there is no such camera, the preference disallows the tour,
     * or another tour is open.
     */
    public void showAirSensorTimeLineEducational(CameraInfo camera) {
        if (camera == null) {
            camera = getFirstProvisionedBabycam();
        }
        if (camera != null && Preferences.canShowAirSensorTimelinesEducational() && !isArloBabyTourVisible()) {
            // The flag is set before the dialog is built so a second call cannot open an
            // overlapping tour.
            isBabyCamTutorialDisplayed = true;
            final VideoViewLayout layout;
            layout = mapVideoViewLayouts.get(camera.getDeviceId());
            ArrayList<EducationalLayerItem> educationalLayerItems = new ArrayList<EducationalLayerItem>();
            BabyCamTutorialItem sensorsTimeline = new BabyCamTutorialItem();
            sensorsTimeline.layoutId = R.layout.educational_babycam_tutorial_sensor_timeline;
            sensorsTimeline.title = getString(R.string.bbc_tour_sensor_timeline_pg_title);
            sensorsTimeline.description = getString(R.string.bbc_tour_sensor_timeline_pg_label_tap_on_these);
            sensorsTimeline.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
            // The tour item is anchored to the sensors overlay so its highlight lines up with that
            // control.
            sensorsTimeline.setMeasurementsForAnchor(layout.getBabycamControls().getImageSensorsOverlay());
            sensorsTimeline.type = EducationalLayerItem.EducationalLayerItemType.BBCAirSensorsTimeline;
            educationalLayerItems.add(sensorsTimeline);
            Bundle args = new Bundle();
            args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", educationalLayerItems);
            babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(args);
            babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener() {
                @Override
                public void onActionOk(boolean claimBonus) {
                    // Only OK turns the preference off. Cancel and skip leave it on, so the tour
                    // can appear again later.
                    Preferences.setShowAirSensorTimelinesEducation(false);
                    isBabyCamTutorialDisplayed = false;
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }

                @Override
                public void onActionCancel() {
                    isBabyCamTutorialDisplayed = false;
                    // The fragment may already be detached when the dialog is cancelled, so the
                    // activity is checked before unlocking orientation.
                    if (getActivity() != null) {
                        ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                    }
                }

                @Override
                public void onActionSkip() {
                    isBabyCamTutorialDisplayed = false;
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }
            });
            // Orientation stays locked while the tour is open, because a rotation would move the
            // anchored views. Every action path unlocks it.
            babyCamTutorialDialogFragment.show(getFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
            ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(true);
        }
    }

    /**
     * Shows the two-step sound player tour under the same rules as the air sensor tour: fallback
     * camera, preference check, and one tour at a time.
     */
    public void showSoundPlayerPlayListEducational(CameraInfo camera) {
        if (camera == null) {
            camera = getFirstProvisionedBabycam();
        }
        if (camera != null && Preferences.cansShowSoundPlayerPlayListEducational() && !isArloBabyTourVisible()) {
            isBabyCamTutorialDisplayed = true;
            ArrayList<EducationalLayerItem> educationalLayerItems = new ArrayList<EducationalLayerItem>();
            final VideoViewLayout layout;
            layout = mapVideoViewLayouts.get(camera.getDeviceId());
            // The sound player widget is made visible first so the playlist and timer buttons can
            // be measured as anchors.
            layout.getSoundPlayerWidget().setVisibility(View.VISIBLE);

            BabyCamTutorialItem sensorsTimeline = new BabyCamTutorialItem();
            sensorsTimeline.layoutId = R.layout.educational_babycam_tutorial_sound_player_playlist;
            sensorsTimeline.imageResourceId = R.drawable.ic_sound_player_playlist;
            sensorsTimeline.title = getString(R.string.bbc_tour_sound_player_pg_title_playlist);
            sensorsTimeline.description = getString(R.string.bbc_tour_sound_player_pg_label_see_the_list);
            // The first item's button reads Next because the timer item follows it. The last item
            // carries OK, which ends the tour.
            sensorsTimeline.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            sensorsTimeline.setMeasurementsForAnchor(layout.getSoundPlayerWidget().getPlaylistButton());
            sensorsTimeline.type = EducationalLayerItem.EducationalLayerItemType.BBCPlaylist;
            educationalLayerItems.add(sensorsTimeline);

            BabyCamTutorialItem timerNotification = new BabyCamTutorialItem();
            timerNotification.layoutId = R.layout.educational_babycam_tutorial_sound_player_timer;
            timerNotification.imageResourceId = R.drawable.ic_sound_player_timer;
            timerNotification.title = getString(R.string.bbc_tour_sound_player_pg_title_auto_timer);
            timerNotification.description = getString(R.string.bbc_tour_sound_player_pg_label_set_a_countdown);
            timerNotification.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
            timerNotification.setMeasurementsForAnchor(layout.getSoundPlayerWidget().getTimerButton());
            timerNotification.type = EducationalLayerItem.EducationalLayerItemType.BBCTimer;
            educationalLayerItems.add(timerNotification);

            Bundle args = new Bundle();
            args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", educationalLayerItems);
            babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(args);
            babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener() {
                @Override
                public void onActionOk(boolean claimBonus) {
                    // Only OK turns this tour's preference off. Cancel and skip let it be shown
                    // again.
                    Preferences.setShowSoundPlayerPlayListEducational(false);
                    isBabyCamTutorialDisplayed = false;

                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }

                @Override
                public void onActionCancel() {
                    isBabyCamTutorialDisplayed = false;

                    if (getActivity() != null) {
                        // On cancel this tour dismisses its dialog explicitly before unlocking
                        // orientation.
                        if (babyCamTutorialDialogFragment != null) {
                            babyCamTutorialDialogFragment.dismiss();
                        }
                        ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                    }
                }

                @Override
                public void onActionSkip() {
                    isBabyCamTutorialDisplayed = false;
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }
            });
            // This tour is shown through the activity's support fragment manager. The air sensor
            // tour uses getFragmentManager instead.
            babyCamTutorialDialogFragment.show(getActivity().getSupportFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
            ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(true);
        }
    }

    private CameraInfo firstCamera = null;
}
