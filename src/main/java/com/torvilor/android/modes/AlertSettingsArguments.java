/*
 * Reads alert-settings arguments from a Bundle, resolving a location from either a base station id
 * or a location id, then the camera for that location's gateway device id.
 */
package com.torvilor.android.modes;

import android.os.Bundle;

import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.base.Arguments;

public class AlertSettingsArguments implements Arguments {

    private BaseLocation location;
    private CameraInfo camera;

    @Override
    public boolean parse(Bundle data) {

        // Rejects the bundle unless the alert-settings flag is true and at least one of the two id
        // keys is present; when both are present the base station key wins below.
        if ((!data.containsKey("com.torvilor.android.BASESTATION") && !data.containsKey("com.torvilor.android.ARLO_LOCATION")) || !data.getBoolean("com.torvilor.android.ALERT_SETTINGS", false))
            return false;

        if (data.containsKey("com.torvilor.android.BASESTATION")) {
            String baseStationId = data.getString("com.torvilor.android.BASESTATION");
            location = DeviceUtils.getInstance().getBaseStation(baseStationId);
        } else if (data.containsKey("com.torvilor.android.ARLO_LOCATION")) {
            String locationId = data.getString("com.torvilor.android.ARLO_LOCATION");
            location = ArloAutomationConfig.getInstance().getLocationById(locationId);
        }

        if (location == null)
            return false;

        // parse returns true whatever this camera lookup returns.
        camera = DeviceUtils.getInstance().getCamera(location.getLocationGatewayDeviceId());

        return true;
    }

    public BaseLocation getLocation() {
        return location;
    }

    public CameraInfo getCamera() {
        return camera;
    }
}
