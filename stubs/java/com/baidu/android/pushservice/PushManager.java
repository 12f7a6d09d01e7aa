// Stand-in for the Baidu push SDK's PushManager. There is no Baidu push service here: startWork
// and stopWork only keep whether the program asked for push to run, and no channel is bound, so no
// registration id ever comes back.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    private static boolean sStarted;

    public static void startWork(Context context, int loginType, String apiKey) {
        sStarted = true;
    }

    public static void stopWork(Context context) {
        sStarted = false;
    }
}
