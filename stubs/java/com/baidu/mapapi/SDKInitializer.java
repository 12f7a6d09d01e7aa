// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi): the native map engine is not
// loaded here; initialize only keeps the application context the map views are made in.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context;
    }
}
