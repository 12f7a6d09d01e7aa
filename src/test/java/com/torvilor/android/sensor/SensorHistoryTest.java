package com.torvilor.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Room sensors: the camera's last hour of temperature, humidity and air quality is fetched and every record read. */
public class SensorHistoryTest extends CloudTestBase {

    @Test
    public void theLastHourOfRoomSensorReadingsIsReadInFull() throws Exception {
        final Boolean[] result = new Boolean[1];
        HttpApi.getInstance().login(EMAIL, PASSWORD, (success, code, message) -> result[0] = success);
        waitFor("log-in", () -> result[0] != null);
        assertTrue(result[0]);
        result[0] = null;
        DeviceUtils.getInstance().callGetDevices(AppSingleton.getInstance(), (success, code, message) -> result[0] = success);
        waitFor("devices", () -> result[0] != null);
        assertTrue(result[0]);
        SseUtils.startSse();
        waitFor("event stream", SseUtils::isSseStarted);

        CameraInfo camera = DeviceUtils.getInstance().getCamera("4R02CA0000001");
        final JSONObject[] reply = new JSONObject[1];
        final String[] failure = new String[1];
        HttpApi.getInstance().getAmbientSensorsHistory(camera, new IAsyncSSEResponseProcessor() {
            @Override public void parseJsonResponseObject(JSONObject json) { reply[0] = json; }
            @Override public void parseJsonResponseArray(JSONArray json) { }
            @Override public void onHttpSSEFailed(boolean sent, int code, String msg, String other) { failure[0] = "sse " + msg; }
            @Override public void onHttpFinished(boolean success, int code, String msg) {
                if (!success) {
                    failure[0] = "http " + msg;
                }
            }
        });
        waitFor("history", () -> reply[0] != null || failure[0] != null);
        assertNull(failure[0]);

        SensorsData data = new SensorsData();
        data.parseHistoryJSON(reply[0].getJSONObject("properties"));
        assertEquals(12, data.getListTemperature().size());
        assertEquals(12, data.getListAirQuality().size());
        assertEquals(300000, data.getAccumInterval());
        SensorItem last = data.getListHumidity().get(11);
        assertEquals(4500, last.getMean());
        assertTrue(System.currentTimeMillis() - last.getTimestamp() < 60000);
        SseUtils.stopSse();
    }
}
