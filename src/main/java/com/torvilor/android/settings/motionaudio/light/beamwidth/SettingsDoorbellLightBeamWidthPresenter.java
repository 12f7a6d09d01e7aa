/*
 * Presents and edits the white-light beam width (pattern) that a doorbell's rule applies to one
 * linked light. On bind, the base class first registers this presenter as the view's change
 * listener. An anonymous binder is then built that reads the allowed patterns from the light's
 * capabilities and the current pattern from the doorbell's rule. A user change is written into a
 * temporary rule and submitted, and afterwards the binder is refreshed so the view rereads the
 * stored pattern.
 */
package com.torvilor.android.settings.motionaudio.light.beamwidth;

import com.annimon.stream.Stream;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.beamwidth.SettingsLightBeamWidthBinder;
import com.torvilor.android.settings.lights.beamwidth.SettingsLightBeamWidthView;

import java.util.ArrayList;
import java.util.List;

public class SettingsDoorbellLightBeamWidthPresenter extends SettingsLightActionBeamWidthPresenter<DoorbellInfo> {

    /**
     * Created in bind and used by the submit callback to refresh the view; it stays null until
     * bind has run.
     */
    private SettingsLightBeamWidthBinder binder;

    public SettingsDoorbellLightBeamWidthPresenter(DoorbellInfo device, LightInfo actionDevice) {
        super(device, actionDevice);
    }

    @Override
    public void bind(SettingsLightBeamWidthView view) {
        super.bind(view);
        binder = new SettingsLightBeamWidthBinder() {
            @Override
            protected List<LightInfo.Pattern> getOptions() {
                DeviceCapabilities capabilities = getActionCapabilities();
                // If any link in the capability chain is missing, the list of options is empty and
                // no exception is thrown. A capability value that names no Pattern constant is skipped.
                if (capabilities != null && capabilities.getLightSetting() != null && capabilities.getLightSetting().getColor() != null && capabilities.getLightSetting().getColor().getWhite() != null && capabilities.getLightSetting().getColor().getWhite().getPattern() != null) {
                    // Filtering before valueOf keeps valueOf from throwing
                    // IllegalArgumentException, and matching uses name().equals, so a value that
                    // differs from a constant only in case is dropped.
                    return Stream.of(capabilities.getLightSetting().getColor().getWhite().getPattern().getValues())
                            .filter(value -> Stream.of(LightInfo.Pattern.values()).anyMatch(pattern -> pattern.name().equals(value)))
                            .map(LightInfo.Pattern::valueOf).toList();
                }
                return new ArrayList<>();
            }

            @Override
            protected LightInfo.Pattern getBeamWidth() {
                if (getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
                    // The pattern is looked up in the rule by the action light's device id, the
                    // same key that onBeamWidthChanged writes with.
                    return getDevice().getStates().getRule().getLightPattern(getActionDevice().getDeviceId());
                }

                return null;
            }
        };
        binder.bind(view);
    }

    @Override
    public void onBeamWidthChanged(LightInfo.Pattern beamWidth) {
        getView().startLoading();

        ArloRule tempRule = createTempRule();
        tempRule.setLightPattern(getActionDevice().getDeviceId(), beamWidth);
        // Loading stops whatever the result. On failure the message is shown, and in both cases
        // the refresh is queued through the view so the displayed width matches the rule state
        // again.
        submitTempRule(tempRule, (result, code, message) -> {
            getView().stopLoading();
            if(!result) {
                getView().displayError(message);
            }

            getView().post(binder::refresh);
        });
    }
}
