// Stand-in for the lassana continuous audio recorder's AudioRecorderBuilder
// (com.github.lassana.recorder): builds an AudioRecorder for a file and a MediaRecorder setup.
package com.github.lassana.recorder;

import android.content.Context;

/**
 * Collects file name, setup and logging flag; build throws without a file name and falls back to
 * the DEFAULT setup.
 */
public class AudioRecorderBuilder {

    private final Context mContext;
    private String mFileName;
    private AudioRecorder.MediaRecorderConfig mConfig;
    private boolean mLoggable;

    private AudioRecorderBuilder(Context context) {
        mContext = context;
    }

    public static AudioRecorderBuilder with(Context context) {
        return new AudioRecorderBuilder(context);
    }

    public AudioRecorderBuilder fileName(String fileName) {
        mFileName = fileName;
        return this;
    }

    public AudioRecorderBuilder config(AudioRecorder.MediaRecorderConfig config) {
        mConfig = config;
        return this;
    }

    public AudioRecorderBuilder loggable() {
        mLoggable = true;
        return this;
    }

    public AudioRecorder build() {
        if (mFileName == null) {
            throw new IllegalStateException("fileName is not set");
        }
        return new AudioRecorder(mContext, mFileName, mConfig != null ? mConfig : AudioRecorder.MediaRecorderConfig.DEFAULT, mLoggable);
    }
}
