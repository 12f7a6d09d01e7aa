package com.torvilor.android.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.utils.AppSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.cloud.CloudStub;

/**
 * Base of the tests that run a job against the cloud-service stand-in: each test gets a fresh
 * stand-in (its data file as shipped) on 127.0.0.1, and the program's own server setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {

    protected static final String EMAIL = "tester@example.com";
    protected static final String PASSWORD = "Passw0rd!";

    protected CloudStub cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStub.start(0);
        AppSingleton.getInstance().setVuezoneUrl(cloud.baseUrl());
    }

    /**
     * The program keeps one event stream per process: it is stopped, the stand-in goes, and the test
     * waits until no subscription is up or pending, so the next test opens its own.
     */
    @After
    public void stopCloud() throws Exception {
        SseUtils.stopSse();
        cloud.stop();
        Field requested = SseUtils.class.getDeclaredField("startSseRequested");
        requested.setAccessible(true);
        waitFor("event stream closed", () -> !SseUtils.isSseStarted() && !requested.getBoolean(null));
    }

    /** Runs the main looper until the condition holds, for at most 20 s of network and background work. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
