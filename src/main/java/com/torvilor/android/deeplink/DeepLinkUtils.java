package com.torvilor.android.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torvilor.android.utils.AppSingleton;

/**
 * Opens a companion app of the setup flows, or its store page when it is not installed.
 */
public class DeepLinkUtils {

    public static final String orbiAndroidAppPackageName = "com.torvilor.orbi";
    public static final String m1AndroidAppPackageName = "com.torvilor.m1";

    /**
     * Starts the installed app with the package name; otherwise opens its page in the store app,
     * or in the browser when there is no store app.
     */
    public static void gotoAppOrPlayStore(String packageName) {
        Context context = AppSingleton.getInstance();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        }
    }
}
