/*
 * Builds the utility list for a camera: a motion detection test entry and a camera positioning
 * entry, each shown only when the device capabilities and the user permissions allow it, plus a
 * note saying which entries are disabled. Entries appear only while privacy mode is off and the
 * connection state is available. bind creates the router that onItemClick uses, so clicks are
 * routed only after binding. A notification carrying this camera's device id rebuilds the list
 * through refresh.
 */
package com.torvilor.android.settings.deviceutilities;

import com.torvilor.android.R;
import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.deviceutilities.router.SettingsCameraUtilitiesRouter;

import java.util.ArrayList;
import java.util.List;

public class SettingsCameraUtilitiesPresenter extends SettingsDeviceUtilitiesPresenter<CameraInfo> {

    /**
     * Kept from the last createItems call so onItemClick can match the clicked item by equals.
     */
    private EntryItem mCameraPositioningItem;
    private EntryItem mMotionTestItem;
    private DeviceCapabilities mCapabilities;
    private ArloSmartPermissions mPermissions;
    /**
     * Properties snapshot taken at construction; createItems reads its state from it, while
     * shouldDisplay and isOnline read the device's current properties.
     */
    private CameraInfo.PropertiesData mPropertiesData;

    private SettingsCameraUtilitiesRouter mRouter;

    public SettingsCameraUtilitiesPresenter(CameraInfo device) {
        super(device);
        mCapabilities = device.getDeviceCapabilities();
        mPropertiesData = device.getPropertiesData();
        mPermissions = device.getPermissions();
    }

    @Override
    public void bind(SettingsListView view) {
        super.bind(view);
        mRouter = new SettingsCameraUtilitiesRouter(view.getNavigator(), getDevice());
    }

    protected List<Item> createItems() {
        List<Item> items = new ArrayList<>();

        // batteryCritical is excluded here although isOnline accepts it, so only the available
        // state passes both tests; otherwise the list stays empty.
        if (mCapabilities != null
                && mPropertiesData != null
                && !mPropertiesData.isPrivacyActive()
                && mPropertiesData.getConnectionState() != IBSNotification.ConnectionState.batteryCritical
                && isOnline()) {
            // Motion test is enabled when setup mode is on or the camera is idle, while
            // positioning needs setup mode off and idle; for example, setup on and idle enables
            // only the motion test.
            boolean infraredOn = mPropertiesData.getMotionSetupModeEnabled();
            boolean isIdle = mPropertiesData.getActivityState() == IBSNotification.ActivityState.idle;

            if (mCapabilities.hasMotionDetectionTest() && mPermissions.canUseMotionDetectionTest()) {
                mMotionTestItem = new EntryItem(getString(R.string.camera_settings_label_motion_detection_test), null);
                mMotionTestItem.setArrowVisible(true);
                mMotionTestItem.setEnabled(infraredOn || isIdle);
                items.add(mMotionTestItem);
            }

            if (mCapabilities.hasPositionMode() && mPermissions.canUseCameraPositioning()) {
                mCameraPositioningItem = new EntryItem(getString(R.string.system_device_settings_subtitle_camera_positioning), null);
                mCameraPositioningItem.setArrowVisible(true);
                mCameraPositioningItem.setEnabled(!infraredOn && isIdle);
                items.add(mCameraPositioningItem);
            }

            boolean motionTestDisabled = mMotionTestItem != null && !mMotionTestItem.isEnabled();
            boolean cameraPositioningDisabled = mCameraPositioningItem != null && !mCameraPositioningItem.isEnabled();
            // Both-disabled and motion-test-disabled cases show the same note, and only a disabled
            // positioning entry shows the narrower note; for example, setup off and not idle
            // disables both items.
            if (motionTestDisabled && cameraPositioningDisabled) {
                items.add(new DescriptionItem(getString(R.string.system_device_settings_status_camera_positioning_disabled)));
            } else if (motionTestDisabled) {
                items.add(new DescriptionItem(getString(R.string.system_device_settings_status_camera_positioning_disabled)));
            } else if (cameraPositioningDisabled) {
                items.add(new DescriptionItem(getString(R.string.system_device_settings_status_camera_only_pos_disabled)));
            }
        }
        return items;
    }

    /**
     * True for available or batteryCritical, and false when the device is null.
     */
    private boolean isOnline() {
        return getDevice() != null &&
                (getDevice().getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available
                        || getDevice().getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.batteryCritical);
    }

    @Override
    public void onItemClick(Item item) {
        // A field stays null when its entry was never built, so equals against it fails and
        // nothing is routed.
        if (item.equals(mCameraPositioningItem)) {
            mRouter.toPositioning();
        } else if (item.equals(mMotionTestItem)) {
            mRouter.toMotionTest();
        }
    }

    @Override
    public boolean shouldDisplay() {
        // Same gate as createItems but read from the device's current properties, and true only if
        // at least one of the two entries could be built.
        return mCapabilities != null
                && getDevice() != null
                && getDevice().getPropertiesData() != null
                && !getDevice().getPropertiesData().isPrivacyActive()
                && getDevice().getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.batteryCritical
                && isOnline()
                && ((mCapabilities.hasMotionDetectionTest() && mPermissions.canUseMotionDetectionTest())
                || (mCapabilities.hasPositionMode() && mPermissions.canUseCameraPositioning()));
    }

    @Override
    public void onNotification(DeviceNotification notification) {
        // Only notifications for this camera's device id trigger a rebuild.
        if (getDevice() != null && getDevice().getDeviceId().equals((notification.getDeviceId()))) {
            refresh();
        }
    }
}
