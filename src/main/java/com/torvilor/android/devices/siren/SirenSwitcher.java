/*
 * Turns a siren on or off by editing its properties and sending the resulting JSON to the server.
 * Turning it on also sets duration and volume from app resource integers, while turning it off
 * changes only the state. The local SirenInfo is updated with the same JSON before the request is
 * sent, so it already holds the new state before any reply arrives.
 */
package com.torvilor.android.devices.siren;

import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONObject;

public class SirenSwitcher {

    /**
     * processor may be null and is handed unchanged to HttpApi.setSiren, which receives the edited
     * JSON and the siren it belongs to.
     */
    public static void switchState(SirenInfo sirenInfo, boolean turnOn, @Nullable IAsyncSSEResponseProcessor processor) {
        JSONObject updateData;
        if(turnOn) {
            SirenInfo.PropertiesEditor sirenProperties = sirenInfo.edit();
            sirenProperties.setSirenState(SirenInfo.SIREN_STATE.on);
            sirenProperties.setDuration(AppSingleton.getInstance().getResources().getInteger(R.integer.siren_duration_non_stop));
            sirenProperties.setVolume(AppSingleton.getInstance().getResources().getInteger(R.integer.siren_volume_loud));
            JSONObject siren = sirenProperties.getJson();
            sirenInfo.updateSirenInfo(siren);
            updateData = siren;
        } else {
            SirenInfo.PropertiesEditor sirenProperties = sirenInfo.edit();
            sirenProperties.setSirenState(SirenInfo.SIREN_STATE.off);
            JSONObject siren = sirenProperties.getJson();
            sirenInfo.updateSirenInfo(siren);
            updateData = siren;
        }
        HttpApi.getInstance().setSiren(updateData, sirenInfo, processor);
    }
}
