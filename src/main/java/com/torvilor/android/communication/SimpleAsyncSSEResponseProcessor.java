package com.torvilor.android.communication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides default empty implementations of all methods.
 * All methods can be overriden as needed.
 * @see IAsyncSSEResponseProcessor
 */
public abstract class SimpleAsyncSSEResponseProcessor implements IAsyncSSEResponseProcessor {

    /**
     * Ignores the outcome. Subclasses that need failures must override this method and
     * onHttpSSEFailed.
     */
    @Override
    public void onHttpFinished(boolean isSuccess, int id, String err) {
    }

    @Override
    public void onHttpSSEFailed(boolean isSuccess, int status, String errMessage, String transId) {
    }

    @Override
    public void parseJsonResponseObject(JSONObject data) {
        // Nothing is parsed
    }

    @Override
    public void parseJsonResponseArray(JSONArray data) {
        // Nothing is parsed
    }
}
