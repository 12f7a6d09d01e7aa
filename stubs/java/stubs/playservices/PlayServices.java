/*
 * Stand-in for Google Play services, the app that most phones have and Robolectric's phone lacks, and
 * that the Play services client libraries in the pom talk to: its packages as installed (the
 * services' and the Play store's, signed with the certificate that the client library checks), its
 * location service (LocationService), which answers the program's fused-location and geofencing
 * clients from the phone's own location, its account chooser (AccountChooser) and its token service
 * (TokenService), which answer the Google sign-in of the API client library's account credential.
 * The phone installs the packages and the chooser and lets clients bind to the services before the
 * program starts (src/test: testing.PlayServicesPhone).
 */
package stubs.playservices;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import com.google.android.gms.common.internal.FallbackServiceBroker;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class PlayServices {

    private static final String SERVICES = "com.google.android.gms";

    /** What the location clients bind with. */
    public static final Intent LOCATION = new Intent("com.google.android.location.internal.GoogleLocationManagerService.START").setPackage(SERVICES);
    public static final ComponentName LOCATION_SERVICE = new ComponentName(SERVICES, "com.google.android.location.internal.GoogleLocationManagerService");

    /** What GoogleAuthUtil binds with for a token. */
    public static final Intent TOKEN = new Intent().setComponent(new ComponentName(SERVICES, "com.google.android.gms.auth.GetToken"));

    private PlayServices() {
    }

    /** The services' and the Play store's packages, signed with the first certificate that the client library takes. */
    public static List<PackageInfo> packages() {
        List<PackageInfo> packages = new ArrayList<>();
        try {
            Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
            certificates.setAccessible(true);
            Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
            bytes.setAccessible(true);
            Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]));
            for (String name : new String[] {SERVICES, "com.android.vending"}) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                info.versionCode = 12451000;
                info.signatures = new Signature[] {google};
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = name;
                info.applicationInfo.enabled = true;
                packages.add(info);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return packages;
    }

    /** What a client binding to the location service gets: the broker, which hands it the phone's location service. */
    public static IBinder locationService(Context phone) {
        final LocationService location = new LocationService(phone);
        return new FallbackServiceBroker() {
            @Override
            public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws android.os.RemoteException {
                callbacks.onPostInitComplete(0, location, null);
            }
        };
    }

    /** The account chooser, an activity of the services' package. */
    public static ActivityInfo accountChooser() {
        ActivityInfo chooser = new ActivityInfo();
        chooser.packageName = SERVICES;
        chooser.name = AccountChooser.class.getName();
        chooser.exported = true;
        chooser.enabled = true;
        return chooser;
    }

    /** What the chooser takes: the AccountPicker intent. */
    public static IntentFilter accountChooserCalls() {
        IntentFilter calls = new IntentFilter("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        return calls;
    }

    /** What a client binding to the token service gets. */
    public static IBinder tokenService(Context phone) {
        return new TokenService(phone);
    }
}
