/*
 * Stand-in for the WebRTC library (native libjingle_peerconnection_so, not loadable here; old
 * M5x/M6x API): a local stream of tracks.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    final String label;
    public final List<AudioTrack> audioTracks = new ArrayList<>();

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }
}
