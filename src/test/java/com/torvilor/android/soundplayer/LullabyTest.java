/*
 * Drives the baby camera's sound player through its screens under Robolectric. openPlayer signs
 * in, taps the live view's music button and stores the main screen and player widget in fields
 * that the other helpers read, so each player test calls it first. The helpers tap list rows and
 * floating buttons, open started screens and wait for the progress dialog to go. Together they
 * cover cloud-library downloads and playback, resuming the library screen, the sleep timer and its
 * slider, and recording and naming a sound. One test also sends a command to a base station the
 * account lacks.
 */
package com.torvilor.android.soundplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.babycam.Nursery;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.widget.InputDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

/** Lullabies on the baby camera, from its live view's sound player. */
public class LullabyTest extends CloudTestBase {

    /**
     * Set by openPlayer. It is used to find the screens it starts and to read its shown texts.
     */
    private MainScreenActivity main;
    /**
     * The live view's sound player widget. Its controller reports play state, status and the
     * timer.
     */
    private SoundPlayerWidget player;

    @Test
    public void soundsFromTheCloudLibraryArePlayedPausedAndSkipped() throws Exception {
        openPlayer();
        SoundPlayerPlaylistSettingsActivity playlist = openFromPlayer(R.id.sound_player_button_playlist, SoundPlayerPlaylistSettingsActivity.class);
        SoundPlayerCloudLibraryActivity library = openCloudLibrary(playlist);
        // Row 1 existing means at least two rows are laid out, and download only looks at laid-out
        // rows.
        waitFor("the cloud library's sounds", () -> row(library, 1) != null);
        download(library, "Twinkle Twinkle");
        download(library, "Rain");
        library.onBackPressed();

        // Tapping playlist row 0 plays from the first downloaded sound. With two sounds in the
        // playlist, the label reads track 1 of 2.
        tap(row(playlist, 0));
        playlist.onBackPressed();
        waitFor("the first sound playing", () -> player.getController().isPlaying() && shownTexts(main).contains("Twinkle Twinkle"));
        assertTrue(shownTexts(main).contains(main.getString(R.string.bbc_player_label_track_of_total_tracks, 1, 2)));

        // The play button toggles, so tapping it while playing should pause.
        tap(player.findViewById(R.id.sound_player_button_play));
        waitFor("paused", () -> player.getController().getStatus() == SoundPlaybackStatus.paused);
        tap(player.findViewById(R.id.sound_player_button_next));
        waitFor("the next sound", () -> shownTexts(main).contains("Rain"));
    }

    @Test
    public void aLibrarySoundPlaysAgainWhenItsScreenComesBack() throws Exception {
        openPlayer();
        SoundPlayerPlaylistSettingsActivity playlist = openFromPlayer(R.id.sound_player_button_playlist, SoundPlayerPlaylistSettingsActivity.class);
        SoundPlayerCloudLibraryActivity library = openCloudLibrary(playlist);
        View first = row(library, 0);
        // The row's item is a CloudSound. A 60000 ms duration is registered for its presigned URL
        // so the shadow player can prepare it.
        CloudSound sound = (CloudSound) ((ListView) library.findViewById(R.id.settings_list)).getItemAtPosition(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPresignedUrl()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The library screen's private player is read by reflection so its state can be watched
        // directly.
        Field field = SoundPlayerCloudLibraryActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer speaker = (MediaPlayer) field.get(library);
        // As on a phone, a call that the player's state does not allow puts it in its error state.
        shadowOf(speaker).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Play/pause in row 0 starts the sound.
        tap(first.findViewById(R.id.cloud_library_item_play_pause));
        waitFor("the sound playing", speaker::isPlaying);

        // The user leaves the screen while the sound plays, comes back and plays it again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(library);
        // Resumes right after the pause. With EMULATE set, a play call the player's state does not
        // allow leaves it in error instead of playing, so isPlaying after the re-tap shows the
        // screen left its player usable. The row is looked up again before the tap.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(library);
        tap(row(library, 0).findViewById(R.id.cloud_library_item_play_pause));
        waitFor("the sound playing again", speaker::isPlaying);
    }

    /** The playlist's add button, then its library button: the cloud library's screen. */
    private SoundPlayerCloudLibraryActivity openCloudLibrary(SoundPlayerPlaylistSettingsActivity playlist) throws Exception {
        // Add reveals further floating buttons, and the library one is tapped next.
        tapFloatingButton(playlist, R.id.sound_player_settings_add_button);
        tapFloatingButton(playlist, R.id.sound_player_settings_library_button);
        return open(SoundPlayerCloudLibraryActivity.class, waitForStarted(playlist, SoundPlayerCloudLibraryActivity.class));
    }

    @Test
    public void theSleepTimerIsSwitchedOnAndSetOnTheSlider() throws Exception {
        openPlayer();
        SoundPlayerTimerSettingsActivity timer = openFromPlayer(R.id.sound_player_button_timer, SoundPlayerTimerSettingsActivity.class);
        // Row 1 of the timer screen holds the auto-off switch.
        View autoOff = row(timer, 1);
        tap(autoOff.findViewById(R.id.list_item_switch));
        // The timer must be on and the wait dialog gone before the label is read.
        waitFor("the timer on", () -> player.getController().isTimerEnabled() && !waiting());
        // Waits for row 1 to be laid out again before the texts are read. The label should then
        // show 5 minutes.
        row(timer, 1);
        assertTrue(shownTexts(timer).contains(timer.getString(R.string.mode_siren_duration_label_minutes, 5)));

        tap(row(timer, 1).findViewById(R.id.mode_item_pencil_layout));
        SoundPlayerTimerSettingsSliderActivity slider = open(SoundPlayerTimerSettingsSliderActivity.class, waitForStarted(timer, SoundPlayerTimerSettingsSliderActivity.class));
        // A slide to position 25 is expected to read as 30 minutes below.
        slide(row(slider, 1).findViewById(R.id.list_item_entry_seekbar), 25);
        tap(slider.findViewById(R.id.three_action_command_right));
        waitFor("the slider screen closed", slider::isFinishing);
        // onResume is called by hand so the timer screen rereads the setting after the slider
        // closes.
        timer.onResume();
        row(timer, 1);
        assertTrue(shownTexts(timer).contains(timer.getString(R.string.mode_siren_duration_label_minutes, 30)));
        // Milliseconds left divided by 60000 gives whole minutes, and integer division rounds
        // down. Time passes after the timer is set, so 1,799,000 ms gives 29; both 29 and 30 are
        // therefore accepted.
        long minutesLeft = player.getController().timeLeftBeforeSleep() / 60000;
        assertTrue(String.valueOf(minutesLeft), minutesLeft == 29 || minutesLeft == 30);
    }

    @Test
    public void aRecordedSoundIsUploadedIntoThePlaylist() throws Exception {
        openPlayer();
        SoundPlayerPlaylistSettingsActivity playlist = openFromPlayer(R.id.sound_player_button_playlist, SoundPlayerPlaylistSettingsActivity.class);
        tapFloatingButton(playlist, R.id.sound_player_settings_add_button);
        tapFloatingButton(playlist, R.id.sound_player_settings_record_button);
        // Grants the permission before the recorder screen opens.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SoundRecorderActivity recorder = open(SoundRecorderActivity.class, waitForStarted(playlist, SoundRecorderActivity.class));
        tap(recorder.findViewById(R.id.sound_recorder_button_large));
        // The phone's microphone: what its recorder wrote, 3 s long.
        File recording = new File(recorder.getExternalFilesDir(null), "tmp_arlo_recording.m4a");
        // Writes 4096 zero bytes where the recorder's file is expected, and the next line
        // registers a 3000 ms duration for that path, because Robolectric records nothing.
        Files.write(recording.toPath(), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(recorder.getApplicationContext(), Uri.parse(recording.getAbsolutePath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Advances the main looper two seconds while recording.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View stopThenSave = recorder.findViewById(R.id.sound_recorder_button_small);
        // The small button is tapped twice: the first tap stops the recording, the second saves
        // it.
        tap(stopThenSave);
        tap(stopThenSave);
        // Saving asks for a name through an input dialog tagged INPUT_DIALOG.
        waitFor("the name asked", () -> recorder.getFragmentManager().findFragmentByTag("INPUT_DIALOG") != null);
        InputDialog name = (InputDialog) recorder.getFragmentManager().findFragmentByTag("INPUT_DIALOG");
        ((EditText) name.getDialog().findViewById(R.id.input_dialog_edittext)).setText("Goodnight");
        tap(name.getDialog().findViewById(R.id.input_dialog_button));
        waitFor("the recording saved", recorder::isFinishing);

        // Waits for row 0 to be laid out before reading the playlist's texts.
        row(playlist, 0);
        assertTrue(shownTexts(playlist).contains("Goodnight"));
    }

    @Test
    public void aCommandToAnUnknownBaseStationFailsAtOnce() throws Exception {
        logIn();
        // A base station built locally, with ids that do not belong to the account.
        BaseStation station = new BaseStation();
        station.setDeviceId("4R99SB9999999");
        station.setUniqueId("3CA7X-100-20000001_4R99SB9999999");
        // Records which callback fired: answered, sse or refused.
        final String[] failure = new String[1];
        long start = System.currentTimeMillis();
        HttpApi.getInstance().playTrack("lullaby-1", null, station, new IAsyncSSEResponseProcessor() {
            @Override public void parseJsonResponseObject(JSONObject json) { failure[0] = "answered"; }
            @Override public void parseJsonResponseArray(JSONArray json) { }
            @Override public void onHttpSSEFailed(boolean sent, int code, String msg, String other) { failure[0] = "sse"; }
            @Override public void onHttpFinished(boolean success, int code, String msg) {
                failure[0] = success ? "answered" : "refused";
            }
        });
        waitFor("refusal", () -> failure[0] != null);
        // Any outcome but an answer passes, and the outcome is used as the failure message.
        assertTrue(failure[0], !"answered".equals(failure[0]));
        // The refusal must come back in under 10000 ms from the send.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    /** Signs in and opens the baby camera's sound player from its live view's music button. */
    private void openPlayer() throws Exception {
        main = signInToMainScreen();
        VideoViewLayout live = Nursery.liveView(main);
        // The music button is enabled only once the live view is ready, so the test polls for it
        // before tapping.
        waitFor("the music button", () -> live.getBabycamControls().getImagePlayer().isEnabled());
        tap(live.getBabycamControls().getImagePlayer());
        player = live.getSoundPlayerWidget();
        assertTrue(player.isShown());
    }

    private <T extends Activity> T openFromPlayer(int button, Class<T> screen) throws Exception {
        tap(player.findViewById(button));
        // Finds the screen that main started and opens it.
        return open(screen, waitForStarted(main, screen));
    }

    /** The program's wait dialog is up (a tour the camera tab shows may be up too). */
    private static boolean waiting() {
        // The latest dialog must be a ProgressDialog and showing; any other dialog on top counts
        // as not waiting.
        return ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    /** A floating button reacts to a tap on its round image. */
    private static void tapFloatingButton(Activity screen, int id) {
        // Child 1 of the floating button's view group is the round image that takes the tap.
        tap(((ViewGroup) screen.findViewById(id)).getChildAt(1));
    }

    /** The list's row at that position, as the screen shows it. */
    private static View row(Activity screen, int position) throws Exception {
        ListView list = screen.findViewById(R.id.settings_list);
        // Waits until the list has more than position children, so getChildAt returns a view. Only
        // laid-out rows count.
        waitFor("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static void download(SoundPlayerCloudLibraryActivity library, String title) throws Exception {
        ListView sounds = library.findViewById(R.id.settings_list);
        // Checks each laid-out row's title and taps download on every row that matches. If no row
        // matches, nothing is tapped.
        for (int i = 0; i < sounds.getChildCount(); i++) {
            View row = sounds.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.cloud_library_item_title)).getText().toString())) {
                tap(row.findViewById(R.id.cloud_library_item_download));
            }
        }
        // The wait dialog going away is taken as the download finishing.
        waitFor(title + " in the playlist", () -> !waiting());
    }
}
