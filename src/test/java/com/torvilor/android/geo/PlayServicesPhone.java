package com.torvilor.android.geo;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.internal.FallbackServiceBroker;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.internal.location.zzad;
import com.google.android.gms.internal.location.zzaj;
import com.google.android.gms.internal.location.zzam;
import com.google.android.gms.internal.location.zzao;
import com.google.android.gms.internal.location.zzaq;
import com.google.android.gms.internal.location.zzbf;
import com.google.android.gms.internal.location.zzbh;
import com.google.android.gms.internal.location.zzo;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.zzal;
import com.google.android.gms.location.zzu;
import com.torvilor.android.utils.AppSingleton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The program on a phone that has Google Play services, as most phones do (Robolectric's has none):
 * the services' and the store's packages are installed, signed with the certificate that the
 * program's Play services library checks, before the program starts; and the services' location
 * service answers the program's fused-location and geofencing clients from the phone's own
 * location (LocationManager, where a test gives fixes), as the real one does from GPS.
 */
public class PlayServicesPhone extends AppSingleton {

    @Override
    public void onCreate() {
        try {
            Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
            certificates.setAccessible(true);
            Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
            bytes.setAccessible(true);
            Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]));
            for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                info.versionCode = 12451000;
                info.signatures = new Signature[] {google};
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = name;
                info.applicationInfo.enabled = true;
                shadowOf(getPackageManager()).installPackage(info);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final LocationService location = new LocationService(this);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.location.internal.GoogleLocationManagerService.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "com.google.android.location.internal.GoogleLocationManagerService"),
                new FallbackServiceBroker() {
                    @Override
                    public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws android.os.RemoteException {
                        callbacks.onPostInitComplete(0, location, null);
                    }
                });
        super.onCreate();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object of, String name) {
        try {
            Field field = of.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Play services' location service: last fix, fix updates and geofences, from the phone's GPS. */
    static final class LocationService extends Binder implements zzao, LocationListener {
        private final Context context;
        private final List<zzu> callbacks = new CopyOnWriteArrayList<>();
        private final Map<String, zzbh> fences = new HashMap<>();
        private final Map<String, PendingIntent> fenceIntents = new HashMap<>();
        private final Map<String, Boolean> inside = new HashMap<>();
        private boolean listening;

        LocationService(Context context) {
            this.context = context;
            attachInterface(this, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
        }

        private synchronized Location lastFix() {
            LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!listening) {
                gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
                listening = true;
            }
            return gps.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Override
        public Location zza(String packageName) {
            return lastFix();
        }

        /** Location updates asked (1) or no longer (2) for a callback. */
        @Override
        public void zza(zzbf update) throws android.os.RemoteException {
            zzu callback = field(update, "zzdn");
            if (callback != null && (int) field(update, "zzcg") == 1) {
                callbacks.add(callback);
                lastFix();
            } else if (callback != null) {
                for (zzu known : callbacks) {
                    if (known.asBinder() == callback.asBinder()) {
                        callbacks.remove(known);
                    }
                }
            }
            zzaj done = field(update, "zzcj");
            if (done != null) {
                done.zza(new zzad(Status.RESULT_SUCCESS));
            }
        }

        @Override
        public void zza(GeofencingRequest request, PendingIntent intent, zzam result) throws android.os.RemoteException {
            List<String> ids = new ArrayList<>();
            synchronized (this) {
                for (Geofence fence : request.getGeofences()) {
                    fences.put(fence.getRequestId(), (zzbh) fence);
                    fenceIntents.put(fence.getRequestId(), intent);
                    inside.remove(fence.getRequestId());
                    ids.add(fence.getRequestId());
                }
            }
            result.zza(0, ids.toArray(new String[0]));
            Location fix = lastFix();
            for (String id : ids) {
                check(id, fix, request.getInitialTrigger());
            }
        }

        /** Removes the geofences by their ids, or all of those that report to the intent. */
        @Override
        public void zza(zzal removal, zzam result) throws android.os.RemoteException {
            List<String> ids = field(removal, "zzbu");
            PendingIntent intent = field(removal, "zzbv");
            synchronized (this) {
                for (String id : new ArrayList<>(fences.keySet())) {
                    if (ids != null ? ids.contains(id) : intent.equals(fenceIntents.get(id))) {
                        fences.remove(id);
                        fenceIntents.remove(id);
                    }
                }
            }
            if (ids != null) {
                result.zzb(0, ids.toArray(new String[0]));
            } else {
                result.zza(0, intent);
            }
        }

        /** A fix of the phone's GPS, which it takes only while its location is on. */
        @Override
        public void onLocationChanged(Location fix) {
            if (!((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return;
            }
            for (zzu callback : callbacks) {
                try {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
                } catch (android.os.RemoteException e) {
                    callbacks.remove(callback);
                }
            }
            for (String id : new ArrayList<>(fences.keySet())) {
                check(id, fix, 0);
            }
        }

        /** Tells the geofence's intent when the fix crosses it, or on the first fix as the initial trigger asks. */
        private void check(String id, Location fix, int initialTrigger) {
            zzbh fence = fences.get(id);
            if (fix == null || fence == null) {
                return;
            }
            float[] distance = new float[1];
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), field(fence, "zzah"), field(fence, "zzai"), distance);
            boolean in = distance[0] <= (float) field(fence, "zzaj");
            Boolean was = inside.put(id, in);
            int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (was == null ? (initialTrigger & transition) == 0 : was == in) {
                return;
            }
            ArrayList<byte[]> list = new ArrayList<>();
            list.add(SafeParcelableSerializer.serializeToBytes(fence));
            try {
                fenceIntents.get(id).send(context, 0, new Intent()
                        .putExtra("com.google.android.location.intent.extra.transition", transition)
                        .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                        .putExtra("com.google.android.location.intent.extra.triggering_location", fix));
            } catch (PendingIntent.CanceledException e) {
                fences.remove(id);
            }
        }

        @Override public void zza(long interval, boolean triggerUpdate, PendingIntent intent) { }
        @Override public void zza(ActivityTransitionRequest request, PendingIntent intent, IStatusCallback callback) { }
        @Override public void zza(PendingIntent intent, IStatusCallback callback) { }
        @Override public void zzb(PendingIntent intent) { }
        @Override public void zza(boolean mockMode) { }
        @Override public void zza(Location mockLocation) { }
        @Override public void zza(zzaj flush) { }
        @Override public LocationAvailability zzb(String packageName) { return null; }
        @Override public void zza(LocationSettingsRequest request, zzaq result, String tag) { }
        @Override public void zza(zzo request) { }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
