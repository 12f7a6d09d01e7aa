package com.torvilor.android.utils.compat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service that must run in the foreground: from Android O on through
 * startForegroundService, so the service has to call startForeground soon after, before that
 * through startService.
 */
public class ServiceCompat {

    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
