package com.torvilor.android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import org.junit.After;
import org.junit.Test;

/** The account jobs as the program's own calls make them: token log-in, log-out, sign-up, password reset. */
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
    public void newAccountIsRegisteredOnceAndMustConfirmItsEmail() throws Exception {
        final int[] usage = new int[1];
        EmailUsageCallback callback = new EmailUsageCallback() {
            @Override
            public void onEmailUsageChecked(int status) {
                usage[0] = status;
            }

            @Override
            public void onEmailUsageCheckFailed(String errorKey) {
                usage[0] = -1;
            }
        };
        HttpApi.getInstance().checkEmailUsage("new@example.com", callback);
        waitFor("usage", () -> usage[0] != 0);
        assertEquals(EmailUsageCallback.FREE, usage[0]);

        assertTrue(call(l -> HttpApi.getInstance().register("new@example.com", "N3wPass!", "Nia", "New", false, l)));
        // Until the e-mail is confirmed the log-in is held back with code 2 (verify e-mail) and the session token.
        final Object[] login = new Object[2];
        HttpApi.getInstance().login("new@example.com", "N3wPass!", (success, code, message) -> {
            login[0] = success ? -1 : code;
            login[1] = message;
        });
        waitFor("log-in", () -> login[0] != null);
        assertEquals(2, login[0]);
        assertFalse(((String) login[1]).isEmpty());

        // The confirmation mail is sent again and its link followed: the address reads as confirmed.
        VuezoneModel.setToken((String) login[1], false);
        assertTrue(call(l -> HttpApi.getInstance().confirmUserEmail(l)));
        final Boolean[] confirmed = new Boolean[1];
        HttpApi.getInstance().checkEmailVerified((isSuccess, validEmail, error) -> confirmed[0] = validEmail);
        waitFor("confirmed", () -> confirmed[0] != null);
        assertTrue(confirmed[0]);

        usage[0] = 0;
        HttpApi.getInstance().checkEmailUsage("new@example.com", callback);
        waitFor("usage", () -> usage[0] != 0);
        assertEquals(EmailUsageCallback.USED_ARLO, usage[0]);
        assertFalse(call(l -> HttpApi.getInstance().register("new@example.com", "Other1!", "N", "N", false, l)));
    }

    @Test
    public void passwordResetIsSentOnlyForAKnownAccount() throws Exception {
        assertTrue(call(l -> HttpApi.getInstance().requestPasswordReset(AppSingleton.getInstance(), EMAIL, l)));
        assertFalse(call(l -> HttpApi.getInstance().requestPasswordReset(AppSingleton.getInstance(), "nobody@example.com", l)));
    }
}
