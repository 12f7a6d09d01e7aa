/*
 * Base presenter for the motion trigger screen, used by both the wizard and the alert-settings
 * flow. The constructors read capability flags from the trigger device, and in wizard mode they
 * reset the rule's sensitivity to its default. bind registers this object for every view callback
 * and then pushes the range, sensitivity and zones. Each zone change writes a new id list into the
 * rule and calls refresh, which rebuilds the view's zones from the camera's zone map.
 * Notifications about the trigger device trigger the same refresh. Subclasses in this package
 * supply onAction and onActivityZoneEditClicked.
 */
package com.torvilor.android.modes.motion;

import com.annimon.stream.Stream;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ModeWizardMotionPresenter extends ModeWizardPresenter<ModeWizardMotionView> implements ModeWizardMotionView.OnRestoreDefaultsClickListener, ModeWizardMotionView.OnActivityZoneCheckListener, ModeWizardMotionView.OnMotionSensitivityChangeListener, ModeWizardMotionView.OnActivityZoneEditClickListener {

    /**
     * These defaults stay when the device has no capabilities: the IV trigger is assumed, and zone
     * automation is not.
     */
    private boolean isIVMotionDetectionTrigger = true;
    private boolean isActivityZonesAutomationSupported = false;

    public ModeWizardMotionPresenter(BaseLocation location, boolean isModeWizard, BaseRule rule) {
        super(location, isModeWizard, rule);
        setup();
    }

    public ModeWizardMotionPresenter(ModeWizardArguments arguments) {
        super(arguments);
        setup();
    }

    private void setup() {
        // The trigger device is not null-checked here, unlike in isActivityZonesAvailable.
        DeviceCapabilities capabilities = getTriggerDevice().getDeviceCapabilities();
        if (capabilities != null) {
            isActivityZonesAutomationSupported = capabilities.hasActivityZonesAutomationSupport();
            isIVMotionDetectionTrigger = capabilities.hasIVMotionDetectionTrigger();
        }
        if (isModeWizard()) {
            // The wizard starts from the default sensitivity rather than any value already in the
            // rule.
            getRule().setMotionSensitivity(getRule().getDefaultMotionSensitivity());
        }
    }

    @Override
    public void bind(ModeWizardMotionView view) {
        super.bind(view);
        view.setOnRestoreDefaultsClickListener(this);
        view.setOnActivityZoneCheckListener(this);
        view.setOnActivityZoneEditClickListener(this);
        view.setOnMotionSensitivityChangeListener(this);
        // A "%" suffix is added only when the IV motion trigger is unavailable, for example 80
        // shows as "80%" without it and "80" with it. The check is made again on each call, not
        // taken from the cached flag.
        view.setMotionSensitivityStringifier(i -> Integer.toString(i) + (isIVMotionDetectionAvailable() ? "" : "%"));
        view.setActivityZonesEditVisible(getTriggerDevice() != null && getTriggerDevice().getPermissions().canChangeActivityZones());
        // The range goes before the sensitivity because the fragment needs the minimum to map the
        // value onto its slider.
        view.setMotionSensitivityRange(getRule().getMinMotionSensitivity(), getRule().getMaxMotionSensitivity());
        view.setMotionSensitivity(isModeWizard() ? getRule().getDefaultMotionSensitivity() : getRule().getMotionSensitivity());
        refresh();
    }

    private void refresh() {
        // The cached flag and a check of the live device must both hold. The live check also
        // ensures the trigger is a CameraInfo, which the cast below relies on.
        if (isActivityZonesAutomationSupported && isActivityZonesAvailable()) {
            getView().setActivityZonesHint(null);
            getView().setActivityZonesVisible(true);
            getRule().refreshZonesList();

            Map<String, ActivityZone> activityZonesMap = ((CameraInfo) getRule().getTriggerDevice()).getPropertiesData().getMapActivityZones();
            // A missing map becomes empty, so only the "everywhere" entry is listed.
            if (activityZonesMap == null) {
                activityZonesMap = new HashMap<>();
            }
            // Zones appear in the map's iteration order.
            List<ActivityZone> activityZones = Stream.of(activityZonesMap)
                    .map(Map.Entry::getValue)
                    .toList();
            getView().setActivityZones(activityZones);
            getView().setSelectedActivityZoneIds(getRule().getItemsActivityZones());
        } else {
            getView().setActivityZonesHint(null);
            getView().setActivityZonesVisible(false);
        }
    }

    @Override
    public void onRestoreDefaultsClick() {
        // Resets the rule's sensitivity and the slider. The zone selection is cleared in the view
        // and in the rule.
        getRule().setMotionSensitivity(getRule().getDefaultMotionSensitivity());
        // The value is read back from the rule so the slider shows what the rule actually holds.
        getView().setMotionSensitivity(getRule().getMotionSensitivity());
        if (isActivityZonesAutomationSupported && isActivityZonesAvailable()) {
            // Zones are cleared only where the zone list is shown, mirroring refresh's condition.
            getRule().setItemsActivityZones(new ArrayList<>());
            getView().setSelectedActivityZoneIds(null);
        }
    }

    protected ArloSmartDevice getTriggerDevice() {
        return getRule().getTriggerDevice();
    }

    protected boolean isActivityZonesAvailable() {
        return getTriggerDevice() != null
                && getTriggerDevice() instanceof CameraInfo
                && getTriggerDevice().getDeviceCapabilities() != null
                && getTriggerDevice().getDeviceCapabilities().hasActivityZonesAutomationSupport();
    }

    protected boolean isIVMotionDetectionAvailable() {
        return getTriggerDevice() != null && getTriggerDevice().getDeviceCapabilities() != null && getTriggerDevice().getDeviceCapabilities().hasIVMotionDetectionTrigger();
    }

    @Override
    public void onNotification(DeviceNotification deviceNotification) {
        // Device ids are matched case-insensitively, either on the notification's id or on its
        // smart device's id. refresh is queued through the view's post rather than run inside the
        // notification callback.
        if ((deviceNotification.getDeviceId() != null && deviceNotification.getDeviceId().equalsIgnoreCase(getTriggerDevice().getDeviceId()))
                || (deviceNotification.getSmartDevice() != null && deviceNotification.getSmartDevice().getDeviceId().equalsIgnoreCase(getTriggerDevice().getDeviceId()))) {
            getView().post(this::refresh);
        }
    }

    @Override
    public void onActivityZoneChecked(ActivityZone zone, boolean checked) {
        if (checked) {
            // A fresh list is built and set back, rather than editing the rule's current list in
            // place.
            ArrayList<String> selectedZoneIds = new ArrayList<>();
            if (getRule().getItemsActivityZones() != null) {
                selectedZoneIds.addAll(getRule().getItemsActivityZones());
            }
            selectedZoneIds.add(zone.getId());
            getRule().setItemsActivityZones(selectedZoneIds);
        } else {
            // Unchecking when the rule has no list changes nothing but still refreshes. remove
            // takes out the first matching id.
            if (getRule().getItemsActivityZones() != null) {
                ArrayList<String> selectedZoneIds = new ArrayList<>();
                if (getRule().getItemsActivityZones() != null) {
                    selectedZoneIds.addAll(getRule().getItemsActivityZones());
                }
                selectedZoneIds.remove(zone.getId());
                getRule().setItemsActivityZones(selectedZoneIds);
            }
        }
        refresh();
    }

    @Override
    public void onActivityZoneEverywhereChecked() {
        // An empty id list stands for "everywhere".
        getRule().setItemsActivityZones(new ArrayList<>());
        refresh();
    }

    @Override
    public void onMotionSensitivityChanged(int sensitivity) {
        // The sensitivity is only stored, since the slider already shows the value.
        getRule().setMotionSensitivity(sensitivity);
    }
}
