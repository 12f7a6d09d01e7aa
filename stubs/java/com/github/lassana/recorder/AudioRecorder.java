// Stand-in for the lassana continuous audio recorder's AudioRecorder (com.github.lassana.recorder):
// records into one file across pauses with android.media.MediaRecorder. start records a part (into
// the file itself when it does not exist yet, else into a part file beside it); pause stops the
// MediaRecorder and appends the part to the file, re-muxing both with the platform's MediaExtractor
// and MediaMuxer. Listeners are called on the caller's thread before start or pause returns.
package com.github.lassana.recorder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    public interface OnStartListener {
        void onStarted();

        void onException(Exception e);
    }

    public interface OnPauseListener {
        void onPaused(String activeRecordFileName);

        void onException(Exception e);
    }

    public static class MediaRecorderConfig {

        static final MediaRecorderConfig DEFAULT = new MediaRecorderConfig(44100, 64000,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioEncoder.AAC);

        final int samplingRate;
        final int encodingBitRate;
        final int outputFormat;
        final int audioSource;
        final int audioEncoder;

        public MediaRecorderConfig(int samplingRate, int encodingBitRate, int outputFormat, int audioSource, int audioEncoder) {
            this.samplingRate = samplingRate;
            this.encodingBitRate = encodingBitRate;
            this.outputFormat = outputFormat;
            this.audioSource = audioSource;
            this.audioEncoder = audioEncoder;
        }
    }

    private final Context mContext;
    private final String mFileName;
    private final MediaRecorderConfig mConfig;
    private final boolean mLoggable;
    private MediaRecorder mMediaRecorder;
    private File mPartFile;

    AudioRecorder(Context context, String fileName, MediaRecorderConfig config, boolean loggable) {
        mContext = context;
        mFileName = fileName;
        mConfig = config;
        mLoggable = loggable;
    }

    public String getRecordFileName() {
        return mFileName;
    }

    public boolean isRecording() {
        return mMediaRecorder != null;
    }

    /**
     * Does its work and calls the listener on the caller's thread before returning, while the
     * library's start and pause run in a background task and report afterwards.
     */
    public void start(OnStartListener listener) {
        if (isRecording()) {
            listener.onException(new IllegalStateException("Already recording"));
            return;
        }
        File target = new File(mFileName);
        mPartFile = target.exists() ? new File(mFileName + ".part") : target;
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(mConfig.audioSource);
            recorder.setOutputFormat(mConfig.outputFormat);
            recorder.setAudioSamplingRate(mConfig.samplingRate);
            recorder.setAudioEncodingBitRate(mConfig.encodingBitRate);
            recorder.setAudioEncoder(mConfig.audioEncoder);
            recorder.setOutputFile(mPartFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            log("start failed", e);
            listener.onException(e);
            return;
        }
        mMediaRecorder = recorder;
        log("recording into " + mPartFile, null);
        listener.onStarted();
    }

    public void pause(OnPauseListener listener) {
        if (!isRecording()) {
            listener.onException(new IllegalStateException("Not recording"));
            return;
        }
        MediaRecorder recorder = mMediaRecorder;
        mMediaRecorder = null;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded; the part is then empty and dropped below
            log("stop failed", e);
        } finally {
            recorder.release();
        }
        File target = new File(mFileName);
        try {
            if (!mPartFile.equals(target) && mPartFile.exists()) {
                if (target.exists() && target.length() > 0) {
                    append(target, mPartFile);
                } else if (!mPartFile.renameTo(target)) {
                    throw new IOException("Cannot move " + mPartFile + " to " + target);
                }
            }
        } catch (IOException | RuntimeException e) {
            log("append failed", e);
            listener.onException(e);
            return;
        } finally {
            if (!mPartFile.equals(target)) {
                mPartFile.delete();
            }
        }
        listener.onPaused(mFileName);
    }

    /** Writes target followed by part into target, one audio track, part's times shifted after target's. */
    private void append(File target, File part) throws IOException {
        File merged = new File(mFileName + ".merged");
        int muxerFormat = mConfig.outputFormat == MediaRecorder.OutputFormat.THREE_GPP
                ? MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        MediaMuxer muxer = new MediaMuxer(merged.getPath(), muxerFormat);
        try {
            int track = -1;
            long offsetUs = 0;
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (File source : new File[]{target, part}) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(source.getPath());
                    extractor.selectTrack(0);
                    if (track < 0) {
                        track = muxer.addTrack(extractor.getTrackFormat(0));
                        muxer.start();
                    }
                    long firstUs = -1;
                    long lastUs = 0;
                    int samples = 0;
                    int size;
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        long timeUs = extractor.getSampleTime();
                        if (firstUs < 0) {
                            firstUs = timeUs;
                        }
                        lastUs = timeUs;
                        samples++;
                        info.set(0, size, offsetUs + timeUs, extractor.getSampleFlags());
                        muxer.writeSampleData(track, buffer, info);
                        extractor.advance();
                    }
                    long frameUs = samples > 1 ? (lastUs - firstUs) / (samples - 1) : 0;
                    offsetUs += lastUs + frameUs;
                } finally {
                    extractor.release();
                }
            }
            muxer.stop();
        } finally {
            muxer.release();
        }
        if (!merged.renameTo(target)) {
            merged.delete();
            throw new IOException("Cannot move " + merged + " to " + target);
        }
    }

    private void log(String message, Exception e) {
        if (mLoggable) {
            Log.d(TAG, message, e);
        }
    }
}
