/*
 * Lazily created shared instance with two shortcuts that each build an NsdDiscoveryHelper on the
 * application context, initialize it and start its timed search, then return it so the caller can
 * read the chosen service or stop the search early.
 */
package com.torvilor.android.communication.local;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.utils.AppSingleton;

public class NsdUtils {

    private static NsdUtils mInstance;

    public static NsdUtils getInstance(){

        // Created on first call and reused on every later one.
        if(mInstance == null){

            mInstance = new NsdUtils();
        }

        return mInstance;
    }

    public NsdDiscoveryHelper discoverCameraService(CameraInfo camera, LocalServiceInfo.LocalServiceType serviceType, final LocalServiceDiscoveryListener onServiceDiscoveryListener){

        // Targets the camera's device id, so the search stops at the first matching service.
        NsdDiscoveryHelper nsdHelper = new NsdDiscoveryHelper(AppSingleton.getInstance(), camera.getDeviceId(), serviceType, onServiceDiscoveryListener);
        nsdHelper.initializeNsd();
        nsdHelper.discoverServices();

        return nsdHelper;
    }

    public NsdDiscoveryHelper discoverCameras(final LocalServiceDiscoveryListener onServiceDiscoveryListener) {

        // A null device id makes the helper report every command-type service it resolves and run
        // until the timeout.
        NsdDiscoveryHelper nsdDiscoveryHelper = new NsdDiscoveryHelper(AppSingleton.getInstance(), null, LocalServiceInfo.LocalServiceType.command, onServiceDiscoveryListener);
        nsdDiscoveryHelper.initializeNsd();
        nsdDiscoveryHelper.discoverServices();

        return nsdDiscoveryHelper;
    }
}
