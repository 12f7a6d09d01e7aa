/*
 * Drives the signed-in main screen through its Cameras tab, reading what is shown and what the
 * cloud object inherited from CloudTestBase has stored. Most tests sign in, find a camera's
 * VideoViewLayout tile by device id, start its stream with play, use the tile's header or
 * bottom-bar controls, then wait until the screen or the cloud's stored device reflects the
 * action. The helpers find, tile, play, chooseOption and field are static so other tests can reuse
 * them. Further tests cover the siren menu and alarm intents, the light and doorbell cards, and
 * re-enabling a restricted base station.
 */
package com.torvilor.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.activity.SirenConfirmationActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.settings.card.DeviceCardActivity;
import com.torvilor.android.smartanalytics.ArloSmartPendingIntentCreator;
import com.torvilor.android.widget.DoorbellWidget;
import com.torvilor.android.widget.light.LightBrightnessControl;
import com.torvilor.android.widget.light.LightWidget;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.recordings.DayRecording;
import com.torvilor.android.utils.DateTimeUtils;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.CombinedZoomVideoView;
import tv.danmaku.ijk.media.widget.PlayerBottomBar;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItemText;
import tv.danmaku.ijk.media.widget.VideoViewLayout;
import com.torvilor.android.stream.base.BasePlayerSession;

/** The main screen's Cameras tab: its device tiles and their live state. */
public class CamerasTabTest extends CloudTestBase {

    /**
     * The camera whose tile most tests use; DevicesTest uses the same id.
     */
    static final String CAMERA = "4R02CA0000001";

    /** The first view of the class in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // A predicate that accepts everything makes findView return the first view of the type it
        // reaches.
        return findView(view, type, found -> true);
    }

    /** The camera's tile on the Cameras tab. */
    public static VideoViewLayout tile(View view, String deviceId) {
        // Matches tiles by the device id of their CameraInfo, so every VideoViewLayout it visits
        // must have camera info set.
        return findView(view, VideoViewLayout.class, tile -> deviceId.equals(tile.getCameraInfo().getDeviceId()));
    }

    @Test
    public void theTabShowsEachDeviceAndACamerasStateFromTheEventStream() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        // The shown texts are passed as the message so a failure lists what the tab actually
        // showed.
        assertTrue(shownTexts(main).toString(), shownTexts(main).containsAll(Arrays.asList("Front Yard", "Back Door", "Cabin",
                "Doorbell", "Hall Chime", "Porch Light", main.getString(R.string.settings_acc_tittle_manage_base_station))));
        VideoViewLayout tile = tile(main.getWindow().getDecorView(), CAMERA);
        ImageView battery = tile.findViewById(R.id.ivPower);
        waitFor("battery on the tile", battery::isShown);
        // The battery icon's drawable level is the battery percentage: it starts at 87 and, once
        // the cloud changes batteryLevel to 15, must reach 15.
        assertEquals(87, battery.getDrawable().getLevel());

        cloud.changeCamera(CAMERA, new JSONObject().put("batteryLevel", 15));
        waitFor("new battery level", () -> battery.getDrawable().getLevel() == 15);
        cloud.changeCamera(CAMERA, new JSONObject().put("connectionState", "unavailable"));
        String offline = main.getString(R.string.camera_state_device_offline_no_internet_header);
        // The shown texts are joined with "|" and searched, so the offline header also matches
        // when it is part of a longer shown text.
        waitFor("camera offline on its tile", () -> String.join("|", shownTexts(main)).contains(offline));
    }

    /** Taps the tile's play button and waits until the player plays the stream that startStream gave. */
    public static IjkPlayerSession play(VideoViewLayout tile) throws Exception {
        // The tap goes to the play icon's parent view, not to the icon itself.
        tap(((View) tile.findViewById(R.id.button_play_live_imageview).getParent()));
        // Two conditions: the controller's session must be an IjkPlayerSession and must have
        // reached PLAYING; the cast on the return line relies on the first.
        waitFor("stream playing", () -> tile.getController().getSession() instanceof IjkPlayerSession
                && tile.getController().getSession().getState() == BasePlayerSession.State.PLAYING);
        return (IjkPlayerSession) tile.getController().getSession();
    }

    @Test
    public void aTappedTilePlaysItsStreamFullScreenAndBackAndZooms() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        VideoViewLayout tile = tile(main.getWindow().getDecorView(), CAMERA);
        IjkPlayerSession session = play(tile);
        // The data source must end with /stream/ plus the camera id plus .m3u8, e.g.
        // "/stream/4R02CA0000001.m3u8"; the message shows the actual source on failure.
        assertTrue(session.getDataSource(), session.getDataSource().endsWith("/stream/" + CAMERA + ".m3u8"));

        tap(tile.findViewById(R.id.player_header_bar_imageview_fullscreen));
        // Full screen is taken to mean the tile is as tall as the cameras scroll view and the
        // other camera's name is no longer shown.
        waitFor("full screen", () -> tile.getHeight() == main.findViewById(R.id.scrollview_cameras).getHeight()
                && !shownTexts(main).contains("Back Door"));
        CombinedZoomVideoView video = find(tile, CombinedZoomVideoView.class);
        reach(video);
        long t = SystemClock.uptimeMillis();
        // Two down and up pairs form a double tap at (100, 100). In obtain(t, t += 50, ...) the
        // first argument reads t before it grows, so each event's down time is the previous event
        // time and its event time 50 ms later; the four events span 200 ms, after which the zoom
        // label must read "2.00x".
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, action, 100, 100, 0));
        }
        assertTrue(shownTexts(main).contains("2.00x"));
        // Back leaves full screen and returns to the grid, seen when "Back Door" shows again.
        main.onBackPressed();
        waitFor("back in the grid", () -> shownTexts(main).contains("Back Door"));
    }

    @Test
    public void theLiveViewsButtonsTakeASnapshotAndRecordAClipIntoTodaysLibrary() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        VideoViewLayout tile = tile(main.getWindow().getDecorView(), CAMERA);
        play(tile);
        View snapshot = tile.findViewById(R.id.bottom_bar_imageview_snapshot);
        tap(snapshot);
        waitFor("snapshot taken", snapshot::isEnabled);
        View record = tile.findViewById(R.id.bottom_bar_imageview_record);
        tap(record);
        // Recording is confirmed by the button being usable again and the controller reporting a
        // recording in progress; the second tap on the same button stops it.
        waitFor("recording", () -> record.isEnabled() && tile.getController().isRecordingInProgress());
        tap(record);
        waitFor("recording stopped", () -> record.isEnabled() && !tile.getController().isRecordingInProgress());

        CameraInfo camera = tile.getCameraInfo();
        // Today's date is formatted in the camera's time zone, which can differ from the phone's
        // date near midnight; the same string names the day object and the day fetched.
        String today = DateTimeUtils.getFormattedDate(System.currentTimeMillis(), camera.getActualTimeZone());
        // The day starts with an empty set; getDayRecordings fills its recording list, read once
        // the callback has run.
        DayRecording day = new DayRecording(Collections.emptySet(), new Date(), today);
        Boolean[] loaded = new Boolean[1];
        HttpApi.getInstance().getDayRecordings(main, day, today, (success, code, message) -> loaded[0] = success);
        waitFor("today's recordings", () -> loaded[0] != null);
        List<String> reasons = new ArrayList<>();
        day.getRecordingsList().forEach(recording -> reasons.add(recording.getReason()));
        // The library must list the recording before the snapshot, by their reason strings,
        // although the snapshot was taken first.
        assertEquals(Arrays.asList("record", "snapshot"), reasons);
    }

    @Test
    public void theLiveViewsBrightnessPanelAppliesTheSlidersBrightnessToTheCamera() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        VideoViewLayout tile = tile(main.getWindow().getDecorView(), CAMERA);
        play(tile);
        tap(tile.findViewById(R.id.bottom_bar_imageview_brightness));
        // The slider is moved to position 4, and the wait below expects the cloud to store a
        // brightness of 2, not 4.
        slide(tile.findViewById(R.id.seekbar_brightness), 4);
        tap(tile.findViewById(R.id.imageview_apply_brightness));
        waitFor("brightness 2 stored", () -> cloud.storedDevice(CAMERA).getJSONObject("properties").getInt("brightness") == 2);
        // The success message appears in the bottom bar's private mPopupMessage popup, read by
        // reflection; its first TextView must hold the success text while the popup is showing.
        PopupWindow message = (PopupWindow) field(find(tile, PlayerBottomBar.class), "mPopupMessage");
        waitFor("brightness set, said on screen", () -> message.isShowing() && main.getString(R.string.status_brightness_config_success)
                .equals(find(message.getContentView(), TextView.class).getText().toString()));
    }

    @Test
    public void pushToTalkOpensTheTalkPanelAndTheCameraAnswersTheOffer() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        // Record-audio permission is granted before talk is tapped, so the talk flow is not
        // stopped for a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VideoViewLayout tile = tile(main.getWindow().getDecorView(), CAMERA);
        play(tile);
        View talk = tile.findViewById(R.id.bottom_bar_imageview_talk);
        tap(talk);
        // The tile's private pttSession holds the talk session; the wait polls its isAnswerSdpSet
        // flag until the camera's answer has been applied.
        Object session = field(tile, "pttSession");
        waitFor("the camera's answer applied", () -> (Boolean) field(session, "isAnswerSdpSet"));
        PopupWindow panel = (PopupWindow) field(tile, "popupTalk");
        assertTrue(panel.isShowing() && panel.getContentView().findViewById(R.id.two_way_talk_imageview).isShown());
        assertEquals(main.getString(R.string.status_label_please_wait),
                ((TextView) panel.getContentView().findViewById(R.id.two_way_talk_message_textview)).getText().toString());

        tap(talk);
        // A second tap on talk ends it: the panel closes and the tile's pttSession is cleared to
        // null.
        waitFor("talk ended", () -> !panel.isShowing() && field(tile, "pttSession") == null);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so a field
     * declared in a parent class throws NoSuchFieldException here.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theMenusSoundSirenSoundsTheSirenAndTheTabsSirenSwitchStopsIt() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tapMenu(main, R.id.action_multiple);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.options_menu_listview);
        // The siren item is expected as the last row of the multiple-action menu; its title is
        // checked before it is tapped.
        int siren = menu.getAdapter().getCount() - 1;
        assertEquals(main.getString(R.string.dialog_siren_title_activate_siren), ((PopupMenuItemText) menu.getAdapter().getItem(siren)).getTitle());
        tap(rowAt(menu, siren));
        String row = main.getString(R.string.a05e09f64610be40c8045f4712b81203f, "Siren");
        // The wait needs both the cloud's stored sirenState "on" and the tab's siren row text
        // formatted with the name "Siren".
        waitFor("siren sounding, shown on the tab", () -> "on".equals(sirenState()) && shownTexts(main).contains(row));

        ListView sounding = main.findViewById(R.id.lvSirens);
        // The switch in the first row of lvSirens stops the siren; afterwards the stored state
        // must be "off" and the row gone.
        tap(rowAt(sounding, 0).findViewById(R.id.list_item_switch));
        waitFor("siren stopped", () -> "off".equals(sirenState()) && !shownTexts(main).contains(row));
    }

    @Test
    public void theMenusSoundSirenItemOffersTheSiren() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tapMenu(main, R.id.action_sound_siren);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.options_menu_listview);
        assertEquals(main.getString(R.string.dialog_siren_title_activate_siren),
                ((PopupMenuItemText) menu.getAdapter().getItem(menu.getAdapter().getCount() - 1)).getTitle());
    }

    @Test
    public void theAlarmActionTappedSignedOutOffersTheSirenOnceSignedIn() throws Exception {
        // reset(true) signs the app out first, so the alarm action opens the sign-in screen.
        AppSingleton.getInstance().reset(true);
        PendingIntent action = new ArloSmartPendingIntentCreator().createAlarmIntent(RuntimeEnvironment.getApplication(), "3CA7X-100-20000001_4R05SR0000001");
        // The PendingIntent's saved intent is opened on MainActivity directly, as tapping the
        // notification's action would start it.
        MainActivity logIn = open(MainActivity.class, shadowOf(action).getSavedIntent());
        ((EditText) logIn.findViewById(R.id.editEmail)).setText(EMAIL);
        ((EditText) logIn.findViewById(R.id.editPassword)).setText(PASSWORD);
        tap(logIn.findViewById(R.id.buttonSignIn));
        // Signing in starts MainScreenActivity; the intent it was started with is opened to get
        // the screen.
        MainScreenActivity main = open(MainScreenActivity.class, waitForStarted(logIn, MainScreenActivity.class));
        // The siren panel must show by itself after sign-in; the wait checks that the latest
        // dialog is showing and holds the options menu list, not just any dialog.
        waitFor("the siren panel", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.options_menu_listview) != null);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.options_menu_listview);
        assertEquals(main.getString(R.string.dialog_siren_title_activate_siren),
                ((PopupMenuItemText) menu.getAdapter().getItem(menu.getAdapter().getCount() - 1)).getTitle());
    }

    /** The siren's state in the stand-in. */
    private String sirenState() throws Exception {
        // Reads the siren device's sirenState from the properties the cloud stored for it.
        return cloud.storedDevice("4R05SR0000001").getJSONObject("properties").getString("sirenState");
    }

    @Test
    public void anAlarmForADeviceWithoutASirenClosesWithoutAsking() throws Exception {
        signInToMainScreen();
        // The unique id names a device without a siren; the activity must then be finishing as
        // soon as it opens, without asking anything.
        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), SirenConfirmationActivity.class)
                .putExtra("com.torvilor.android.UNIQUE_ID", "3CA7X-100-20000001_4R06BR0000001");
        assertTrue(open(SirenConfirmationActivity.class, alarm).isFinishing());
    }

    /** Taps the tile's options and then the menu item with that title. */
    public static void chooseOption(VideoViewLayout tile, int title) {
        tap(tile.findViewById(R.id.header_bar_imageview_settings_gear));
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.options_menu_listview);
        // Every row whose title equals the given string is tapped, not only the first; when none
        // matches, nothing is tapped.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (tile.getContext().getString(title).equals(((PopupMenuItemText) menu.getAdapter().getItem(i)).getTitle())) {
                tap(rowAt(menu, i));
            }
        }
    }

    @Test
    public void theLightAndDoorbellTilesOpenTheirCardsWhoseQuickControlsSwitchTheDevice() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        tap(find(main.getWindow().getDecorView(), LightWidget.class));
        DeviceCardActivity lightCard = open(DeviceCardActivity.class, waitForStarted(main, DeviceCardActivity.class));
        assertTrue(shownTexts(lightCard).contains("Porch Light"));
        LightInfo light = DeviceUtils.getInstance().getLight("4R07LT0000001");
        tap(find(lightCard.getWindow().getDecorView(), LightBrightnessControl.class));
        waitFor("light on", () -> light.getLampState() == OnOff.on);

        tap(find(main.getWindow().getDecorView(), DoorbellWidget.class));
        DeviceCardActivity doorbellCard = open(DeviceCardActivity.class, waitForStarted(main, DeviceCardActivity.class));
        assertTrue(shownTexts(doorbellCard).contains("Doorbell"));
        tap(doorbellCard.findViewById(R.id.silent_mode_widget_switch));
        DoorbellInfo doorbell = DeviceUtils.getInstance().getDeviceByDeviceId("4R03DB0000001", DoorbellInfo.class);
        waitFor("doorbell silenced, as the base station answered", () -> doorbell.getSilentMode().isActive());
    }

    @Test
    public void aBaseStationBackFromAnExchangeIsReenabledWithItsRoutersAddress() throws Exception {
        // The base station is marked restricted before sign-in, so its camera's tile offers the
        // re-enable button.
        cloud.restrict("4R01SB0000001");
        MainScreenActivity main = signInToMainScreen();
        String reenable = main.getString(R.string.camera_state_rma_activity_reenable_camera);
        waitFor("the tile's re-enable button", () -> shownTexts(main).contains(reenable));
        // The first Button in the camera's tile is expected to be the re-enable one, which the
        // next line confirms by its text.
        Button button = find(tile(main.getWindow().getDecorView(), CAMERA), Button.class);
        assertEquals(reenable, button.getText().toString());
        tap(button);
        // The "don't have access" choice leads to the next dialog, where the MAC address is typed.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.rma_dialog_dont_have_access_text_view));
        Dialog mac = ShadowDialog.getLatestDialog();
        ((EditText) mac.findViewById(R.id.rma_dialog_mac_id_edit_text)).setText("3C:37:86:00:00:01");
        tap(mac.findViewById(R.id.rma_dialog_next_button));
        // The last step is a new dialog without the MAC field; comparing against mac keeps the
        // wait from ending on the dialog just filled in.
        waitFor("the wizard's last step", () -> ShadowDialog.getLatestDialog() != mac
                && ShadowDialog.getLatestDialog().findViewById(R.id.rma_dialog_mac_id_edit_text) == null);
        // Success is read from the cloud: the base station's stored restricted flag must now be
        // false.
        assertFalse(cloud.storedDevice("4R01SB0000001").getBoolean("restricted"));
    }
}
