package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.babycam.BabycamWidgetControls;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.settings.AlertSettingsActivity;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.soundplayer.SoundPlayerWidget;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuAdapter;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItem;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItemCheck;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItemText;

@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements OnDeviceCapabilitiesReadyListener, SoundPlayerActionListener,
        HeaderBar.OnHeaderBarButtonClickedListener, OnPopupMenuCheckChangeListener,
        IjkPlayerSession.OnPlayerSessionChangeListener, VideoView.PinchToZoomActionListener, VideoView.OnVideoViewSurfaceChangedListener,
        PlayerBottomBar.ActionListener, PlayerBottomBar.OnInterceptTouchEventListener,
        PlayerHeaderBar.ActionListener, PlayerHeaderBar.OnInterceptTouchEventListener, SessionSurfaceView {

    private Button buttonActivate = null;

    RelativeLayout view;

    //Header
    HeaderBar mHeaderBar;
    private LinearLayout mMessageContainer;
    ArloTextView mTextOffline;
    private BasePlayerSession mPlayerSession;
    private IjkPlayerController controller;

    /**
     * Checks run in order and the first match wins. Timeline mode, missing capabilities, or a
     * shared user who is neither admin nor owner hides the button before the card itself is looked
     * at.
     */
    private boolean shouldDisplaySDCardStorageActionButton() {
        if (bShowTimeline) {
            return false;
        }
        if (mDeviceCapabilities == null) {
            return false;
        }

        if (camera.getParentBasestation() != null
                && !camera.getParentBasestation().isAdminRole()
                && !camera.getParentBasestation().isOwnerRole()) {
            // If user role is neither admin or owner, then they should not see SD card status
            return false;
        }

        if (!mDeviceCapabilities.hasSDCardStorage()) {
            // this device does not have an SD card
            return false;
        }
        // Always true at this point, because the branch above already returned. A healthy card (no
        // format needed, no IO or write error, enough space, not low) hides the button.
        if (mDeviceCapabilities.hasSDCardStorage()) {
            // this camera does have an SD card.
            // Display the button only depending on the remedial error
            if (camera.getParentBasestation() != null) {
                if (!camera.getParentBasestation().isSDCardFormatRequired()
                        && camera.getParentBasestation().getSDCardStatus() != StorageStatus.IOError
                        && camera.getParentBasestation().getSDCardStatus() != StorageStatus.NotWritable
                        && !camera.getParentBasestation().hasSDCardInsufficientSpace()
                        && !camera.getParentBasestation().hasSDCardLowStorage()) {
                    return false;
                }
            }
        }


        // This also covers a camera without a parent base station, which skipped the role and
        // health checks above.
        if (camera.getParentBasestation() == null
                || camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotPresent) {
            // no base station or no card inserted
            return false;
        }
        return true;
    }

    /**
     * The parameter shadows the field of the same name. Both branches require the camera to have a
     * parent base station. Either way the threshold is 20% free: 15 GB free of 100 GB gives 0.15,
     * which returns true.
     */
    private boolean isStorageBelowThreshold(CameraInfo camera) {

        if(mParentDeviceCapabilities!= null && mParentDeviceCapabilities.hasUSBStorage()) {

            StorageInfo storageInfoHDD1 = StorageInfo.getStorageDeviceByDeviceNumber(1, camera.getParentBasestation().getDeviceId());
            StorageInfo storageInfoHDD2 = StorageInfo.getStorageDeviceByDeviceNumber(2, camera.getParentBasestation().getDeviceId());

            // USB drives 1 and 2 are checked only if at least one reports a positive size.
            // Otherwise there is no storage data yet and nothing is flagged.
            if ((storageInfoHDD1 != null && storageInfoHDD1.getBytesSize() > 0) || (storageInfoHDD2 != null && storageInfoHDD2.getBytesSize() > 0)) {
                // An absent drive counts as fully free (1.0), so only a drive that is present can
                // trigger the warning. A present drive reporting size 0 gives NaN or Infinity in
                // float division, and that compares false.
                float percentOfStorageFree1 = 1.0f;
                if(storageInfoHDD1 != null) {
                    percentOfStorageFree1 = (float) storageInfoHDD1.getBytesFree() / (float) storageInfoHDD1.getBytesSize();
                }

                float percentOfStorageFree2 = 1.0f;
                if(storageInfoHDD2 != null) {
                    percentOfStorageFree2 = (float) storageInfoHDD2.getBytesFree() / (float) storageInfoHDD2.getBytesSize();
                }

                return percentOfStorageFree1 <= 0.2 || percentOfStorageFree2 <= 0.2;

            } else {
                return false;
            }
        }else {
            // no storage data yet
            if (camera.getParentBasestation().getSDCardSizeBytes() <= 0) {
                return false;
            }

            float percentOfStorageFree = (float) camera.getParentBasestation().getSDCardFreeBytes() / (float) camera.getParentBasestation().getSDCardSizeBytes();

            return percentOfStorageFree <= 0.2;
        }
    }

    private SmartActionsLayoutListener smartActionsLayoutListener = null;
    private boolean canBeActivated = false;
    private boolean isMediaControlsVisible = true;
    private boolean isAudioStreamLoading = false;

    private BabycamWidgetControls mBabycamControls;
    private SoundPlayerWidget mSoundPlayerWidget;

    private OnCVRButtonClickListener mCVRButtonClickListener;

    public void setController(IjkPlayerController videoViewController) {
        controller = videoViewController;
        if (mHeaderBar != null) {
            mHeaderBar.setController(videoViewController);
        }
    }

    public void showBottomNotification(String text) {
        showBottomNotification(null, text);
    }

    /**
     * A new call cancels the pending hide, so an earlier timer cannot cut the new message short.
     * The message stays for 5 seconds from the latest call. If the notification view is absent,
     * the call only cancels the old timer.
     */
    public void showBottomNotification(final Integer drawableResource, final String text) {
        if (mBottomNotificationTimerTask != null) {
            mBottomNotificationTimerTask.cancel(true);
        }

        if (mBottomNotificationView != null) {
            //schedule hide notification
            mBottomNotificationTimerTask = Executors.newScheduledThreadPool(1).schedule(new Runnable() {
                @Override
                public void run() {
                    hideBottomNotification();
                }
            }, 5, TimeUnit.SECONDS);

            //show notification
            mBottomNotificationView.post(new Runnable() {
                @Override
                public void run() {
                    mBottomNotificationText.setText(text);
                    mBottomNotificationView.setVisibility(VISIBLE);
                    if (drawableResource != null) {
                        mBottomNotificationImage.setImageResource(drawableResource);
                        mBottomNotificationImage.setVisibility(VISIBLE);
                    } else {
                        mBottomNotificationImage.setVisibility(GONE);
                    }
                }
            });
        }
    }

    public void showGeoNotification(boolean entered, String zoneName) {
        String text = mContext.getString(entered ?
                R.string.geo_in_app_message_entered_geo_zone : R.string.geo_in_app_message_left_geo_zone, zoneName);
        showBottomNotification(R.drawable.ic_location_image_white, text);
    }

    /**
     * Can be called from the scheduled timer thread as well as the UI thread. Only the visibility
     * change is posted.
     */
    public void hideBottomNotification() {
        if (mBottomNotificationTimerTask != null) {
            mBottomNotificationTimerTask.cancel(true);
        }
        if (mBottomNotificationView != null) {
            mBottomNotificationView.post(new Runnable() {
                @Override
                public void run() {
                    mBottomNotificationView.setVisibility(GONE);
                }
            });
        }
    }


    public View getMainView() {
        return view;
    }

    /**
     * Null text is shown as empty. The message container is hidden while the notification shows,
     * so the two do not overlap. hideDismissibleNotification restores it.
     */
    public void showDismissibleNotification(String text) {
        text = text == null ? "" : text;
        mDismissibleNotificationText.setText(text);
        mDismissibleNotificationView.setVisibility(VISIBLE);
        mMessageContainer.setVisibility(GONE);
    }

    public void hideDismissibleNotification() {
        mMessageContainer.setVisibility(VISIBLE);
        mDismissibleNotificationView.setVisibility(GONE);
    }

    public void hideMessage() {
        buttonActivate.setVisibility(GONE);
        mTextOffline.setVisibility(View.GONE);
    }

    public void setSmartActionsLayoutListener(SmartActionsLayoutListener smartActionsLayoutListener) {
        this.smartActionsLayoutListener = smartActionsLayoutListener;
    }

    /**
     * This indicates whether the camera can be activated.
     */
    public boolean canBeActivated() {
        return canBeActivated;
    }

    public void setCanBeActivated(boolean canBeActivated) {
        this.canBeActivated = canBeActivated;
    }

    private void updateBabycamControls() {
        if (mBabycamControls != null && mSoundPlayerWidget != null && camera != null) {
            // Controls show only when no modal notification is up and at least one of these holds:
            // media controls are visible, the babycam controls refuse hiding, or the sound player
            // is expanded.
            if (!shouldDisplayModalNotification() && (isMediaControlsVisible || !mBabycamControls.isHidingAllowed() || !mSoundPlayerWidget.isMinimized())) {
                mBabycamControls.setVisibility(VISIBLE);
                // The offline text is padded on both sides by the player image width so it does
                // not run under the controls. This width is 0 before the first layout pass.
                int padding = mBabycamControls.getImagePlayer().getWidth();
                mTextOffline.setPadding(padding, mTextOffline.getPaddingTop(), padding, mTextOffline.getPaddingBottom());

                if (camera.getPermissions().canUseMusicPlayer()) {
                    if (mSoundPlayerWidget.getController() != null) {
                        mBabycamControls.setPlayerEnabled(true);
                        mBabycamControls.setPlayerPlaying(mSoundPlayerWidget.getController().isPlaying());
                    } else if (camera.getParentBasestation() != null
                            && camera.getParentBasestation().getSoundPlayerController() != null) {
                        mSoundPlayerWidget.setController(camera.getParentBasestation().getSoundPlayerController());
                        mSoundPlayerWidget.getController().setActionListener(this);
                        mBabycamControls.setPlayerEnabled(true);
                        mBabycamControls.setPlayerPlaying(mSoundPlayerWidget.getController().isPlaying());
                    } else {
                        mBabycamControls.setPlayerEnabled(false);
                    }

                    mSoundPlayerWidget.update();
                } else {
                    mBabycamControls.setPlayerEnabled(false);
                }

                mBabycamControls.setNightLightEnabled(camera.getPermissions().canUseNightLight() && camera.getPropertiesData().isNightLightReady());
                mBabycamControls.setAudioStreamLoading(isAudioStreamLoading);

                mBabycamControls.update();
            } else {
                // INVISIBLE rather than GONE keeps the controls' layout space. The sound player is
                // collapsed along with them.
                mBabycamControls.setVisibility(INVISIBLE);
                mSoundPlayerWidget.minimize(false);
            }
        }
    }

    /**
     * Acts only on a change of value. The posted task reads the field when it runs, so it applies
     * the latest value even if several calls arrive first.
     */
    public void setAudioStreamLoading(boolean loading) {
        if (loading != isAudioStreamLoading) {
            isAudioStreamLoading = loading;
            if (mBabycamControls != null) {
                post(() -> {
                    mBabycamControls.setAudioStreamLoading(isAudioStreamLoading);
                    mBabycamControls.update();
                });
            }
        }
    }

    /**
     * Modal notifications never show while a player session exists. Otherwise any single matching
     * scenario is enough.
     */
    public boolean shouldDisplayModalNotification() {
        return mPlayerSession == null && Stream.of(MODAL_NOTIFICATION_SCENARIOS).anyMatch(scenario -> scenario.shouldDisplay(this));
    }

    public BabycamWidgetControls getBabycamControls() {
        return mBabycamControls;
    }

    public SoundPlayerWidget getSoundPlayerWidget() {
        return mSoundPlayerWidget;
    }

    /**
     * Showing is always allowed, but hiding only when every widget permits it. In fullscreen, each
     * show restarts the auto-hide countdown.
     */
    private void setMediaControlsVisible(boolean visible) {
        if (visible || isMediaControlsHidingAllowed()) {
            isMediaControlsVisible = visible;
            updateControls();

            if (isMediaControlsVisible && isFullscreen) {
                scheduleHideMediaControls();
            }
        }
    }

    /**
     * Cancel followed by start restarts the full countdown instead of keeping the earlier
     * deadline.
     */
    protected void scheduleHideMediaControls() {
        synchronized (mHideBarTimer) {
            mHideBarTimer.cancel();
            mHideBarTimer.start();
        }
    }

    protected void scheduleHidePlayButton() {
        synchronized (mHidePlayButtonTimer) {
            mHidePlayButtonTimer.cancel();
            mHidePlayButtonTimer.start();
        }
    }

    /**
     * A widget that is not created does not block hiding.
     */
    private boolean isMediaControlsHidingAllowed() {
        return isBottomBarHidingAllowed() && (mBabycamControls == null || mBabycamControls.isHidingAllowed()) && (mSoundPlayerWidget == null || mSoundPlayerWidget.isMinimized());
    }

    //Options menu
    private BottomSheetDialog mOptionsPopupMenu;
    private PopupMenuAdapter mOptionsPopupMenuAdapter;
    private List<PopupMenuItem> mOptionsPopupMenuItems;


    /**
     * Each show builds a new dialog. The null check on hide is needed because the dismiss listener
     * clears the reference.
     */
    public void setOptionsPopupVisible(boolean visible) {
        if (visible) {
            setupOptionsMenu();
            mOptionsPopupMenu.show();
        } else {
            if (mOptionsPopupMenu != null)
                mOptionsPopupMenu.dismiss();
        }
    }

    private void setupOptionsMenu() {
        mOptionsPopupMenu = new BottomSheetDialog(getContext());
        View dialogView = inflate(getContext(), R.layout.options_menu_list, null);
        mOptionsPopupMenu.setContentView(dialogView);
        final BottomSheetBehavior<?> behavior = BottomSheetBehavior.from((View) dialogView.getParent());
        mOptionsPopupMenu.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Expanded on show so every item is visible without dragging the sheet up.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        mOptionsPopupMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mOptionsPopupMenu = null;
            }
        });

        ListView listView = (ListView) dialogView.findViewById(R.id.options_menu_listview);
        listView.setBackground(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The dialog is dismissed before the action runs, so an activity started below
                // opens with the sheet already closed.
                if (mOptionsPopupMenu != null) {
                    mOptionsPopupMenu.dismiss();
                }

                PopupMenuItem item = (PopupMenuItem) mOptionsPopupMenuAdapter.getItem(position);

                if (item != null) {

                    if (item instanceof PopupMenuItemText) {
                        PopupMenuItemText itemText = (PopupMenuItemText) item;
                        // Items are told apart by case-insensitive comparison with the localized
                        // titles. These titles must stay the same strings that updateOptionsMenu
                        // uses.
                        if (itemText.getTitle().equalsIgnoreCase(getContext().getString(R.string.camera_label_timeline))) {
                            if (mCVRButtonClickListener != null) {
                                mCVRButtonClickListener.onCVRButtonClicked(VideoViewLayout.this);
                            }
                        } else if (itemText.getTitle().equalsIgnoreCase(getContext().getString(R.string.quick_alert_menu_item_label_motion_audio_settings))) {
                            Intent i = new Intent(getContext(), AlertSettingsActivity.class);
                            i.putExtra("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                            getContext().startActivity(i);
                        } else if (itemText.getTitle().equalsIgnoreCase(getContext().getString(R.string.quick_alert_menu_item_label_device_settings))) {
                            AppSingleton.getInstance().sendEventGA("Devices", "Settings", "camera<" + camera.getDisplayOrder() + ">");

                            Intent i = new Intent(getContext(), SettingsFragmentsActivity.class);
                            i.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
                            i.putExtra("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                            getContext().startActivity(i);
                        }
                    } else if (item instanceof PopupMenuItemCheck) {
                        PopupMenuItemCheck itemCheck = (PopupMenuItemCheck) item;
                        itemCheck.setChecked(!itemCheck.isChecked());
                        mOptionsPopupMenuAdapter.notifyDataSetChanged();
                        onPopupMenuCheckChanged(itemCheck);
                    }
                }
            }
        });

        // The item list and adapter are created once and reused by every later dialog. Only the
        // dialog and list view are new each time.
        if (mOptionsPopupMenuItems == null) {
            mOptionsPopupMenuItems = new ArrayList<>();
            mOptionsPopupMenuAdapter = new PopupMenuAdapter(getContext(), mOptionsPopupMenuItems);
            mOptionsPopupMenuAdapter.setOnCheckChangeListener(this);
        }

        listView.setAdapter(mOptionsPopupMenuAdapter);
        updateOptionsMenu();
    }

    private void updateOptionsMenu() {
        // Returns quietly until the menu has been set up for the first time.
        if (mOptionsPopupMenuItems == null) {
            return;
        }

        PopupMenuItemText item;

        // Rebuilt from scratch each time. Timeline and alert settings appear only when the camera
        // allows them. Device settings is always present and always last.
        mOptionsPopupMenuItems.clear();

        if (camera.shouldDisplayCVR()) {
            item = new PopupMenuItemText(getContext().getString(R.string.camera_label_timeline), true);
            item.setEnabled(true);
            item.setSetup(true);
            mOptionsPopupMenuItems.add(item);
        }

        if (camera.shouldDisplayAlertSettings()) {
            item = new PopupMenuItemText(getContext().getString(R.string.quick_alert_menu_item_label_motion_audio_settings), true);
            item.setEnabled(true);
            item.setSetup(true);
            mOptionsPopupMenuItems.add(item);
        }

        item = new PopupMenuItemText(getContext().getString(R.string.quick_alert_menu_item_label_device_settings), true);
        item.setEnabled(true);
        item.setSetup(true);
        mOptionsPopupMenuItems.add(item);

        mOptionsPopupMenuAdapter.notifyDataSetChanged();
    }


    @Override
    public void onPopupMenuCheckChanged(PopupMenuItemCheck item) {
        // A checked "device on" item means privacy is off, so the stored flag is the inverse of
        // the check state.
        if (item.getTitle().equalsIgnoreCase(getContext().getString(R.string.db_device_settings_label_device_on))) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings", "CameraOnOff", null);

            boolean privacyActive = !item.isChecked();

            // Set locally before the request so the UI reflects the change at once. The value in
            // the server response then overwrites it.
            camera.getPropertiesData().setPrivacyActive(privacyActive);

            try {
                //Create http request for update camera settings
                JSONObject jsonCommand = new JSONObject();

                jsonCommand.put("privacyActive", privacyActive);

                HttpApi.getInstance().setCamera(jsonCommand, camera, new IAsyncSSEResponseProcessor() {
                    @Override
                    public void parseJsonResponseObject(JSONObject obj) {
                        if (obj.has("properties")) {
                            try {
                                JSONObject properties = obj.getJSONObject("properties");

                                if (properties.has("privacyActive")) {
                                    boolean privacyActive = properties.getBoolean("privacyActive");
                                    camera.getPropertiesData().setPrivacyActive(privacyActive);

                                    // The response callback is not assumed to be on the UI thread,
                                    // so the menu and view refresh are posted.
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateOptionsMenu();
                                            refresh();
                                        }
                                    });
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray obj) {

                    }

                    @Override
                    public void onHttpFinished(boolean success, int errorCode, String errorMessage) {

                    }

                    @Override
                    public void onHttpSSEFailed(boolean success, int errorCode, String errorMessage, String errorDetails) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The menu closes right after the request is sent, without waiting for the response.
            setOptionsPopupVisible(false);
        }

    }

    private DeviceCapabilities mDeviceCapabilities;
    private DeviceCapabilities mParentDeviceCapabilities;
    private Context mContext;

    private CameraInfo camera;


    private boolean isFullscreen;

    private ScheduledFuture mBottomNotificationTimerTask;
    private View mBottomNotificationView;
    private TextView mBottomNotificationText;
    private ImageView mBottomNotificationImage;

    private View mDismissibleNotificationView;
    private ArloTextView mDismissibleNotificationText;

    public boolean bShowTimeline;

    /**
     * Both timers use a single countdown equal to their tick interval: 5000 ms to hide the bars,
     * 2000 ms to hide the play button.
     */
    private HideBarTimer mHideBarTimer = new HideBarTimer(5000L, 5000L);
    private HidePlayButtonTimer mHidePlayButtonTimer = new HidePlayButtonTimer(2000L, 2000L);
}
