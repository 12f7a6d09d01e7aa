/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the media counts of a call.
 */
package org.pjsip.pjsua2;

public class CallSetting {
    private long audioCount = 0;
    private long videoCount = 0;

    public long getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(long value) {
        audioCount = value;
    }

    public long getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(long value) {
        videoCount = value;
    }
}
