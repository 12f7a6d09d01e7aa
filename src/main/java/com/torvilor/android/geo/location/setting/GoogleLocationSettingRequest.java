/*
 * Checks the device's location settings against a default LocationRequest through the Play
 * services SettingsClient. When the check fails with a resolvable error, it starts the resolution
 * dialog so its result returns under the given request code. The Activity overload lets the
 * exception start the resolution on the Activity. The Fragment overload sends the exception's
 * IntentSender from the Fragment, so the result reaches the Fragment. When the settings already
 * satisfy the request, nothing is shown.
 */
package com.torvilor.android.geo.location.setting;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.support.v4.app.Fragment;

import com.annimon.stream.function.Consumer;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

public class GoogleLocationSettingRequest extends LocationSettingRequest {

    @Override
    public void show(Activity activity, int requestCode) {
        checkSettings(activity, e -> {
            try {
                // A SendIntentException is swallowed here, so the caller receives no result and no
                // error for this request code.
                e.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException sendEx) {
                // Ignore the error.
            }
        });
    }

    @Override
    public void show(Fragment fragment, int requestCode) {
        checkSettings(fragment.getContext(), e -> {
            try {
                fragment.startIntentSenderForResult(e.getResolution().getIntentSender(), requestCode,
                        null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException sendEx) {
                // Ignore the error.
            }
        });
    }

    private void checkSettings(Context context, Consumer<ResolvableApiException> consumer) {
        LocationRequest locationRequest = LocationRequest.create();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(context);

        Task<LocationSettingsResponse> locationSettingsResponseTask = client.checkLocationSettings(builder.build());
        // Only failures are handled. A success, or a failure that is not a ResolvableApiException,
        // never reaches the consumer, so show has no visible effect in those cases.
        locationSettingsResponseTask.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                consumer.accept((ResolvableApiException) e);
            }
        });
    }
}
