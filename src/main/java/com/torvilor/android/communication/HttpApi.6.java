package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.FriendLibrary;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecording;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for creating and sending http request to various endpoints.
 * Each call reports back through its <code>IAsyncResponseProcessor</code>
 * when the response was received.
 */
public class HttpApi {
	private static final String TAG_LOG;
	
	/**
	 * All possible actions.
	 * 
	 * Besides base station, it also applies to
	 * camera, device, or anything else that has methods.
	 */
	public enum BS_ACTION {
		/**
		 * Constants are used as wire values through name(), as with set in fullFrameSnapshot, so
		 * renaming one changes what is sent.
		 */
		get,
		set,
		reset,
		add,
		delete,
		deleted,
		connect,
		enable,
		disable,
		is,
		NEW,
		reboot,
		rebooting,
		refreshUpdateRules,
		manualUpgrade,
		pushToTalk,
		format,
		unmount,
		erase,
		play,
		pause,
		stop,
		prevTrack,
		nextTrack,
		playTrack,
		findMyPet,
		liveTracking,
		startWPSListener,
		rangeFinderStart,
		rangeFinderStop,
		playChime,
		getSignalQuality,
		identify,
		refreshCountryCode,
		checkSku,
	}
	

	/**
	 * All possible actions on a friend.
	 */
	public enum FRIEND_ACTION {
		edit,
		add,
		remove,
	}

	/**
	 * All possible video (camera) commands.
	 */
	public enum VIDEO_COMMAND {
		/**
		 * The constant names are sent as path segments through name(), so renaming one changes the
		 * request URL.
		 */
		startRecord,
		stopRecord,
		takeSnapshot
	}
	

	/**
	 *	Get the recordings on a certain date.
	 * 
	 * @param fromDate
	 * @param context
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDayRecordings(
			final Context context,
			final DayRecording dayRecording,
			String fromDate,
			final IAsyncResponseProcessor httpFinishListener) {
		
		// dateFrom and dateTo are both fromDate, so the request asks for one day only.
		final JSONObject json = new JSONObject();
		try {
			json.put("dateFrom", fromDate);
			json.put("dateTo", fromDate);
			
			// The day record keeps the same single-day range as the request, set before the call
			// is made.
			dayRecording.setDateFrom(fromDate);
			dayRecording.setDateTo(fromDate);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Recordings are fetched with a POST to users/library, with the date range as body.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, json, true, new String[]{"library"});
		
		return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {

				@Override
				public void onHttpCallCompleted(IHttpResponse response) {

					String responseString = null;
					String errorMsg = null;
					int status = 0;
					try {

						// Body and status are read first so that the catch below can include them
						// in the error message if parsing fails.
						responseString = response.getBody();
						status = response.getResponseCode();
						if (!IHttpResponse.HttpUtils.isSuccess(response)) {
							errorMsg = getResourceString(R.string.http_status_code) + status;
						} else {
							// A body without a data array throws and is reported through the
							// failure handler, as are errors thrown by parseRecordings.
							JSONObject responseJson = new JSONObject(responseString);
							JSONArray dataJson = responseJson.getJSONArray(IHttpResponse.JSON_NAMES.data.name());
							if (dataJson != null) {
								dayRecording.parseRecordings(dataJson);

								// The listener gets its own try so an exception thrown by the
								// caller is only logged and is not reported a second time as a
								// failed request.
								try {
									if (httpFinishListener != null) {
										httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
									}
								}catch (Throwable t){
									Log.e(TAG_LOG, "Problem on finish in getDayRecordings", t);
								}
							}
						}
						if (errorMsg != null) {
							onHttpCallFailedHandler(errorMsg);
						}
					} catch (Throwable t) {
						String errorMsgServerError = makeErrorMessage(t, responseString, status);
						onHttpCallFailedHandler(errorMsgServerError);
					}
				}



				@Override
				public void onHttpCallFailed(Throwable t) {
					String errorMSg = null;
					if (t != null) {
						t.printStackTrace();
						errorMSg = t.getMessage();
					}
					onHttpCallFailedHandler(errorMSg);
				}

				public void onHttpCallFailedHandler(String errorMsg) {
					// Every failure shows the same recordings title, with the detail text below
					// it.
					String errorMsgServerError = getResourceString(R.string.lib_error_server_cannot_get_recordings);
					IHttpResponse.HttpUtils.showError(context, errorMsgServerError, errorMsg);

					if (httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
					}
				}

		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

		
	}


	/**
	 * Make an http call to get the device information.
	 * 
	 * This loads all devices rather than one at a time.
	 * 
	 * @param loadAllSettings - whether to update all dependencies
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDevices(
			final Context context,
			final boolean loadAllSettings,
			final IAsyncResponseProcessor httpFinishListener) {

		// The whole device list is loaded in one call to users/devices.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, new String[]{"devices"});
		
		return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {

				String responseString = null;
				String errorMsg = null;
				int status = 0;
				try {

					responseString = response.getBody();
					status = response.getResponseCode();

					if (IHttpResponse.HttpUtils.isSuccess(response)) {
						JSONObject responseJson = new JSONObject(responseString);
		            	Log.d(TAG_LOG, "APD get devices response: " + responseJson.toString());
		            	String dataStr = responseJson.getString(IHttpResponse.JSON_NAMES.data.name());
		            	if(dataStr == null) {
		            		errorMsg = getResourceString(R.string.login_server_problem_no_camera_info);
		            	}
		            	else {
		            		JSONArray devicesArray = new JSONArray(dataStr);
		            		// The parse result, not just the HTTP status, decides the success flag
		            		// given to the listener.
		            		boolean success = DeviceUtils.getInstance().parseDevicesJSON(devicesArray, false, loadAllSettings, true);
		            		// notify processors
							if(httpFinishListener != null) {
								// The caller's exception is only printed here so that it does not
								// reach the outer catch and report a successful fetch as failed.
								try {
									httpFinishListener.onHttpFinished(success, request.getMsgId(), null);
								}
								catch(Throwable t) {
									t.printStackTrace();
								}
							}
		            	}
		            }
		            else {
		                errorMsg = getResourceString(R.string.http_status_code) + status;
		            }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}

	            }
	            catch (Throwable t) {
					t.printStackTrace();
					String errorMsgServerError = makeErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				// A blank title is passed, so the dialog shows only the error detail.
				IHttpResponse.HttpUtils.showError(context, " ", errorMsg);
				// notify processors
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}
	

	/**
	 * Refresh the basic settings on all cameras
	 * @param httpFinishListener
	 * @return
	 */
	public int refreshCameras(
			final  IAsyncResponseProcessor httpFinishListener) {

		// Same endpoint as getDevices, but only basic camera settings are applied to existing
		// objects.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, new String[]{"devices"});
		Log.d("HttpAPI", "users request");
		new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {

				String responseString = null;
				String errorMsg = null;
				int status = 0;
				try {

					responseString = response.getBody();
					status = response.getResponseCode();

					if (IHttpResponse.HttpUtils.isSuccess(response)) {
						JSONObject json = new JSONObject(responseString);
		            	String dataStr = json.getString(IHttpResponse.JSON_NAMES.data.name());
		            	if(dataStr == null) {
		            		errorMsg = getResourceString(R.string.login_server_problem_no_camera_info);
		            	}
		            	else {
		            		JSONArray jArray = new JSONArray(dataStr);
		            		JSONObject obj;
		            		
		            		final int numDevices = jArray.length();
			            	for(int i = 0; i < numDevices; i++) {
			            		obj = jArray.getJSONObject(i);
			            		final String type = obj.getString("deviceType");
			            		// Only camera, arloq and arloqs entries are applied; base stations
			            		// and other device types in the same list are ignored.
			            		if(type.equals(IHttpResponse.JSON_NAMES.camera.name())
			            				|| type.equals(IHttpResponse.JSON_NAMES.arloq.name())
									|| type.equals(IHttpResponse.JSON_NAMES.arloqs.name())) {
									// Only cameras already known to DeviceUtils are refreshed;
									// devices missing from it, or of other types, are skipped
									// without error.
									final CameraInfo cam = DeviceUtils.getInstance().getCamera(obj.getString("deviceId"));
									if(cam != null) {
										// Parsing holds the camera's monitor, so other code that
										// synchronizes on the same CameraInfo never sees a
										// half-updated camera.
										synchronized (cam) {
											cam.parseDatabaseJsonObject(obj);
										}
									}
			            		}
			            	}
			            	
			            	// notify processors
							if(httpFinishListener != null) {
								try {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
								catch(Throwable t) {
									t.printStackTrace();
								}
							}
		            	}
		            }
		            else {
		                errorMsg = getResourceString(R.string.http_status_code) + status;
		            }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
	            }
	            catch (Throwable t) {
					t.printStackTrace();
					String errorMsgServerError = makeErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			// Failures here only notify the listener; no error dialog is shown.
			public void onHttpCallFailedHandler(String errorMsg) {
				// notify processors
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		
		// The id is returned at once, before the response arrives; callers match it against the id
		// given to onHttpFinished.
		return request.getMsgId();
	}
	

	/**
	 * Make an http call to get the device information.
	 */
	public int getDevice(final String uniqueId,
            final Context context,
            final IAsyncResponseProcessor httpFinishListener) {

		// uniqueId is added as a further path segment, giving users/devices/uniqueId.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, "devices", uniqueId);
		new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {

				String errorMsg = null;
				String responseString = null;
				try {
					// A non-success status sets no errorMsg here, so such a response reports
					// neither success nor failure.
					if (IHttpResponse.HttpUtils.isSuccess(response)) {

						responseString = response.getBody();
						JSONObject json = new JSONObject(responseString);
						Log.d(TAG_LOG, "APD get device " + uniqueId + ", response: " + json.toString());
		            	final String dataStr = json.getString(IHttpResponse.JSON_NAMES.data.name());
		            	if(dataStr == null) {
		            		errorMsg = getResourceString(R.string.login_server_problem_no_camera_info);
		            	}
		            	else {
		            		JSONArray jArray = new JSONArray(dataStr);
		            		// The response is parsed as a device list even though a single device
		            		// is asked for.
		            		boolean success = DeviceUtils.getInstance().parseDevicesJSON(jArray, false, true, false);
		            		// notify processors
				            if(httpFinishListener != null) {
								try {
									httpFinishListener.onHttpFinished(success, request.getMsgId(), null);
								}
								catch(Throwable t) {
									t.printStackTrace();
								}
				            }
		            	}
		            }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}

	            }
	            catch (Throwable t) {
					String errorMsgServerError = makeErrorMessage(t, responseString, 0);
					// The status passed here is always 0, and responseString is set only on
					// success, so an exception in this branch carries no HTTP details.
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				String errorMsgServerError = getResourceString(R.string.request_failed);
				IHttpResponse.HttpUtils.showError(context, errorMsgServerError, errorMsg);
				// notify processors
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		
		// Returned immediately, before the request completes.
		return request.getMsgId();
	
	}
	

	
	/**
	 * Make an http call to get the friends that have permission to see the
	 * cameras.
	 */
	public AsyncTask getFriends(
            final Context context,
            final IAsyncResponseProcessor httpFinishListener) {

		// The parsed library replaces the one held by AppSingleton on every successful call.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, new String[]{"friends"});

		return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {

				Log.d("HttpApi getFriends response", response.getBody());

				try {

					int status = response.getResponseCode();

					String errorMsg = null;
		            if(IHttpResponse.HttpUtils.isSuccess(response)) {
						FriendLibrary lib = new FriendLibrary();
						// The whole response object is passed to FriendLibrary, not only its data
						// field.
						lib.parse(new JSONObject(response.getBody()));
		            	AppSingleton.getInstance().setFriendLibrary(lib);
		            	if(httpFinishListener != null) {
							httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
		            	}
		            }
		            else {
		            	errorMsg = getResourceString(R.string.http_status_code) + status;
		            }
					
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
					
	            }
	            catch (Throwable t) {
					// Response errors land here too; the body is read again to look for an error
					// code that should stay silent.
					try {
						JSONObject errorResObj = new JSONObject(response.getBody());
						JSONObject res = errorResObj.getJSONObject(IHttpResponse.JSON_NAMES.data.name());

						final int error = res.getInt(IHttpResponse.JSON_NAMES.error.name());
						// Only reached when the body parses and carries this error code under
						// data; the call then ends without an error dialog and without notifying
						// the listener.
						if(error == 2020){
							// Ignoring this error
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The response body is not passed on here, only the exception and status.
					String errorMsgServerError = extractErrorMessage(t, null, response.getResponseCode());
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				String errorMsgServerError = getResourceString(R.string.request_failed);
				IHttpResponse.HttpUtils.showError(context, errorMsgServerError, errorMsg);
				// notify processors
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	
	}
	
	/**
	 * Make an http call to create/edit/remove a friend.
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> manageFriend(
			final Context context, 
			final JSONObject json,
			final FRIEND_ACTION action,
            final IAsyncResponseProcessor httpFinishListener) {

		VuezoneHttpRequest.REQUEST req;
		String[] lastStrings;
		// add posts to friends, remove posts to friends/remove, and any other action, edit
		// included, is a PUT to friends.
		if(action == FRIEND_ACTION.add) {
		    req = VuezoneHttpRequest.REQUEST.POST;
			lastStrings = new String[]{"friends"};
		} else if(action == FRIEND_ACTION.remove) {
			req = VuezoneHttpRequest.REQUEST.POST;
			lastStrings = new String[]{"friends", "remove"};
		} else {
		    req = VuezoneHttpRequest.REQUEST.PUT;
			lastStrings = new String[]{"friends"};
		}
		// The JSON body is sent as given; this method does not check that it suits the chosen
		// action.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(req, VuezoneHttpRequest.FRAGMENT.users, json, lastStrings);

		return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {
				
				String errorMsg = null;
				String responseString = null;
				int status = 0;
				try {

					status = response.getResponseCode();
					
					responseString = response.getBody();

					if(IHttpResponse.HttpUtils.isSuccess(response)) {
						Log.d("HttpApi manage friend response", response.getBody());
						if(httpFinishListener != null) {
							httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
						}
	                }
		            else {
		            	errorMsg = getResourceString(R.string.http_status_code) + status;
		            }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
					
	            }
	            catch (Throwable t) {
					String errorMsgServerError = makeErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				String errorMsgServerError = getResourceString(R.string.request_failed);
				IHttpResponse.HttpUtils.showError(context, errorMsgServerError, errorMsg);
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Request a fullframe from a camera.
	 * @param camera
	 * @param httpFinishListener - processor of the response
	 */
	public int fullFrameSnapshot(
			final CameraInfo camera,
			final IAsyncResponseProcessor httpFinishListener) {

		// The request goes to users/<base station xCloudId>/devices/fullFrameSnapshot.
		final String[] lastStrings = new String[]{"devices", "fullFrameSnapshot"};
		final JSONObject json = new JSONObject();
		try {
			json.put("from", camera.getCameraSerial());
			json.put("to", camera.getBasestationSerial());
			// The message goes from the camera serial to its base station serial, with a
			// transaction id made per camera.
			json.put("transId", generateTransactionId(camera));
			// A full frame is asked for by setting the camera's activityState property.
			json.put("action", BS_ACTION.set.name());
			json.put("resource", "cameras/" + camera.getCameraSerial());
			final JSONObject props = new JSONObject();
			props.put("activityState", "fullFrameSnapshot");
			json.put("properties", props);
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		// The camera must have a parent base station; its xCloudId is used without a null check.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, json, true, camera.getParentBasestation().getxCloudId(), lastStrings);
		new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {
				
				String errorMsg = null;
				String responseString = null;
				int status = 0;
				try{

					responseString = response.getBody();
					status = response.getResponseCode();

					if(IHttpResponse.HttpUtils.isSuccess(response)) {
						httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
	                }
	                else {
						// On a failed status the body's data object is shown as the error text; a
						// body that is not JSON, or lacks an object under data, throws and is
						// handled by the catch.
						JSONObject responseJSON = new JSONObject(responseString);
						final JSONObject data = responseJSON.getJSONObject(IHttpResponse.JSON_NAMES.data.name());
						if(data != null) {
							errorMsg =  data.toString();
						}
						else {
							errorMsg = getResourceString(R.string.http_status_code) + status;
						}
	                }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
	            }catch (Throwable t) {

					String errorMsgServerError = extractErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(final String errorMsg) {
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, 0, errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		
		// Returned before the response arrives; the request runs on the thread pool.
		return request.getMsgId();
		
	}
	
	
	/**
	 * Make an http call to record.
	 * <p>
	 * Following is a json request:
	 * <code>{"deviceId":"123456789ABC","parentId":"123456789ABC","olsonTimeZone":"America/Los_Angeles"}</code>
	 */
	public int recordCamera(
			final Context context,
			final CameraInfo camera,
			final VIDEO_COMMAND cmd,
			final IAsyncResponseProcessor httpFinishListener) {

		final JSONObject json = new JSONObject();
		try {
			json.put("deviceId", camera.getDeviceId());
			json.put("parentId", camera.getBasestationSerial());
			// Every command except stopRecord carries the camera's time zone.
			if(cmd != VIDEO_COMMAND.stopRecord) {
				json.put("olsonTimeZone", camera.getActualOlsonTimeZone());
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		}

		// The command's enum name becomes the last path segment, e.g. takeSnapshot gives
		// devices/takeSnapshot.
		final String[] lastStrings = new String[]{"devices", cmd.name()};
		final BaseStation bs = camera.getParentBasestation();
		// A camera with no parent base station is addressed by its own xCloudId instead.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, json, true, bs != null ? bs.getxCloudId() : camera.getxCloudId(),
				lastStrings);

		new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {
				
				String errorMsg = null;
				String responseString = null;
				int status = 0;
				try{

					responseString = response.getBody();
					status = response.getResponseCode();

					if(IHttpResponse.HttpUtils.isSuccess(response)) {
						if(httpFinishListener != null) {
							httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
						}
	                }
	                else {
						JSONObject responseJSON = new JSONObject(responseString);
						final JSONObject data = responseJSON.getJSONObject(IHttpResponse.JSON_NAMES.data.name());
						if(data != null) {
							errorMsg = data.toString();
						}
						else {
							errorMsg = getResourceString(R.string.http_status_code) + status;
						}
	                }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
	            }catch (final Throwable t) {
					String errorMsgServerError = makeErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				// The camera name is prefixed so the dialog says which camera failed.
				onHttpCallFailedHandler(camera.getDeviceName() + ":" + t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				String errorTitle = HttpApi.getResourceString(R.string.video_command_failed) + cmd.name();
				String errorDetails = errorMsg != null ? errorMsg : "";
				IHttpResponse.HttpUtils.showError(context, errorTitle, errorDetails);
				if(httpFinishListener != null) {
						// The listener gets no error text here; the details only appear in the
						// dialog.
						httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
				}
			}
			
		}, true).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	
		// Returned before the response arrives; the request runs on the thread pool.
		return request.getMsgId();
	}



}
