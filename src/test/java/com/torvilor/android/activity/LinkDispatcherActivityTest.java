/*
 * Drives links from outside the program through the dispatcher and log-in activities under
 * Robolectric, then checks the screen each link leads to. follow() is the shared first step, and
 * followSignedIn() adds a base-class log-in so the link can carry the live session token. For
 * links that need a later screen, the test opens that screen itself, with the extra the log-in
 * screen would set (see mainScreenOn and settingsWith). It then waits for content that only
 * appears once the screen has its data. After each test, closeEventStream aborts the HttpApi event
 * stream and pauses 700 ms before the next test begins.
 */
package com.torvilor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.SettingsPersonalFragment;
import com.torvilor.android.settings.SettingsSubscriptionFragment;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.setupnew.createaccount.CreateAccountActivity;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

/**
 * Links from outside the program: the dispatcher hands them to the log-in screen, which signs in
 * (with the link's token) and opens the linked screen.
 */
public class LinkDispatcherActivityTest extends CloudTestBase {

    @After
    public void closeEventStream() throws InterruptedException {
        HttpApi.getInstance().abortSse();
        Thread.sleep(700);
    }

    /** Follows the link as the phone does: the dispatcher, then the log-in screen it starts. */
    private static MainActivity follow(String link) throws Exception {
        // The link goes in as an ACTION_VIEW intent with the parsed URI. The intent the dispatcher
        // started for MainActivity, taken with waitForStarted, is then used to open the log-in
        // screen.
        LinkDispatcherActivity dispatcher = open(LinkDispatcherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The dispatcher must finish straight away and leave the log-in screen to act on the link.
        assertTrue(dispatcher.isFinishing());
        return open(MainActivity.class, waitForStarted(dispatcher, MainActivity.class));
    }

    /**
     * Follows a link that carries a session token (the account's web pages give one) until the
     * log-in screen has signed in and handed on; the screens it asked for are started through a
     * TaskStackBuilder, which Robolectric does not record, so the test opens them as asked.
     */
    private static void followSignedIn(String target) throws Exception {
        logIn();
        // The link is the scheme, then the target as host, then the current token as the query
        // parameter "token". For example, "library" becomes a library link that names the session
        // just logged in.
        MainActivity logIn = follow("arlo://" + target + "?token=" + VuezoneModel.getToken());
        // The log-in screen finishing is the sign that it signed in and handed on. The next
        // assertion then checks that the model holds a logged-in state.
        waitFor("signed in", logIn::isFinishing);
        assertTrue(VuezoneModel.isLoggedIn());
    }

    @Test
    public void loginLinkShowsTheLogInScreen() throws Exception {
        // A bare log-in link carries no token, so the sign-in button stays shown and the test
        // types the base class's EMAIL and PASSWORD.
        MainActivity logIn = follow("arlo://login");
        assertTrue(logIn.findViewById(R.id.buttonSignIn).isShown());
        ((android.widget.EditText) logIn.findViewById(R.id.editEmail)).setText(EMAIL);
        ((android.widget.EditText) logIn.findViewById(R.id.editPassword)).setText(PASSWORD);
        tap(logIn.findViewById(R.id.buttonSignIn));
        waitFor("signed in", logIn::isFinishing);
        MainScreenActivity main = open(MainScreenActivity.class, new Intent(logIn, MainScreenActivity.class));
        // "Front Yard" among the shown texts proves the account's camera list reached the main
        // screen.
        waitFor("cameras", () -> shownTexts(main).contains("Front Yard"));
    }

    @Test
    public void newSystemSetupLinkOpensTheAccountCreation() throws Exception {
        // This link needs no sign-in; the log-in screen starts the account creation itself.
        MainActivity logIn = follow("arlo://newSystemSetup");
        CreateAccountActivity create = open(CreateAccountActivity.class, waitForStarted(logIn, CreateAccountActivity.class));
        waitFor("e-mail step", () -> create.findViewById(R.id.create_account_email_edittext) != null);
    }

    @Test
    public void addDeviceLinkStartsTheSetup() throws Exception {
        followSignedIn("addDevice");
        // START_ADD_DEVICE_FLOW set to true is the extra that makes the main screen start
        // SetupActivity, which the next step waits for.
        MainScreenActivity main = open(MainScreenActivity.class, new Intent(AppSingleton.getInstance(), MainScreenActivity.class)
                .putExtra("com.torvilor.android.START_ADD_DEVICE_FLOW", true));
        SetupActivity setup = open(SetupActivity.class, waitForStarted(main, SetupActivity.class));
        waitFor("product choice", () -> shownTexts(setup).contains(setup.getString(R.string.setup_acct_title_select_arlo_device)));
    }

    @Test
    public void aircardLinkOfASignedInUserGoesOnWithTheSimActivation() throws Exception {
        // This link uses its own dispatcher and scheme, and the user is already signed in, so the
        // dispatcher goes straight to the main screen.
        signInToMainScreen();
        AircardLinkDispatcherActivity dispatcher = open(AircardLinkDispatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("aircard://arlo?start=simActivationATT")));
        MainScreenActivity main = open(MainScreenActivity.class, waitForStarted(dispatcher, MainScreenActivity.class));
        SetupActivity setup = open(SetupActivity.class, waitForStarted(main, SetupActivity.class));
        // no SIM activation was begun on this phone: the setup has nothing to go on with and closes
        assertTrue(setup.isFinishing());
    }

    /** The main screen as the log-in screen asked for it, once its tab of that title is selected. */
    private static MainScreenActivity mainScreenOn(String extra, int tabTitle) throws Exception {
        MainScreenActivity main = open(MainScreenActivity.class, new Intent(AppSingleton.getInstance(), MainScreenActivity.class).putExtra(extra, true));
        TabLayout tabs = main.findViewById(R.id.main_screen_tab_layout);
        // A position of -1 means no tab is selected, so the check on it comes first.
        // String.valueOf turns a null tab text into "null", which never equals the title.
        waitFor("tab", () -> tabs.getSelectedTabPosition() >= 0 && String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()).equals(main.getString(tabTitle)));
        return main;
    }

    @Test
    public void libraryLinkOpensTheLibraryTab() throws Exception {
        followSignedIn("library");
        MainScreenActivity main = mainScreenOn("com.torvilor.android.PUSH_MESSAGE_OPEN_LIBRARY", R.string.navigation_label_library);
        waitFor("clips", () -> shownTexts(main).contains("Back Door"));
    }

    @Test
    public void automationLinkOpensTheModesTab() throws Exception {
        followSignedIn("automation");
        MainScreenActivity main = mainScreenOn("com.torvilor.android.PUSH_MESSAGE_OPEN_MODES", R.string.navigation_label_mode);
        waitFor("locations", () -> shownTexts(main).contains("Home Base"));
        // On the modes tab no camera tile (VideoViewLayout) may be shown. The tab at index 1 must
        // be Cameras, and tapping it must bring a tile into view.
        assertNull("a camera tile over the modes", findView(main.getWindow().getDecorView(), VideoViewLayout.class, View::isShown));
        TabLayout.Tab cameras = ((TabLayout) main.findViewById(R.id.main_screen_tab_layout)).getTabAt(1);
        assertEquals(main.getString(R.string.navigation_label_cameras), String.valueOf(cameras.getText()));
        tap(cameras.view);
        waitFor("camera tiles", () -> findView(main.getWindow().getDecorView(), VideoViewLayout.class, View::isShown) != null);
        reach(findView(main.getWindow().getDecorView(), VideoViewLayout.class, View::isShown));
    }

    private static Object shown(SettingsFragmentsActivity settings) {
        List<Fragment> shown = settings.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one in front. With none, null
        // fails the instanceof checks, so the callers keep waiting.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The settings screen as the log-in screen asked for it. */
    private static SettingsFragmentsActivity settingsWith(String extra) {
        Intent intent = new Intent(AppSingleton.getInstance(), SettingsFragmentsActivity.class);
        // A null extra leaves a plain settings intent, which shows the top-level settings.
        return open(SettingsFragmentsActivity.class, extra == null ? intent : intent.putExtra(extra, true));
    }

    @Test
    public void settingsLinkOpensTheSettings() throws Exception {
        followSignedIn("settings");
        SettingsFragmentsActivity settings = settingsWith(null);
        waitFor("settings", () -> shownTexts(settings).contains(settings.getString(R.string.system_settings_left_pane_title_my_devices)));
    }

    @Test
    public void accountLinkOpensTheProfile() throws Exception {
        followSignedIn("account");
        // The FAST_FORWARD_TO_PROFILE_SETTINGS extra takes the settings straight to the personal
        // fragment, instead of the list that the general settings link shows.
        SettingsFragmentsActivity settings = settingsWith("com.torvilor.android.FAST_FORWARD_TO_PROFILE_SETTINGS");
        waitFor("profile", () -> shown(settings) instanceof SettingsPersonalFragment);
    }

    @Test
    public void subscriptionsLinkOpensThePlan() throws Exception {
        followSignedIn("subscriptions");
        SettingsFragmentsActivity settings = settingsWith("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS");
        waitFor("plan", () -> shown(settings) instanceof SettingsSubscriptionFragment);
    }
}
