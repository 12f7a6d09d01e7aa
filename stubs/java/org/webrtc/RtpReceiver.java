/*
 * Stand-in for the WebRTC library (native libjingle_peerconnection_so, not loadable here; old
 * M5x/M6x API): a receiver of remote media,
 * which the observer interface names. None exists here.
 */
package org.webrtc;

public class RtpReceiver {
}
