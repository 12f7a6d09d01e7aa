package com.torvilor.android.automation;

import android.support.annotation.NonNull;

import com.annimon.stream.Stream;
import com.torvilor.android.devices.ArloSmartDevice;

import java.util.Set;

/**
 *  This class is used for determination which Arlo mode is active based on current states of all devices.
 */

public class ArloModeFromStatesCalculator {

    private Set<ArloMode> modes;
    private Set<ArloSmartDevice> devices;

    /**
     *  Constructor
     *
     *  @param modes Set of all modes. Cannot be null.
     *  @param devices Set of all devices. Cannot be null.
     */
    public ArloModeFromStatesCalculator(@NonNull Set<ArloMode> modes, @NonNull Set<ArloSmartDevice> devices) {
        this.modes = modes;
        this.devices = devices;
    }

    /**
     *  Calculates currently active Arlo mode.
     *
     *  @return Calculated mode or null if mode cannot be determined.
     */
    public ArloMode calculate() {
        if (modes.isEmpty()) {
            return null;
        } else if (modes.size() == 1) {
            // With a single mode there is nothing to choose between, so it is returned without
            // looking at device states.
            return modes.iterator().next();
        } else if (devices.isEmpty()) {
            // With no devices, whichever mode the set iterates first is returned.
            return modes.iterator().next();
        }

        // The first active mode in set iteration order wins, so if several modes match, the result
        // depends on that order. Returns null when none match.
        return Stream.of(modes).filter(mode -> isModeActive(mode)).findFirst().orElse(null);
    }

    private boolean isModeActive(ArloMode mode) {
        if (mode.getRules().isEmpty()) {
            // A mode without rules counts as active only when every device is disarmed or reports
            // no states.
            return Stream.of(devices).allMatch(device -> device.getStates() == null || device.getStates().isDisarmed());
        } else {
            return Stream.of(mode.getRules()).select(ArloRule.class).allMatch(rule -> ruleHasMatchingStates(rule));
        }
    }

    private boolean ruleHasMatchingStates(ArloRule rule) {
        ArloSmartDevice triggerDevice = rule.getTriggerDevice();
        // A null trigger device fails the rule. A device that is not provisioned never blocks the
        // match. A provisioned one must have states that match the rule.
        return triggerDevice != null && (triggerDevice.getState() != ArloSmartDevice.DEVICE_STATE.provisioned ||
                (triggerDevice.getStates() != null && triggerDevice.getStates().matches(rule)));
    }
}
