package com.torvilor.android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.arlosmart.FeatureModel;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The service plan decides the smart features: the unpaid plan refuses them, a smart add-on lets a camera's alerts be set. */
public class SmartPlanTest extends CloudTestBase {

    private static final String FRONT_YARD = "3CA7X-100-20000001_4R02CA0000001";

    private static boolean call(Call call) throws Exception {
        final Boolean[] result = new Boolean[1];
        call.run((success, code, message) -> result[0] = success);
        waitFor("answer", () -> result[0] != null);
        return result[0];
    }

    private interface Call {
        void run(IAsyncResponseProcessor processor);
    }

    private static CameraInfo frontYard() {
        CameraInfo camera = new CameraInfo();
        camera.setUniqueId(FRONT_YARD);
        return camera;
    }

    private void buySmartPlan() throws Exception {
        cloud.setServicePlan(new JSONObject().put("planId", "premier").put("planName", "Premier").put("planType", "Paid")
                .put("defaultPlan", false).put("maxNumCamerasSupported", 10).put("personDetectionCameras", 10)
                .put("addonsAdded", new JSONArray().put(new JSONObject().put("addonId", "smart-1").put("planType", "ANALYTICS"))));
    }

    @Test
    public void theUnpaidPlanRefusesSmartAlertsUntilASmartPlanIsBought() throws Exception {
        logIn();
        assertTrue(call(p -> HttpApi.getInstance().getCurrentServicePlanLevel(p)));
        assertEquals("basic", VuezoneModel.getCurrentServicePlan().getPlanId());
        assertFalse(VuezoneModel.hasActiveAnalyticsPlans());
        assertFalse(call(p -> HttpApi.getInstance().setSmartAlerts(frontYard(), CameraInfo.SMART_FEATURES.personDetection, true, p)));

        buySmartPlan();
        assertTrue(call(p -> HttpApi.getInstance().getCurrentServicePlanLevel(p)));
        assertTrue(VuezoneModel.hasActiveAnalyticsPlans());
        assertTrue(call(p -> HttpApi.getInstance().setSmartAlerts(frontYard(), CameraInfo.SMART_FEATURES.personDetection, true, p)));
    }

    @Test
    public void aCamerasSmartAlertsAreSetAndReadBackPerCamera() throws Exception {
        logIn();
        buySmartPlan();
        assertTrue(call(p -> HttpApi.getInstance().setSmartAlerts(frontYard(), CameraInfo.SMART_FEATURES.vehicleDetection, true, p)));
        assertTrue(call(p -> HttpApi.getInstance().setSmartAlerts(frontYard(), CameraInfo.SMART_FEATURES.smokeCOAlarm, true, p)));
        assertTrue(call(p -> HttpApi.getInstance().getArloSmartFeatures(p)));

        FeatureModel camera = VuezoneModel.getArloSmart().getFeatures().getModelByIdUniqueId(FRONT_YARD);
        assertTrue(camera.getSmartFeatures().getVehicleDetection());
        assertTrue(camera.getSmartFeatures().getSmokeCOAlarm());
        assertEquals(null, camera.getSmartFeatures().getPersonDetection());
        assertEquals(null, VuezoneModel.getArloSmart().getFeatures().getModelByIdUniqueId("3CA7X-100-20000001_4R02CA0000002"));
        assertEquals(10, VuezoneModel.getArloSmart().getFeatureAvailabilityOnMaxCameras().getPersonDetection());
    }
}
