/*
 * Fills a doorbell light's multi-color screen from the doorbell's rule state. The binder reads
 * each color slot and the cycle value by the light's device id, returning 0 when no state or rule
 * exists. Clicks are handled by the parent class, and nothing here writes to the rule.
 */
package com.torvilor.android.settings.motionaudio.light.multicolor;

import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.multicolor.SettingsLightMultiColorBinder;
import com.torvilor.android.settings.lights.multicolor.SettingsLightMultiColorView;

public class SettingsDoorbellLightMultiColorPresenter extends SettingsLightActionMultiColorPresenter<DoorbellInfo> {

    private SettingsLightMultiColorBinder binder;

    public SettingsDoorbellLightMultiColorPresenter(DoorbellInfo device, LightInfo action) {
        super(device, action);
    }

    @Override
    public void bind(SettingsLightMultiColorView view) {
        super.bind(view);
        binder = new SettingsLightMultiColorBinder() {
            @Override
            protected int getMultiColor(int index) {
                // The slot index is passed straight to the rule, so index range checking is left
                // to the rule and the binder.
                return (getDevice().getStates() != null && getDevice().getStates().getRule() != null)
                        ? getDevice().getStates().getRule().getMultiColor(getActionDevice().getDeviceId(), index)
                        : 0;
            }

            @Override
            protected int getCycle() {
                // Uses the same lookup and fallback of 0 as the cycle presenter, so both screens
                // show the same stored cycle.
                return (getDevice().getStates() != null && getDevice().getStates().getRule() != null)
                        ? getDevice().getStates().getRule().getMultiColorCycle(getActionDevice().getDeviceId())
                        : 0;
            }
        };
        binder.bind(view);
    }
}
