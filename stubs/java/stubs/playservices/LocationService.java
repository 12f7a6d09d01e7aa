/*
 * Google Play services' location service (stand-in, see PlayServices): the last fix, fix updates and
 * geofences for the fused-location and geofencing clients, from the phone's GPS (LocationManager),
 * taken only while the phone's location is on. A geofence's intent hears when a fix crosses it.
 */
package stubs.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.IStatusCallback;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class LocationService extends Binder implements zzao, LocationListener {
    private final Context context;
    private final List<zzu> callbacks = new CopyOnWriteArrayList<>();
    private final Map<String, zzbh> fences = new HashMap<>();
    private final Map<String, PendingIntent> fenceIntents = new HashMap<>();
    private final Map<String, Integer> initialTriggers = new HashMap<>();
    private final Map<String, Boolean> inside = new HashMap<>();
    private boolean listening;

    LocationService(Context context) {
        this.context = context;
        attachInterface(this, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    /** A field of the client library's request objects, which name their members only in its own code. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object of, String name) {
        try {
            Field field = of.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /** Registers the geofences and tells each its state on the last fix, as far as the request's initial trigger asks. */
    @Override
    public void zza(GeofencingRequest request, PendingIntent intent, zzam result) throws android.os.RemoteException {
        List<String> ids = new ArrayList<>();
        for (Geofence fence : request.getGeofences()) {
            ids.add(fence.getRequestId());
        }
        synchronized (this) {
            for (Geofence fence : request.getGeofences()) {
                fences.put(fence.getRequestId(), (zzbh) fence);
                fenceIntents.put(fence.getRequestId(), intent);
                initialTriggers.put(fence.getRequestId(), request.getInitialTrigger());
                inside.remove(fence.getRequestId());
            }
            result.zza(0, ids.toArray(new String[0]));
            Location fix = lastFix();
            for (String id : ids) {
                check(id, fix);
            }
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
        synchronized (this) {
            for (String id : new ArrayList<>(fences.keySet())) {
                check(id, fix);
            }
        }
    }

    /**
     * Tells the geofence's intent when the fix crosses it, or, on the geofence's first fix (at its
     * adding or after), its state as its initial trigger asks. Called under the service's lock: the
     * client's calls come on Play services' thread, the fixes on the main one.
     */
    private void check(String id, Location fix) {
        zzbh fence = fences.get(id);
        if (fix == null || fence == null) {
            return;
        }
        float[] distance = new float[1];
        Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), field(fence, "zzah"), field(fence, "zzai"), distance);
        boolean in = distance[0] <= (float) field(fence, "zzaj");
        Boolean was = inside.put(id, in);
        int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        if (was == null ? (initialTriggers.get(id) & transition) == 0 : was == in) {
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

    // The rest of the service's interface. The program calls only the settings check (E911 set-up),
    // which hears no answer (the program acts only on its failure).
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
