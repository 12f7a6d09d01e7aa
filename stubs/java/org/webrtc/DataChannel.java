/*
 * Stand-in for the WebRTC library (native libjingle_peerconnection_so, not loadable here; old
 * M5x/M6x API): a data channel, which the
 * observer interface names. None is opened here.
 */
package org.webrtc;

public class DataChannel {
}
