package com.torvilor.android.babycam;

import com.torvilor.android.camera.CameraInfo;

/**
 * Callbacks for the babycam controls. Each call carries the CameraInfo the control acts on. The
 * intensity and breath-mode callbacks also pass the new value.
 */
public interface BabycamControlsListener {

    /**
     * Callback for NightLight onOffClicked
     * @param cameraInfo
     */
    void onNightLightOnOffClicked(CameraInfo cameraInfo);

    /**
     * Callback for NightLight timer  clicked
     * @param cameraInfo
     */
    void onNightLightTimerClicked(CameraInfo cameraInfo);

    /**
     * Callback for NightLight editor clicked
     * @param cameraInfo
     */
    void onNightLightEditorClicked(CameraInfo cameraInfo);

    /**
     * Callback for air sensor time line  clicked
     * @param cameraInfo
     */
    void onAirSensorTimeLineButtonClicked(CameraInfo cameraInfo);

    /**
     * Callback for air quality button clicked
     * @param cameraInfo
     */
    void onAirQualityButtonClicked(CameraInfo cameraInfo);

    /**
     * Callback for temperature button clicked
     * @param cameraInfo
     */
    void onTemperatureButtonClicked(CameraInfo cameraInfo);

    /**
     * Callback for humidity button click
     * @param cameraInfo
     */
    void onHumidityButtonClicked(CameraInfo cameraInfo);

    /**
     * Callback for music  clicked
     * @param cameraInfo
     */
    void onMusicButtonClicked(CameraInfo cameraInfo);

    /**
     * Callback for NightLight intensity changed
     * @param cameraInfo
     */
    void onNightLightIntensityChanged(CameraInfo cameraInfo, int newIntensity);

    /**
     * Callback for breath mode changed
     * @param cameraInfo
     */
    void onBreathModeChanged(CameraInfo cameraInfo, boolean isOn);

    /**
     * Callback for audio stream clicked
     * @param cameraInfo
     */
    void onAudioStreamClicked(CameraInfo cameraInfo);

}
