package com.torvilor.android.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.communication.VuezoneHttpClient;
import com.torvilor.android.utils.AppSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
        // The program's one cookie store, fresh and as Android's behaves (see CopyingCookieStore).
        Field cookies = VuezoneHttpClient.class.getDeclaredField("cookieManager");
        cookies.setAccessible(true);
        CookieManager manager = new CookieManager(new CopyingCookieStore(), null);
        cookies.set(null, manager);
        CookieHandler.setDefault(manager);
    }

    /**
     * Android's cookie store hands out a copy of its cookies; the JDK's, which Robolectric runs, a
     * live view, so a request joining them while another adds its token failed with a
     * ConcurrentModificationException.
     */
    private static final class CopyingCookieStore implements CookieStore {
        private final CookieStore store = new CookieManager().getCookieStore();

        @Override public synchronized void add(URI uri, HttpCookie cookie) { store.add(uri, cookie); }
        @Override public synchronized List<HttpCookie> get(URI uri) { return new ArrayList<>(store.get(uri)); }
        @Override public synchronized List<HttpCookie> getCookies() { return new ArrayList<>(store.getCookies()); }
        @Override public synchronized List<URI> getURIs() { return new ArrayList<>(store.getURIs()); }
        @Override public synchronized boolean remove(URI uri, HttpCookie cookie) { return store.remove(uri, cookie); }
        @Override public synchronized boolean removeAll() { return store.removeAll(); }
    }

    /**
     * The program keeps one event stream per process: it is stopped, the stand-in goes, and the test
     * waits until no subscription is up or pending, so the next test opens its own. Capability
     * fetches the test started finish first: their keys stay in HttpApi until their answer is handled
     * on the main looper, which is emptied between tests, and a key left there stops every later
     * fetch of that model.
     */
    @After
    public void stopCloud() throws Exception {
        Field fetches = HttpApi.class.getDeclaredField("mFetchCapabilitiesTasks");
        fetches.setAccessible(true);
        Map<?, ?> capabilityFetches = (Map<?, ?>) fetches.get(HttpApi.getInstance());
        waitFor("capability fetches done", capabilityFetches::isEmpty);
        SseUtils.stopSse();
        cloud.stop();
        Field requested = SseUtils.class.getDeclaredField("startSseRequested");
        requested.setAccessible(true);
        waitFor("event stream closed", () -> !SseUtils.isSseStarted() && !requested.getBoolean(null));
    }

    /** Logs in with the stand-in data's account. */
    protected static void logIn() throws Exception {
        final Boolean[] result = new Boolean[1];
        final String[] refusal = new String[1];
        HttpApi.getInstance().login(EMAIL, PASSWORD, (success, code, message) -> {
            refusal[0] = message;
            result[0] = success;
        });
        waitFor("log-in", () -> result[0] != null);
        assertTrue(refusal[0], result[0]);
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
