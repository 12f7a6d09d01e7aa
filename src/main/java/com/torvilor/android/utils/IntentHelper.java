package com.torvilor.android.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intents the link dispatcher starts.
 */
public class IntentHelper {

    /**
     * Opens the activity with the link's command as its DEEPLINK_ARLO extra, which
     * MainScreenActivity acts on.
     */
    public Intent newActivityIntent(Context context, Class<?> activityClass, String command) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(Constants.DEEPLINK_ARLO, command);
        return intent;
    }
}
