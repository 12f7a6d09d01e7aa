package com.torvilor.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.facebookapp.FacebookApp;

/**
 * The phone's part on a phone with the Facebook app (the stand-in in stubs/java/stubs/facebookapp):
 * the app is installed, and the phone starts the manifest's providers, the Facebook SDK's among
 * them. A run or test calls it before it starts the program's launcher.
 */
public final class FacebookAppPhone {

    public static void install() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(FacebookApp.packageInfo());
        packages.addOrUpdateProvider(FacebookApp.platformProvider());
        ActivityInfo calls = FacebookApp.platformActivity();
        packages.addOrUpdateActivity(calls);
        packages.addIntentFilterForActivity(new ComponentName(calls.packageName, calls.name), FacebookApp.platformCalls());
        FacebookApp.trustCertificate();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.torvilor.android.FacebookInitProvider");
    }
}
