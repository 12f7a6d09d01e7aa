package com.torvilor.android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.VuezoneModel;

import org.junit.Test;

public class LoginTest extends CloudTestBase {

    @Test
    public void logInHandsOutATokenAndAWrongPasswordIsRefused() throws Exception {
        final Boolean[] result = new Boolean[1];
        HttpApi.getInstance().login(EMAIL, "wrong", (success, code, message) -> result[0] = success);
        waitFor("refusal", () -> result[0] != null);
        assertFalse(result[0]);

        result[0] = null;
        HttpApi.getInstance().login(EMAIL, PASSWORD, (success, code, message) -> result[0] = success);
        waitFor("log-in", () -> result[0] != null);
        assertTrue(result[0]);
        assertTrue(VuezoneModel.getToken() != null && !VuezoneModel.getToken().isEmpty());
    }
}
