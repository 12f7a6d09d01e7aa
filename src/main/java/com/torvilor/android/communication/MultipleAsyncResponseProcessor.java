/*
 * Combines several asynchronous request callbacks into one result. Each add method wraps an
 * optional caller processor, registers the wrapper as pending (null), and returns it for use in
 * place of the original. The wrapper forwards every callback, then records a boolean through
 * submit. When nothing is pending, checkFinished computes overall success with the chosen mode and
 * calls the result processor once, with id 0 and no error. All wrappers must be added before any
 * of them can finish, since a finish with nothing else pending ends the group early.
 */
package com.torvilor.android.communication;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.annimon.stream.Stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleAsyncResponseProcessor {
	
	/**
	 * Turns the recorded outcomes into one success flag. With outcomes true and false, CONJUNCTION
	 * gives false, DISJUNCTION gives true and OPTIMISM gives true.
	 */
	public enum ResultSuccessMode {
		CONJUNCTION {
			@Override
			boolean calculateResultSuccess(Stream<Boolean> resultsStream) {
				// The identity check holds because stored outcomes are boxed from boolean, which
				// yields the Boolean.TRUE constant.
				return resultsStream
						.allMatch(b -> b == Boolean.TRUE);
			}
		},
		DISJUNCTION {
			@Override
			boolean calculateResultSuccess(Stream<Boolean> resultsStream) {
				return resultsStream
						.anyMatch(b -> b == Boolean.TRUE);
			}
		},
		OPTIMISM {
			@Override
			boolean calculateResultSuccess(Stream<Boolean> resultsStream) {
				return true;
			}
		};
		
		abstract boolean calculateResultSuccess(Stream<Boolean> objectStream);
	}
	
	/**
	 * With this default the result processor is told success whatever the individual outcomes;
	 * change the mode before the last outcome arrives.
	 */
	private ResultSuccessMode modeResultSuccess = ResultSuccessMode.OPTIMISM;
	
	/**
	 * Keys are the wrapper instances, compared by identity; a null value marks a request still
	 * pending, and a second submit from the same wrapper overwrites its entry.
	 */
	private Map<IAsyncResponseProcessor, Boolean> mRequests = Collections.synchronizedMap(new HashMap<>());
	private IAsyncResponseProcessor mResultProcessor;
	/**
	 * Set once the result has been reported; later submits still update the map but report nothing
	 * more.
	 */
	private boolean mFinished = false;

	public MultipleAsyncResponseProcessor(IAsyncResponseProcessor resultProcessor) {
		this.mResultProcessor = resultProcessor;
	}
	
	/**
	 * Once SSE / HTTP client has finished, you have to inform this processor by submitting
	 * given request instance with success state 
	 * @param request the finished request processor
	 * @param result whether the request succeeded
	 */
	public void submit(IAsyncResponseProcessor request, boolean result) {
		mRequests.put(request, result);
		checkFinished();
	}
	
	/**
	 * Runs on every submit, but reports the result only once, when all requests are first done.
	 */
	private synchronized void checkFinished() {
		if (mFinished) {
			return;
		}
		/*
		 * We check if all requests are processed.
		 * If yes, we calculate and submit result using desired mode
		 */
		for (Boolean result : mRequests.values()) {
			if (result == null) {
				return; // A request has not been processed yet
			}
		}
		// All processed!
		mFinished = true;
		if (mResultProcessor != null) {
			boolean resultSuccess = this.modeResultSuccess.calculateResultSuccess(Stream.of(mRequests.values()));
			mResultProcessor.onHttpFinished(resultSuccess, 0, null);
		}
	}
	
	public IAsyncResponseProcessor addResponseProcessor(@Nullable IAsyncResponseProcessor requestProcessor) {
		IAsyncResponseProcessor request = new IAsyncResponseProcessor() {
			@Override
			public void onHttpFinished(boolean isSuccess, int id, String error) {
				if (requestProcessor != null) {
					requestProcessor.onHttpFinished(isSuccess, id, error);
				}
				// Recorded after forwarding, so the caller's processor runs before any group
				// result is reported.
				submit(this, isSuccess);
			}
		};
		
		mRequests.put(request, null);
		
		return request;
	}
	
	public IAsyncSSEResponseProcessor addSSEResponseProcessor(@Nullable IAsyncSSEResponseProcessor requestProcessor) {
		IAsyncSSEResponseProcessor request = new IAsyncSSEResponseProcessor() {
			@Override
			public void parseJsonResponseObject(JSONObject data) {
				if (requestProcessor != null) {
					requestProcessor.parseJsonResponseObject(data);
				}
				// Any parsed reply, whether object or array, counts as success for this entry.
				submit(this, true);
			}
			
			@Override
			public void parseJsonResponseArray(JSONArray data) {
				if (requestProcessor != null) {
					requestProcessor.parseJsonResponseArray(data);
				}
				submit(this, true);
			}
			
			@Override
			public void onHttpSSEFailed(boolean isSuccess, int status, String errMessage, String transId) {
				if (requestProcessor != null ) {
					requestProcessor.onHttpSSEFailed(isSuccess, status, errMessage, transId);
				}
				submit(this, false);
			}
			
			@Override
			public void onHttpFinished(boolean isSuccess, int id, String error) {
				if (requestProcessor != null ) {
					requestProcessor.onHttpFinished(isSuccess, id, error);
				}
				// A successful HTTP finish is not recorded; the entry stays pending until a parsed
				// reply or an SSE failure settles it.
				if (!isSuccess) {
					submit(this, false);
				}
			}
		};
		
		mRequests.put(request, null);
		
		return request;
	}
	

	public void setResultSuccessMode(@NonNull ResultSuccessMode mode) {
		this.modeResultSuccess = mode;
	}

}
