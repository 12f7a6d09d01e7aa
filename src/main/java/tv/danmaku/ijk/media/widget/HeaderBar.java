package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.LibFilter;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.camera.TimerView;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.device.status.DeviceStatusPanelController;
import com.torvilor.android.widget.device.status.DeviceWidgetStatusPanel;

import java.util.ArrayList;

/**
 * The header bar. It extends {@link android.widget.RelativeLayout}.
 * This Header has a {@link android.widget.TextView} with the HeaderBar's {@link com.torvilor.android.camera.CameraInfo} name,
 * a status panel, a recordings counter and a settings/options button.
 */
@SuppressLint("ViewConstructor")
public class HeaderBar extends RelativeLayout {
    /**
     * Log tag.
     */
    public static final String TAG = "tv.danmaku.ijk.media.widget.HeaderBar";
    public static final int UPDATE_ICON_INTERVAL = 1000;
    private final int IMAGE_LEVEL_CAMERA_OFFLINE = 101;

    private CameraInfo camera;                              /**< The HeaderBar's {@link com.torvilor.android.camera.CameraInfo}.  */
    private Context mContext;                               /**< The {@link android.content.Context}.  */
    private boolean isMic = false;                          /**< The mic state actual value.  */
    private boolean isRecording = false;                    /**< The recording state actual value.  */
    private boolean isOnline = true;                        /**< To check if the {@link com.torvilor.android.camera.CameraInfo} is online.  */
    private boolean isPositionMode = false;                 /**< To set the the HeaderBar in Position mode.  */
    private boolean isRecordingBar;                         /**< Whether the HeaderBar is a recording bar.  */
    private IjkPlayerController controller;                 /**< The {@link IjkPlayerController}.  */
    private int index;
    private TextView textViewCameraName;                    /**< The {@link android.widget.TextView} with the {@link com.torvilor.android.camera.CameraInfo} name.  */
    private DeviceWidgetStatusPanel statusPanel;
    private DeviceStatusPanelController statusPanelController;
    public LinearLayout layoutNameTime;                     /**< The {@link HeaderBar} {@link android.widget.LinearLayout} with the time and camera name.   */
    public LinearLayout layoutActions;                      /**< The {@link HeaderBar} {@link android.widget.LinearLayout} with the options button.   */
    private ArloTextView tvNumRecordings;
    private VideoViewLayout.OnBtnNumRecordingsClickListener onBtnNumRecordingsClickListener;
    private View viewForAnimation;
    private PopupWindow mPopupMessage;
    private ArloTextView tvMessage;
    private ImageView imageViewSettingsGear;
    private DeviceCapabilities mDeviceCapabilities;
    private DeviceCapabilities mParentDeviceCapabilities;

    private OnHeaderBarButtonClickedListener mHeaderBarButtonListener;

    /**
     * The {@link android.widget.TextView} to allow user to go from video to timeline history.
     */
    private TextView textGoToTimelineHistory;

    /**
     * Class constructor.
     * @param camera {@link HeaderBar} {@link com.torvilor.android.camera.CameraInfo}.
     * @param context {@link android.content.Context}.
     * @param isPositionMode to set the the HeaderBar in Position mode.
     */

    public HeaderBar(CameraInfo camera, Context context, boolean isPositionMode){
        // A null camera is allowed. setup then hides the recordings counter and the options
        // button. Parent capabilities stay unset when there is no base station.
        super(context);

        this.camera = camera;
        this.mContext = context;
        this.isPositionMode = isPositionMode;
        if(camera != null) {
            mDeviceCapabilities = camera.getDeviceCapabilities();
            BaseStation station = camera.getParentBasestation();
            if (station != null) {
                mParentDeviceCapabilities = station.getDeviceCapabilities();
            }
        }
        this.setup();
    }

    /**
     * Get the {@link com.torvilor.android.camera.CameraInfo}
     *
     * @return {@link com.torvilor.android.camera.CameraInfo}
     */
    public CameraInfo getCameraInfo() {
        return camera;
    }

    /**
     * Once a camera is set, camera must not be null, since its capabilities are read straight
     * away. The first assignment reruns setup and returns early, so capabilities are not read on
     * that path.
     */
    public void setCameraInfo(CameraInfo camera) {
        // If the camera is null will setup the content
        if(this.camera == null) {
            this.camera = camera;
            this.setup();
            return;
        } else {
            this.camera = camera;
            statusPanelController = new DeviceStatusPanelController(statusPanel, camera);
            mDeviceCapabilities = camera.getDeviceCapabilities();
            BaseStation station = camera.getParentBasestation();
            if (station != null) {
                mParentDeviceCapabilities = station.getDeviceCapabilities();
            }
        }

        // Posted so the refresh runs on the UI thread after the current message.
        this.post(new Runnable() {
            @Override
            public void run() {
                updateHeaderBar();
            }
        });
    }

    /**
     * This method setup the {@link HeaderBar} instance. Load its resource.
     */
    private void setup(){
        // Inflated with a null root and added as this bar's only content child: a copy from an
        // earlier run (setCameraInfo reruns setup) is removed first.
        this.setBackgroundResource(R.drawable.header_bar_background);

        // Load header_bar layout and add it into this {@link HeaderBar}
        this.removeAllViews();
        this.addView(inflate(mContext, R.layout.header_bar, null));

        this.setGravity(Gravity.CENTER);

        layoutNameTime = (LinearLayout) findViewById(R.id.header_bar_layout_camera_info);
        // The layout view must be a TimerView, or this cast throws.
        textViewCameraName = (TimerView) layoutNameTime.findViewById(R.id.header_bar_textview_camera_name);
        textViewCameraName.setTypeface(AppTypeface.BOLD);

        if(camera != null)
            textViewCameraName.setText(camera.getDeviceName());

        statusPanel = (DeviceWidgetStatusPanel) findViewById(R.id.header_bar_status_panel);
        statusPanelController = camera != null ? new DeviceStatusPanelController(statusPanel,camera) : null;

        layoutActions = (LinearLayout) findViewById(R.id.header_bar_layout_actions);

        imageViewSettingsGear = (ImageView) findViewById(R.id.header_bar_imageview_settings_gear);
        imageViewSettingsGear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whether the click opens the popup or goes to settings depends on
                // shouldDisplaySettingsPopup. It must match the icon chosen in
                // updateOptionsButton.
                if (shouldDisplaySettingsPopup()) {
                    if (mHeaderBarButtonListener != null) {
                        mHeaderBarButtonListener.onHeaderBarOptionButtonClicked(HeaderBar.this);
                    }
                } else {
                    if (getCameraInfo() != null) {
                        AppSingleton.getInstance().sendEventGA("Devices", "Settings", "camera<" + String.valueOf(camera.getDisplayOrder()) + ">");
                        ((MainScreenActivity) mContext).clearModesBackStack();
                        Intent settingsIntent = new Intent(getContext(), SettingsFragmentsActivity.class);
                        settingsIntent.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS", true);
                        settingsIntent.putExtra("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                        getContext().startActivity(settingsIntent);
                    }
                }
            }
        });
        updateOptionsButton();

        tvNumRecordings = (ArloTextView) findViewById(R.id.header_bar_textview_num_recordings);
        tvNumRecordings.setTypeface(AppTypeface.BOLD);
        // Without a camera, no click listener is installed, so the counter never opens the
        // library.
        if(camera == null) {
            tvNumRecordings.setVisibility(View.GONE);
        } else {
            tvNumRecordings.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared library filter is reset to this camera alone before the listener
                    // runs, so the library view opens filtered to it. Released (no camera), it does nothing.
                    if (camera == null) return;
                    AppSingleton.getInstance().sendEventGA("Devices", "Library", "camera<" + String.valueOf(camera.getDisplayOrder()) + ">");
                    if (onBtnNumRecordingsClickListener != null) {
                        AppSingleton singleton = AppSingleton.getInstance();
                        LibFilter libFilter = singleton.getLibFilter();
                        if (libFilter == null) {
                            libFilter = new LibFilter();
                        }
                        libFilter.reset();
                        libFilter.addCamera(camera.getUniqueId());
                        singleton.setLibFilter(libFilter);
                        onBtnNumRecordingsClickListener.onBtnNumRecordingsClicked();
                        //clear media count
                        ArrayList<String> list = new ArrayList<>();
                        list.add(camera.getUniqueId());
                        HttpApi.getInstance().resetLibraryMediaCount(list, null);
                    } else {
                        Log.e(TAG, "There is no interface implementation added for switching on library filter view.");
                    }
                }
            });
        }

        onChangeCameraStatus();
        if (statusPanelController != null)
            statusPanelController.refresh();
    }

    public void hideMessageWindow(){

        try {
            // Any exception from dismiss, including when no popup exists, is only logged.
            mPopupMessage.dismiss();
        }catch (Exception e){
            Log.e(TAG, "Exception when hiding message window: " + e.getMessage());
        }

    }

    private void updateOptionsButton() {
        // Removed devices get no options button at all.
        if (camera == null || camera.getState() == ArloSmartDevice.DEVICE_STATE.removed) {
            imageViewSettingsGear.setVisibility(View.GONE);
        } else {
            // The overflow icon means the click opens the options popup. The gear icon means it
            // opens device settings.
            if (shouldDisplaySettingsPopup()) {
                imageViewSettingsGear.setImageResource(R.drawable.overflow_green_selector);
            } else {
                imageViewSettingsGear.setImageResource(R.drawable.settings_green_selector);
            }
            imageViewSettingsGear.setVisibility(View.VISIBLE);
        }
    }

    public void updateHeaderBar() {
        if (camera == null) return;

        updateOptionsButton();

        textViewCameraName.setText(camera.getDeviceName());

        // Zero is shown. A negative count hides the counter.
        if(camera.getMediaObjectCount() >= 0) {
            tvNumRecordings.setText(String.valueOf(camera.getMediaObjectCount()));
            tvNumRecordings.setVisibility(View.VISIBLE);
        }
        else
            tvNumRecordings.setVisibility(View.GONE);

        // The status panel shows only while the device is available or connecting. Missing
        // properties data hides it.
        if(camera.getPropertiesData() != null && (camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available || camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.connecting)) {
            statusPanel.setVisibility(View.VISIBLE);
            statusPanelController.refresh();
        }
        else {
            statusPanel.setVisibility(GONE);
        }
    }

    /**
     * This method is called when online status is changed.
     */
    private void onChangeCameraStatus(){

        // Actions stay visible even offline. Going offline only skips the refresh.
        layoutActions.setVisibility(VISIBLE);

        if(isOnline) {
            updateHeaderBar();
        }
    }

    /**
     * Change the width. Using this method the HeaderBar width is changed.
     *
     * @param width {@link android.widget.FrameLayout.LayoutParams} width
     */
    protected void changeWidth(int width){
        // The parent must be a FrameLayout, and layout params must already be set, or this throws.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();
        params.width = width;
        this.setLayoutParams(params);
    }

    /**
     * Set the {@link IjkPlayerController} controller.
     *
     * @param controller {@link IjkPlayerController}
     */
    public void setController(IjkPlayerController controller) {
        this.controller = controller;
    }

    /**
     * check if is recording bar.
     *
     * @return boolean if is recording bar
     */
    public boolean isRecordingBar() {
        return isRecordingBar;
    }

    /**
     * Set whether this is a recording bar.
     *
     * @param recordingBar the IsRecordingBar to set
     */
    public void setRecordingBar(boolean recordingBar) {
        isRecordingBar = recordingBar;
    }

    /**
     * Check if the camera is online.
     *
     * @return boolean if is online
     */
    public boolean isOnline(){ return isOnline; }

    /**
     * Set the online state of the camera.
     *
     * @param online online camera state to set.
     */
    public void setOnline(boolean online) {
        isOnline = online;
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onChangeCameraStatus();
            }
        });
    }

    /**
     * Set the {@link TextView#setText(CharSequence)} with the device name.
     *
     * @param name to {@link TextView#setText(CharSequence)}
     */
    public void setTextViewCameraName(String name){
        if(name != null)
            textViewCameraName.setText(name);
    }


    public View getSettingsImageView(){
        return imageViewSettingsGear;
    }

    /**
     * Change the font size. This method makes a {@link TextView#setTextSize(int, float)}.
     *
     * @param size the new font size.
     */
    public void setTextViewCameraNameSize(float size){
        // The size is in dip, not sp, so it does not follow the user's font scale.
        textViewCameraName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    /**
     * After this, updateHeaderBar returns immediately, because camera is null.
     */
    protected void releaseFull(){
        camera = null;
        controller = null;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOnBtnNumRecordingsClickListener(VideoViewLayout.OnBtnNumRecordingsClickListener onBtnNumRecordingsClickListener) {
        this.onBtnNumRecordingsClickListener = onBtnNumRecordingsClickListener;
    }

    public void clearOnBtnNumRecordingsClickListener() {
        this.onBtnNumRecordingsClickListener = null;
    }

    /**
     * Refreshes on the calling thread, so this must be called on the UI thread.
     */
    public void setDeviceCapabilities(DeviceCapabilities capabilities) {
        mDeviceCapabilities = capabilities;
        updateHeaderBar();
    }

    public void setParentDeviceCapabilities(DeviceCapabilities capabilities) {
        mParentDeviceCapabilities = capabilities;
        updateHeaderBar();
    }

    private boolean shouldDisplaySettingsPopup() {
        // False when there is no camera, which also selects the settings branch in the click
        // handler.
        return camera != null && (camera.shouldDisplayAlertSettings() || camera.shouldDisplayCVR());
    }

    public void setOnHeaderBarButtonClickedListener(OnHeaderBarButtonClickedListener listener) {
        mHeaderBarButtonListener = listener;
    }

    public View getOptionsPopupAnchor() {
        return imageViewSettingsGear;
    }


    public interface OnLTESirenClickListener {
        void onLTESirenClick(View view, SirenInfo info, boolean isOn);
    }

    public interface OnHeaderBarButtonClickedListener {
        void onHeaderBarOptionButtonClicked(final HeaderBar headerBar);
    }
}
