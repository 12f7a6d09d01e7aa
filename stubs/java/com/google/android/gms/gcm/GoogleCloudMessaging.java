// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (com.google.android.gms.gcm). The GCM
// service is not reachable here: register answers with a registration id made on this device for
// the sender, kept for the life of the process.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;
    private final Map<String, String> mRegistrationIds = new HashMap<>();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = String.join(",", senderIds);
        String id = mRegistrationIds.get(key);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mRegistrationIds.put(key, id);
        }
        return id;
    }
}
