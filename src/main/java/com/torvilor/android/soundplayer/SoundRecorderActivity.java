/*
 * Records a sound with the phone microphone, plays it back, and after the user names it, uploads
 * it and appends it to a base station's playlist. SoundRecorderController holds the recording and
 * playback state: the buttons call into it, and it reports state changes, remaining time and
 * playback progress back through the listener methods. updateControls redraws every control for
 * the current state. Free space is the station's reported storage size minus its current playlist
 * bytes, and it is recomputed before controls and timers are refreshed. Saving runs as a chain of
 * callbacks: normalize, hash, fetch URLs, upload, read the duration, add to the playlist, send the
 * playlist. Any failure in that chain shows a retry dialog, and mAsyncTask and isPaused tie the
 * network steps to the activity lifecycle.
 */
package com.torvilor.android.soundplayer;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.MD5Utils;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.InputDialog;
import com.torvilor.android.widget.InputDialogCallback;
import com.torvilor.android.widget.PixelUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

/**
 * SoundRecorderActivity class
 * <p>
 * Use this activity in order to create a new sound by recording, upload that sound and then add it to the
 * current playlist of the base station.
 */
public class SoundRecorderActivity extends RequestPermissionsCompatActivity implements View.OnClickListener, IActionClick,
        OnRecorderControllerStateChangedListener, RecordingTimerCallback, OnSoundPlaybackEventListener {

    static final String TAG = SoundRecorderActivity.class.getSimpleName();

    /**
     * Found from the device id passed in the intent. If neither it nor its sound player controller
     * is found, onCreate finishes at once, so the rest of the class uses both without null checks.
     */
    private BaseStation mBaseStation;
    SoundPlayerController mSoundPlayerController;
    private LinearLayout mRootContainer;
    private RelativeLayout mInfoContainer;
    private LinearLayout mButtonsContainer;
    private ArloTextView mAccessMicroTextView;
    private ArloTextView mTimerTextView;
    private ArloTextView mTimerRemainingTextView;
    private View mRecordingStatusContainer;
    private View mRecordingStatusCircleIndicator;
    private ArloTextView mRecordingStatusTextView;
    private ArloTextView mSmallButton;
    private ImageView mLargeButton;
    private ArloButton mTryAgainButton;
    private SeekBar mPlaybackSeekbar;

    /**
     * Starts true and is false only between onResume and onPause. The playlist-update callback
     * reads it, so a result that arrives while the screen is paused neither closes the activity
     * nor changes the wait dialog.
     */
    boolean isPaused = true;

    /**
     * Owns the state (ready, recording, paused, finished, playing, playingPaused) that picks every
     * button action and every redraw. It stays null when onCreate returns early, which is why
     * onStop and onDestroy test it.
     */
    private SoundRecorderController mController;
    /**
     * Seconds recorded so far, derived in onRecordingTimeRemainingChanged. The stop button needs
     * at least 1, and the try-again button puts it back to 0.
     */
    private int mSecondsFromStartRecording = 0;
    /**
     * Holds only the upload-URL request or the file upload that is in flight, so onPause can
     * cancel it. Each of those callbacks clears it when it finishes. The playlist update is not
     * stored here.
     */
    AsyncTask mAsyncTask;
    /**
     * Set once the file is uploaded and its Sound is built. While it is set, saving again skips
     * normalizing and uploading and only renames and re-registers the sound. It is cleared when
     * the playlist update succeeds.
     */
    Sound mUploadedSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sound_recorder_activity);

        // The extra carries a device id string, which is looked up to get the station and, through
        // it, the sound player controller.
        if (getIntent().hasExtra("com.torvilor.android.BASESTATION")) {
            String deviceId = getIntent().getStringExtra("com.torvilor.android.BASESTATION");
            mBaseStation = DeviceUtils.getInstance().getBaseStation(deviceId);

            mSoundPlayerController = mBaseStation != null ? mBaseStation.getSoundPlayerController() : null;
        }

        // A missing station or controller ends the activity before any view or controller is set
        // up. That leaves mController null for the later lifecycle calls.
        if (mBaseStation == null || mSoundPlayerController == null) {
            Log.d(TAG, "Basestation or SoundPlayerController is null");
            finish();
            return;
        }

        // The screen draws its own top bar with ThreeActionsBar below, so the support action bar
        // is hidden when there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        ThreeActionsBar threeActionsBar = new ThreeActionsBar();
        // The bar shows a back command and a title, with no third command. Taps come back through
        // onTextCmdClick, which matches them by label.
        threeActionsBar.setup(
                findViewById(R.id.sound_recorder_bar),
                new String[]{
                        getString(R.string.activity_back),
                        getString(R.string.bbc_player_playlist_add_sound_from_recording_title_sound_recorder),
                        null
                },
                null,
                this);

        mRootContainer = (LinearLayout) findViewById(R.id.sound_recorder_root_container);
        mInfoContainer = (RelativeLayout) findViewById(R.id.sound_recorder_info_container);
        mButtonsContainer = (LinearLayout) findViewById(R.id.sound_recorder_buttons_container);

        // Applies the container weights for the current orientation; onConfigurationChanged does
        // it again after a rotation.
        setupContainersOrientation();

        mAccessMicroTextView = (ArloTextView) findViewById(R.id.sound_recorder_label_access_micro);
        // The message resource is parsed as HTML. updateControls shows it only while the
        // microphone permission is missing.
        mAccessMicroTextView.setText(Html.fromHtml(getString(R.string.bbc_player_playlist_add_sound_from_recording_error_mobile_mic_disabled)));
        mAccessMicroTextView.setOnClickListener(this);

        mTimerTextView = (ArloTextView) findViewById(R.id.sound_recorder_textview_timer);
        mTimerRemainingTextView = (ArloTextView) findViewById(R.id.sound_recorder_textview_timer_remaining);
        mRecordingStatusTextView = (ArloTextView) findViewById(R.id.sound_recorder_textview_recording_status);
        mRecordingStatusTextView.setTypeface(AppTypeface.BOLD);

        mRecordingStatusContainer = findViewById(R.id.sound_recorder_recording_status_container);
        // Hidden until a recording starts; updateControls shows it for the recording, paused and
        // finished states.
        mRecordingStatusContainer.setVisibility(View.GONE);

        mRecordingStatusCircleIndicator = findViewById(R.id.sound_recorder_red_circle_recording);

        mSmallButton = (ArloTextView) findViewById(R.id.sound_recorder_button_small);
        // Starts disabled; updateControls enables it once there is permission and free space.
        mSmallButton.setEnabled(false);
        mSmallButton.setTypeface(AppTypeface.BOLD);
        mSmallButton.setOnClickListener(this);

        mLargeButton = (ImageView) findViewById(R.id.sound_recorder_button_large);
        mLargeButton.setOnClickListener(this);

        mTryAgainButton = (ArloButton) findViewById(R.id.sound_recorder_button_try_again);
        mTryAgainButton.setOnClickListener(this);
        // Shown only after a recording has ended, in the finished and playback states.
        mTryAgainButton.setVisibility(View.GONE);

        mPlaybackSeekbar = (SeekBar) findViewById(R.id.sound_recorder_playback_seekbar);

        DeviceCapabilities deviceCapabilities = mBaseStation.getDeviceCapabilities();
        // Starts at 0, so when the station reports no storage size, subtracting the playlist gives
        // zero or a negative number of free bytes.
        long freeBytes = 0;
        if (deviceCapabilities != null && deviceCapabilities.getAudioPlayback() != null && deviceCapabilities.getAudioPlayback().getStorageSize() != null) {
            // Required information
            freeBytes = deviceCapabilities.getAudioPlayback().getStorageSize();
        }
        // Example: 10,000,000 bytes of storage and a 4,000,000-byte playlist leave 6,000,000 bytes
        // for the new recording. updateControls and resetTimers repeat this calculation so a
        // changed playlist is picked up.
        freeBytes -= mSoundPlayerController.getPlaylistBytes();

        // The controller gets the free-byte count here and again through setFreeBytes before
        // getMaxRecordingSeconds is read. The three listeners send state, remaining time and
        // playback progress back to this activity.
        mController = new SoundRecorderController(this, freeBytes);
        mController.setOnStateChangedListener(this);
        mController.setRecordingTimerCallback(this);
        mController.setOnSoundPlaybackEventListener(this);

        mPlaybackSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs for user drags and also for the setProgress calls in onSoundProgressChanged, so
            // the mm:ss timer follows normal playback as well as dragging.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //adjust timer every time the user moves left or rights the seekbar
                updateTimerForPlayback(seekBar.getProgress());
            }

            // Playback stays paused for the whole drag, so the sound does not move on while the
            // user is choosing a position.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //pause playing record while user is moving the seekbar
                mController.pausePlayRecording();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //after moving the seekbar releases it and place the seekbar to a new position in the music
                //resume playing record
                mController.seekPlayRecording(seekBar.getProgress());
                // Runs only after the seek above, so playback continues from where the thumb was
                // released. It starts even if playback was paused before the drag.
                mController.startPlayRecording();
            }
        });

        //Empty timers
        resetTimers();

        // First drawing of the controls for the controller's initial state and the current
        // permission.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen stops an ongoing recording, which ends it. A playback is only paused,
        // so it can be resumed later. The other states are left as they are.
        if (mController != null) {
            if (mController.getCurrentState() == SoundRecorderController.STATE.recording) {
                stopRecording();
            } else if (mController.getCurrentState() == SoundRecorderController.STATE.playing) {
                pausePlayRecording();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sound_recorder_button_large:
                // The large button works only with the microphone permission. The action redraws
                // the controls first, so a newly granted permission enables the buttons, and then
                // runs the action for the current state.
                checkPermissionsAndRun(
                        getString(R.string.bbc_player_playlist_add_sound_from_recording_dialog_title_access_mic),
                        () -> {
                            updateControls();
                            onLargeButtonPressed();
                        },
                        null,
                        Manifest.permission.RECORD_AUDIO);
                break;
            case R.id.sound_recorder_button_small:
                onSmallButtonPressed();
                break;
            case R.id.sound_recorder_button_try_again:
                // Discards the recording by resetting the controller. It also clears the seconds
                // counter and the timer texts, so the stop rule and the remaining time start over.
                mController.reset();
                mSecondsFromStartRecording = 0;
                resetTimers();
                break;
        }
    }

    private void onLargeButtonPressed() {
        // Maps the state to the next action, so one button records, pauses, resumes and plays
        // back. For example, in finished it starts playback, and in playingPaused it resumes it.
        switch (mController.getCurrentState()) {
            case ready:
                startRecording();
                break;
            case recording:
                pauseRecording();
                break;
            case paused:
                resumeRecording();
                break;
            case finished:
                startPlayRecording();
                break;
            case playing:
                pausePlayRecording();
                break;
            case playingPaused:
                resumePlayRecording();
                break;
        }
    }

    /**
     * These wrappers and the ones below do not redraw anything. Redrawing happens in
     * updateControls, which onRecorderControllerStateChanged calls.
     */
    private void startPlayRecording() {
        mController.startPlayRecording();
    }

    private void stopPlayRecording() {
        mController.stopPlayRecording();
    }

    private void pausePlayRecording() {
        mController.pausePlayRecording();
    }

    private void resumePlayRecording() {
        mController.resumePlayRecording();
    }

    private void startRecording() {
        mController.startRecording();
    }

    private void pauseRecording() {
        mController.pauseRecording();
    }

    private void resumeRecording() {
        mController.resumeRecording();
    }

    /**
     * Redraws the controls from three inputs, checked in order: microphone permission, free space,
     * and then the controller state. Each state branch sets the large icon, the small button, the
     * status line, the seekbar and the try-again button.
     */
    private void updateControls() {

        if (isPermissionsGranted(Manifest.permission.RECORD_AUDIO)) {

            DeviceCapabilities deviceCapabilities = mBaseStation.getDeviceCapabilities();
            long freeBytes = 0;
            if (deviceCapabilities != null && deviceCapabilities.getAudioPlayback() != null && deviceCapabilities.getAudioPlayback().getStorageSize() != null) {
                // Required information
                freeBytes = deviceCapabilities.getAudioPlayback().getStorageSize();
            }
            freeBytes -= mSoundPlayerController.getPlaylistBytes();

            // Free space goes to the controller before getMaxRecordingSeconds is read, so the
            // check below reflects the current playlist size.
            mController.setFreeBytes(freeBytes);

            int remainingSeconds = mController.getMaxRecordingSeconds();

            // Less than one second of recording fits, so both buttons are disabled. The way out is
            // the storage dialog, shown from onResume or when the remaining time reaches zero.
            if (remainingSeconds < 1) {
                //Not enough space!!!
                mSmallButton.setEnabled(false);
                mLargeButton.setEnabled(false);
                mAccessMicroTextView.setVisibility(View.GONE);
                mTryAgainButton.setVisibility(View.GONE);
            } else {
                mSmallButton.setEnabled(true);
                mLargeButton.setEnabled(true);
                mAccessMicroTextView.setVisibility(View.GONE);

                // Reset the large button in case it was styled as the play button
                mLargeButton.setPadding(0, 0, 0, 0);
                mLargeButton.setBackgroundResource(0);

                switch (mController.getCurrentState()) {
                    case ready:
                        mLargeButton.setImageResource(R.drawable.sound_recorder_button_record_selector);
                        mSmallButton.setText("");
                        mSmallButton.setBackgroundResource(R.drawable.sound_recorder_button_stop_selector);
                        // Nothing has been recorded yet, so stop stays disabled no matter what the
                        // seconds counter holds.
                        mSmallButton.setEnabled(false);

                        mRecordingStatusContainer.setVisibility(View.GONE);

                        mPlaybackSeekbar.setVisibility(View.GONE);
                        mTryAgainButton.setVisibility(View.GONE);

                        // Only when the recording is ready the remaining timer change
                        String timeRemaining = getTimeRemainingString(mController.getMaxRecordingSeconds());
                        mTimerRemainingTextView.setText(timeRemaining);

                        break;
                    case recording:
                        mLargeButton.setImageResource(R.drawable.sound_recorder_button_pause_selector);
                        mSmallButton.setText("");
                        mSmallButton.setBackgroundResource(R.drawable.sound_recorder_button_stop_selector);
                        // Stopping needs at least one recorded second: at 0 seconds the button
                        // stays disabled, and at 1 it becomes enabled.
                        mSmallButton.setEnabled(mSecondsFromStartRecording >= 1);

                        mRecordingStatusCircleIndicator.setVisibility(View.VISIBLE);
                        mRecordingStatusTextView.setText(getString(R.string.bbc_player_playlist_add_sound_from_recording_status_label_rec));
                        mRecordingStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.arlo_alert_red));
                        mRecordingStatusContainer.setVisibility(View.VISIBLE);

                        mPlaybackSeekbar.setVisibility(View.GONE);
                        mTryAgainButton.setVisibility(View.GONE);

                        break;
                    case paused:
                        // The record icon comes back while paused, because pressing the large
                        // button now resumes recording.
                        mLargeButton.setImageResource(R.drawable.sound_recorder_button_record_selector);
                        mSmallButton.setText("");
                        mSmallButton.setBackgroundResource(R.drawable.sound_recorder_button_stop_selector);
                        mSmallButton.setEnabled(mSecondsFromStartRecording >= 1);

                        mRecordingStatusCircleIndicator.setVisibility(View.GONE);
                        mRecordingStatusTextView.setText(getString(R.string.bbc_player_playlist_add_sound_from_recording_status_label_paused));
                        mRecordingStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.arlo_alert_red));
                        mRecordingStatusContainer.setVisibility(View.VISIBLE);

                        mPlaybackSeekbar.setVisibility(View.GONE);
                        mTryAgainButton.setVisibility(View.GONE);

                        break;
                    case finished:
                        // Turn the large button into a play button with button style
                        mLargeButton.setBackgroundResource(R.drawable.bbc_widget_button_background_selector);
                        mLargeButton.setImageResource(R.drawable.ic_play_triangle_green);
                        // 35 dp is converted to pixels for this screen's density and set on all
                        // four sides, so the play triangle sits inside the button background.
                        int padding = PixelUtil.dpToPx(this, 35);
                        mLargeButton.setPadding(padding, padding, padding, padding);

                        // From finished onward, the small button becomes Save instead of stop, and
                        // onSmallButtonPressed opens the name dialog for these states.
                        mSmallButton.setText(getString(R.string.activity_save));
                        mSmallButton.setBackgroundResource(R.drawable.sound_recorder_button_save_selector);
                        mSmallButton.setEnabled(true);

                        mRecordingStatusCircleIndicator.setVisibility(View.GONE);
                        mRecordingStatusTextView.setText(getString(R.string.bbc_player_playlist_add_sound_from_recording_status_label_recording_ended));
                        mRecordingStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.arlo_green));
                        mRecordingStatusContainer.setVisibility(View.VISIBLE);

                        mPlaybackSeekbar.setVisibility(View.GONE);
                        mTryAgainButton.setVisibility(View.VISIBLE);

                        break;
                    case playing:
                        mLargeButton.setImageResource(R.drawable.sound_recorder_button_pause_selector);
                        mSmallButton.setText(getString(R.string.activity_save));
                        mSmallButton.setBackgroundResource(R.drawable.sound_recorder_button_save_selector);
                        mSmallButton.setEnabled(true);

                        mRecordingStatusContainer.setVisibility(View.GONE);

                        // The seekbar is shown only in the two playback states;
                        // onSoundProgressChanged sets its range.
                        mPlaybackSeekbar.setVisibility(View.VISIBLE);
                        mTryAgainButton.setVisibility(View.VISIBLE);

                        break;
                    case playingPaused:
                        mLargeButton.setImageResource(R.drawable.sound_recorder_button_play_selector);
                        mSmallButton.setText(getString(R.string.activity_save));
                        mSmallButton.setBackgroundResource(R.drawable.sound_recorder_button_save_selector);
                        mSmallButton.setEnabled(true);

                        mRecordingStatusContainer.setVisibility(View.GONE);

                        mPlaybackSeekbar.setVisibility(View.VISIBLE);
                        mTryAgainButton.setVisibility(View.VISIBLE);

                        break;
                }
            }
        } else {
            // Without the permission, only the small button is disabled and the access message is
            // shown. The large button is left as it was, so pressing it goes through the
            // permission request in onClick again.
            mSmallButton.setEnabled(false);
            mAccessMicroTextView.setVisibility(View.VISIBLE);
            mTryAgainButton.setVisibility(View.GONE);
        }
    }

    // Offers to open the playlist settings to free storage; when cancelled, the activity closes unless stayOnScreen is set.
    private void showNotEnoughStorageDialog(boolean stayOnScreen) {
        Alert alert = new Alert(this, Alert.ALERT_TYPE.CONFIRM);
        alert.setPositiveButtonText(getString(R.string.bbc_player_playlist_add_record_own_out_of_storage_dialog_button_take_me_to_storage));
        alert.show(
                getString(R.string.bbc_player_playlist_add_record_own_out_of_storage_dialog_title),
                getString(R.string.bbc_player_playlist_add_record_own_out_of_storage_dialog_info),
                (dialog, which) -> {
                    // Confirming opens the playlist settings for this station in removal-only
                    // mode. The recorder stays on the stack, and onResume recomputes the free
                    // space when the user comes back.
                    Intent intent = new Intent(SoundRecorderActivity.this, SoundPlayerPlaylistSettingsActivity.class);
                    intent.putExtra("com.torvilor.android.BASESTATION", mBaseStation.getDeviceId());
                    intent.putExtra("com.torvilor.android.BUNDLE_IS_REMOVAL_ONLY", true);
                    startActivity(intent);
                },
                (dialog, which) -> {
                    // stayOnScreen is true from onRecordingTimeRemainingChanged, so a full
                    // recording can still be saved. It is false from onResume, where nothing can
                    // be recorded.
                    if (!stayOnScreen) {
                        finish();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;

        // The wait dialog is closed and any URL request or upload still running is cancelled. A
        // save interrupted this way has to be started again with the save button.
        AppSingleton.getInstance().stopWaitDialog();

        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;

        updateControls();

        // updateControls has just refreshed the free space. A maximum under one second means
        // nothing can be recorded, and this check runs on every return to the screen, including
        // from the settings screen.
        if (mController.getMaxRecordingSeconds() < 1) {
            showNotEnoughStorageDialog(false);
        }
    }

    private void stopRecording() {
        mController.stopRecording();
    }

    private void onSmallButtonPressed() {
        // There are two options, stop or save. Stop means stop the recording or the playing.
        // After that any action will be save action
        switch (mController.getCurrentState()) {
            case recording:
            case paused:
                stopRecording();
                break;
            case playing:
            case playingPaused:
                // There is no break here, so stopping playback falls through into the finished
                // case and also opens the name dialog.
                stopPlayRecording();
            case finished:
                // The dialog starts empty and is given the name regular-expression resource as its
                // pattern. The entered value becomes the sound title passed to saveRecording.
                InputDialog nameDialog = InputDialog.newInstance(getString(R.string.bbc_player_playlist_add_sound_from_recording_saving_dialog_title_enter_name),
                        "", InputDialog.INPUT_TYPE.text, getString(R.string.regexpr_first_or_last_name), "");
                nameDialog.setCallback(new InputDialogCallback() {
                    @Override
                    public void onValueEntered(String title, String value) {
                        saveRecording(value);
                    }
                });
                nameDialog.show(getFragmentManager(), "INPUT_DIALOG");
                break;
        }
    }

    /**
     * Save recording
     * <p>
     * Will:
     * 1. normalize the recording
     * 2. upload sound
     *
     * @param title sound title
     */
    final void saveRecording(final String title) {

        // Before any successful upload, the whole chain runs, starting with normalizing the
        // recorded file. The wait dialog stays up across the asynchronous steps until a failure or
        // the final playlist result.
        if (mUploadedSound == null) {
            AppSingleton.getInstance().startWaitDialog(this);

            mController.normalize(new SoundRecorderController.OnSoundNormalizedListener() {
                @Override
                public void onSoundNormalized(boolean success, String recordedFilePath) {

                    if (success) {

                        final File file = new File(recordedFilePath);

                        // The checksum of the normalized file is sent with the upload-URL request
                        // and later stored in the Sound.
                        MD5Utils.calculateMD5(file, new MD5Utils.OnCalculatedListener() {
                            @Override
                            public void onCalculated(final String md5Sum) {

                                // First let's obtain the pre-signed upload url
                                mAsyncTask = HttpApi.getInstance().getSoundUploadUrl(md5Sum, new IAsyncSSEResponseProcessor() {
                                    @Override
                                    public void parseJsonResponseObject(JSONObject json) {
                                        // The upload URL receives the file next. The download URL
                                        // is stored in the Sound that is added to the playlist.
                                        try {
                                            final String presignedUploadUrl = json.getString("presignedUploadURL");
                                            final String presignedDownloadUrl = json.getString("presignedDownloadURL");

                                            onSoundUploadUrlFetched(file, title, md5Sum, presignedUploadUrl, presignedDownloadUrl);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onHttpFinished(boolean success, int errorCode, String info) {
                                        Log.d(TAG, info);
                                        mAsyncTask = null;
                                        // On failure, the wait dialog is replaced by a retry
                                        // dialog. Retrying calls saveRecording again, which
                                        // normalizes, hashes and requests URLs from the start,
                                        // because mUploadedSound is still null.
                                        if (!success) {
                                            AppSingleton.getInstance().stopWaitDialog();

                                            showUploadFailedDialog((dialog, which) -> {
                                                AppSingleton.getInstance().startWaitDialog(SoundRecorderActivity.this);

                                                saveRecording(title);

                                            }, null);
                                        }
                                    }

                                    @Override
                                    public void onHttpSSEFailed(boolean success, int errorCode, String info, final String errorBody) {
                                    }

                                    @Override
                                    public void parseJsonResponseArray(JSONArray response) {
                                    }
                                });
                            }
                        });
                    } else {
                        // Normalizing failed, so this takes the same retry path as a failed URL
                        // request.
                        AppSingleton.getInstance().stopWaitDialog();

                        showUploadFailedDialog((dialog, which) -> {
                            AppSingleton.getInstance().startWaitDialog(SoundRecorderActivity.this);
                            saveRecording(title);
                        }, null);
                    }
                }
            });
        } else {
            // The file is already uploaded, so only the title is replaced and the playlist step
            // runs again.
            mUploadedSound.setTitle(title);

            AppSingleton.getInstance().startWaitDialog(this);
            onSoundUploaded(mUploadedSound);
        }
    }

    /**
     * Called when upload url is successfully obtained
     */
    final void onSoundUploadUrlFetched(final File recordingFile, final String title, final String md5Sum,
                                       final String presignedUploadUrl, final String presignedDownloadUrl) {
        // Url has been obtained so let's try to upload sound
        mAsyncTask = HttpApi.getInstance().uploadMusicFile(presignedUploadUrl, recordingFile, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int errorCode, String info) {

                // Cleared first, so a later onPause does not try to cancel a finished task.
                mAsyncTask = null;
                if (success) {

                    // The duration comes from the metadata of the local file that was just
                    // uploaded.
                    Uri recordingFileUri = Uri.parse(recordingFile.getAbsolutePath());
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(SoundRecorderActivity.this.getApplicationContext(), recordingFileUri);
                    int recordingDurationMillis;
                    try {
                        recordingDurationMillis = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } finally {
                        // Runs whether or not the duration could be parsed, so the retriever is
                        // always released. A failing release is only printed.
                        try {
                            mediaMetadataRetriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Rounded to the nearest second: 2,600 ms becomes 3 s and 2,400 ms becomes 2
                    // s.
                    int recordingDurationSeconds = Math.round(recordingDurationMillis / 1000.0f);

                    //Create a Sound with new Title, md5, contentLength and duration, and url
                    Sound sound = new Sound(title, md5Sum, recordingFile.length(), recordingDurationSeconds, presignedDownloadUrl);

                    //Sound is ready to be 'registered', we are ready to proceed
                    onSoundUploaded(sound);

                } else {
                    AppSingleton.getInstance().stopWaitDialog();

                    // Retrying repeats only the upload, with the same presigned URLs and checksum,
                    // without normalizing or hashing again.
                    showUploadFailedDialog((dialog, which) -> {
                        AppSingleton.getInstance().startWaitDialog(SoundRecorderActivity.this);

                        onSoundUploadUrlFetched(recordingFile, title, md5Sum, presignedUploadUrl, presignedDownloadUrl);

                    }, null);

                }
            }
        });
    }

    /**
     * Called when uploading is successful
     *
     * @param sound the uploaded sound
     */
    final void onSoundUploaded(Sound sound) {

        // Kept in the field so a failed playlist update can be retried with the same sound and a
        // later save can reuse it.
        mUploadedSound = sound;

        //Add sound to playlist in memory
        mSoundPlayerController.addSound(mUploadedSound);

        //Update playlist in server
        HttpApi.getInstance().setAudioPlaybackPlaylist(mBaseStation, mSoundPlayerController.getPlaylistJSONArray(),
                new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int errorCode, String info) {

                        // While the screen is paused, the result is ignored: the wait dialog is
                        // not closed, the activity does not finish, and no retry is offered.
                        if (!isPaused) {

                            AppSingleton.getInstance().stopWaitDialog();

                            if (success) {
                                // Cleared before finishing, so the field only ever holds a sound
                                // whose playlist update has not succeeded.
                                mUploadedSound = null;
                                finish();
                            } else {
                                // The sound is taken back out of the in-memory playlist, so the
                                // retry's addSound does not add it twice.
                                Log.d(TAG, "playlist change failed: " + info);

                                //Remove from playlist
                                mSoundPlayerController.removeSound(mUploadedSound.getId());

                                showUploadFailedDialog((dialog, which) -> {
                                    AppSingleton.getInstance().startWaitDialog(SoundRecorderActivity.this);
                                    onSoundUploaded(mUploadedSound);

                                }, null);
                            }
                        }

                    }
                });
    }

    /**
     * Show an upload failure message with a retry option
     *
     * @param okClickListener     called when the user retries
     * @param cancelClickListener called when the user cancels
     */
    final void showUploadFailedDialog(DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {
        // Display an error message
        Alert alert = new Alert(this, Alert.ALERT_TYPE.CONFIRM);
        // The caller supplies both listeners. Every caller in this class passes null for cancel,
        // so cancelling runs no code of its own here.
        alert.setPositiveButtonText(getString(R.string.system_setup_cam_activity_button_search_again));
        alert.show(
                getString(R.string.social_sharing_youtube_upload_status_upload_failed),
                getString(R.string.social_sharing_youtube_upload_status_please_try_again),
                okClickListener,
                cancelClickListener);
    }

    private void resetTimers() {
        // Only the elapsed timer is cleared. The remaining-time text is recomputed from the
        // current free space below.
        mTimerTextView.setText("00:00");

        DeviceCapabilities deviceCapabilities = mBaseStation.getDeviceCapabilities();
        long freeBytes = 0;
        if (deviceCapabilities != null && deviceCapabilities.getAudioPlayback() != null && deviceCapabilities.getAudioPlayback().getStorageSize() != null) {
            // Required information
            freeBytes = deviceCapabilities.getAudioPlayback().getStorageSize();
        }
        freeBytes -= mSoundPlayerController.getPlaylistBytes();

        mController.setFreeBytes(freeBytes);

        String timeRemaining = getTimeRemainingString(mController.getMaxRecordingSeconds());
        mTimerRemainingTextView.setText(timeRemaining);
    }

    @Override
    public void onTextCmdClick(String cmdName) {
        // Commands are matched by their displayed label, ignoring case; only back does anything,
        // and it goes through onBackPressed.
        if (cmdName.equalsIgnoreCase(getString(R.string.activity_back))) {
            onBackPressed();
        }
    }

    @Override
    public void onRecorderControllerStateChanged(SoundRecorderController.STATE newState) {
        // Every state change redraws all controls, whatever the new state is.
        updateControls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resets whatever the controller was doing when the activity goes away. It is null only if
        // onCreate returned early.
        if (mController != null) {
            mController.reset();
        }
    }

    /**
     * Gets the minutes remaining in a string format.
     * @param seconds seconds remaining to show in a string format.
     * @return the string with the message
     */
    private String getTimeRemainingString(int seconds) {
        // Example: 125 seconds gives 2 minutes and 5 seconds, so the minutes-and-seconds string is
        // used. 120 seconds leaves 0 seconds, so the minutes-only string is used.
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        long remainingSeconds = seconds - TimeUnit.MINUTES.toSeconds(minutes);
        String timeRemaining;
        if (remainingSeconds == 0) {
            timeRemaining = getString(R.string.bbc_player_playlist_add_sound_from_recording_status_label_mins_remaining, minutes);
        } else {
            //minutes and seconds
            timeRemaining = getString(R.string.bbc_player_playlist_add_sound_from_recording_status_label_mins_sec_remaining, minutes, remainingSeconds);
        }
        return timeRemaining;
    }

    @Override
    public void onRecordingTimeRemainingChanged(int timeRemaining) {

        String stringTimeRemaining = getTimeRemainingString(timeRemaining);

        mTimerRemainingTextView.setText(stringTimeRemaining);

        // Used time is the maximum minus what remains. For example, a 300-second maximum with 215
        // seconds left gives 85 used, shown as "01:25". The "#00" format pads to at least two
        // digits.
        int usedSeconds = mController.getMaxRecordingSeconds() - timeRemaining;

        long usedMinutes = TimeUnit.SECONDS.toMinutes(usedSeconds);
        int usedMinutesSeconds = (int) (usedSeconds - (TimeUnit.MINUTES.toSeconds(usedMinutes)));

        DecimalFormat df = new DecimalFormat("#00");
        //used
        String timerText = df.format(usedMinutes) + ":" + df.format(usedMinutesSeconds);
        mTimerTextView.setText(timerText);

        //update controls
        mSecondsFromStartRecording = usedSeconds;
        // Same one-second rule as in updateControls, applied here because the counter changes
        // between state changes.
        mSmallButton.setEnabled(mSecondsFromStartRecording >= 1);

        // Running out of space shows the storage dialog without closing the screen on cancel, so
        // the recording can still be saved.
        if (timeRemaining == 0) {
            showNotEnoughStorageDialog(true);
        }
    }

    @Override
    public void onSoundCompleted() {
    }

    @Override
    public void onSoundProgressChanged(int progress, int max) {
        // The range changes only when playback reports a new maximum. setProgress then fires
        // onProgressChanged, which updates the timer text.
        if (mPlaybackSeekbar.getMax() != max) {
            mPlaybackSeekbar.setMax(max);
        }

        mPlaybackSeekbar.setProgress(progress);
    }

    /**
     * Updates the played time timer (mm:ss) from the playback position.
     *
     * @param progress playback position in milliseconds.
     */
    private void updateTimerForPlayback(int progress) {
        // The progress is taken as milliseconds. For example, 83,500 ms truncates to 83 s, shown
        // as "01:23", and 125 minutes would print as "125".
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(progress);
        long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds);
        long seconds = totalSeconds - TimeUnit.MINUTES.toSeconds(minutes);

        DecimalFormat df = new DecimalFormat("#00");
        //used
        String timerText = df.format(minutes) + ":" + df.format(seconds);
        mTimerTextView.setText(timerText);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setupContainersOrientation();
    }

    private void setupContainersOrientation() {

        // runOnUiThread runs the block at once when called on the UI thread, as in onCreate and
        // onConfigurationChanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int orientation = getResources().getConfiguration().orientation;

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                    // Portrait stacks the containers. Height 0 with weights 6 and 4 gives the info
                    // area 60% of the height and the buttons 40%.
                    mRootContainer.setOrientation(LinearLayout.VERTICAL);

                    LinearLayout.LayoutParams infoContainerParams = (LinearLayout.LayoutParams) mInfoContainer.getLayoutParams();
                    infoContainerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    infoContainerParams.height = 0;
                    infoContainerParams.weight = 6;
                    mInfoContainer.setLayoutParams(infoContainerParams);

                    LinearLayout.LayoutParams buttonsContainerParams = (LinearLayout.LayoutParams) mButtonsContainer.getLayoutParams();
                    buttonsContainerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    buttonsContainerParams.height = 0;
                    buttonsContainerParams.weight = 4;
                    mButtonsContainer.setLayoutParams(buttonsContainerParams);

                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    // Landscape puts them side by side. Width 0 with equal weights of 5 splits the
                    // width in half.
                    mRootContainer.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams infoContainerParams = (LinearLayout.LayoutParams) mInfoContainer.getLayoutParams();
                    infoContainerParams.width = 0;
                    infoContainerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    infoContainerParams.weight = 5;
                    mInfoContainer.setLayoutParams(infoContainerParams);

                    LinearLayout.LayoutParams buttonsContainerParams = (LinearLayout.LayoutParams) mButtonsContainer.getLayoutParams();
                    buttonsContainerParams.width = 0;
                    buttonsContainerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    buttonsContainerParams.weight = 5;
                    mButtonsContainer.setLayoutParams(buttonsContainerParams);

                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back discards an unfinished recording by resetting the controller. In other states it
        // just finishes, and onDestroy resets the controller anyway.
        if (mController.getCurrentState() == SoundRecorderController.STATE.recording || mController.getCurrentState() == SoundRecorderController.STATE.paused) {
            mController.reset();
        }

        finish();
    }
}
