package com.torvilor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.local.DeviceMessaging;
import com.torvilor.android.communication.local.LocalConnection;
import com.torvilor.android.communication.local.LocalServiceInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppModeManager;
import com.torvilor.android.utils.AppSingleton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Travel mode: the cameras are told over their local connections to leave (and take again) their
 * cloud connection, and each mode opens its screen, as the launcher does for each mode.
 */
public class TravelModeTest extends CloudTestBase {

    /** The lines the account's cameras received over the local network. */
    private final List<String> onTheLan = new CopyOnWriteArrayList<>();
    private ServerSocket lan;

    @After
    public void backOnTheCloud() throws Exception {
        AppModeManager.getInstance().setAppMode(Robolectric.setupActivity(Activity.class), AppModeManager.AppMode.CLOUD, false, false);
        DeviceMessaging.getInstance().disconnectAll();
        if (lan != null) {
            lan.close();
        }
    }

    @Test
    public void switchingToTravelModeAndBackOpensEachModesScreen() throws Exception {
        signInToMainScreen();
        camerasOnTheLan();
        MainScreenActivity travel = open(MainScreenActivity.class, switchTo(AppModeManager.AppMode.TRAVEL, MainScreenActivity.class));
        waitFor("cameras on the travel-mode screen", () -> shownTexts(travel).contains("Front Yard"));
        // The launcher (as the audio notification or the last local camera's removal opens it) goes to the cameras.
        waitForStarted(open(LauncherActivity.class, new Intent()), MainScreenActivity.class);

        // Back on the cloud: the log-in screen, with the session still live, goes on to the main screen.
        MainActivity logIn = open(MainActivity.class, switchTo(AppModeManager.AppMode.CLOUD, MainActivity.class));
        waitForStarted(logIn, MainScreenActivity.class);
        waitForStarted(open(LauncherActivity.class, new Intent()), MainActivity.class);
    }

    @Test
    public void backFromTheLauncherLeftBehindTheCamerasLeavesIt() throws Exception {
        signInToMainScreen();
        camerasOnTheLan();
        open(MainScreenActivity.class, switchTo(AppModeManager.AppMode.TRAVEL, MainScreenActivity.class));
        LauncherActivity launcher = open(LauncherActivity.class, new Intent());
        waitForStarted(launcher, MainScreenActivity.class);
        // Back from the cameras comes to the launcher's blank screen; back there leaves it.
        launcher.onBackPressed();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void travelModeWithNoCameraShowsTheIntroAndItsPages() {
        AppSingleton.getInstance().reset(true);
        AppModeManager.getInstance().setAppMode(Robolectric.setupActivity(Activity.class), AppModeManager.AppMode.TRAVEL, false, false);
        LauncherActivity intro = open(LauncherActivity.class, new Intent());
        String logIn = intro.getString(R.string.login_label_username);
        assertTrue(shownTexts(intro).containsAll(Arrays.asList(intro.getString(R.string.welcome_title), logIn)));
        tap(intro.findViewById(R.id.welcome_text_learn_more));
        assertTrue(shownTexts(intro).contains(intro.getString(R.string.lola_educational_title_1)));
        assertFalse(shownTexts(intro).contains(logIn));
        tap(intro.findViewById(R.id.intro_btn_create_account));
        assertTrue(shownTexts(intro).contains(logIn));
    }

    /** Opens the mode-change screen for the mode and gives the intent of the screen it hands on to. */
    private Intent switchTo(AppModeManager.AppMode mode, Class<? extends Activity> screen) throws Exception {
        AppModeChangeActivity change = open(AppModeChangeActivity.class, new Intent().putExtra("com.torvilor.android.APP_MODE", mode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = waitForStarted(change, screen);
        assertEquals(mode, AppModeManager.getInstance().getAppMode());
        assertTrue(next.getBooleanExtra("com.torvilor.android.HYBRID_MODE_TRANSITION", false));
        String told = "\"transientEnabled\":" + (mode == AppModeManager.AppMode.CLOUD);
        waitFor("each camera told " + told, () -> onTheLan.stream().filter(line -> line.contains(told)).count() == DeviceUtils.getInstance().getDevices(CameraInfo.class).size());
        return next;
    }

    /** The account's cameras answer on this phone's network, where discovery registers their command connections. */
    private void camerasOnTheLan() throws Exception {
        lan = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    BufferedReader camera = new BufferedReader(new InputStreamReader(lan.accept().getInputStream()));
                    new Thread(() -> camera.lines().forEach(onTheLan::add)).start();
                }
            } catch (Exception closed) {
            }
        }).start();
        for (CameraInfo camera : DeviceUtils.getInstance().getDevices(CameraInfo.class)) {
            DeviceMessaging.getInstance().registerConnection(camera.getDeviceId(), new LocalConnection(new LocalServiceInfo(
                    LocalServiceInfo.LocalServiceType.command, lan.getInetAddress(), lan.getLocalPort(), camera.getDeviceName(), camera.getDeviceId())));
        }
    }
}
