package com.torvilor.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.torvilor.android.utils.AppSingleton;

import stubs.playservices.PlayServices;

/**
 * The phone's part before the program's Application starts, on a phone with Google Play services
 * (the stand-in in stubs/java/stubs/playservices), as most phones are: the services are installed
 * and their location service is there to bind to. Then the program's own AppSingleton starts.
 * A run or test takes it with {@code @Config(application = PlayServicesPhone.class)}.
 */
public class PlayServicesPhone extends AppSingleton {

    @Override
    public void onCreate() {
        for (PackageInfo app : PlayServices.packages()) {
            shadowOf(getPackageManager()).installPackage(app);
        }
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(PlayServices.LOCATION, PlayServices.LOCATION_SERVICE, PlayServices.locationService(this));
        super.onCreate();
    }
}
