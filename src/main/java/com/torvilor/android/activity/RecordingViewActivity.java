/*
 * Shows one day's clips in a swipeable pager, starting at a requested clip. onCreate reads the
 * intent's extras, works out the day start (midnight today when it is missing) and calls loadDay.
 * loadDay takes the day from VuezoneModel or creates and caches it, then shows it at once or after
 * an HTTP fetch whose callback is moved to the UI thread. showRecordings builds the adapter and
 * keeps mRecordActionController pointed at the visible clip. Action-bar buttons go through that
 * controller, whose change callback rebuilds the pages when the visible clip has left the day, and
 * lifecycle hooks pause or release playback through the adapter.
 */
package com.torvilor.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RecordActionHandler;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.library.OnCloseClickListener;
import com.torvilor.android.library.RecordActionController;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecording;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.RecordActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.RecordingViewPager;
import tv.danmaku.ijk.media.widget.RecordingViewPagerAdapter;

/**
 * Plays the library's clips of one day, one page per clip, starting with the clip whose unique
 * id comes in "com.torvilor.android.RECORDING_UNIQUE_ID". The day is given by its start in
 * "com.torvilor.android.RECORDING_START_TIME"; without it (a push notification that opens the
 * library) today's clips are shown from the first one. The day's clips come from the library
 * cache, or are fetched when the day is not in sync.
 */
public class RecordingViewActivity extends RequestPermissionsCompatActivity implements IjkPlayerController.IjkPlayerControllerActionListener,
        OnCloseClickListener, RecordActionBar.OnActionButtonClickListener, RecordActionController.OnRecordingsChangedListener {

    private static final String TAG = RecordingViewActivity.class.getSimpleName();

    private RecordingViewPager mViewPager;
    private RecordingViewPagerAdapter mAdapter;
    /**
     * Follows the visible page, so an operation started from a page's action bar applies to that
     * page's clip.
     */
    private RecordActionController mRecordActionController;
    /**
     * Unique id of the clip to open first, taken from the intent extra.
     */
    private String mRecordingUniqueId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_view);

        mViewPager = (RecordingViewPager) findViewById(R.id.recording_view_pager);
        mRecordActionController = new RecordActionController(this);
        mRecordActionController.setSingleRecording(true);
        mRecordActionController.setOnRecordingsChangedListener(this);

        mRecordingUniqueId = getIntent().getStringExtra("com.torvilor.android.RECORDING_UNIQUE_ID");
        // -1 marks a missing extra; a real day start is a non-negative epoch time in milliseconds.
        long dayStart = getIntent().getLongExtra("com.torvilor.android.RECORDING_START_TIME", -1);
        if (dayStart == -1) {
            // Truncates now to local midnight in the default time zone: a launch at 14:35:12.400
            // gives 00:00:00.000 of the same day.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            dayStart = today.getTimeInMillis();
        }
        loadDay(dayStart);
    }

    /**
     * Shows the day's clips from the cache when the day is in sync, otherwise fetches them first.
     */
    private void loadDay(long dayStart) {
        // The day key used for the sync flag and the fetch. It is formatted in the default time
        // zone, like the midnight above, so both name the same day; Locale.US keeps the digits
        // ASCII.
        final String yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(dayStart));
        DayRecording dayRecording = VuezoneModel.getDayRecording(dayStart);
        if (dayRecording == null) {
            dayRecording = new DayRecording(DeviceUtils.getInstance().getDevices(CameraInfo.class), new Date(dayStart), yyyyMMdd);
            // Cached under dayStart, so a later load of the same day reuses this instance and its
            // clip list.
            VuezoneModel.cacheDayRecording(dayStart, dayRecording);
        }

        // A final copy, because the fetch callback's lambda cannot capture the reassigned local.
        final DayRecording _dayRecording = dayRecording;
        if (VuezoneModel.getLibrary().isDayInSync(yyyyMMdd)) {
            showRecordings(_dayRecording.getRecordingsList());
        } else {
            // The callback's thread is not fixed, and showRecordings touches views, so its work is
            // posted to the UI thread.
            HttpApi.getInstance().getDayRecordings(this, _dayRecording, yyyyMMdd, (success, timezoneOffset, nameZone) -> runOnUiThread(() -> {
                // The screen may have been closed while the fetch was running; nothing is then
                // shown.
                if (isFinishing()) {
                    return;
                }
                if (success) {
                    VuezoneModel.getLibrary().setDayInSync(yyyyMMdd, true);
                } else {
                    Log.e(TAG, "Failed to load the recordings of " + yyyyMMdd);
                }
                // Runs on failure too, with whatever list the day holds; an empty list closes the
                // screen.
                showRecordings(_dayRecording.getRecordingsList());
            }));
        }
    }

    private void showRecordings(ArrayList<DayRecordingItem> recordings) {
        // Nothing to page through, so the screen closes instead of showing an empty pager.
        if (recordings.isEmpty()) {
            finish();
            return;
        }

        // An id that matches no clip leaves the pager on the first page.
        int startPosition = 0;
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).getRecordingUniqueId().equals(mRecordingUniqueId)) {
                startPosition = i;
                break;
            }
        }

        // Each call, including a rebuild from onRecordsChanged, replaces the adapter with one
        // built from the given list.
        mAdapter = new RecordingViewPagerAdapter(this, recordings, mViewPager);
        mAdapter.setOnCloseClickListener(this);
        mAdapter.setOnActionButtonClickListener(this);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The old page is paused before the new one becomes active, so two clips never
                // play together.
                mAdapter.pausePlayback();
                mAdapter.setActivePageById(position);
                mRecordActionController.setSingleRecordingItem(mAdapter.getDayRecordingItem(position));
            }
        });
        // Jumps without animation. The active page and the controller's item are then set directly
        // instead of relying on the listener to run for the starting page.
        mViewPager.setCurrentItem(startPosition, false);
        mAdapter.setActivePageById(startPosition);
        mRecordActionController.setSingleRecordingItem(recordings.get(startPosition));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter is null until the first showRecordings, for example while the day's fetch is
        // still running.
        if (mAdapter != null) {
            mAdapter.pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            // Releases the player before the activity goes away.
            mAdapter.releaseCurrentVideo();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mAdapter != null) {
            // Pages lay out their players for the new orientation.
            mAdapter.callOnOrientationChangeForChilds(newConfig.orientation);
        }
    }

    @Override
    public void onCloseClicked() {
        finish();
    }

    @Override
    public void onActionButtonClicked(RecordActionHandler.Operation action) {
        mRecordActionController.initiateOperation(action);
    }

    /**
     * A deleted clip leaves the screen, so the pages are built again from the day's clips.
     */
    @Override
    public void onRecordsChanged(List<DayRecordingItem> recordings, boolean needsReLoad) {
        // Nothing is shown yet, or the current index no longer names a page.
        if (mAdapter == null || mViewPager.getCurrentItem() >= mAdapter.getCount()) {
            return;
        }
        DayRecordingItem current = mAdapter.getDayRecordingItem(mViewPager.getCurrentItem());
        DayRecording dayRecording = VuezoneModel.getDayRecording(current.getCurrentDate().getTime());
        // The current clip is still in the day, so the pages stay as they are. Otherwise it was
        // removed, for example by a delete, and its player is released before the pages are
        // rebuilt from the remaining clips.
        if (dayRecording != null && !dayRecording.getRecordingsList().contains(current)) {
            mAdapter.releaseCurrentVideo();
            showRecordings(dayRecording.getRecordingsList());
        }
    }

    @Override
    public void onFullscreenRequest(boolean goingFullscreen, String streamId) {
        // The pages and the window both switch mode, then the pages are given the current
        // orientation so they lay out for it.
        mAdapter.setFullscreen(goingFullscreen);
        setFullscreen(goingFullscreen);
        mAdapter.callOnOrientationChangeForChilds(getResources().getConfiguration().orientation);
    }

    @Override
    public void onPTTRequest(boolean enabled, String deviceId) {
    }

    @Override
    public void onVideoSizeChanged(String streamId, int width, int height) {
    }
}
