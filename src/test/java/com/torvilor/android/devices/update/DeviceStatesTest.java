/*
 * Sends a light's motion trigger through setDeviceStates, wipes the light's local states, then
 * runs the bridge's firmware update check and expects the states read back to match the rule that
 * was sent. The reset between the two steps means the final match can only come from what the
 * update check loaded. Setup comes from ModesTest, which signs in to a base station and loads its
 * devices.
 */
package com.torvilor.android.devices.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A light's motion settings (its automation states) are sent through the bridge and come back when
 * the bridge's devices are asked again, as the update check does.
 */
public class DeviceStatesTest extends CloudTestBase {

    private static final String LIGHT = "4R07LT0000001";

    @Test
    public void aLightsMotionSettingIsKeptAndReadBackFromTheBridge() throws Exception {
        ModesTest.signedInBaseStation();
        LightInfo light = DeviceUtils.getInstance().getLight(LIGHT);
        // Parsing an empty object gives the light a states object with a rule to copy; the copy is
        // what gets the motion trigger and is sent.
        light.parseStatesJsonObject(new JSONObject());
        ArloRule rule = (ArloRule) light.getStates().getRule().createCopy();
        rule.setTriggerEnabled(BaseRule.TriggerProxyType.motion, true);
        ModesTest.Reply set = new ModesTest.Reply();
        // The shared Reply from ModesTest sets ok when the reply comes, which the wait below
        // polls.
        HttpApi.getInstance().setDeviceStates(light, rule.getJSONObject(), set);
        waitFor("states set", () -> set.ok != null);
        assertTrue(set.ok);

        // Replaces the states with a default rule; the assertFalse proves the local copy no longer
        // matches before the bridge is asked.
        light.parseStatesJsonObject(new ArloRule().getJSONObject());
        assertFalse(light.getStates().matches(rule));
        final Boolean[] checked = new Boolean[1];
        // The light is read again from DeviceUtils after the check rather than reusing the earlier
        // reference, so the assertion sees whatever object the check left in the device list.
        new DeviceFwUpdater(DeviceUtils.getInstance().getBridge("4R06BR0000001")).checkUpdateStatus((success, code, message) -> checked[0] = success);
        waitFor("bridge devices", () -> checked[0] != null);
        assertTrue(checked[0]);
        assertTrue(DeviceUtils.getInstance().getLight(LIGHT).getStates().matches(rule));
    }
}
