/*
 * Carries the settings ChimeAutomationActionParser reads for an action: a track name, duration and
 * volume ranges, and audio codec names. There are only getters, and the parser leaves the ranges
 * and the codec list null when their keys are absent.
 */
package com.torvilor.android.capabilities.automation.action;

import com.torvilor.android.capabilities.DeviceCapabilities;

import java.util.List;

public class ChimeAutomationAction extends AutomationAction {

    private String track;
    private DeviceCapabilities.RangeHolder duration;
    private DeviceCapabilities.RangeHolder volume;
    private List<String> audioCodecs;

    /**
     * Stores the given list reference as is, without copying it.
     */
    public ChimeAutomationAction(String track, DeviceCapabilities.RangeHolder duration,
                                 DeviceCapabilities.RangeHolder volume, List<String> audioCodecs) {
        this.track = track;
        this.duration = duration;
        this.volume = volume;
        this.audioCodecs = audioCodecs;
    }

    public String getTrack() {
        return track;
    }

    public DeviceCapabilities.RangeHolder getDuration() {
        return duration;
    }

    public DeviceCapabilities.RangeHolder getVolume() {
        return volume;
    }

    public List<String> getAudioCodecs() {
        return audioCodecs;
    }
}
