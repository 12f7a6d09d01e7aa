package com.torvilor.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

/** Room sensors: the camera's last hour of temperature, humidity and air quality is fetched and every record read. */
public class SensorHistoryTest extends CloudTestBase {

    @Test
    public void theLastHourOfRoomSensorReadingsIsReadInFull() throws Exception {
        ModesTest.signedInBaseStation();

        CameraInfo camera = DeviceUtils.getInstance().getCamera("4R02CA0000001");
        ModesTest.Reply reply = new ModesTest.Reply();
        HttpApi.getInstance().getAmbientSensorsHistory(camera, reply);
        waitFor("history", () -> reply.ok != null);
        assertTrue(reply.ok);

        SensorsData data = new SensorsData();
        data.parseHistoryJSON(reply.event.getJSONObject("properties"));
        assertEquals(12, data.getListTemperature().size());
        assertEquals(12, data.getListAirQuality().size());
        assertEquals(300000, data.getAccumInterval());
        SensorItem last = data.getListHumidity().get(11);
        assertEquals(4500, last.getMean());
        assertTrue(System.currentTimeMillis() - last.getTimestamp() < 60000);
    }
}
