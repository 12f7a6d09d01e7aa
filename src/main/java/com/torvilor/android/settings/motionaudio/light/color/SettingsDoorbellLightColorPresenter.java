/*
 * Presents the color mode that a doorbell's rule uses for one linked light. An anonymous binder
 * reads the mode, pattern and single color from the rule through getRule, which tolerates missing
 * state, while edit clicks are routed by the base class. Choosing a new mode writes it into a
 * temporary rule, submits it and refreshes the binder once the result arrives.
 */
package com.torvilor.android.settings.motionaudio.light.color;

import android.graphics.Color;

import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.color.SettingsLightColorBinder;
import com.torvilor.android.settings.lights.color.SettingsLightColorView;

public class SettingsDoorbellLightColorPresenter extends SettingsLightActionColorPresenter<DoorbellInfo> {

    private SettingsLightColorBinder binder;

    public SettingsDoorbellLightColorPresenter(DoorbellInfo device, LightInfo actionDevice) {
        super(device, actionDevice);
    }

    @Override
    public void bind(SettingsLightColorView view) {
        super.bind(view);
        binder = new SettingsLightColorBinder() {
            @Override
            protected LightInfo.ColorMode getColorMode() {
                if (getRule() != null) {
                    return getRule().getLightColorMode(getActionDevice().getDeviceId());
                }

                return null;
            }

            @Override
            protected LightInfo.Pattern getPattern() {
                if (getRule() != null) {
                    return getRule().getLightPattern(getActionDevice().getDeviceId());
                }

                return null;
            }

            @Override
            protected int getSingleColor() {
                int color = 0;
                if(getRule() != null)
                    color = getRule().getSingleColor(getActionDevice().getDeviceId());

                // A stored color of 0 counts as unset, so the device's default single color is
                // used instead.
                if (color != 0)
                    return color;

                // Fall back to the device's default single color
                try {
                    // The capability string is turned into Color.parseColor syntax, so "0xFF0000"
                    // becomes "#FF0000", which parses to opaque red 0xFFFF0000. A null anywhere in
                    // the chain or an unparseable string is caught, and 0 is returned.
                    color = Color.parseColor(getActionDevice().getDeviceCapabilities().getLightSetting().getColor().getSingle().getDefaultColor().replace("0x", "#"));
                } catch (Exception e) {
                    // no usable default color, keep 0
                }

                return color;
            }
        };
        binder.bind(view);
    }

    /**
     * Null when the doorbell has no states, which the binder methods treat as nothing stored.
     */
    private ArloRule getRule() {
        if (getDevice().getStates() != null) {
            return getDevice().getStates().getRule();
        }

        return null;
    }

    @Override
    public void onColorModeChanged(LightInfo.ColorMode colorMode) {
        getView().startLoading();
        ArloRule tempRule = createTempRule();
        tempRule.setLightColorMode(getActionDevice().getDeviceId(), colorMode);

        submitTempRule(tempRule, (result, code, message) -> {
            getView().stopLoading();

            if(!result)
                getView().displayError(message);

            // Runs directly in the callback after success or failure alike, so the view is redrawn
            // from the rule either way.
            binder.refresh();
        });
    }
}
