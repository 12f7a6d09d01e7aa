/*
 * Thin static pass-throughs to the Appsee library for starting a session, hiding or showing
 * sensitive views, and tagging the session with the user id.
 */
package com.torvilor.android.utils;

import android.support.annotation.NonNull;
import android.view.View;

import com.appsee.Appsee;
import com.torvilor.android.logger.Log;

/**
 * Static wrappers over the Appsee API.
 */
public class AppseeUtils {

    public static void markViewAsSensitive(@NonNull View view) {
        Appsee.markViewAsSensitive(view);
    }

    public static void start() {
        Appsee.start();
    }

    public static void unmarkViewAsSensitive(@NonNull View view) {
        Appsee.unmarkViewAsSensitive(view);
    }

    /**
     * When the model has no user id, this logs an error and sends nothing.
     */
    public static void sendUserId() {
        if(VuezoneModel.getUserID()==null) {
            Log.e("AppseeUtils", "userId is null!");
            return;
        }
        Appsee.setUserId(VuezoneModel.getUserID());
    }

}
