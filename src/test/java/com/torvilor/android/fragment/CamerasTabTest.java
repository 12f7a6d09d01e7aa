package com.torvilor.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.recordings.DayRecording;
import com.torvilor.android.utils.DateTimeUtils;
import com.torvilor.android.testing.CloudTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.CombinedZoomVideoView;
import tv.danmaku.ijk.media.widget.VideoViewLayout;
import com.torvilor.android.stream.base.BasePlayerSession;

/** The main screen's Cameras tab: its device tiles and their live state. */
public class CamerasTabTest extends CloudTestBase {

    static final String CAMERA = "4R02CA0000001";

    /** The first view of the class in the tree. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The camera's tile on the Cameras tab. */
    static VideoViewLayout tile(View view, String deviceId) {
        if (view instanceof VideoViewLayout && deviceId.equals(((VideoViewLayout) view).getCameraInfo().getDeviceId())) {
            return (VideoViewLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoViewLayout found = tile(((ViewGroup) view).getChildAt(i), deviceId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theTabShowsEachDeviceAndACamerasStateFromTheEventStream() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        assertTrue(shownTexts(main).toString(), shownTexts(main).containsAll(Arrays.asList("Front Yard", "Back Door", "Cabin",
                "Doorbell", "Hall Chime", "Porch Light", main.getString(R.string.settings_acc_tittle_manage_base_station))));
        VideoViewLayout tile = tile(main.getWindow().getDecorView(), CAMERA);
        ImageView battery = tile.findViewById(R.id.ivPower);
        waitFor("battery on the tile", battery::isShown);
        assertEquals(87, battery.getDrawable().getLevel());

        cloud.changeCamera(CAMERA, new JSONObject().put("batteryLevel", 15));
        waitFor("new battery level", () -> battery.getDrawable().getLevel() == 15);
        cloud.changeCamera(CAMERA, new JSONObject().put("connectionState", "unavailable"));
        String offline = main.getString(R.string.camera_state_device_offline_no_internet_header);
        waitFor("camera offline on its tile", () -> String.join("|", shownTexts(main)).contains(offline));
    }

    /** Taps the tile's play button and waits until the player plays the stream that startStream gave. */
    static IjkPlayerSession play(VideoViewLayout tile) throws Exception {
        ((View) tile.findViewById(R.id.button_play_live_imageview).getParent()).performClick();
        waitFor("stream playing", () -> tile.getController().getSession() instanceof IjkPlayerSession
                && tile.getController().getSession().getState() == BasePlayerSession.State.PLAYING);
        return (IjkPlayerSession) tile.getController().getSession();
    }

    @Test
    public void aTappedTilePlaysItsStreamFullScreenAndBackAndZooms() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        VideoViewLayout tile = tile(main.getWindow().getDecorView(), CAMERA);
        IjkPlayerSession session = play(tile);
        assertTrue(session.getDataSource(), session.getDataSource().endsWith("/stream/" + CAMERA + ".m3u8"));

        tile.findViewById(R.id.player_header_bar_imageview_fullscreen).performClick();
        waitFor("full screen", () -> tile.getHeight() == main.findViewById(R.id.scrollview_cameras).getHeight()
                && !shownTexts(main).contains("Back Door"));
        CombinedZoomVideoView video = find(tile, CombinedZoomVideoView.class);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, action, 100, 100, 0));
        }
        assertTrue(shownTexts(main).contains("2.00x"));
        main.onBackPressed();
        waitFor("back in the grid", () -> shownTexts(main).contains("Back Door"));
    }

    @Test
    public void theLiveViewsButtonsTakeASnapshotAndRecordAClipIntoTodaysLibrary() throws Exception {
        MainScreenActivity main = signInToMainScreen();
        VideoViewLayout tile = tile(main.getWindow().getDecorView(), CAMERA);
        play(tile);
        View snapshot = tile.findViewById(R.id.bottom_bar_imageview_snapshot);
        snapshot.performClick();
        waitFor("snapshot taken", snapshot::isEnabled);
        View record = tile.findViewById(R.id.bottom_bar_imageview_record);
        record.performClick();
        waitFor("recording", () -> record.isEnabled() && tile.getController().isRecordingInProgress());
        record.performClick();
        waitFor("recording stopped", () -> record.isEnabled() && !tile.getController().isRecordingInProgress());

        CameraInfo camera = tile.getCameraInfo();
        String today = DateTimeUtils.getFormattedDate(System.currentTimeMillis(), camera.getActualTimeZone());
        DayRecording day = new DayRecording(Collections.emptySet(), new Date(), today);
        Boolean[] loaded = new Boolean[1];
        HttpApi.getInstance().getDayRecordings(main, day, today, (success, code, message) -> loaded[0] = success);
        waitFor("today's recordings", () -> loaded[0] != null);
        List<String> reasons = new ArrayList<>();
        day.getRecordingsList().forEach(recording -> reasons.add(recording.getReason()));
        assertEquals(Arrays.asList("record", "snapshot"), reasons);
    }
}
