/*
 * Turns the server response for a push-to-talk session into two things: the ICE server list handed
 * to WebRTC and the session id used in signaling. The session later stores its SDP offer here with
 * setOfferDescription, so sendSignalingMessage can read it back.
 */
package com.torvilor.android.pushtotalk;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class PushToTalkData {

    public static final String TAG = PushToTalkData.class.getName();

    private String stunUrl;
    private String uSessionId;
    private ArrayList<PeerConnection.IceServer> listIceServers = new ArrayList<PeerConnection.IceServer>();
    private String offerDescription;

    public PushToTalkData(JSONObject json) {
        parseJSONData(json);
    }

    private void parseJSONData(JSONObject json) {
        try {

            JSONArray jData = json.getJSONArray("data");
            for (int i = 0; i < jData.length(); i++) {
                JSONObject iceServer = jData.getJSONObject(i);
                String iceUrl = iceServer.getString("url");
                // Any URL containing "turn" is treated as a relay server and must carry a username
                // and credential. Every other URL is added without credentials and also becomes
                // stunUrl, so when there are several, the last one wins.
                if (iceUrl.contains("turn")) {
                    String username = iceServer.getString("username");
                    String password = iceServer.getString("credential");
                    listIceServers.add(new PeerConnection.IceServer(iceUrl, username, password));
                } else {
                    listIceServers.add(new PeerConnection.IceServer(iceUrl));
                    stunUrl = iceUrl;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when reading data (servers) array: " + e.getMessage());
        }
        // The session id is read in its own try. A malformed server list stops the loop at the
        // failing entry and keeps the servers added before it, but still leaves the session id
        // set.
        try {
            uSessionId = json.getString("uSessionId");
        } catch (Exception e) {
            Log.e(TAG, "Exception when reading uSessionId: " + e.getMessage());
        }
    }

    public String getStunUrl() {
        return stunUrl;
    }

    public String getUSessionId() {
        return uSessionId;
    }

    public ArrayList<PeerConnection.IceServer> getListIceServers() {
        return listIceServers;
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription = offerDescription;
    }

    public void setSessionId(String sessionId) {
        uSessionId = sessionId;
    }
}
