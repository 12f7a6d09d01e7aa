/*
 * Waits for two events, a finished login and the devices screen being shown, which may arrive in
 * either order. Once both have happened, it opens TransparentPermissionActivity to ask for
 * READ_PHONE_STATE. If that permission is already granted, it instead initializes device
 * identifiers and push services.
 */
package com.torvilor.android.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.torvilor.android.logger.Log;

public class PhonePermissionManager {
    private static final String TAG = PhonePermissionManager.class.getSimpleName();
    private static PhonePermissionManager instance;
    private boolean isLoginFinished = false;
    private boolean isDevicesScreenDisplayed = false;

    private PhonePermissionManager() {
    }

    public static PhonePermissionManager getInstance() {
        if (instance == null) {
            instance = new PhonePermissionManager();
        }

        return instance;
    }

    private void checkEventsAndRunPermissionActivity() {
        if (isLoginFinished && isDevicesScreenDisplayed) {
            if (ContextCompat.checkSelfPermission(AppSingleton.getInstance(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                TransparentPermissionActivity.start();
            } else {
                DeviceIdentifierUtils.init(AppSingleton.getInstance());
                AppSingleton.getInstance().initializePushServices();
            }
            // Both flags are cleared after acting, so the check runs again only after a fresh pair
            // of events; a lone event just sets its flag and logs.
            isLoginFinished = false;
            isDevicesScreenDisplayed = false;
        } else {
            Log.d(TAG, "Activity cannot be started. isLoginFinished: " + isLoginFinished + " isDevicesScreenDisplayed:" + isDevicesScreenDisplayed);
        }
    }

    void onSessionStarted() {
        isLoginFinished = true;
        checkEventsAndRunPermissionActivity();
    }

    public void onDevicesDisplayed() {
        isDevicesScreenDisplayed = true;
        checkEventsAndRunPermissionActivity();
    }
}
