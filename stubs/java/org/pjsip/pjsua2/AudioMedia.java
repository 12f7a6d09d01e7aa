/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): an audio port. It keeps
 * the ports it transmits to and its receive level; no audio flows.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMedia extends Media {

    private final List<AudioMedia> sinks = new ArrayList<>();
    private float rxLevel = 1;

    /**
     * Returns the media as an audio port, or null if it is none.
     */
    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void startTransmit(AudioMedia sink) {
        if (sink == null) {
            throw new IllegalArgumentException("sink (PJ_EINVAL)");
        }
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void stopTransmit(AudioMedia sink) {
        sinks.remove(sink);
    }

    public void adjustRxLevel(float level) {
        rxLevel = level;
    }

    public synchronized void delete() {
        sinks.clear();
    }
}
