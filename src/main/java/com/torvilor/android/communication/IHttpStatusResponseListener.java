/*
 * Receives a failed HTTP status with its error code and message.
 */
package com.torvilor.android.communication;

public interface IHttpStatusResponseListener extends IAsyncResponseProcessor {

	void onFailedStatus(int statusCode, int errorCode, String errorMessage);

}
