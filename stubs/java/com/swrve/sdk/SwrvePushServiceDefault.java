// Stand-in for the Swrve SDK's SwrvePushServiceDefault. With no Swrve service there are no Swrve
// campaigns to show, so it takes no push payload: handle always answers false and the program
// processes the message itself.
package com.swrve.sdk;

import android.content.Context;

import java.util.Map;

public class SwrvePushServiceDefault {

    public static boolean handle(Context context, Map<String, String> data) {
        return false;
    }
}
