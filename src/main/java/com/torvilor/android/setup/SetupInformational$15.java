/*
 * Listener for an add-camera request on SetupInformational whose every callback only writes a
 * debug line. JSON object and array payloads, SSE failures and final completion are logged; null
 * payloads print as empty text. No state changes, and the stored SetupInformational reference is
 * not read by these methods.
 */
package com.torvilor.android.setup;

import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.logger.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class SetupInformational$15 implements IAsyncSSEResponseProcessor
{

    final SetupInformational setupInformational;

    public void parseJsonResponseObject(JSONObject response)
    {
        Log.d(SetupInformational.TAG_LOG, "APD Orbi Add Camera parseJsonResponseObject: " + (response != null ? response.toString() : ""));
    }

    public void parseJsonResponseArray(JSONArray response)
    {
        Log.d(SetupInformational.TAG_LOG, "APD Orbi Add Camera parseJsonResponseArray: " + (response != null ? response.toString() : ""));
    }

    /**
     * Only errMessage is logged; the session-error flag, call ID and transaction ID are ignored.
     */
    public void onHttpSSEFailed(boolean isSessionError, Integer callID, String errMessage, String transactionID)
    {
        Log.d(SetupInformational.TAG_LOG, "APD Orbi Add Camera onHttpSSEFailed errMessage: " + errMessage);
    }

    public void onHttpFinished(boolean success, int callId, String errMessage)
    {
        Log.d(SetupInformational.TAG_LOG, "APD Orbi Add Camera onHttpFinished: success: " + success + " errMessage: " + errMessage);
    }

    SetupInformational$15(SetupInformational setupinformational)
    {
        super();
        setupInformational = setupinformational;
    }
}
