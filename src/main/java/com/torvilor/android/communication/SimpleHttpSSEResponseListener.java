/*
 * Tracks one base-station request in two stages: the HTTP call that sends it, and the reply
 * delivered later to bsJsonResponseObject or bsJsonResponseArray. onHttpCallCompleted tells the
 * optional httpFinishListener whether the send worked, using the stored request's message id. An
 * object reply is forwarded as parsed data, or as onHttpSSEFailed when it carries an error, and
 * then changeDeviceStatus(true) updates the target. onHttpBSCallFailed resends the same request
 * with this listener until repeatCounter runs out, then reports the failure and, for pings, marks
 * the target offline. Setters for action, resource, device, transaction and start time feed the
 * diagnostic text built by getErrorMsg.
 */
package com.torvilor.android.communication;

import android.os.AsyncTask;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleHttpSSEResponseListener extends IHttpBSResponseListener {

	private static final String TAG_LOG = SimpleHttpSSEResponseListener.class.getCanonicalName();
	private static boolean discoveryStarted = false;
	int ErrorCode = 0;
	boolean isPing = false;
	/**
	 * Headline texts for a failed set and a failed get, read from resources when the listener is
	 * built; getErrorMsg picks one by action.
	 */
	String setErrorString = AppSingleton.getInstance().getString(
			R.string.base_station_settings_message_failed_to_apply_changes);
	String getErrorString = AppSingleton.getInstance().getString(
			R.string.base_station_settings_message_failed_to_poll);
	/**
	 * Request start in System.nanoTime units, set through setRequestStartTime; getErrorMsg
	 * measures elapsed time from it.
	 */
	long nanoTime;
	String transactionId;
	String url;
	ArloSmartDevice arloSmartDevice;
	com.torvilor.android.communication.HttpApi.BS_ACTION action;
	String resource;
	JSONObject jsonObject;
	/**
	 * Attempts left before a base-station failure is reported; starts at VuezoneModel.REPEAT, and
	 * setPing(true) sets it to 2.
	 */
	private int repeatCounter;

	/**
	 * May be null; every call site checks it before notifying.
	 */
	private IAsyncSSEResponseProcessor httpFinishListener;

	private VuezoneHttpRequest request;
	private JSONObject jsonRequestObject;
	
	public SimpleHttpSSEResponseListener(IAsyncSSEResponseProcessor httpFinishListener,
                                         VuezoneHttpRequest request,
                                         JSONObject requestObj) {
		this.httpFinishListener = httpFinishListener;
		this.request = request;
		this.jsonRequestObject = requestObj;
		repeatCounter = VuezoneModel.REPEAT;	
	}

	@Override
	public void onHttpCallCompleted(IHttpResponse response) {
		String msg = null;
		String responseText = null;
		int statusCode = 0;
		
		try {
			responseText = response.getBody();
			statusCode = response.getResponseCode();
			// isSuccess either returns true or throws NetgearException, so a failed response lands
			// in the catch below, which builds its message from the exception, body and status
			// code.
			if (IHttpResponse.HttpUtils.isSuccess(response)){
				if (httpFinishListener != null) {
					httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
				}
			} else {
				Integer error = IHttpResponse.HttpUtils.getErrorCode(response);
				msg = HttpApi.extractErrorMessage(null, responseText, 0);
				msg = (msg == null) ? AppSingleton.getInstance().getResources().getString(R.string.http_status_code) + statusCode : msg;
				if (error != null) {
					int code = error.intValue();
					if (code != 2059) {
						code = error.intValue();
					}

					msg = getErrorMsgFromCode(error,msg);
				}
			}
			// msg stays null on success, so only failures reach the handler.
			if (msg != null)
				onHttpCallFailedHandler(msg);
		} catch (Throwable e) {
			msg = HttpApi.makeErrorMessage(e, responseText, statusCode);
			onHttpCallFailedHandler(msg);
		}

		if (msg != null) {
			Log.e(TAG_LOG, "=====BS request onHttpCallCompleted failed. We don't care about timeout TransactionId:" + getTransId());
		}
	}

	@Override
	public void onHttpCallFailed(Throwable e) {
		// A null exception message falls back to the generic request-failed text.
		onHttpCallFailedHandler(e.getMessage());
	}

	@Override
	public void bsJsonResponseObject(JSONObject data) {
		if (httpFinishListener != null) {
			// An error reply is reported as an SSE failure with status 0; if error or its message
			// is missing, errText stays null and the failure is still reported.
			if (data.has("error")) {
				String errText = null;
				try {
					JSONObject errJson = data.getJSONObject("error");
					errText = errJson.getString("message");
				} catch (JSONException e) {
				}
				httpFinishListener.onHttpSSEFailed(false, 0, errText, transactionId);
			} else {
				httpFinishListener.parseJsonResponseObject(data);
			}
		}
		// Runs for every object reply, error or not, and even when no listener is set.
		changeDeviceStatus(true);
	}

	@Override
	public void bsJsonResponseArray(JSONArray data) {
		if (httpFinishListener != null) {
			httpFinishListener.parseJsonResponseArray(data);
		}
	}

	@Override
	public JSONObject getRequestJSONObject() {
		return this.jsonRequestObject;
	}

	@Override
	public JSONObject getRequestJSONArray() {
		throw new UnsupportedOperationException("Array not supported");
	}


	@Override
	public String getTransId() {
		// Throws UnsupportedOperationException when the request object is null or lacks transId;
		// it never returns null.
		try {
			return jsonRequestObject.getString("transId");
		} catch (Throwable e) {
			e.printStackTrace();
			throw new UnsupportedOperationException("JSON object doesn't have transId entry or null");			
		}
	}

	@Override
	public void onHttpBSCallFailed(boolean isSuccess, int status, String errMessage, String transId) {
		// Counts down once per failure. With 2 (a ping), the first failure leaves 1 and resends;
		// the second leaves 0 and reports, so there are two sends in total.
		repeatCounter--;
		Log.e(TAG_LOG, "=====BS request failed. TransactionId:" + transId + " counter:" + repeatCounter);
		Log.d(TAG_LOG, "APD code: " + status + " errMessage: " + errMessage + " transId: " + transId);
		if (repeatCounter > 0) {
			repeat();
		} else {
			if (!isPing) {
				// getErrorMsg reads fields that only setters fill, such as action, so any
				// exception from it is caught and printed instead of stopping the report.
				try {
					Log.e(TAG_LOG, getErrorMsg());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (httpFinishListener != null) {
				httpFinishListener.onHttpSSEFailed(isSuccess, status, errMessage, transId);
			}
			if(isPing){
				// Only pings mark the target offline; other failed requests leave its state
				// unchanged.
				changeDeviceStatus(false);
			}
		}
	}

	@Override
	public void onCancelled() {
	}

	void repeat() {
		// A new client with the current model timeouts sends the same request object and reports
		// back to this listener, so the counter carries over between attempts.
		new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), this).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	String getErrorMsg() {
		AppSingleton instance = AppSingleton.getInstance();
		ArloSmartDevice device = arloSmartDevice;
		String errBS;
		if (action == HttpApi.BS_ACTION.get) {
			errBS = getErrorString;
		} else {
			errBS = setErrorString;
		}
		String details = "";
		// Example: 2,340,000,000 ns elapsed gives 2340 ms, which is 2.34 s, formatted by ##.# as
		// 2.3 s.
		Long time = System.nanoTime() - getRequestStartTime();
		double ms = ((double) time) / 1000000;
		double secondsD = ms / 1000;
		DecimalFormat df = new DecimalFormat("##.#");
		String secondsS = df.format(secondsD) + " s";
		details += "\nDetails:\nResponse been not received from Base Station in:" + secondsS;
		// A null device prints as null.
		details += "\nBase Station Serial:" + ((device != null) ? device.getDeviceId() : device);
		details += "\nOperation:" + action.name();
		details += "\nResource:" + resource;
		details += "\nTransaction:" + transactionId;
		if (jsonObject != null) {
			details += "\nJSON:\n";
			try {
				details += jsonObject.toString(2);
			} catch (Throwable e) {
			}
		}
		// When isDebug is false, the details go only to the log and the returned text is just the
		// headline; otherwise they are appended to it.
		if (!instance.isDebug()) {
			Log.e(TAG_LOG, errBS + details);
		} else {
			errBS = errBS + details;
		}
		return errBS;
	}

	void changeDeviceStatus(boolean state) {
		try {
			// The request's to field selects the target: a base station, else a bridge, else the
			// cameras listed under properties.devices.
			String to = jsonRequestObject.getString("to");
			if (to != null) {
				BaseStation baseStation = DeviceUtils.getInstance().getBaseStation(to);
				if (baseStation != null) {
					baseStation.setOnline(state);
				} else if (DeviceUtils.getInstance().getBridge(to) != null) {
					DeviceUtils.getInstance().getBridge(to).setOnline(state);
				} else {
					JSONObject jsonStructure = jsonRequestObject.getJSONObject("properties");
					if (jsonStructure != null) {
						String connectedDeviceListJSON = jsonStructure.getString("devices");

						if (connectedDeviceListJSON != null) {
							// The devices value is read as text, stripped of brackets and quotes,
							// and split on commas, e.g. ["A1", "B2"] becomes A1 and B2.
							List<String> connectedDeviceList =
									Arrays.asList(
											connectedDeviceListJSON.replace("[", "").replace("]", "").replace("\"", "")
													.split("\\s*,\\s*"));

							DeviceUtils.getInstance().getDeviceStream()
                                    .select(CameraInfo.class)
                                    .filter(camera -> connectedDeviceList.contains(camera.getDeviceId()))
									.forEach(device -> {
										device.getPropertiesData().setConnectionState(IBSNotification.ConnectionState.available);
									});
						}
					}

				}
			}
		} catch (Throwable exc) {
			// Missing keys or failed lookups end here, logged at debug level, so a status update
			// never interrupts the caller.
			if (exc.getLocalizedMessage() != null)
				Log.d(TAG_LOG, "Exception in changeDeviceStatus:" + exc.getLocalizedMessage());
		}
	}

	/**
	 * @return the httpFinishListener
	 */
	public IAsyncSSEResponseProcessor getHttpFinishListener() {
		return httpFinishListener;
	}

	/**
	 * @param httpFinishListener the httpFinishListener to set
	 */
	public void setHttpFinishListener(IAsyncSSEResponseProcessor httpFinishListener) {
		this.httpFinishListener = httpFinishListener;
	}

	/**
	 * @return the request
	 */
	public VuezoneHttpRequest getRequest() {
		return request;
	}

	/**
	 * @param request the request to set
	 */
	public void setRequest(VuezoneHttpRequest request) {
		this.request = request;
	}

	/**
	 * @return the jsonRequestObject
	 */
	public JSONObject getJsonRequestObject() {
		return jsonRequestObject;
	}

	/**
	 * @param jsonObject the jsonRequestObject to set
	 */
	public void setJsonRequestObject(JSONObject jsonObject) {
		this.jsonRequestObject = jsonObject;
	}

	public void onHttpCallFailedHandler(String response) {
		String innerMess = AppSingleton.getInstance().getResources().getString(R.string.request_failed);
		innerMess = response != null ? response : innerMess;
		// An empty response returns here, and the listener is never notified.
		if (innerMess == null || innerMess.length() == 0)
			return;

		try {
			Log.e(TAG_LOG, innerMess);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Reports failure with the request's message id and the final text, so the request must be
		// set by now.
		if (this.httpFinishListener != null)
			this.httpFinishListener.onHttpFinished(false, request.getMsgId(), innerMess);
	}

	@Override
	public void showBSTimeoutError() {

	}

	@Override
	public void setRequestStartTime(long nanoTime) {
		this.nanoTime = nanoTime;
	}

	@Override
	public long getRequestStartTime() {
		return nanoTime;
	}

	/**
	 * @return the transactionId
	 */
	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * @param transactionId the transactionId to set
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the arloSmartDevice
	 */
	public ArloSmartDevice getArloSmartDevice() {
		return arloSmartDevice;
	}

	/**
	 * @param arloSmartDevice the arloSmartDevice to set
	 */
	public void setArloSmartDevice(ArloSmartDevice arloSmartDevice) {
		this.arloSmartDevice = arloSmartDevice;
	}

	/**
	 * @return the action
	 */
	public com.torvilor.android.communication.HttpApi.BS_ACTION getAction() {
		return action;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(com.torvilor.android.communication.HttpApi.BS_ACTION action) {
		this.action = action;
	}

	/**
	 * @return the resource
	 */
	public String getResource() {
		return resource;
	}

	/**
	 * @param resource the resource to set
	 */
	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * @return the isPing
	 */
	public boolean isPing() {
		return isPing;
	}

	/**
	 * @param isPing the isPing to set
	 */
	public void setPing(boolean isPing) {
		this.isPing = isPing;
		if (this.isPing) {
			// Takes effect only when called after construction, which sets the counter from
			// VuezoneModel.REPEAT; setPing(false) leaves the counter unchanged.
			this.repeatCounter = 2;
		}
	}

	/**
	 * @return the jsonObject
	 */
	public JSONObject getJsonObject() {
		return jsonObject;
	}

	/**
	 * @param jsonObject the jsonObject to set
	 */
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public String getErrorMsgFromCode(Integer errorCode, String message){
		// Listed codes are replaced by their base_station_error resource text, e.g. 4003 gives the
		// 4003 text. Any other code, including 0 or 2059, keeps the passed message.
		switch (errorCode) {
			case 4000:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4000);
				break;
			case 4002:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4002);
				break;
			case 4003:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4003);
				break;
			case 4006:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4006);
				break;
			case 4008:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4008);
				break;
			case 4009:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4009);
				break;
			case 4010:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4010);
				break;
			case 4011:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4011);
				break;
			case 4013:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4013);
				break;
			case 4014:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4014);
				break;
			case 4015:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4015);
				break;
			case 4016:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4016);
				break;
			case 4017:
				message = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4017);
				break;

			case 0:
			default:
				Log.d(TAG_LOG,"Default Base Station Error Displayed Due To Lack of Code");
				break;
		}

		return message;
	}
}
