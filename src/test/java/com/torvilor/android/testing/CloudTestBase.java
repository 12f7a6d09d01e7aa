package com.torvilor.android.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.main.MainActivity;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.communication.VuezoneHttpClient;
import com.torvilor.android.utils.AppSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubs.cloud.CloudStub;

/**
 * Base of the tests that run a job against the cloud-service stand-in: each test gets a fresh
 * stand-in (its data file as shipped) on 127.0.0.1, and the program's own server and geocoder settings point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {

    protected static final String EMAIL = "tester@example.com";
    protected static final String PASSWORD = "Passw0rd!";

    protected CloudStub cloud;

    /** The screens this test opened; closed at its end, as a new start of the program has none of them. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /*
     * VuezoneModel.restartApp ends the process with System.exit, which would end the whole test run
     * without a word: here it throws instead, so the test that made the program restart fails with
     * the restart's stack trace.
     */
    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                if (Arrays.stream(Thread.currentThread().getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("restartApp"))) {
                    throw new SecurityException("the program restarted itself (System.exit(" + status + "))");
                }
            }
        });
    }

    @Before
    public void startCloud() throws Exception {
        pointAt(CloudStub.start(0));
        // The program's one cookie store, fresh and as Android's behaves (see CopyingCookieStore).
        Field cookies = VuezoneHttpClient.class.getDeclaredField("cookieManager");
        cookies.setAccessible(true);
        CookieManager manager = new CookieManager(new CopyingCookieStore(), null);
        cookies.set(null, manager);
        CookieHandler.setDefault(manager);
    }

    /** The program's server, geocoder and YouTube settings point at the stand-in. */
    protected void pointAt(CloudStub stub) {
        cloud = stub;
        AppSingleton.getInstance().setVuezoneUrl(cloud.baseUrl());
        AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit().putString("geocodeUrl", cloud.geocodeUrl())
                .putString("youtubeUrl", cloud.youTubeUrl()).apply();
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
        // An open screen of this test would go on hearing the program's events in the next one: the
        // user closes its dialogs and leaves it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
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

    /**
     * Starts the launcher's log-in screen as the phone does (MAIN/LAUNCHER) and types the e-mail and
     * password into it; the sign-in button is not yet tapped. Nothing is left of an earlier session.
     */
    protected static MainActivity openLogInScreen(String email, String password) {
        AppSingleton.getInstance().reset(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity logIn = open(MainActivity.class, launch);
        ((EditText) logIn.findViewById(R.id.editEmail)).setText(email);
        ((EditText) logIn.findViewById(R.id.editPassword)).setText(password);
        return logIn;
    }

    /**
     * Signs in on the log-in screen with the stand-in data's account and opens the main screen that
     * the log-in screen starts, once it shows the account's cameras.
     */
    protected static MainScreenActivity signInToMainScreen() throws Exception {
        MainActivity logIn = openLogInScreen(EMAIL, PASSWORD);
        tap(logIn.findViewById(R.id.buttonSignIn));
        Intent main = waitForStarted(logIn, MainScreenActivity.class);
        MainScreenActivity screen = open(MainScreenActivity.class, main);
        waitFor("cameras on the main screen", () -> shownTexts(screen).contains("Front Yard"));
        return screen;
    }

    /**
     * Creates, starts and resumes the screen with the intent its caller gives, with the screen on top
     * of the phone's task list (VuezoneModel.IsAppTopMost reads it).
     */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        inFront(controller.get());
        return controller.setup().get();
    }

    /** The phone reports the activity on top of the task list, as while the user looks at it. */
    protected static void inFront(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Waits until the activity has started a screen of the class and gives its intent. */
    protected static Intent waitForStarted(Activity from, Class<? extends Activity> screen) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName() + " started", () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Taps the view as a user does: it fails unless the view is shown, enabled, has a size and, scrolled
     * to as the user scrolls, lies within the screen. A list's row that takes no tap itself is tapped
     * as its list's item.
     */
    protected static void tap(View view) {
        reach(view);
        if (view.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the list's row as a user does, unless the list replaced it just as the user tapped: then
     * it is false, and the user looks for the row again.
     */
    protected static boolean tapUnlessReplaced(View row) {
        try {
            tap(row);
            return true;
        } catch (AssertionError gone) {
            if (row.isShown()) {
                throw gone;
            }
            return false;
        }
    }

    /** The list's row at the position as the user sees it, the list scrolled to it first as the user scrolls. */
    protected static View rowAt(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Picks the screen's menu item as a user does: the item shown in the action bar is tapped; one in
     * the overflow menu must be there, shown and enabled.
     */
    protected static void tapMenu(Activity screen, int id) {
        View shown = screen.findViewById(id);
        if (shown != null) {
            tap(shown);
            return;
        }
        Toolbar bar = findView(screen.getWindow().getDecorView(), Toolbar.class, View::isShown);
        MenuItem item = (bar != null ? bar.getMenu() : shadowOf(screen).getOptionsMenu()).findItem(id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " not in the menu", item != null && item.isVisible() && item.isEnabled());
        shadowOf(screen).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the slider's thumb to the value as a finger does (press, move, lift), once the user can reach it. */
    protected static void slide(SeekBar slider, int value) {
        reach(slider);
        float y = slider.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {thumbX(slider, slider.getProgress()), thumbX(slider, value), thumbX(slider, value)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i * 50, actions[i], xs[i], y, 0);
            slider.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where on the slider its thumb stands for the value. */
    private static float thumbX(SeekBar slider, int value) {
        int width = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        return slider.getPaddingLeft() + width * (value - slider.getMin()) / (float) (slider.getMax() - slider.getMin());
    }

    /** Checks that the user can see and touch the view, scrolling to it first as the user does. */
    protected static void reach(View view) {
        String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(name + " not shown", view.isShown());
        assertTrue(name + " not enabled", view.isEnabled());
        assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect visible = new Rect();
        Point corner = new Point();
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        boolean seen = view.getGlobalVisibleRect(visible, corner);
        int x = corner.x + view.getWidth() / 2;
        int y = corner.y + view.getHeight() / 2;
        assertTrue(name + " not within the screen", seen && visible.contains(x, y) && x < screen.widthPixels && y < screen.heightPixels);
    }

    /** The first view in the tree of that type that matches. */
    public static <T extends View> T findView(View view, Class<T> type, Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type, match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts and hints of the text views that the user sees on the screen. */
    protected static List<String> shownTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            texts.add(text.getText().length() > 0 || text.getHint() == null ? text.getText().toString() : text.getHint().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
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
