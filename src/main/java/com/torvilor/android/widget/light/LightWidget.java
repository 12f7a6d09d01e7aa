/*
 * Renders one light device as a card with its name, an on/off switch, a status panel, a loading
 * spinner, alert and firmware-update flags, and a countdown of the remaining sleep time. State
 * comes in through setLightInfo, setLoading, setAlert and setTutorial; each stores its value and
 * calls refresh, which recomputes the views from the LightInfo and the three flags. With no
 * LightInfo, refresh shows a fixed tutorial mock, but only when the tutorial flag is set.
 * refreshTimer replaces any running SleepCountDownTimer, which counts the LightInfo's sleep time
 * down and rewrites the timer text. User actions leave through three listener interfaces and
 * through the base class's settings-click notification.
 */
package com.torvilor.android.widget.light;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.devices.enums.TriggerState;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.state.PowerState;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.VerticalSwitch;
import com.torvilor.android.widget.device.status.DeviceStatusPanel;
import com.torvilor.android.widget.device.status.DeviceStatusPanelController;
import com.torvilor.android.widget.device.status.DeviceWidgetStatusPanel;

/**
 * Widget displaying a light device.
 * Is able to display tutorial, loading and alert.
 */
public class LightWidget extends BaseDeviceWidget implements VerticalSwitch.OnCheckedChangeListener {
    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = LightWidget.class.getSimpleName();

    private ArloTextView mNameTextView;
    private ArloTextView mSpaceTextView;
    private VerticalSwitch mSwitch;
    /**
     * Package-private so that SleepCountDownTimer can rewrite the text on each tick.
     */
    ArloTextView mTimerTextView;
    private DeviceWidgetStatusPanel statusPanel;
    private ProgressBar mProgressBar;
    private View mImageAlert;
    private View mImageUpdating;

    private OnLightWidgetSwitchedListener mSwitchListener;
    private OnLightWidgetAlertClickListener mAlertListener;
    private OnLightWidgetUpdatingClickListener mUpdatingListener;

    /**
     * Holds at most one running timer: refreshTimer cancels the old one before it creates another,
     * and SleepCountDownTimer.onFinish clears this reference.
     */
    CountDownTimer mCountDownTimer;
    /**
     * Null until setLightInfo is called; refresh and setVisible use null to skip the device-driven
     * path.
     */
    LightInfo mLightInfo;
    /**
     * Rebuilt by both setLightInfo and setTutorial, so whichever of them ran last decides what the
     * status panel shows.
     */
    private DeviceStatusPanelController statusPanelController;

    /**
     * isLoading hides the switch, shows the spinner and keeps refreshTimer from starting a
     * countdown.
     */
    private boolean isLoading = false;
    private boolean isTutorial = false;
    private boolean isAlert = false;

    public LightWidget(Context context) {
        super(context);
        setup();
    }

    public LightWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LightWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Every constructor ends here, and refresh dereferences the cached child views, so inflation
     * must finish before any setter is called.
     */
    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.light_widget, this, true);

        mNameTextView = this.findViewById(R.id.light_name_text_view);
        mNameTextView.setTypeface(AppTypeface.BOLD);

        mSpaceTextView = this.findViewById(R.id.light_space_text_view);
        mSpaceTextView.setTypeface(AppTypeface.BOLD);

        mSwitch = this.findViewById(R.id.light_switch);
        // The widget itself receives switch changes and forwards them in onCheckedChanged.
        mSwitch.setCheckedChangeListener(this);

        statusPanel = this.findViewById(R.id.light_status_panel);

        mProgressBar = this.findViewById(R.id.light_progress_bar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(0xff06a94e, PorterDuff.Mode.MULTIPLY);

        mImageAlert = this.findViewById(R.id.light_imageview_alert);
        mImageAlert.setOnClickListener(v -> notifyAlertClick());

        mImageUpdating = this.findViewById(R.id.light_update_flag);
        mImageUpdating.setOnClickListener(v -> notifyUpdatingClick());

        // A tap anywhere else on the card goes to the base class's settings notification.
        setOnClickListener(v -> notifySettingsButtonClick());

        mTimerTextView = this.findViewById(R.id.light_timer_text_view);
    }

    @Override
    public void refresh() {
        // Without device data, the only thing refresh can show is the tutorial placeholder: a
        // fixed title, a visible but disabled switch and a 60-second timer. When the tutorial flag
        // is not set, the views are left as they are.
        if (mLightInfo == null) {
            if(isTutorial) {
                mNameTextView.setText(getContext().getString(R.string.light_tutorial_title_security_light));
                mSwitch.setEnabled(false);
                mProgressBar.setVisibility(GONE);
                mImageAlert.setVisibility(GONE);
                mImageUpdating.setVisibility(GONE);

                mSwitch.setVisibility(VISIBLE);

                // 60 seconds becomes ceil(60 / 60) = 1 minute in formatTimerTime.
                mTimerTextView.setText(formatTimerTime(60L));
                mTimerTextView.setVisibility(VISIBLE);
            }

            return;
        }

        // The switch is hidden when any one of these holds: loading, user role USER, still
        // connecting, offline, device update in progress, or bridge update in progress.
        mSwitch.setVisibility (isLoading || mLightInfo.getUserRole() == USER_ROLE.USER || mLightInfo.getConnectionState() == ConnectionState.connecting || !isOnline() || mLightInfo.isUpdateInProgress() || mLightInfo.isBridgeUpdateInProgress () ? GONE : VISIBLE);
        mSwitch.setEnabled(isOnline());
        mSwitch.setChecked(mLightInfo.getLampState() == OnOff.on);

        // This reads the update flag's visibility before the block below may change it. If the
        // updating state has just changed, the alert icon only reflects that change on the next
        // refresh.
        mImageAlert.setVisibility(isAlert && mImageUpdating.getVisibility() == GONE ? VISIBLE : GONE);

        // The parent is cast to BridgeInfo. Visibility is changed, and logged, only when the
        // updating state and the current visibility disagree.
        if(((BridgeInfo) mLightInfo.getParent()).isDeviceUpdating() && mImageUpdating.getVisibility() == GONE) {
            mImageUpdating.setVisibility(VISIBLE);
            Log.d(TAG, "Is fw updating: Visible");
        } else if(!((BridgeInfo) mLightInfo.getParent()).isDeviceUpdating() && mImageUpdating.getVisibility() == VISIBLE) {
            mImageUpdating.setVisibility(GONE);
            Log.d(TAG, "Is fw updating: Gone");
        }
        // The spinner shows under the loading and connecting conditions, both of which also hide
        // the switch.
        mProgressBar.setVisibility(isLoading || mLightInfo.getConnectionState() == ConnectionState.connecting ? VISIBLE : GONE);

        mNameTextView.setText(mLightInfo.getDeviceName());
        mSpaceTextView.setVisibility(GONE);
        statusPanel.setVisibility(isOnline() ? VISIBLE : GONE);

        // The controller stays null until setLightInfo or setTutorial has run.
        if(statusPanelController != null) {
            statusPanelController.refresh();
        }

        // The timer runs last so that it sees the current loading flag and lamp state.
        refreshTimer();
    }

    /**
     * A countdown starts only when all of these hold: the light is manual (a null flag counts as
     * manual), not loading, lamp on, duration above 0, and sleep time in the range 1 to 86399
     * seconds. For example, a sleep time of 90 runs a 90000 ms timer that ticks every second. The
     * text is hidden when the lamp is off or the duration is 0; in any other case its visibility
     * is left unchanged.
     */
    private void refreshTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        long timeInSeconds = mLightInfo.getSleepTimeRel();
        boolean isManual = mLightInfo.isManualLight() == null ? true : mLightInfo.isManualLight();
        if(isManual && !isLoading && mLightInfo.getLampState() == OnOff.on && mLightInfo.getDuration() > 0 && timeInSeconds > 0 && timeInSeconds < 60 * 60 * 24) {
            mTimerTextView.setVisibility(VISIBLE);
            // Seconds are converted to milliseconds, with one tick every 1000 ms.
            mCountDownTimer = new SleepCountDownTimer(this, timeInSeconds * 1000, 1000);
            mCountDownTimer.start();
        } else if(mLightInfo.getLampState() == OnOff.off || mLightInfo.getDuration() == 0) {
            mTimerTextView.setVisibility(GONE);
        }
    }

    /**
     * Online means the device is available and its parent is a GatewayArloSmartDevice that reports
     * itself online. A null parent or a parent of any other type gives false.
     */
    private boolean isOnline() {
        ArloSmartDevice parent = mLightInfo.getParent();
        return mLightInfo.getConnectionState() == ConnectionState.available && parent != null && (parent instanceof GatewayArloSmartDevice && ((GatewayArloSmartDevice)parent).isOnline());
    }

    /**
     * Rounds up to whole minutes using float division. 61 seconds gives ceil(1.0167) = 2 and 0
     * gives 0; the result fills the cw_num_min string.
     */
    final String formatTimerTime(long timeInSeconds) {
        long minutes = Math.round(Math.ceil(timeInSeconds / 60f));
        return getContext().getString(R.string.cw_num_min, minutes);
    }

    /**
     * Each call binds a fresh status panel controller to the new info before refreshing.
     */
    public void setLightInfo(LightInfo lightInfo) {
        mLightInfo = lightInfo;
        statusPanelController = new DeviceStatusPanelController(statusPanel, mLightInfo);
        refresh();
    }

    public LightInfo getLightInfo() {
        return mLightInfo;
    }

    /**
     * The tutorial controller is installed whatever value is passed, replacing any device-bound
     * controller.
     */
    public void setTutorial(boolean tutorial) {
        isTutorial = tutorial;
        statusPanelController = new TutorialStatusPanelController(statusPanel);
        refresh();
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        refresh();
    }

    public void setAlert(boolean alert) {
        isAlert = alert;
        refresh();
    }

    /**
     * Whenever device data is present, a visibility change restarts the countdown from the
     * LightInfo's current sleep time.
     */
    @Override
    public void setVisible (boolean isVisible)
    {
        super.setVisible(isVisible);
        if (mLightInfo != null) {
            refreshTimer();
        }
    }


    public void setOnLightWidgetSwitchedListener(OnLightWidgetSwitchedListener onLightWidgetSwitchedListener) {
        mSwitchListener = onLightWidgetSwitchedListener;
    }

    public void setOnLightWidgetAlertClickListener(OnLightWidgetAlertClickListener onLightWidgetAlertClickListener) {
        mAlertListener = onLightWidgetAlertClickListener;
    }

    public void setOnLightWidgetUpdatingClickListener (OnLightWidgetUpdatingClickListener onLightWidgetUpdatingClickListener) {
        mUpdatingListener = onLightWidgetUpdatingClickListener;
    }


    /**
     * Forwards the switch's new checked state, together with this widget, to the switch listener
     * if one is set.
     */
    @Override
    public void onCheckedChanged(VerticalSwitch verticalSwitch, boolean isChecked) {
        if (mSwitchListener != null) {
            mSwitchListener.onLightWidgetSwitched(this, isChecked);
        }
    }

    private void notifyAlertClick() {
        if (mAlertListener != null) {
            mAlertListener.onLightWidgetAlertClicked(this);
        }
    }

    private void notifyUpdatingClick() {
        if (mUpdatingListener != null) {
            mUpdatingListener.onLightWidgetUpdatingClicked(this);
        }
    }


    public interface OnLightWidgetSwitchedListener {
        void onLightWidgetSwitched(LightWidget lightWidget, boolean isChecked);
    }

    public interface OnLightWidgetAlertClickListener {
        void onLightWidgetAlertClicked(LightWidget lightWidget);
    }

    public interface OnLightWidgetUpdatingClickListener {
        void onLightWidgetUpdatingClicked (LightWidget lightWidget);
    }

    /**
     * Feeds the status panel fixed tutorial values, armed motion and battery power with value 1,
     * with no device behind it.
     */
    private class TutorialStatusPanelController extends DeviceStatusPanelController {
        public TutorialStatusPanelController(DeviceStatusPanel deviceStatusPanel) {
            super(deviceStatusPanel, null);
        }

        @Override
        public void refresh() {
            getPanel().setMotionState(TriggerState.armed);
            getPanel().setPowerState(new PowerState.OnBattery(1));
        }
    }
}
