package com.torvilor.android.videoeditor;

import java.io.Serializable;

/**
 * What to cut from a clip before sharing it: the crop zone as top-left x, y and bottom-right
 * x, y, and the kept range in milliseconds. Passed in intents, so it is serializable.
 */
public class EditData implements Serializable {

    private final Object[] cropCoords;
    private final int startTime;
    private final int stopTime;

    public EditData(Object[] cropCoords, int startTime, int stopTime) {
        this.cropCoords = cropCoords;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    public Object[] getCropCoords() {
        return cropCoords;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getStopTime() {
        return stopTime;
    }
}
