/*
 * Derives a device's power condition from its battery type, charger type and on/off flag. The
 * result is one of five subclasses that carry the battery level. calculate is the factory, and
 * isLowBatteryLevel applies one threshold to every subclass.
 */
package com.torvilor.android.devices.state;

import com.torvilor.android.devices.enums.BatteryTech;
import com.torvilor.android.devices.enums.ChargerTech;
import com.torvilor.android.devices.enums.OnOff;

public abstract class PowerState {

    /**
     * Levels at or below 25 count as low, so 25 is low and 26 is not.
     */
    private static final int LOW_BATT_THRESHOLD = 25;
    private Integer batteryLevel;

    public PowerState(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Returns null if any enum is null. With a charger and a battery, on gives Charging and off
     * gives Charged. A charger without a battery gives AcPowered, which drops the level. With no
     * charger, a battery gives OnBattery, otherwise NotCharging.
     */
    public static PowerState calculate(BatteryTech batteryTech, int batteryLevel, ChargerTech chargerTech, OnOff onOff) {
        if (onOff == null || chargerTech == null || batteryTech == null) {
            return null;
        }

        if (chargerTech != ChargerTech.none) {
            if (batteryTech != BatteryTech.none)
                return onOff == OnOff.on ? new Charging(batteryLevel) : new Charged(batteryLevel);
            else {
                return new AcPowered();
            }
        } else {
            return batteryTech != BatteryTech.none ? new OnBattery(batteryLevel) : new NotCharging(batteryLevel);
        }
    }


    public static class NotCharging extends PowerState {
        public NotCharging(Integer batteryLevel) {
            super(batteryLevel);
        }
    }

    public static class Charging extends PowerState {
        public Charging(Integer batteryLevel) {
            super(batteryLevel);
        }
    }

    public static class Charged extends PowerState {
        public Charged(Integer batteryLevel) {
            super(batteryLevel);
        }
    }

    public static class OnBattery extends PowerState {
        public OnBattery(Integer batteryLevel) {
            super(batteryLevel);
        }
    }

    public static class AcPowered extends PowerState {

        public AcPowered() {
            // The stored level is null, so isLowBatteryLevel always returns false for AcPowered.
            super(null);
        }
    }

    public boolean isLowBatteryLevel() {
        return batteryLevel != null && batteryLevel <= LOW_BATT_THRESHOLD;
    }
}
