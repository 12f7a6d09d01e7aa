/*
 * Chooses how to ask the user to enable location. create returns the Play services based request
 * when the app singleton reports Play services as available, and the dialog-plus-settings request
 * otherwise. Callers then use either show overload.
 */
package com.torvilor.android.geo.location.setting;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.torvilor.android.utils.AppSingleton;

public abstract class LocationSettingRequest {

    public static LocationSettingRequest create() {
        if (AppSingleton.getInstance().isGooglePlayServicesAvailable()) {
            return new GoogleLocationSettingRequest();
        } else {
            return new AlertLocationSettingRequest();
        }
    }

    public abstract void show(Activity activity, int requestCode);

    public abstract void show(Fragment fragment, int requestCode);
}
