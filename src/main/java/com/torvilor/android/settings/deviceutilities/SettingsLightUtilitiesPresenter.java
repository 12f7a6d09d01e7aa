/*
 * Builds the utility list for a light: a motion detection test entry that opens the test through
 * the router, and a range finder switch with a hint, each shown when both permission and
 * capability allow it. Turning the switch on sends a range finder request for 300 seconds and, on
 * success, starts a local countdown of the same length that sends the off request when it ends. An
 * off request, from the switch or the countdown, clears the device flag and cancels the countdown;
 * onBack also cancels it. Matching device or gateway notifications rebuild the list.
 */
package com.torvilor.android.settings.deviceutilities;

import android.os.CountDownTimer;

import com.torvilor.android.R;
import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.deviceutilities.router.SettingsLightUtilitiesRouter;

import java.util.ArrayList;
import java.util.List;

public class SettingsLightUtilitiesPresenter extends SettingsDeviceUtilitiesPresenter<LightInfo> implements ISwitchClicked {

    /**
     * Sent to the request as seconds and turned into 300 * 1000 = 300000 ms for the local
     * countdown.
     */
    private static final int RANGE_FINDER_DURATION_SECS = 300;

    private EntryItem mItemMotionTest;
    private EntryItemSwitch mItemRangeFinderTest;

    private CountDownTimer mRangeFinderTestTimer;

    private DeviceCapabilities mCapabilities;
    private ArloSmartPermissions mPermissions;

    private SettingsLightUtilitiesRouter mRouter;

    public SettingsLightUtilitiesPresenter(LightInfo device) {
        super(device);
        mCapabilities = device.getDeviceCapabilities();
        mPermissions = device.getPermissions();
    }

    @Override
    public void bind(SettingsListView listView) {
        super.bind(listView);
        // Switch toggles go to onSwitchClick rather than onItemClick.
        listView.setOnSwitchClickListener(this);

        mRouter = new SettingsLightUtilitiesRouter(listView.getNavigator(), getDevice());
    }

    protected List<Item> createItems() {
        List<Item> items = new ArrayList<>();

        LightInfo device = getDevice();

        if (mPermissions.canUseLightMotionDetectionTest() && mCapabilities.hasLightMotionDetectionTest()) {
            mItemMotionTest = new EntryItem(getString(R.string.camera_settings_label_motion_detection_test), null);
            mItemMotionTest.setArrowVisible(true);
            // Shown in place of the entry text while the entry is disabled.
            mItemMotionTest.setTextOnDisabled(getString(R.string.status_label_busy));
            items.add(mItemMotionTest);
        }

        if (mPermissions.canUseLightRangeDetectionTest() && mCapabilities.hasLightRangeFinderTest()) {
            mItemRangeFinderTest = new EntryItemSwitch(getString(R.string.lights_settings_subtitle_range_finder_test), null);
            mItemRangeFinderTest.setArrowVisible(false);
            // The switch mirrors the device flag, which only the request callback changes, so the
            // refresh after a failed enable flips the switch back off.
            mItemRangeFinderTest.setSwitchOn(device.isRangeFinderTestEnabled());
            items.add(mItemRangeFinderTest);
            items.add(new DescriptionItem(getString(R.string.lights_settings_info_move_light_around)));
        }

        return items;
    }

    @Override
    public void onItemClick(Item item) {
        if (item.equals(mItemMotionTest)) {
            mRouter.toMotionTest();
        }
    }

    @Override
    public void onSwitchClick(EntryItemSwitch item) {
        if (item.equals(mItemRangeFinderTest)) {
            setRangeFinderTestEnabled(item.isSwitchOn());
        }
    }

    private void setRangeFinderTestEnabled(final boolean isEnabled) {
        // getView may be null when unbound, so the loading state is shown only if a view exists.
        if(getView() != null) {
            getView().startLoading();
        }
        HttpApi.getInstance().setLightRangeFinderMode(getDevice(), isEnabled, RANGE_FINDER_DURATION_SECS,
                new SimpleAsyncSSEResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int httpStatus, String message) {
                        // Only a successful enable starts the countdown, restarting it at the full
                        // duration.
                        if (success && isEnabled) {
                            startRangeFinderTestTimer();
                        }
                        // A disable is applied locally even when the request fails, so the flag
                        // and countdown end off; a failed enable leaves the flag unchanged.
                        if (success || !isEnabled) {
                            getDevice().setRangeFinderTestEnabled(isEnabled);
                            if (!isEnabled) {
                                stopRangeFinderTestTimer();
                            }
                        }

                        // Refresh needs a view, so an unbound presenter updates only the device
                        // flag.
                        if (getView() != null) {
                            getView().stopLoading();
                            refresh();
                        }
                    }
                });
    }


    private void startRangeFinderTestTimer() {
        // Cancels any running countdown first so at most one is pending.
        stopRangeFinderTestTimer();
        // Ticks every second, but onTick does nothing; only onFinish acts.
        mRangeFinderTestTimer = new CountDownTimer(RANGE_FINDER_DURATION_SECS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before the off request so the later stopRangeFinderTestTimer call finds
                // nothing to cancel.
                mRangeFinderTestTimer = null;
                setRangeFinderTestEnabled(false);
            }
        };
        mRangeFinderTestTimer.start();
    }

    private void stopRangeFinderTestTimer() {
        if (mRangeFinderTestTimer != null) {
            mRangeFinderTestTimer.cancel();
            mRangeFinderTestTimer = null;
        }
    }

    @Override
    public void onBack() {
        stopRangeFinderTestTimer();
    }

    @Override
    public boolean shouldDisplay() {
        // Same two permission and capability checks that createItems uses to build entries.
        return (mPermissions.canUseLightMotionDetectionTest() && mCapabilities.hasLightMotionDetectionTest())
               || (mPermissions.canUseLightRangeDetectionTest() && mCapabilities.hasLightRangeFinderTest());
    }

    /**
     * Rebuilds when the notification names this light directly, matches its unique id, or names
     * its gateway by parent id.
     */
    @Override
    public void onNotification(DeviceNotification notification) {
        //device changed or notification is from gateway
        if ((notification.getSmartDevice() != null && notification.getSmartDevice().getUniqueId().equals(getDevice().getUniqueId()))
            || (notification.getUniqueId() != null && notification.getUniqueId().equals(getDevice().getUniqueId()))
            || (notification.getGatewayDevice() != null && notification.getGatewayDevice().getDeviceId().equals(getDevice().getParentId()))) {
            refresh();
        }
    }
}
