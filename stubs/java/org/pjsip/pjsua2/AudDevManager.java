/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the sound device manager,
 * with one capture and one playback port.
 */
package org.pjsip.pjsua2;

public class AudDevManager {

    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() {
        return playback;
    }
}
