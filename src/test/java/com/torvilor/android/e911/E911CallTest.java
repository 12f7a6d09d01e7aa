package com.torvilor.android.e911;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torvilor.android.R;
import com.torvilor.android.smartanalytics.SmartNotificationTest;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The emergency call that an alert's notification offers for its camera's address: once the plan
 * has lapsed to the unpaid one, the cloud gives no call data and the screen says the call failed;
 * on a plan with emergency calls the call goes out over SIP until the user ends it.
 */
public class E911CallTest extends CloudTestBase {

    private static JSONObject plan(boolean emergencyCalls) throws Exception {
        return emergencyCalls ? new JSONObject().put("planId", "premier").put("planName", "Premier").put("e911", true).put("addonsAdded", new JSONArray())
                : new JSONObject().put("planId", "basic").put("planName", "Basic").put("e911", false).put("addonsAdded", new JSONArray());
    }

    /** Taps the alert's emergency action and confirms the call to the address it names. */
    private E911CallActivity callFromTheAlert() {
        E911CallActivity call = open(E911CallActivity.class, SmartNotificationTest.tapAction(R.string.account_settings_title_e911));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        return call;
    }

    /**
     * A phone with SIP calling, whose user lets the app use it and the microphone, signed in on a plan
     * with emergency calls (a plan without them drops the stored locations), gets a camera's alert.
     */
    private void alertOnAPlanWithEmergencyCalls() throws Exception {
        PackageManager phone = AppSingleton.getInstance().getPackageManager();
        shadowOf(phone).setSystemFeature(PackageManager.FEATURE_SIP, true);
        shadowOf(phone).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        shadowOf(AppSingleton.getInstance()).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        cloud.setServicePlan(plan(true));
        signInToMainScreen();
        waitFor("the emergency locations", () -> E911LocationStorage.getInstance().getEmergencyLocation("E1") != null);
        SmartNotificationTest.receivePush("person", cloud.baseUrl() + "/media/thumbnail.png");
    }

    @Test
    public void alertsEmergencyCallIsRefusedOnTheBasicPlanAndPlacedOnOneWithEmergencyCalls() throws Exception {
        alertOnAPlanWithEmergencyCalls();

        // The plan has lapsed to the unpaid one since.
        cloud.setServicePlan(plan(false));
        E911CallActivity refused = callFromTheAlert();
        String failed = refused.getString(R.string.status_label_call_failed);
        waitFor("the refusal", () -> shownTexts(refused).contains(failed));
        assertNull(E911CallManager.getInstance().getActiveE911Session());

        cloud.setServicePlan(plan(true));
        E911CallActivity call = callFromTheAlert();
        waitFor("the address called", () -> shownTexts(call).toString().contains("350 Fifth Avenue"));
        Field sip = E911CallSession.class.getDeclaredField("mSipAudioCall");
        sip.setAccessible(true);
        waitFor("the call placed over SIP", () -> sip.get(E911CallManager.getInstance().getActiveE911Session()) != null);
        tap(call.findViewById(R.id.activity_e911_end_call_button));
        assertTrue(shownTexts(call).contains(call.getString(R.string.status_label_call_ended)));
        assertNull(E911CallManager.getInstance().getActiveE911Session());
    }

    @Test
    public void anEmergencyCallEndedBeforeItsCallDataComesIsNotPlaced() throws Exception {
        alertOnAPlanWithEmergencyCalls();

        // The user ends the call at once, while the cloud's call data is still on its way.
        E911CallActivity call = callFromTheAlert();
        E911CallSession session = E911CallManager.getInstance().getActiveE911Session();
        tap(call.findViewById(R.id.activity_e911_end_call_button));
        Field data = E911CallSession.class.getDeclaredField("mCallData");
        data.setAccessible(true);
        waitFor("the call data", () -> ((E911CallData) data.get(session)).getPhoneNumber() != null);
        Field sip = E911CallSession.class.getDeclaredField("mSipAudioCall");
        sip.setAccessible(true);
        assertNull(sip.get(session));
    }

    @Test
    public void aCallScreenReopenedAfterMinimizingHearsTheCallEnd() throws Exception {
        alertOnAPlanWithEmergencyCalls();
        // The camera view's emergency button calls the active location at once, on a screen that may be minimized.
        E911CallActivity call = open(E911CallActivity.class, new Intent(AppSingleton.getInstance(), E911CallActivity.class));
        waitFor("the address called", () -> shownTexts(call).toString().contains("350 Fifth Avenue"));
        tap(call.findViewById(R.id.activity_e911_minimize_button));
        assertTrue(call.isFinishing());

        // The camera view's emergency call bar opens the call screen again.
        E911CallActivity reopened = open(E911CallActivity.class, E911CallManager.createE911CallIntent(AppSingleton.getInstance(), null));
        tap(reopened.findViewById(R.id.activity_e911_end_call_button));
        assertTrue(shownTexts(reopened).contains(reopened.getString(R.string.status_label_call_ended)));
    }
}
