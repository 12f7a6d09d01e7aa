// Stand-in for the Appsee session-recording SDK (com.appsee.Appsee). The service is not here: no
// session is recorded or sent; the user id and the views marked sensitive are only kept.
package com.appsee;

import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class Appsee {

    private static final Set<View> sSensitiveViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private static String sUserId;

    public static void start() {
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void markViewAsSensitive(View view) {
        sSensitiveViews.add(view);
    }

    public static void unmarkViewAsSensitive(View view) {
        sSensitiveViews.remove(view);
    }
}
