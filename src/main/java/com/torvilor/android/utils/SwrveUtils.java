package com.torvilor.android.utils;

import com.swrve.sdk.SwrveSDK;

/**
 * Sends the app's engagement events to Swrve.
 */
public class SwrveUtils {

    public static void event(String name) {
        SwrveSDK.event(name);
    }
}
