package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloMode;
import com.torvilor.android.automation.ArloSchedule;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.utils.VuezoneModel;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

	private static final String TAG_LOG;

	/**
	 * retrieve ArloAutomation master configuration
	 *
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getArloAutomationMasterConfiguration(
			final IAsyncResponseProcessor httpFinishListener) {

		// The query string travels inside the last path segment, so it has to stay last.
		final String[] paths = { "automation", "definitions?uniqueIds=all" };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null,
				paths );

		HashMap<String, String> headers = new HashMap<>();
		// All automation calls send the schemaVersion header. The password reset and claim calls
		// send none.
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {

						int statusCode = 0;
						String body = null;
						try {
							Log.d(TAG_LOG, "APD Arlo Automation response obj: " + response.getBody());
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Smarthome Config: " + body);

								//Device returned definitions info
								statusCode = response.getResponseCode();
								JSONObject jsonRoot = new JSONObject(body);

								ArloAutomationConfig.getInstance().parseJSONResponse(jsonRoot);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {
							String errMsg = makeErrorMessage( e, body, statusCode);
							onHttpCallFailedHandler(errMsg);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						// e.getMessage() can be null, so listeners must accept a null errMsg on
						// failure.
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg )
					{
						// There is a failure call getting smarthome data
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		// Requests run on the shared thread pool, so several calls from this class can complete in
		// any order. Match results by msg id.
		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	/**
	 * retreive currently active automations
	 *
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getArloActiveAutomations(
			final IAsyncResponseProcessor httpFinishListener) {

		final String[] paths = { "devices","automation","active" };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, paths );

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient(  VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						int statusCode = 0;
						String body=null;;

						try {

							Log.d(TAG_LOG, "APD Arlo Active Automation response obj: " + response.toString());
							if (IHttpResponse.HttpUtils.isSuccess(response)) {

								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - GET ACTIVE AUTOMATIONS: " + body);
								statusCode = response.getResponseCode();

								JSONObject jsonRoot = new JSONObject(body);

								ArloAutomationConfig.getInstance().parseActiveAutomations(jsonRoot);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							//handle exceptions
							String errMessage = makeErrorMessage( e, body, statusCode);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {
						// There is a failure callng smarthome data
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	/**
	 * add a mode to the ArloAutomation configuration on the server
	 *
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> addArloAutomationMode(
			final IAsyncResponseProcessor httpFinishListener,final String token, final BaseMode mode ) {

		JSONObject js;

		try {
			js = mode.getJSONObject();
		} catch (JSONException e) {

			e.printStackTrace();
			// A mode that can't be turned into JSON makes this return null without calling the
			// listener. Callers must check the returned task for null.
			return null;
		}

		final String[] paths = { token };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, js, paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient( VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							Log.d(TAG_LOG, "APD Arlo Automation addArloAutomationMode response obj: " + response.getResponseCode() );
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Add Automation Data Response: " + body);

								JSONObject jObj = new JSONObject( body );

								// The server may wrap the created mode in a "data" object or
								// return it bare, and both shapes are accepted. Without an "id"
								// field the mode keeps whatever id it had.
								JSONObject data = jObj;
								if ( jObj.has( IHttpResponse.JSON_NAMES.data.name() ) ) {
									data = jObj.getJSONObject( IHttpResponse.JSON_NAMES.data.name() );
								}

								// check if we have the id of the mode that we created.
								if ( data.has( "id" ) )
								{
									// The new id is stored on the mode before the listener hears
									// of success, so the listener can already read it.
									mode.setModeId( data.getString( "id" ) );
								}

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							// The status code is not passed, so the error message carries 0 in its
							// place. The same holds in every handler below.
							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}
					public void onHttpCallFailedHandler( final String errMsg ) {

						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	/**
	 * add a schedule to the ArloAutomation configuration on the server
	 *
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> addArloAutomationSchedule(
			final IAsyncResponseProcessor httpFinishListener,final String token, final ArloSchedule schedule ) {

		JSONObject js = schedule.getJSONObject();

		final String[] paths = { token };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, js, paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient( VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response ) {
						String body = null;
						try {
							Log.d(TAG_LOG, "APD Arlo Automation addArloAutomationSchedule response obj: " + response.getResponseCode() );
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Add Automation Data Response: " + body);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {

						// Report back to the listener
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Update an existing mode in the smarthome configuration on the server
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateArloAutomationData(
			final IAsyncResponseProcessor httpFinishListener,final String token, final JSONObject jsonBody ) {



		final String[] paths = { token };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, jsonBody, paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient(  VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Update Automation Data Response: " + body);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {

						// Report the failure to the listener
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Remove an existing mode in the smarthome configuration on the server
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> deleteArloAutomationMode(
			final IAsyncResponseProcessor httpFinishListener,final String token, final JSONObject jsonBody ) {

		final String[] paths = { token };
		// This DELETE carries a JSON body. The token is the only path segment given.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.DELETE, VuezoneHttpRequest.FRAGMENT.users, jsonBody,	paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient(   VuezoneModel.getConnectTimeout(),
				VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Delete Automation Data Response: " + body);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}

							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {

						// Report the failure to the listener
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Rename an existing mode on the server
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> renameArloAutomationMode(
			final IAsyncResponseProcessor httpFinishListener,
			final String token,
			final ArloMode mode ) {

		final JSONObject jsonBody = new JSONObject();
		// If the name can't be added, the error is only logged and the PUT still goes out with an
		// empty object.
		try {
			jsonBody.put( "name", mode.getModeName() );
		} catch (Exception e) {
			Log.d(TAG_LOG, e.getMessage() );
		}

		final String[] paths = { token };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, jsonBody, paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient( VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - renameArloAutomationMode Data Response: " + body);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {

						// Report the failure to the listener
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Set the active Modes for a device on the server.
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setActiveArloAutomations(
			final String deviceId,
			final BaseMode mode,
			final ArrayList<ArloSchedule> activeSchedules,
			final IAsyncResponseProcessor httpFinishListener )
	{

		VuezoneHttpRequest claimRequest = null;

		try {

			final String[] paths = { "devices", "automation", "active" };
			JSONObject js = new JSONObject();

			JSONArray activeAutomationsJsonArray = new JSONArray();
			JSONObject activeAutomationsObjItem = new JSONObject();
			activeAutomationsObjItem.put("deviceId", deviceId);
			// Milliseconds since the epoch, taken from the device clock at the moment the body is
			// built.
			activeAutomationsObjItem.put("timestamp", System.currentTimeMillis());

			JSONArray activeModesJsonArray = new JSONArray();
			JSONArray activeSchedulesJsonArray = new JSONArray();
			// A null mode sends an empty activeModes array rather than leaving the key out.
			// Likewise, a null schedule list sends an empty activeSchedules array.
			if ( mode != null) {
				activeModesJsonArray.put(mode.getModeId());
			}

			if ( activeSchedules != null )
			{
				for ( ArloSchedule activeSchedule : activeSchedules ) {
					activeSchedulesJsonArray.put(activeSchedule.getScheduleId());
				}
			}

			activeAutomationsObjItem.put("activeModes", activeModesJsonArray );
			activeAutomationsObjItem.put("activeSchedules", activeSchedulesJsonArray );

			// Only one entry, for this deviceId, is sent. With one mode and two schedules the body
			// is
			// {"activeAutomations":[{"deviceId":"d","timestamp":1700000000000,"activeModes":["m1"],"activeSchedules":["s1","s2"]}]}.
			activeAutomationsJsonArray.put( activeAutomationsObjItem );
			js.put("activeAutomations", activeAutomationsJsonArray);

			// create the new request object and pass it in
			HashMap<String, String> headers = new HashMap<>();
			headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());

			claimRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, js, paths);
			claimRequest.setHeaders(headers);

			final VuezoneHttpRequest request = claimRequest;
			final VuezoneHttpClient task = new VuezoneHttpClient(   VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
					new IHttpResponseListener() {

						@Override
						public void onHttpCallCompleted(IHttpResponse response) {

							// The body is read before the try, so an exception from getBody leaves
							// this handler without reaching onHttpCallFailedHandler.
							String body = response.getBody();

							try {
								if (IHttpResponse.HttpUtils.isSuccess(response)) {

									if (httpFinishListener != null) {
										httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
									}

								}
							} catch (Throwable e) {

								String errMessage = makeErrorMessage(e, body, 0);
								onHttpCallFailedHandler(errMessage);
							}
						}

						@Override
						public void onHttpCallFailed(Throwable e) {
							onHttpCallFailedHandler(e.getMessage());
						}

						public void onHttpCallFailedHandler(final String errMsg) {

							// Report the failure to the listener
							if (httpFinishListener != null) {
								httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg);
							}
						}
					});

			return task.Internal_executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, request);

		}catch ( Exception e)
		{
			// Any JSONException while building the body ends here. The method then returns null
			// and the listener is never called.
			Log.e(TAG_LOG, e.getMessage() );
		}

		return null;
	}

	/**
	 * Request Password Reset
	 */
	public AsyncTask requestPasswordReset(final Context context, final String email,
			final IAsyncResponseProcessor httpFinishListener) {

		JSONObject js = new JSONObject();
		try {
			js.put("email", email);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.requestPasswordReset,
				js);

		final VuezoneHttpClient task = new VuezoneHttpClient(  VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						// As above, getBody runs outside the try, so an exception from it bypasses
						// the failure handler.
						String body = response.getBody();
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {

								if (httpFinishListener != null) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {
						String msg = getResourceString(R.string.request_failed);
						// The user sees the error through context before the listener is told. The
						// claim flow does the same.
						IHttpResponse.HttpUtils.showError(context, msg, errMsg);

						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	/**
	 * Claim a device, using the V2 endpoint when requested
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> claimDevice(
			final boolean bIsV2Request,
			final BaseStation baseStation,
			final Context context,
			final JSONObject json,
			final IAsyncResponseProcessor httpFinishListener
	) {

		try
		{
			// A null json only disturbs this log line. The request below is still built with it.
			Log.d("APD HttpApi claim device IN", json.toString() );
		}
		catch ( Throwable e )
		{
			Log.d(TAG_LOG, e.getMessage() );
		}
		VuezoneHttpRequest claimRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.claimDevice, json, (String[]) null);

		if (bIsV2Request ) {
			// For V2 the first request is replaced, not sent. Only the V2 endpoint goes out, with
			// the same JSON body.
			claimRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.claimDeviceV2, json, (String[]) null);
		}

		// The token goes on whichever request was chosen above, so this must stay after the V2
		// switch.
		claimRequest.setRegistrationToken( baseStation.getRegistrationToken() );

		try {
			// Only log whether a token is set, never its value
			Log.d("APD HttpApi claim sending token:", (baseStation.getRegistrationToken()!=null)?"[SET]":"[EMPTY]" );
		}catch (Throwable t )
		{
			Log.d("APD HttpAPI claim Exception", "Eexpection setting registration token for BaseSation" );
		}
		final VuezoneHttpRequest request = claimRequest;


		final VuezoneHttpClient task = new VuezoneHttpClient( VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							body = response.getBody();
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								Log.d("APD HttpApi claim device response",response.getBody() );

								// The body must carry a "data" object for every account, not only
								// Pure Friend ones. Without it the JSONException falls to the
								// outer catch and the claim is reported as failed.
								JSONObject jsonData = new JSONObject(body).getJSONObject(IHttpResponse.JSON_NAMES.data.name());

								// Pure Friend accounts take the payment id from the claim response
								if ( VuezoneModel.isPureFriend() ) {

									try {

										if ( jsonData.has( "paymentId" ) ) {
											String paymentId = jsonData.getString( "paymentId" );
											VuezoneModel.setPaymentID( paymentId );
										}
									}
									catch (Throwable t)
									{
										if ( t.getLocalizedMessage() != null ) {
											Log.e(TAG_LOG, t.getLocalizedMessage());
										}
										Log.e(TAG_LOG, "Error Getting payment Id or Model ID from Claim Device for Pure Friend");

										String errMessage = getResourceString(R.string.request_failed);
										onHttpCallFailedHandler(errMessage);

										// Returning here means the listener does not also get the
										// success call below. A Pure Friend claim whose payment id
										// can't be read reports exactly one failure, with the
										// generic request_failed text rather than the response
										// body.
										return;
									}
								}
								if (httpFinishListener != null) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {
						// Every failure, including the Pure Friend payment id case, shows the
						// request_failed message to the user before reaching the listener.
						String msg = getResourceString(R.string.request_failed);
						IHttpResponse.HttpUtils.showError(context, msg, errMsg);

						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		// claimRequest and request are the same object here, so the msg id the listener receives
		// matches the request actually sent.
		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, claimRequest);
	}

}
