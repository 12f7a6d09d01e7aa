package com.torvilor.android.settings;

import android.support.annotation.NonNull;

import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;

/**
 * Implemented by hosts that put an action behind runtime permissions. The permissions array passed
 * to checkPermissionsAndRun is marked non-null.
 */
public interface IPermissionChecker {
    /**
     * This method will request permissions that give in permissionsNeeded array.
     * @param msg - Message that will describe dialog to user and will be shown before request permissions
     * @param grantedHandle - Handle that will be called when user click "GO TO Settings" button and then come back and have permissions granted
     * @param deniedListener - listener that will be called when user deny all permissions
     * @param permissionsNeeded - Array of permissions to request
     */
    void checkPermissionsAndRun(String msg, Runnable grantedHandle, RequestPermissionsCompatActivity.OnPermissionDeniedListener deniedListener, @NonNull String... permissionsNeeded);

    /**
     * Check if all permissions of permissions list are granted by user
     */
    boolean isPermissionsGranted(String... permissions);
}
