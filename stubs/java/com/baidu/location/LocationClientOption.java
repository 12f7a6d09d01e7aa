// Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient tracks.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    LocationMode mLocationMode = LocationMode.Hight_Accuracy;
    int mScanSpan;
    boolean mOpenGps;

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    /** Milliseconds between fixes; 0 asks for one fix. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }
}
