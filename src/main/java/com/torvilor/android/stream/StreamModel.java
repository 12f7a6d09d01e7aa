package com.torvilor.android.stream;

/**
 * The audio stream state of one camera: whether its sound plays or is paused, and whether it
 * keeps listening in the background. Saved per device by the database controller.
 */
public class StreamModel {

    /**
     * Constant names are stored as strings in the database and read back with valueOf.
     */
    public enum State {PLAYING, PAUSED}

    private final String deviceId;
    private State state;
    private boolean isAlwaysListening;

    public StreamModel(String deviceId, State state) {
        this.deviceId = deviceId;
        this.state = state;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isAlwaysListening() {
        return isAlwaysListening;
    }

    public void setAlwaysListening(boolean alwaysListening) {
        isAlwaysListening = alwaysListening;
    }

    /**
     * One model per device: the saved set keeps a single entry for each device id.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof StreamModel && deviceId != null && deviceId.equals(((StreamModel) o).deviceId);
    }

    @Override
    public int hashCode() {
        return deviceId == null ? 0 : deviceId.hashCode();
    }
}
