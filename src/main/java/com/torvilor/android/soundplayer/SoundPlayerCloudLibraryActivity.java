/*
 * Shows the catalogue of cloud sounds for one base station, lets the user preview them through a
 * local MediaPlayer, and lets the user add them to the base station's playlist. Category chips
 * narrow the list. onResume downloads the catalogue through fetchSounds into mSounds. Every later
 * change (filter toggle, playback state, playlist edit, audioPlayback notification) goes through
 * refresh, which rebuilds mSoundsList from mSounds via mFilter, redraws both adapters and
 * recomputes free storage. Downloads are checked against that free storage, added to the
 * SoundPlayerController, then pushed to the base station, and rolled back if the push fails.
 */
package com.torvilor.android.soundplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.ThreeActionBarActivity;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.widget.ArloTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BBC Cloud Library activity.
 */
public class SoundPlayerCloudLibraryActivity extends ThreeActionBarActivity
        implements IActionClick, INotificationListener, AdapterView.OnItemClickListener, View.OnClickListener,
        SoundPlayerCloudLibraryAdapter.OnCloudLibrarySoundActionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        SoundPlayerCloudLibraryFilterAdapter.OnFilterOptionClickListener {

    private static final String TAG = SoundPlayerCloudLibraryActivity.class.getSimpleName();

    /**
     * Playlist held by the base station; it supplies the bytes already used, and downloaded tracks
     * are added to it or removed from it.
     */
    private SoundPlayerController mController;

    /**
     * Every fetched sound, keyed by track id; a repeated id in the response overwrites the earlier
     * entry. Play and download clicks look sounds up here.
     */
    private HashMap<String, CloudSound> mSounds = new HashMap<>();
    /**
     * Filtered subset shown by mAdapter; the adapter holds this same list, so it is cleared and
     * refilled in place rather than replaced.
     */
    private ArrayList<CloudSound> mSoundsList = new ArrayList<>();
    /**
     * Distinct non-null categories in order of first appearance in the response; the filter
     * adapter reads this list directly.
     */
    private ArrayList<String> mSoundCategoryList = new ArrayList<>();

    /**
     * Pending catalogue request, non-null only while it runs; onPause cancels it.
     */
    private AsyncTask mSoundsTask;

    private BaseStation mBaseStation;
    private DeviceCapabilities mCapabilities;

    private ListView mListView;
    private SoundPlayerCloudLibraryAdapter mAdapter;

    private View mProgressBar;
    private NestedScrollView mScrollView;

    private RecyclerView mFilterRecyclerView;
    private SoundPlayerCloudLibraryFilterAdapter mFilterAdapter;
    private SoundPlayerCloudLibraryFilter mFilter = new SoundPlayerCloudLibraryFilter();

    private ArloTextView mStorageText;

    /**
     * Preview player created once per activity and released in onDestroy.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Track id currently loaded into mMediaPlayer; empty when nothing is loaded.
     */
    private String mPlayingTrackId = "";

    /**
     * Free playlist bytes, set by refresh; while it is still -1, any sound with a non-negative
     * size counts as not fitting.
     */
    private float mAvailableStorage = -1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base station id is required; without it, or without a matching station that has a
        // controller, the activity closes immediately.
        String basestationId = getIntent().getStringExtra("com.torvilor.android.BASESTATION");
        if (basestationId != null) {
            mBaseStation = DeviceUtils.getInstance().getBaseStation(basestationId);

            if (mBaseStation == null || mBaseStation.getSoundPlayerController() == null) {
                finish();
                return;
            }

            mCapabilities = mBaseStation.getDeviceCapabilities();

            // get the controller
            mController = mBaseStation.getSoundPlayerController();

            // The resource id 0 is not used for rows, because the adapter inflates its own row
            // layout in getView.
            mAdapter = new SoundPlayerCloudLibraryAdapter(this, 0, mSoundsList);
            mAdapter.setSoundPlayerController(mController);
            mAdapter.setActionListener(this);

            mListView = (ListView)findViewById(R.id.settings_list);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);

            mProgressBar = findViewById(R.id.progress_bar);

            // Playback is asynchronous: prepareAsync in onCloudLibrarySoundPlayClicked leads to
            // onPrepared, which starts playback, and the end of a track leads to onCompletion.
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);

            mScrollView = (NestedScrollView)findViewById(R.id.settings_scrollview);

            mFilterRecyclerView = (RecyclerView)findViewById(R.id.cloud_library_filter_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            mFilterRecyclerView.setLayoutManager(layoutManager);

            // The filter adapter receives this same instance, so options toggled in
            // onFilterOptionClick show in the chip colors on the next refresh.
            mFilter = new SoundPlayerCloudLibraryFilter();
            mFilterAdapter = new SoundPlayerCloudLibraryFilterAdapter(this, mSoundCategoryList, mFilter);
            mFilterRecyclerView.setAdapter(mFilterAdapter);
            mFilterAdapter.setOnFilterOptionClickListener(this);

            mStorageText = (ArloTextView)findViewById(R.id.sound_player_settings_storage_text);
            mStorageText.setTypeface(AppTypeface.BOLD);

            // mSounds is still empty here, so this only clears the list and shows storage figures;
            // the sounds arrive from fetchSounds in onResume.
            refresh();
        }
        else {
            finish();
        }
    }

    @Override
    public String[] getActionBarTexts() {
        String[] actionBarTexts = new String[3];
        actionBarTexts[0] = getString(R.string.activity_back);
        actionBarTexts[1] = getString(R.string.bbc_player_playlist_title_arlo_baby_nursery_sounds);

        return actionBarTexts;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.sound_player_cloud_library_settings;
    }

    /**
     * Fetches the cloud library sounds.
     */
    private void fetchSounds() {

        // The list stays hidden behind the progress bar until the response callback runs, whether
        // the request succeeded or not.
        mProgressBar.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);

        IAsyncResponseProcessor responseProcessor = new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean bSuccess, int status, String response) {
                if (bSuccess) {
                    try {
                        JSONObject resObj = new JSONObject(response);
                        // A response without musicFiles, or with malformed JSON, leaves mSounds as
                        // it was; if it is still empty, the next onResume fetches again.
                        if (resObj.has("musicFiles")) {
                            JSONArray soundsArr = resObj.getJSONArray("musicFiles");
                            for (int i = 0; i < soundsArr.length(); i++) {
                                JSONObject soundObj = soundsArr.getJSONObject(i);
                                CloudSound sound = new CloudSound(soundObj);
                                mSounds.put(sound.getId(), sound);
                                // Sounds without a category still get listed but add no chip, and
                                // while any filter option is selected they never pass the filter.
                                if (sound.getCategory() != null && !mSoundCategoryList.contains(sound.getCategory())) {
                                    mSoundCategoryList.add(sound.getCategory());
                                }
                            }

                            mSoundsList.clear();
                            mSoundsList.addAll(mSounds.values());
                            // refresh rebuilds mSoundsList through the current filter and updates
                            // the storage text.
                            refresh();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared here so onPause does not cancel a request that has already completed.
                mSoundsTask = null;
                mProgressBar.setVisibility(View.GONE);
                mScrollView.setVisibility(View.VISIBLE);
            }
        };

        mSoundsTask = HttpApi.getInstance().getCloudLibrarySounds(responseProcessor);
    }

    /**
     * Called from HTTP callbacks as well as UI events; the list rebuild runs on the calling
     * thread, while the adapter notifications and storage text are posted through runOnUiThread.
     */
    private void refresh() {
        mSoundsList.clear();

        for (CloudSound sound : mSounds.values()) {
            if (mFilter.check(sound)) {
                mSoundsList.add(sound);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mFilterAdapter.notifyDataSetChanged();

                // refresh available storage
                float storageSize = 0.0f;
                // A missing capability or storage size counts as zero total storage, which leaves
                // free storage at zero or below.
                if (mCapabilities != null && mCapabilities.getAudioPlayback() != null && mCapabilities.getAudioPlayback().getStorageSize() != null) {
                    storageSize = (float)(mCapabilities.getAudioPlayback().getStorageSize().longValue());
                }

                // Example: 104857600 bytes total and 62914560 bytes in the playlist leave 41943040
                // bytes, shown as 40.0 of 100.0 MB; this String.format uses the default locale, so
                // the decimal separator can vary.
                mAvailableStorage = storageSize - mController.getPlaylistBytes();
                float availableStorageMb = mAvailableStorage / (1024 * 1024);
                float totalStorageMb = storageSize / (1024 * 1024);
                mStorageText.setText(getString(R.string.bbc_player_playlist_subtitle_available_storage, String.format("%.1f", availableStorageMb), String.format("%.1f", totalStorageMb)));
            }
        });
    }

    @Override
    public void onTextCmdClick(String tag) {
        if (tag.equalsIgnoreCase(getString(R.string.activity_back))) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The catalogue is fetched only while nothing has been loaded; after that, returning to
        // the screen only re-filters and recomputes storage, picking up playlist changes made
        // elsewhere.
        if (mSounds.isEmpty()) {
            fetchSounds();
        }
        else {
            // update list
            refresh();
        }

        // The check keeps the listener from being registered twice.
        if (!SseUtils.isSSEListenerAdded(this)) {
            SseUtils.addSSEListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A cancelled request leaves mSounds unchanged; if it is still empty, onResume fetches
        // again.
        if (mSoundsTask != null) {
            mSoundsTask.cancel(true);
            mSoundsTask = null;
        }

        // Only a playing track is stopped and forgotten; a paused track keeps its id and resumes
        // with start on the next click on it.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mPlayingTrackId = "";
        }

        // Every row's icon reverts to play on the next redraw.
        mAdapter.setPlaying(false);

        SseUtils.removeSSEListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mMediaPlayer.release();
    }

    @Override
    public void onNotification(IBSNotification notification) {
        // only do something if notification was sent from here
        if (notification.getGatewayDevice() == null || (mBaseStation != null && notification.getGatewayDevice().getDeviceId().equals(mBaseStation.getDeviceId()))) {


            // Reached only for notifications without a gateway device or from this base station; a
            // base station that is no longer online closes the screen, and an audioPlayback change
            // recomputes the playlist-dependent parts.
            if (notification.getResourceType() != null) {
                switch (notification.getResourceType()) {
                    case basestation: {
                            if (mBaseStation.getConnectivityStatus() != GatewayArloSmartDevice.ConnectivityStatus.online) {
                                finish();
                            }

                        break;
                    }
                    case audioPlayback: {
                        refresh();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // nothing needs to happen here
    }

    @Override
    public void onCloudLibrarySoundPlayClicked(String trackId) {
        // Clicking the loaded track toggles between pause and start without reloading it; start
        // after completion replays it from the beginning.
        if (trackId.equals(mPlayingTrackId)) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mAdapter.setPlaying(false);
            }
            else {
                mMediaPlayer.start();
                mAdapter.setPlaying(true);
            }
        }
        else {
            try {
                mMediaPlayer.stop();
            }
            catch (IllegalStateException e) {
                // Ignore this exception in the case of the player not being prepared.
            }
            // reset returns the player to the idle state, which setDataSource requires before
            // loading the new track.
            mMediaPlayer.reset();
            mPlayingTrackId = trackId;
            // The row shows the pause icon right away, before preparation finishes and onPrepared
            // starts playback.
            mAdapter.setPlaying(true);
            mAdapter.setPlayingTrackId(trackId);
            try {
                // The track is streamed from the sound's presigned URL; an IOException clears the
                // loaded id, so the next click loads it from scratch.
                mMediaPlayer.setDataSource(mSounds.get(mPlayingTrackId).getPresignedUrl());
                mMediaPlayer.prepareAsync();
            }
            catch (IOException e) {
                e.printStackTrace();
                mPlayingTrackId = "";
                mAdapter.setPlaying(false);
            }
        }

        // Redraws the rows so the play icon and highlighted title follow the new state.
        refresh();
    }

    @Override
    public void onCloudLibrarySoundDownloadClicked(String trackId) {
        final CloudSound sound = mSounds.get(trackId);

        // Example: with 41943040 bytes free, a 5242880-byte sound is added, while a 52428800-byte
        // one opens the storage dialog instead.
        if (sound.getSize() > mAvailableStorage) {
            // not enough space
            showNotEnoughStorageDialog();
        }
        else {
            Sound newSound = new Sound(sound);
            // The controller is updated first, so the whole playlist including the new sound is
            // sent; on failure the sound is removed again so local state matches the base station.
            mController.addSound(newSound);

            AppSingleton.getInstance().startWaitDialog(this);
            // The wait dialog stays up until the response arrives, on success or failure.
            HttpApi.getInstance().setAudioPlaybackPlaylist(mBaseStation, mController.getPlaylistJSONArray(), new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bSuccess, int status, String response) {
                    if (!bSuccess) {
                        Log.d(TAG, "playlist change failed: " + response);
                        mController.removeSound(trackId);
                    }
                    AppSingleton.getInstance().stopWaitDialog();
                    refresh();
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once prepareAsync completes; plays the newly loaded track.
        mMediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // mPlayingTrackId stays set, so the title stays highlighted and the next click on it
        // replays the track.
        mAdapter.setPlaying(false);
        refresh();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Media player error: " + what + "/" + extra);
        // Returning false makes MediaPlayer call onCompletion, which resets the play icon.
        return false;
    }

    @Override
    public void onFilterOptionClick(String filterOption) {
        // Each click toggles one category; with no category selected, every sound passes the
        // filter.
        if (mFilter.hasFilterOption(filterOption)) {
            mFilter.removeFilterOption(filterOption);
        }
        else {
            mFilter.addFilterOption(filterOption);
        }

        refresh();
    }

    private void showNotEnoughStorageDialog() {
        final SoundPlayerCloudLibraryActivity that = this;
        // The confirm button opens the playlist settings for the same base station in removal-only
        // mode, where space can be freed.
        Alert alert = new Alert(this, Alert.ALERT_TYPE.CONFIRM);
        alert.setPositiveButtonText(getString(R.string.bbc_player_playlist_add_record_own_out_of_storage_dialog_button_take_me_to_storage));
        alert.show(getString(R.string.bbc_player_playlist_add_record_own_out_of_storage_dialog_title), getString(R.string.bbc_player_playlist_add_record_own_out_of_storage_dialog_info), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            Intent moveToPlaylistIntent = new Intent(that, SoundPlayerPlaylistSettingsActivity.class);
            moveToPlaylistIntent.putExtra("com.torvilor.android.BASESTATION", that.mBaseStation.getDeviceId());
            moveToPlaylistIntent.putExtra("com.torvilor.android.BUNDLE_IS_REMOVAL_ONLY", true);
            that.startActivity(moveToPlaylistIntent);
        }, null);
    }
}
