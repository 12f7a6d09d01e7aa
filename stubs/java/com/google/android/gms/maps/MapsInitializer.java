// Stand-in for Google Maps' MapsInitializer: there is no maps module to load; initialize reports success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return 0;
    }
}
