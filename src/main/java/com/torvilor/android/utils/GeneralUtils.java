package com.torvilor.android.utils;

import android.app.Activity;
import android.content.Intent;

import com.torvilor.android.activity.WebFrameActivity;

/**
 * Helpers shared by the screens.
 */
public class GeneralUtils {

    /**
     * Opens the page whose address is the given string resource in the app's web screen.
     */
    public static void openAuthcodePlayerWeb(Activity activity, int urlResId) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, WebFrameActivity.class);
        intent.putExtra("URL", activity.getString(urlResId));
        activity.startActivity(intent);
    }
}
