/*
 * Runs the account jobs end to end in Robolectric. Each settings test calls openSettings, which
 * signs in, opens Settings from the main screen's menu and waits for the session data. The test
 * then walks the settings pane by tapping list rows by their shown title, filling dialogs, and
 * checking the shown texts or the model afterwards. The settings field that openSettings fills is
 * read by screen, tap, see and the other helpers, so openSettings must run before any of them.
 * Most steps go through waitFor because replies and fragment changes arrive asynchronously.
 * Dialogs are taken as the latest dialog after the main looper is idled.
 */
package com.torvilor.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.activity.WebFrameActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.main.MainActivityLoginTest;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.CustomSwitch;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.EditTextHintMaterial;
import com.torvilor.android.widget.PasswordChangeDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

/** The account's jobs, each from the screen its caller opens: Settings from the main screen's menu, and log-out. */
public class AccountSettingsTest extends CloudTestBase {

    /**
     * The settings activity of the running test; it stays null until openSettings starts it.
     */
    private SettingsFragmentsActivity settings;

    private void openSettings() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tapMenu(main, R.id.action_settings);
        settings = open(SettingsFragmentsActivity.class, waitForStarted(main, SettingsFragmentsActivity.class));
        // Waits until the service plan, the smart data and the emergency locations are loaded, so
        // no test starts before this session data is in the model.
        waitFor("session data", () -> VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getArloSmart() != null
                && !E911LocationStorage.getInstance().isLoading());
    }

    /** The screen on show in the settings pane. */
    private Fragment screen() {
        // Tests check the type of this fragment to know which settings screen is on show.
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_frgm_right_container);
    }

    /** Taps the row of the shown screen's list that shows the title, the list scrolled to it as the user scrolls. */
    private void tap(int listId, String title) throws Exception {
        // A one-slot array lets the lambda hand the found position out of waitFor.
        int[] position = new int[1];
        // The assignment inside the condition keeps the position from the poll that finds the row,
        // so the tap below does not search again.
        waitFor("row " + title, () -> screen().getView() != null && screen().getView().findViewById(listId) != null
                && (position[0] = position(screen().getView().findViewById(listId), title)) >= 0);
        tap(rowAt(screen().getView().findViewById(listId), position[0]));
    }

    /** Where the shown list has the row that shows the title, or -1. */
    private static int position(ListView list, String title) {
        // While the list is hidden or has no adapter, the loop does not run and -1 comes back, so
        // waitFor keeps polling.
        for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            // Builds each row from the adapter instead of reading the list's children, so rows
            // scrolled out of view are found too.
            collect(list.getAdapter().getView(i, null, list), TextView.class, texts);
            // The title must equal a row text exactly; a partial match does not count.
            if (texts.stream().anyMatch(text -> title.equals(text.getText().toString()))) {
                return i;
            }
        }
        return -1;
    }

    private void see(String... texts) throws Exception {
        // Passes once every text is among the shown texts; their order is not checked.
        waitFor(String.join(", ", texts), () -> shownTexts(settings).containsAll(java.util.Arrays.asList(texts)));
    }

    @Test
    public void myDevicesAndDevicesSharedWithMeAreListed() throws Exception {
        // A camera under another user id with the USER role; the test expects it only under shared
        // devices, not under my devices.
        cloud.addDevice(new JSONObject().put("userId", "3CA7X-100-20000009").put("deviceId", "4R02CA0000009")
                .put("uniqueId", "3CA7X-100-20000009_4R02CA0000009").put("deviceName", "Neighbour Gate").put("deviceType", "camera")
                .put("modelId", "VMC4030").put("interfaceVersion", "1").put("state", "provisioned").put("userRole", "USER").put("parentId", "4R01SB0000009")
                .put("properties", new JSONObject()));
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.system_settings_left_pane_title_my_devices));
        see("Home Base", "Front Yard", "Light Bridge", "Porch Light");
        assertFalse(shownTexts(settings).contains("Neighbour Gate"));
        // Going back returns to the settings list, so the next row is tapped there.
        settings.onBackPressed();
        tap(R.id.listView_settings, settings.getString(R.string.settings_label_shared_devices));
        see("Neighbour Gate");
        assertFalse(shownTexts(settings).contains("Home Base"));
    }

    /** Drags the row that shows one text onto the row that shows another, as a long press and a move. */
    private void drag(ListView list, String from, String onto) {
        // rowShowing only looks at the list's current children, so both rows must already be laid
        // out.
        View row = rowShowing(list, from), target = rowShowing(list, onto);
        reach(row);
        reach(target);
        // x is the row's horizontal middle; y and to are the vertical middles of the dragged row
        // and the target, both relative to the list because getTop is.
        int x = row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2, to = target.getTop() + target.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held: a long press
        // The move and the release at 10 and 20 ms continue the same gesture; the release over the
        // target's middle drops the row there.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, to, 0));
    }

    private static View rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the status text view is compared, by prefix; rows that lack that view are
            // skipped.
            TextView shown = list.getChildAt(i).findViewById(R.id.manage_status_text);
            if (shown != null && shown.getText().toString().startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Whether the screen shows one text below another. */
    private boolean below(String text, String above) {
        List<String> texts = shownTexts(settings);
        // indexOf gives -1 for a missing text, so a missing text is never below, while a missing
        // above puts any shown text below it.
        return texts.indexOf(text) > texts.indexOf(above);
    }

    private static void confirm() {
        // Idling first lets the dialog show before it is looked up; its positive button stands for
        // the user's OK.
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void aCameraIsDeactivatedAndActivatedAgainInThePlan() throws Exception {
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.system_settings_label_manage_camera));
        String inactive = settings.getString(R.string.system_settings_title_inactive_cameras);
        see("Front Yard", "Back Door", inactive);
        ListView list = screen().getView().findViewById(R.id.listview_settings_camera_order);
        // Dropping the row on the inactive drop target asks for the camera to be deactivated,
        // which the dialog then confirms.
        drag(list, "Back Door", settings.getString(R.string.camera_management_label_drop_here_inactive));
        confirm();
        waitFor("Back Door inactive", () -> below("Back Door", inactive));
        String activate = settings.getString(R.string.camera_management_label_drop_here_normal);
        // Only the part before the first '%' is passed, and rowShowing matches by prefix, so
        // whatever the row shows after that point does not matter.
        drag(list, "Back Door", activate.substring(0, activate.indexOf('%')));
        confirm();
        // Back Door is active again once it is listed above the inactive header.
        waitFor("Back Door active", () -> below(inactive, "Back Door"));
    }

    /** Types the values into the text fields of the dialog on show, in their order, and taps its OK. */
    private static void fillAndConfirm(String... values) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        // Fields are filled in tree order; with more values than fields, get throws, and with
        // fewer, the last fields keep their text.
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        confirm();
    }

    /**
     * Depth-first, pre-order walk that adds every view of the type, the root included, so the list
     * follows the order of the view tree.
     */
    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The instanceof check sits in the loop condition, so a leaf view ends the walk at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    @Test
    public void profileNameEmailPasswordAndFingerprintLogInAreChanged() throws Exception {
        // The permission, the hardware and one enrolled fingerprint are set before Settings opens,
        // so they are in place when the fingerprint screen is reached.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.account_settings_label_personal));
        see(EMAIL, "Tess", "Tester");
        tap(R.id.listview_settings_personal, settings.getString(R.string.personal_info_label_first_name));
        fillAndConfirm("Nora");
        see("Nora", "Tester");
        tap(R.id.listview_settings_personal, settings.getString(R.string.login_label_password));
        shadowOf(Looper.getMainLooper()).idle();
        // The password dialog is a fragment found by its tag and not the latest Dialog, so its
        // fields are taken from the fragment's view.
        PasswordChangeDialog change = (PasswordChangeDialog) settings.getSupportFragmentManager().findFragmentByTag("PASSWORD_CHANGE");
        List<EditTextHintMaterial> fields = new ArrayList<>();
        collect(change.getView(), EditTextHintMaterial.class, fields);
        // The first field gets the current password and the next two the same new one.
        fields.get(0).setText(PASSWORD);
        fields.get(1).setText("S3cond!pass");
        fields.get(2).setText("S3cond!pass");
        tap(change.getView().findViewById(R.id.password_change_button_ok));
        see("***********");
        // A fresh login with the new password checks that the change reached the cloud and not
        // only the screen.
        assertTrue(call(l -> HttpApi.getInstance().login(EMAIL, "S3cond!pass", l)));
        tap(R.id.listview_settings_personal, settings.getString(R.string.login_label_username));
        // The e-mail dialog gets the new password first, since the old one was just replaced, and
        // then the address twice.
        fillAndConfirm("S3cond!pass", "nora@example.com", "nora@example.com");
        see("nora@example.com");

        tap(R.id.listview_settings_personal, settings.getString(R.string.system_settings_fingerprint_label_fingerprint));
        waitFor("fingerprint screen", () -> screen() instanceof SettingsTouchIDFragment);
        List<CustomSwitch> touchId = new ArrayList<>();
        collect(screen().getView(), CustomSwitch.class, touchId);
        // Only a shown switch is tapped, because collect also returns switches that are not on
        // show.
        tap(touchId.stream().filter(View::isShown).findFirst().get());
        assertTrue(VuezoneModel.isTouchIDEnabled());
        settings.onBackPressed();
        see(settings.getString(R.string.system_settings_device_settings_sd_status_enabled));
    }

    /**
     * Sends one request with a listener and blocks until the reply, then returns its success flag
     * instead of asserting, so the caller decides.
     */
    private static boolean call(java.util.function.Consumer<IAsyncResponseProcessor> request) throws Exception {
        final Boolean[] result = new Boolean[1];
        request.accept((success, code, message) -> result[0] = success);
        waitFor("reply", () -> result[0] != null);
        return result[0];
    }

    /** Taps a view of the shown screen: a button or a command of its header bar. */
    private void press(int id) {
        tap(screen().getView().findViewById(id));
        // Idling runs what the tap posted, so the next step sees the new screen or dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFriendIsAddedWithACameraEditedAndRemoved() throws Exception {
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.account_settings_label_friends));
        see("Fran Friend", settings.getString(R.string.friends_label_accepted));
        // The right header command starts the form for a new friend.
        press(R.id.three_action_command_right);
        int details = R.id.listView1_settings_friends_edit;
        tap(details, settings.getString(R.string.personal_info_label_first_name));
        fillAndConfirm("Pal");
        tap(details, settings.getString(R.string.personal_info_label_last_name));
        fillAndConfirm("Lee");
        tap(details, settings.getString(R.string.edit_friends_label_email));
        fillAndConfirm("pal@example.com");
        // Tapping the camera row marks Back Door for the new friend before the invite is sent.
        tap(R.id.listView2_settings_friends_edit, "Back Door");
        press(R.id.btn_resend_friend_invite);
        see("Pal Lee", settings.getString(R.string.friends_label_pending));

        // The existing friend's Back Door row is tapped and saved; the last assertion reads that
        // friend's device ids back from the friend library.
        tap(R.id.settings_friends_listview, "Fran Friend");
        tap(R.id.listView2_settings_friends_edit, "Back Door");
        press(R.id.three_action_command_right);
        tap(R.id.settings_friends_listview, "Pal Lee");
        press(R.id.btn_delete_friend);
        confirm();
        // Waits until the list has been read back: the deleted friend gone, the other still there
        // and the progress bar hidden.
        waitFor("friends read back", () -> !shownTexts(settings).contains("Pal Lee") && shownTexts(settings).contains("Fran Friend")
                && !screen().getView().findViewById(R.id.settings_friends_progress_bar).isShown());
        assertTrue(AppSingleton.getInstance().getFriendLibrary().getFriendByEmail("friend@example.com").getUniqueIds().contains("3CA7X-100-20000001_4R02CA0000002"));
    }

    @Test
    public void anEmergencyLocationIsAddedAndEdited() throws Exception {
        // A paid plan with e911 on and no stored locations, so the screen opens on an empty form
        // that shows the address hint.
        cloud.setServicePlan(new JSONObject().put("planId", "premier").put("planName", "Premier").put("planType", "Paid")
                .put("maxNumCamerasSupported", 10).put("e911", true).put("addonsAdded", new JSONArray()));
        cloud.clearEmergencyLocations();
        openSettings();
        String e911 = settings.getString(R.string.account_settings_title_e911);
        tap(R.id.listView_settings, e911);
        see(settings.getString(R.string.e911_location_edit_hint_address));
        type(R.id.emergency_location_edit_name, "Cabin");
        type(R.id.emergency_location_edit_address, "1 Lake Rd");
        type(R.id.emergency_location_edit_city, "Albany");
        type(R.id.emergency_location_edit_postal_code, "12207");
        press(R.id.three_action_command_right);
        // Saving returns to the main settings list, where the new address must appear.
        waitFor("settings list", () -> screen() instanceof SettingsFragment);
        see(e911, "1 Lake Rd");
        tap(R.id.listView_settings, e911);
        tap(R.id.settings_e911_listview, "Cabin");
        type(R.id.emergency_location_edit_address, "2 Lake Rd");
        press(R.id.three_action_command_right);
        // The edited address is read back in its full one-line form.
        see("Cabin", "2 Lake Rd, Albany, NY 12207, US");
    }

    private void type(int field, String text) throws Exception {
        // The screen's view and the field may not exist yet, so the text is set only after both
        // are found.
        waitFor("field", () -> screen().getView() != null && screen().getView().findViewById(field) != null);
        ((EditText) screen().getView().findViewById(field)).setText(text);
    }

    @Test
    public void aCallAFriendContactIsSaved() throws Exception {
        cloud.setServicePlan(new JSONObject().put("planId", "premier").put("planName", "Premier").put("planType", "Paid")
                .put("maxNumCamerasSupported", 10).put("callAFriend", true).put("addonsAdded", new JSONArray()));
        // Telephony and a ready SIM are set up before Settings opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        openSettings();
        // The set-up subtitle must be shown before a contact is saved and gone afterwards.
        String setUp = settings.getString(R.string.settings_manage_arlo_smart_subtitle_set_up);
        see(setUp);
        tap(R.id.listView_settings, settings.getString(R.string.settings_nsp_caf_title));
        type(R.id.call_a_friend_contact_name, "Pal");
        type(R.id.call_a_friend_contact_phone, "5550100");
        press(R.id.three_action_command_right);
        settings.onBackPressed();
        waitFor("settings list", () -> screen() instanceof SettingsFragment);
        see(settings.getString(R.string.settings_nsp_caf_title));
        assertFalse(shownTexts(settings).contains(setUp));
        // A new controller reads what the app stored; the saved contact is the first row, and the
        // database is closed afterwards.
        DatabaseModelController db = new DatabaseModelController();
        assertEquals("5550100", db.getFriendsContacts().get(0).getPhoneNumber());
        db.CloseDatabase();
    }

    @Test
    public void notificationPreferencesOpenThePhonesSettingsForTheApp() throws Exception {
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.system_settings_notifications_title_notifications));
        waitFor("notifications screen", () -> screen() instanceof SettingsNotificationsFragment);
        see("Open the system notification settings");
        press(R.id.settings_notifications_go_to_settings_button);
        // The button must start the system's notification settings for this package and nothing
        // else.
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(settings.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void theSubscriptionIsTheAccountsWebPageWithTheSession() throws Exception {
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.account_settings_label_subscription));
        waitFor("subscription screen", () -> screen() instanceof SettingsSubscriptionFragment);
        WebView page = screen().getView().findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is the cloud base URL with hmsweb replaced by account, plus the token, payment
        // id, country code and flow; the same token goes in the Authorization header.
        assertEquals(cloud.baseUrl().replace("hmsweb", "account") + "/v3/#/settings/subscription?token=" + VuezoneModel.getToken()
                + "&paymentId=P-7001&countryCode=US&flow=setting", url);
        assertEquals(VuezoneModel.getToken(), shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
        // onPageFinished is called by hand, because Robolectric loads no page; the page must be on
        // show after it.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(page.isShown());
    }

    @Test
    public void helpAboutAndTheTermsOpenTheirPages() throws Exception {
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.help_settings));
        tap(R.id.listView_setting_about_list, settings.getString(R.string.help_label_support));
        Intent support = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://example.com/support/en-us?cc=US", support.getDataString());
        settings.onBackPressed();
        tap(R.id.listView_settings, settings.getString(R.string.system_settings_label_about));
        see(settings.getString(R.string.about_label_version), settings.getString(R.string.about_label_released));
        tap(R.id.listView_setting_about_list, settings.getString(R.string.account_setup_label_terms_of_service));
        WebFrameActivity terms = open(WebFrameActivity.class, waitForStarted(settings, WebFrameActivity.class));
        // The terms page is the base URL with the media path added after /hmsweb, loaded in its
        // own WebFrameActivity.
        assertEquals(cloud.baseUrl().replace("/hmsweb", "/hmsweb/media/terms.html"), shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void logOutLeadsToTheLogInScreenAndTheNextStartAsksToSignIn() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tapMenu(main, R.id.action_logout);
        // The log-out menu item asks first; confirm taps its OK.
        confirm();
        final Intent[] started = new Intent[1];
        // Intents are taken off the queue until one starts MainActivity, so an earlier one does
        // not end the wait.
        waitFor("log-in screen started", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        MainActivity logIn = open(MainActivity.class, started[0]);
        waitFor("signed out", () -> !VuezoneModel.isLoggedIn() && logIn.findViewById(R.id.buttonSignIn).isShown());

        AppSingleton.getInstance().reset(true); // the next start is a new process: only what the phone stored is left
        MainActivity next = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The sleep gives background work a second to run before the main looper is idled and the
        // screen checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.findViewById(R.id.buttonSignIn).isShown());
        // Drains every started intent; none may open the main screen, because that would mean a
        // stored session signed the user in again.
        for (Intent then; (then = shadowOf(next).getNextStartedActivity()) != null; ) {
            assertFalse(then.getComponent().getClassName().equals(MainScreenActivity.class.getName()));
        }
    }

    @Test
    public void aCamerasSmartAlertIsRefusedOnTheUnpaidPlanAndKeptOnASmartPlan() throws Exception {
        MainActivityLoginTest.forgetErrorPopupContext();
        // Smart alerts on for this camera, with person detection on and vehicle detection off.
        cloud.setSmartFeatures("3CA7X-100-20000001_4R02CA0000001", new JSONObject().put("arloSmartEnabled", true).put("smartFeatures", new JSONObject()
                .put("videoFeatures", new JSONObject().put("personDetection", true).put("vehicleDetection", false)).put("audioFeatures", new JSONObject())));
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.system_settings_label_smart_notifications));
        tap(R.id.settings_listview, "Front Yard");
        String vehicles = settings.getString(R.string.system_settings_arlo_smart_alerts_pg_label_vehicles);
        tap(R.id.settings_listview, vehicles);
        // On the current plan, turning vehicles on shows this error and the switch goes back off.
        assertEquals("The current service plan does not include this feature", MainActivityLoginTest.shownError(settings));
        waitFor("vehicles off again", () -> !switchOn(vehicles));

        // The plan now carries an ANALYTICS add-on, so the same tap must leave the switch on and
        // vehicle detection true in the model.
        cloud.setServicePlan(new JSONObject().put("planId", "premier").put("planName", "Premier").put("planType", "Paid")
                .put("maxNumCamerasSupported", 10).put("personDetectionCameras", 10)
                .put("addonsAdded", new JSONArray().put(new JSONObject().put("addonId", "smart-1").put("planType", "ANALYTICS"))));
        tap(R.id.settings_listview, vehicles);
        waitFor("vehicles kept on", () -> switchOn(vehicles) && VuezoneModel.getArloSmart().getFeatures()
                .getModelByIdUniqueId("3CA7X-100-20000001_4R02CA0000001").getSmartFeatures().getVehicleDetection());
    }

    /** Whether the switch of the shown row with the title is on. */
    private boolean switchOn(String title) {
        ListView list = screen().getView().findViewById(R.id.settings_listview);
        // Only laid-out children are searched, so a row that is not on show reads as off.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            collect(list.getChildAt(i), TextView.class, texts);
            if (texts.stream().anyMatch(text -> title.equals(text.getText().toString()))) {
                return ((CustomSwitch) list.getChildAt(i).findViewById(R.id.list_item_switch)).isChecked();
            }
        }
        return false;
    }

    @Test
    public void aboutShowsTheAppsVersion() throws Exception {
        openSettings();
        tap(R.id.listView_settings, settings.getString(R.string.system_settings_label_about));
        // The version must be shown as 1.0 next to its label.
        see(settings.getString(R.string.about_label_version), "1.0");
    }
}
