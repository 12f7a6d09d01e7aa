package com.torvilor.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.torvilor.android.utils.AppSingleton;

import java.lang.reflect.Field;

import stubs.playservices.PlayServices;

/**
 * The phone's part before the program's Application starts, on a phone with Google Play services
 * (the stand-in in stubs/java/stubs/playservices), as most phones are: the services are installed,
 * their location and token services are there to bind to and their account chooser to open, and the
 * phone holds the user's Google account. Then the program's own AppSingleton starts.
 * A run or test takes it with {@code @Config(application = PlayServicesPhone.class)}.
 */
public class PlayServicesPhone extends AppSingleton {

    /** The Google account that the phone holds. */
    public static final String GOOGLE_ACCOUNT = "tester@gmail.com";

    @Override
    public void onCreate() {
        noConnectionYet();
        for (PackageInfo app : PlayServices.packages()) {
            shadowOf(getPackageManager()).installPackage(app);
        }
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(PlayServices.LOCATION, PlayServices.LOCATION_SERVICE, PlayServices.locationService(this));
        ActivityInfo chooser = PlayServices.accountChooser();
        shadowOf(getPackageManager()).addOrUpdateActivity(chooser);
        shadowOf(getPackageManager()).addIntentFilterForActivity(new ComponentName(chooser.packageName, chooser.name), PlayServices.accountChooserCalls());
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(PlayServices.TOKEN, PlayServices.TOKEN.getComponent(), PlayServices.tokenService(this));
        shadowOf(AccountManager.get(this)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        super.onCreate();
    }

    /**
     * The Play services client library keeps its connection to the services for the whole process
     * (its API manager and its client supervisor, bound through the phone that made them): this
     * phone starts with none, so its clients bind to its own services and not to an earlier test's.
     */
    private static void noConnectionYet() {
        try {
            for (String[] kept : new String[][] {{"com.google.android.gms.common.api.internal.GoogleApiManager", "zaib"},
                    {"com.google.android.gms.common.internal.GmsClientSupervisor", "zzdq"}}) {
                Field instance = Class.forName(kept[0]).getDeclaredField(kept[1]);
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
