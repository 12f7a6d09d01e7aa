/*
 * Siren info attached to a camera: parent lookups go through the camera, and the online state
 * combines the camera's connection state with its parent base station.
 */
package com.torvilor.android.camera;

import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.ArloSmartDevice;

import org.json.JSONObject;

public class CameraSirenInfo extends SirenInfo {

    private CameraInfo cameraInfo;

    public CameraSirenInfo(JSONObject properties, CameraInfo cameraInfo) {
        super(properties);
        this.cameraInfo = cameraInfo;
    }

    @Override
    public boolean isOnline(){
        // Online only when the camera's connection state is available and the parent base station
        // exists and is online; a null parent gives false.
        IBSNotification.ConnectionState connectionState = cameraInfo.getPropertiesData().getConnectionState();
        boolean isParentOnline = cameraInfo.getParentBasestation() != null && cameraInfo.getParentBasestation().isOnline();
        return IBSNotification.ConnectionState.available.equals(connectionState) && isParentOnline;
    }

    @Override
    public ArloSmartDevice getParent(){
        return cameraInfo;
    }

    @Override
    public BaseStation getParentBasestation(){
        return cameraInfo.getParentBasestation();
    }

    public CameraInfo getCamera(){
        return cameraInfo;
    }
}
