// Stand-in for Fabric (io.fabric.sdk.android.Fabric), the retired kit host of Crashlytics. Nothing
// is sent anywhere: Fabric.with starts the kits it was built with in-process, marks Fabric
// initialized and reports success to the initialization callback.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fabric.with here only records the first instance and calls its success callback at once; the
 * kits are kept but never started, unlike Fabric, which initializes each kit it was built with.
 */
public class Fabric {

    private static volatile Fabric sSingleton;

    private final List<Kit> mKits;
    private final InitializationCallback<Fabric> mInitializationCallback;

    private Fabric(List<Kit> kits, InitializationCallback<Fabric> callback) {
        mKits = kits;
        mInitializationCallback = callback;
    }

    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (sSingleton == null) {
                sSingleton = fabric;
                if (fabric.mInitializationCallback != null) {
                    fabric.mInitializationCallback.success(fabric);
                }
            }
        }
        return sSingleton;
    }

    public static boolean isInitialized() {
        return sSingleton != null;
    }

    public static class Builder {

        private final Context mContext;
        private final List<Kit> mKits = new ArrayList<>();
        private InitializationCallback<Fabric> mInitializationCallback;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            mContext = context.getApplicationContext();
        }

        public Builder kits(Kit... kits) {
            mKits.addAll(Arrays.asList(kits));
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            mInitializationCallback = callback;
            return this;
        }

        public Fabric build() {
            return new Fabric(mKits, mInitializationCallback);
        }
    }
}
