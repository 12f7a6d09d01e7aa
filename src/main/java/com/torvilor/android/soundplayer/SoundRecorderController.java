/*
 * Records microphone audio to a fixed m4a file in the app's external files directory, plays that
 * file back, and normalizes it in the background. The STATE value changes only through setState,
 * which also notifies the state listener. A countdown timer caps recording at a length estimated
 * from free storage bytes and calls stopRecording when it runs out. Playback builds a MediaPlayer
 * lazily and prepares it asynchronously, so starts and seeks requested before preparation are kept
 * in fields and applied in onPrepared. Normalization writes a second file and, on success, moves
 * it over the recording.
 */
package com.torvilor.android.soundplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;

import com.github.lassana.recorder.AudioRecorder;
import com.github.lassana.recorder.AudioRecorderBuilder;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AudioNormalizeUtils;

import java.io.File;
import java.io.IOException;

public class SoundRecorderController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public enum STATE {
        ready, recording, paused, finished, playing, playingPaused
    }

    private final static String TAG = "SoundRecorderController";

    private static final int RECORDER_AUDIO_ENCODER = MediaRecorder.AudioEncoder.AAC;
    private static final int RECORDER_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_ENCODING_BITRATE = 96000;
    private static final String RECORDING_FILE_NAME = "tmp_arlo_recording.m4a";
    private static final String NORMALIZED_FILE_NAME = "norm_arlo_recording.m4a";

    private static int MAX_RECORDING_LENGTH_SECONDS = 20;

    /**
     * The default is replaced in the constructor, which always calls setFreeBytes.
     */
    private int mMaxRecordingSeconds = MAX_RECORDING_LENGTH_SECONDS;

    private AudioRecorder audioRecorder;

    private MediaPlayer mPlayer;
    /**
     * Means playback is wanted, not that the player is running; onPrepared reads it to decide
     * whether to start once preparation finishes.
     */
    private boolean isPlaying = false;
    private boolean isPlayerPrepared = false;

    private Handler mPlaybackHandler = new Handler();
    private Runnable mPlaybackTimerRunnable;

    /**
     * -1 means no pending seek; any other value is a position in milliseconds to apply once the
     * player is prepared.
     */
    private int mPlayerSeekTo = -1;

    private RecordingTimer mRecordingTimer = new RecordingTimer();

    private STATE currentState = STATE.ready;

    private Context context;

    private OnSoundPlaybackEventListener mPlaybackListener;
    private OnRecorderControllerStateChangedListener mStateListener;

    /**
     * Kept so reset and a later normalize call can cancel a running normalization.
     */
    private AsyncTask mNormalizeTask;

    public SoundRecorderController(Context context, long freeBytes) {
        this.context = context;
        this.setFreeBytes(freeBytes);
    }

    public void setFreeBytes(long freeBytes)
    {
        // Example: 1,260,000 bytes gives 100 seconds; 15,000 bytes gives 0, so the timer then has
        // no time to run.
        this.mMaxRecordingSeconds = (int)getSecondsRemainingForBytes(freeBytes);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPlayerPrepared = true;
        if(mPlayerSeekTo != -1) {
            mPlayer.seekTo(mPlayerSeekTo);
            mPlayerSeekTo = -1;
        }

        // If playback was paused while preparing, isPlaying is false and the player stays prepared
        // but idle.
        if(isPlaying)
            mPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases the player, so the next startPlayRecording builds and prepares a new one.
        stopPlayRecording();
    }

    /*RECORDING CONTROLS*************************************************************************/

    public void startRecording() {
        mRecordingTimer.start();
        setState(STATE.recording);
        // false makes startAudioRecording delete any previous file before recording.
        startAudioRecording(false);
    }

    public void stopRecording() {
        mRecordingTimer.stop();
        setState(STATE.finished);
        stopAudioRecording();
    }

    public void pauseRecording() {
        mRecordingTimer.pause();
        setState(STATE.paused);
        // The recorder is paused, not stopped; resumeRecording passes true so the existing file is
        // not deleted.
        stopAudioRecording();
    }
    public void resumeRecording() {
        mRecordingTimer.resume();
        setState(STATE.recording);
        startAudioRecording(true);
    }

    public void reset() {
        // Cancelling keeps an old task from renaming files after the recording is deleted below; a
        // cancelled AsyncTask does not run onPostExecute.
        if(mNormalizeTask != null) {
            mNormalizeTask.cancel(true);
            mNormalizeTask = null;
        }

        mRecordingTimer.stop();
        stopAudioRecording();
        stopPlayRecording();

        File recordedSound = new File(context.getExternalFilesDir(null), RECORDING_FILE_NAME);
        recordedSound.delete();

        setState(STATE.ready);
    }

    public String getRecordingFilePath() {
        // Requires startRecording to have run first, since audioRecorder is created there.
        return audioRecorder.getRecordFileName();
    }

    public STATE getCurrentState() {
        return currentState;
    }


    /* AUDIO RECORDING **************************************************************************/

    private void startAudioRecording(boolean resume) {
        // The recorder is built once, on first start, and reused for every later start and resume.
        if (audioRecorder == null) {
            // Create an configuration
            final AudioRecorder.MediaRecorderConfig config = new AudioRecorder.MediaRecorderConfig(
                    RECORDER_SAMPLERATE, RECORDER_ENCODING_BITRATE, MediaRecorder.OutputFormat.MPEG_4, RECORDER_AUDIO_SOURCE, RECORDER_AUDIO_ENCODER);

            // Create an instance
            audioRecorder = AudioRecorderBuilder.with(
                    context)
                    .fileName(context.getExternalFilesDir(null) + File.separator + RECORDING_FILE_NAME)
                    .config(config)
                    .loggable()
                    .build();
        }

        // A fresh start removes the old file; a resume keeps it.
        if (!resume) {
            File file = new File(context.getExternalFilesDir(null), RECORDING_FILE_NAME);
            Log.d(TAG, file.toString());
            file.delete();
        }

        audioRecorder.start(new AudioRecorder.OnStartListener() {
            @Override
            public void onStarted() {
                Log.d(TAG, "Started recording file");
            }
            @Override
            public void onException(Exception e) {
                Log.d(TAG, "Exception while starting recording");
                e.printStackTrace();
                // A failed start falls back to the finished state and stops the countdown.
                stopRecording();
            }
        });
    }

    private void stopAudioRecording() {
        // Both pause and stop go through the recorder's pause call, and only while it is
        // recording.
        if (audioRecorder != null && audioRecorder.isRecording()) {
            audioRecorder.pause(new AudioRecorder.OnPauseListener() {
                @Override
                public void onPaused(String activeRecordFileName) {
                    Log.d(TAG, "Successfully stopped");
                }

                @Override
                public void onException(Exception e) {
                    Log.d(TAG, "Exception while stopping");
                    e.printStackTrace();
                }
            });
        } else {
            Log.d(TAG, "Wrong state while stopping");
        }
    }


    /*PLAYBACK CONTROLS*****************************************************************************/

    public boolean startPlayRecording() {
        // With an existing player nothing starts here unless it is prepared; otherwise onPrepared
        // decides.
        if(mPlayer != null) {
            if(isPlayerPrepared)
            {
                if(!mPlayer.isPlaying())
                    mPlayer.start();
            }
        }
        else {
            // Plays whatever file the recorder writes, so audioRecorder must already exist.
            File file = new File(audioRecorder.getRecordFileName());
            if(!file.exists())
            {
                Log.d(TAG, "File not exists");
                return false;
            }

            mPlayer = new MediaPlayer();
            // Set before prepareAsync so onPrepared starts playback as soon as it can.
            isPlaying = true;

            try {
                mPlayer.setDataSource(file.toString());
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnCompletionListener(this);
                mPlayer.setLooping(false);
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                isPlaying = false;
                mPlayer.release();
                mPlayer = null;
                return false;
            }
        }

        // State and progress timer switch to playing even while the player is still preparing.
        setState(STATE.playing);
        setPlaybackTimerEnabled(true);

        return true;
    }

    public void stopPlayRecording() {
        // Also reached from onCompletion and reset, so the playback listener hears
        // onSoundCompleted in each case.
        setState(STATE.finished);
        setPlaybackTimerEnabled(false);

        if(mPlaybackListener != null)
            mPlaybackListener.onSoundCompleted();

        isPlaying = false;
        if(mPlayer != null && mPlayer.isPlaying())
            mPlayer.stop();

        // Dropping the player clears isPlayerPrepared, so a later start prepares a fresh one from
        // the start of the file.
        releasePlayer();
    }

    public void seekPlayRecording(int progress) {
        if(mPlayer != null && isPlayerPrepared) {
            mPlayer.seekTo(progress);
        }
        else {
            // Before preparation only the latest request is kept; onPrepared applies it once and
            // clears it.
            mPlayerSeekTo = progress;
        }
    }

    private void releasePlayer() {
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            isPlayerPrepared = false;
            mPlayer = null;
        }
    }

    /**
     * The player is kept, so resumePlayRecording continues from the paused position.
     */
    public void pausePlayRecording() {
        setState(STATE.playingPaused);
        setPlaybackTimerEnabled(false);

        isPlaying = false;

        if(mPlayer != null) {
            if(mPlayer.isPlaying())
                mPlayer.pause();
        }


    }

    public void resumePlayRecording() {
        setState(STATE.playing);
        setPlaybackTimerEnabled(true);

        isPlaying = true;

        // If the player is still preparing, onPrepared starts it because isPlaying is now true.
        if(mPlayer != null) {
            if(!mPlayer.isPlaying())
                mPlayer.start();
        }
    }


    /* STATE CONTROLS ***************************************************************************/

    public void setOnStateChangedListener(OnRecorderControllerStateChangedListener sc) {
        mStateListener = sc;
    }

    private void setState(STATE s) {
        currentState = s;
        if(mStateListener != null)
            mStateListener.onRecorderControllerStateChanged(currentState);
    }

    /* FILE OPERATIONS **************************************************************************/

    public interface OnSoundNormalizedListener {
        void onSoundNormalized(boolean success, String path);
    }

    public void normalize(final OnSoundNormalizedListener l) {
        // Cancelling the previous task means only the newest one reports through onPostExecute.
        if(mNormalizeTask != null)
            mNormalizeTask.cancel(true);

        File recordedSound = new File(context.getExternalFilesDir(null), RECORDING_FILE_NAME);
        if(!recordedSound.exists()) {
            Log.d(TAG, "Normalization failed: recording doesn't exist");

            if(l != null)
                l.onSoundNormalized(false, null);

            return;
        }

        mNormalizeTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPostExecute(Boolean normalized) {
                if(l != null) {
                    if(normalized == Boolean.TRUE) {
                        File recordedSound = new File(context.getExternalFilesDir(null), RECORDING_FILE_NAME);
                        File normalizedSound = new File(context.getExternalFilesDir(null), NORMALIZED_FILE_NAME);

                        // The raw recording is removed first so the normalized file can take its
                        // name, and the listener gets the usual recording path.
                        recordedSound.delete();
                        normalizedSound.renameTo(recordedSound);

                        l.onSoundNormalized(true, recordedSound.getPath());
                    }
                    else {
                        l.onSoundNormalized(false, null);
                    }
                }
                // Cleared after reporting so reset and normalize see no running task.
                mNormalizeTask = null;
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Runs off the main thread on the shared pool; both paths are rebuilt here from
                // the same fixed names.
                File recordedSound = new File(context.getExternalFilesDir(null), RECORDING_FILE_NAME);
                File normalizedSound = new File(context.getExternalFilesDir(null), NORMALIZED_FILE_NAME);
                return AudioNormalizeUtils.normalize(recordedSound.getPath(), normalizedSound.getPath());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* USER EVENTS ******************************************************************************/

    public void setOnSoundPlaybackEventListener(OnSoundPlaybackEventListener l) {
        this.mPlaybackListener = l;
    }

    private void setPlaybackTimerEnabled(boolean enabled) {
        if(enabled)
        {
            // Removing the old runnable first keeps a single 100 ms loop, even when playback is
            // started twice.
            if(mPlaybackTimerRunnable != null)
                mPlaybackHandler.removeCallbacks(mPlaybackTimerRunnable);

            mPlaybackTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    // Progress is only reported while the player is actually running, but the loop
                    // keeps rescheduling until disabled.
                    if(mPlaybackListener != null && mPlayer != null && mPlayer.isPlaying())
                    {
                        mPlaybackListener.onSoundProgressChanged(mPlayer.getCurrentPosition(), mPlayer.getDuration());
                    }
                    mPlaybackHandler.postDelayed(this, 100);
                }
            };

            mPlaybackHandler.post(mPlaybackTimerRunnable);
        }
        else if(mPlaybackTimerRunnable != null)
        {
            mPlaybackHandler.removeCallbacks(mPlaybackTimerRunnable);
        }

    }

    public void setRecordingTimerCallback(RecordingTimerCallback callback) {
        mRecordingTimer.setRecordingTimerCallback(callback);
    }

    /* RECORDING TIMER **************************************************************************/

    private class RecordingTimer {
        /**
         * Last remaining time seen by onTick; resume restarts the countdown from it.
         */
        private long millisUntilFinished = 0;
        private boolean isPaused = false;

        private CountDownTimer mTimer;

        private RecordingTimerCallback callback;

        public void setRecordingTimerCallback(RecordingTimerCallback callback) {
            this.callback = callback;
        }

        public void start() {
            if(mTimer != null)
                mTimer.cancel();

            // A new recording always gets the full limit, in milliseconds.
            startTimer(mMaxRecordingSeconds *1000L);
            isPaused = false;
        }

        public void stop() {
            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            isPaused = false;
            // Stop clears the remaining time, so a resume after stop has nothing to count.
            millisUntilFinished = 0;
        }

        /**
         * Pausing keeps millisUntilFinished, so resume continues where the countdown stopped.
         */
        public void pause() {
            if(isPaused)
                return;

            isPaused = true;

            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        public void resume() {
            // Only a paused timer can resume; this also stops a double resume from restarting the
            // countdown.
            if(!isPaused)
                return;

            if(mTimer != null)
                mTimer.cancel();

            startTimer(millisUntilFinished);
            isPaused = false;
        }

        private void startTimer(long millis) {
            // Ticks every 100 ms, but the callback below fires only when the whole second changes.
            mTimer = new CountDownTimer(millis, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Reports seconds rounded up. Example with a 20 s limit: the first tick at
                    // about 19,900 ms compares 0 with 19, so 20 is sent; at about 18,900 ms it
                    // compares 19 with 18 and sends 19.
                    if (RecordingTimer.this.millisUntilFinished / 1000 != millisUntilFinished / 1000 && callback != null)
                        callback.onRecordingTimeRemainingChanged((int) millisUntilFinished / 1000 + 1);

                    RecordingTimer.this.millisUntilFinished = millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    // Cleared before stopRecording so its timer stop does not cancel a timer that
                    // has already finished.
                    mTimer = null;
                    stopRecording();

                    if(callback != null)
                        callback.onRecordingTimeRemainingChanged(0);
                }
            };
            mTimer.start();
        }
    }

    public int getMaxRecordingSeconds() {
        return mMaxRecordingSeconds;
    }

    // Estimates how many seconds of audio fit into the given number of bytes
    public long getSecondsRemainingForBytes(long bytes)
    {
        if (bytes < 150000)
        {
            return (bytes - 3500) / 12000;
        }

        return (long)(bytes / 12600.0);
    }
}
