/*
 * Callbacks for audio stream events keyed by device id: play, stop, manual volume change and a Ptt
 * device change.
 */
package com.torvilor.android.stream.audio;

public interface OnAudioStreamActionListener {
    void onAudioStreamPlay(String deviceId);
    void onAudioStreamStop(String deviceId);
    void onManualVolumeChange(String deviceId);
    void onPttDeviceChange(String deviceId);
}
