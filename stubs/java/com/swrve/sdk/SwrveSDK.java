// Stand-in for the Swrve engagement SDK's SwrveSDK (com.swrve.sdk). The Swrve service is not here:
// the activity lifecycle calls the program forwards are taken and nothing is sent or shown.
package com.swrve.sdk;

import android.app.Activity;
import android.content.Intent;

public class SwrveSDK {

    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause() {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onLowMemory() {
    }

    public static void onNewIntent(Intent intent) {
    }

    public static void event(String name) {
    }
}
