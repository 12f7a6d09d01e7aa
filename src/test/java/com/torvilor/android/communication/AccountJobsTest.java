package com.torvilor.android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import org.junit.After;
import org.junit.Test;

/** The account jobs as the program's own calls make them: token log-in, log-out, password reset. */
public class AccountJobsTest extends CloudTestBase {

    /**
     * The event stream's "connected" checks the session 500 ms later and, finding none, restarts the
     * program (System.exit): close the stream and let a pending check run while this test's session stands.
     */
    @After
    public void closeEventStream() throws InterruptedException {
        com.torvilor.android.communication.HttpApi.getInstance().abortSse();
        Thread.sleep(700);
    }


    private static boolean call(java.util.function.Consumer<IAsyncResponseProcessor> request) throws Exception {
        final Boolean[] result = new Boolean[1];
        request.accept((success, code, message) -> result[0] = success);
        waitFor("reply", () -> result[0] != null);
        return result[0];
    }

    private static String logIn(String email, String password) throws Exception {
        assertTrue(call(l -> HttpApi.getInstance().login(email, password, l)));
        return VuezoneModel.getToken();
    }

    @Test
    public void storedTokenLogsInUntilTheUserLogsOut() throws Exception {
        String token = logIn(EMAIL, PASSWORD);
        assertTrue(call(l -> HttpApi.getInstance().login(token, l)));
        assertEquals(EMAIL, VuezoneModel.getUserEmail());

        // the session check that follows the event stream's start runs before the session ends
        waitFor("event stream", SseUtils::isSseStarted);
        Thread.sleep(700);
        assertTrue(call(l -> HttpApi.getInstance().logout(l)));
        assertFalse(call(l -> HttpApi.getInstance().login(token, l)));
    }

    @Test
    public void passwordResetIsSentOnlyForAKnownAccount() throws Exception {
        assertTrue(call(l -> HttpApi.getInstance().requestPasswordReset(AppSingleton.getInstance(), EMAIL, l)));
        assertFalse(call(l -> HttpApi.getInstance().requestPasswordReset(AppSingleton.getInstance(), "nobody@example.com", l)));
    }
}
