/*
 * Starts the settings activity with a boolean extra asking for the manage-and-notifications
 * settings, and hands the last clip id to the opened fragment under the camera-id key.
 */
package com.torvilor.android.modes.record.router;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.base.SettingsRouter;

public class SmartNotificationRouter extends SettingsRouter {

    public SmartNotificationRouter(@NonNull SettingsRouter.Navigator navigator) {
        super(navigator);
    }

    public void toManageAndNotificationsSettings(@NonNull String lastClipId) {
        Intent intent = new Intent(getContext(), SettingsFragmentsActivity.class);
        intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_AND_NOTIFICATIONS_SETTINGS", true);
        // The id goes inside a nested bundle under the fragment-bundle extra, not as a top-level
        // extra, and the bundle is sized for its one entry.
        Bundle bundle = new Bundle(1);
        bundle.putString("com.torvilor.android.CAMERA_ID", lastClipId);
        intent.putExtra("com.torvilor.android.EXTRA_FRAGMENT_BUNDLE", bundle);

        startActivity(intent);
    }

}
