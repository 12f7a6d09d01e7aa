/*
 * Stand-in for the WebRTC library (native libjingle_peerconnection_so, not loadable here; old
 * M5x/M6x API): makes peer connections,
 * local streams and audio tracks. Each factory has one signaling thread on which its connections
 * call their observers back, as WebRTC does.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {

    private static boolean initialized;

    final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    public static class Options {
    }

    /**
     * Must come before the first factory. Returns whether the globals are set up.
     */
    public static synchronized boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        initialized = true;
        return true;
    }

    public PeerConnectionFactory(Options options) {
        synchronized (PeerConnectionFactory.class) {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initializeAndroidGlobals was not called");
            }
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}
