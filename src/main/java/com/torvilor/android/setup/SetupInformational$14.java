/*
 * Listener for an add-light request on SetupInformational that only writes debug logs. Parsed JSON
 * objects or arrays, SSE failures and HTTP completion each produce one log line and change no
 * state. A null response logs an empty string instead of throwing. The constructor stores the
 * SetupInformational reference, but no method here reads it.
 */
package com.torvilor.android.setup;

import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.logger.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class SetupInformational$14 implements IAsyncSSEResponseProcessor
{

    final SetupInformational setupInformational;

    public void parseJsonResponseObject(JSONObject response)
    {
        Log.d(SetupInformational.TAG_LOG, "APD Add Light parseJsonResponseObject: " + (response != null ? response.toString() : ""));
    }

    public void parseJsonResponseArray(JSONArray response)
    {
        Log.d(SetupInformational.TAG_LOG, "APD Add Light parseJsonResponseArray: " + (response != null ? response.toString() : ""));
    }

    /**
     * The session-error flag, call ID and transaction ID are accepted, but only the message is
     * logged.
     */
    public void onHttpSSEFailed(boolean isSessionError, Integer callID, String errMessage, String transactionID)
    {
        Log.d(SetupInformational.TAG_LOG, "APD Add Light onHttpSSEFailed errMessage: " + errMessage);
    }

    public void onHttpFinished(boolean success, int callId, String errMessage)
    {
        Log.d(SetupInformational.TAG_LOG, "APD Add Light onHttpFinished: success: " + success + " errMessage: " + errMessage);
    }

    SetupInformational$14(SetupInformational setupinformational)
    {
        super();
        setupInformational = setupinformational;
    }
}
