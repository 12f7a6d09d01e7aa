package com.torvilor.android.settings;

/**
 * Keys of the values a settings screen collects in its {@link CachedSettings} before it sends
 * them to the device.
 */
public enum CACHED_SETTING {
    name, night_vision, invert, mode, zoom, resolution, speaker, volume, bootChime, mic, LED, fov,
    brightness, roamingAllowed, authenticationType, networkMode, bestLocalLiveStreaming,
    smartTracking, color, spotlight, hdr, nightVision, reduceWindNoise
}
