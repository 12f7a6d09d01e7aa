package com.torvilor.android.communication;

import android.os.AsyncTask;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RuleOverridden;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.mvno.ArloMobileStatistics;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds REST requests and runs each one on the AsyncTask thread pool. Every listener is optional:
 * with a null listener the result is dropped, but changes to devices, recordings or certificates
 * still happen.
 */
public class HttpApi {

	private static final String TAG_LOG;

	/**
	 * ACTION types available for the REST APIs
	 *
	 */
	public static enum BS_ACTION {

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
		NEW, 	// this cannot be called "new"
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
        checkSku
	}

	/**
	 * RESOURCE types available for the REST APIs
	 *
	 */
	public static enum BS_RESOURCE {
		basestation,
		cameras,
		modes,
		rules,
		schedule,
		subscriptions,
		wifi,
		wifiCamera,
		diagnostics,
		updateAvailable,
		storage,
		siren,
		lte,
		audioPlayback,
		bridge,
		lights,
		devices,
		doorbells,
		chimes,
		activeAutomations,
		newDevices;
	}

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setSmartAlerts(final CameraInfo camera, CameraInfo.SMART_FEATURES feature, boolean value, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

        String[] endpoint = new String[] {"subscription", "smart", "features", camera.getUniqueId(), "smartFeatures"};
        JSONObject operationJSON = new JSONObject();
        try {
            // The enum constant name is used as the JSON key, so renaming a SMART_FEATURES
            // constant changes what is sent. If the put fails, the request still goes out with an
            // empty object.
            operationJSON.put(feature.name(), value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create web request
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, operationJSON, endpoint);
        // Create http client
        httpListener = new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                // An exception thrown by the caller's success callback is caught here and then
                // reported as a failure. That means the listener can be called twice, once with
                // true and once with false.
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        // Success reports request id 0, while failures carry request.getMsgId().
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, 0, null);
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable throwable) {
                onHttpCallFailedHandler(throwable.getMessage());
            }

            public void onHttpCallFailedHandler(String message) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
            }

        };

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
        // THREAD_POOL_EXECUTOR lets this request run alongside other tasks instead of queuing
        // behind them on AsyncTask's serial default executor.
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> sendVAFeedback(final DayRecordingItem recording, final CameraInfo.ANALYTICS_OBJECT analyticsObject, final IAsyncResponseProcessor processor) {
		// The recording is updated only on success. The caller's processor is called afterwards
		// either way, with the same arguments.
		return sendVAFeedback(recording.getUniqueId(), recording.getUtcCreatedDate(), recording.getCreatedDate(), analyticsObject, (success, requestId, errorMessage) -> {
			if (success) {
                recording.setSmartObject(analyticsObject);
                recording.setSmartFeedbackRequired(false);
			}

            if (processor != null) {
                processor.onHttpFinished(success, requestId, errorMessage);
            }
		});
	}

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> sendVAFeedback(String deviceId, long utcCreatedDate, String createdDate, final CameraInfo.ANALYTICS_OBJECT analyticsObject, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

        String[] endpoint = new String[] {"library", deviceId , "feedback"};
        JSONObject operationJSON = new JSONObject();
        try {
            operationJSON.put("utcCreatedDate", utcCreatedDate);
            operationJSON.put("createdDate", createdDate);
            // A null analyticsObject is sent as category Other. Through the recording overload,
            // that same null is stored on the recording when the call succeeds.
            if(analyticsObject != null) {
                operationJSON.put("category", analyticsObject.getFeedbackName());
            } else {
                operationJSON.put("category", "Other");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create web request
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, operationJSON, endpoint);
        // Create http client
        httpListener = new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, 0, null);
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable throwable) {
                onHttpCallFailedHandler(throwable.getMessage());
            }

            public void onHttpCallFailedHandler(String message) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
            }

        };

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> donateVideo(final DayRecordingItem recording, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

        String[] endpoint = new String[] {"library", recording.getUniqueId() , "donate"};
        JSONObject operationJSON = new JSONObject();
        try {
            operationJSON.put("utcCreatedDate", recording.getUtcCreatedDate());
            operationJSON.put("createdDate", recording.getCreatedDate());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create web request
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, operationJSON, endpoint);
        // Create http client
        httpListener = new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        // The recording is marked donated before the listener runs, so the
                        // listener already sees the new state.
                        recording.setDonated(true);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, 0, null);
                        }
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable throwable) {
                onHttpCallFailedHandler(throwable.getMessage());
            }

            public void onHttpCallFailedHandler(String message) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
                }
            }

        };

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCloudLibrarySounds(final IAsyncResponseProcessor httpFinishListener) {
		IHttpResponseListener httpListener = null;

		String[] endpoint = new String[] {"music", "all"};

		// Create web request
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, endpoint);
		// Create http client
		httpListener = new IHttpResponseListener() {
			@Override
			public void onHttpCallCompleted(IHttpResponse httpResponse) {
				try {
					String body = httpResponse.getBody();
					if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
						// A body that is not JSON falls into the catch and is reported as a
						// failure.
						JSONObject jo = new JSONObject(body);
						if (httpFinishListener != null && jo.has("data")) {
							// Only the data object is passed on, serialized back to a string,
							// together with the request id.
							httpFinishListener.onHttpFinished(true, request.getMsgId(), jo.getJSONObject("data").toString());
						}
					} else {
						onHttpCallFailedHandler(null);
					}
				} catch (Throwable e) {
					onHttpCallFailedHandler(e.getLocalizedMessage());
				}
			}

			@Override
			public void onHttpCallFailed(Throwable throwable) {
				onHttpCallFailedHandler(throwable.getMessage());
			}

			public void onHttpCallFailedHandler(String message) {

				// The failure is logged on every failure path, including a non-success status with
				// a null message.
				Log.e(TAG_LOG, "Failed fetch Cloud Library sounds");
				if (httpFinishListener != null) {
					httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
				}
			}

		};

		VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
		return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getSoundUploadUrl(String soundName, final IAsyncSSEResponseProcessor httpFinishListener) {
		IHttpResponseListener httpListener = null;

		String[] endpoint = new String[] {"music", "upload", soundName};

		// Create web request
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, endpoint);
		// Create http client
		httpListener = new IHttpResponseListener() {
			@Override
			public void onHttpCallCompleted(IHttpResponse httpResponse) {
				try {
					String body = httpResponse.getBody();
					if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
						JSONObject jo = new JSONObject(body);
						// A missing data key throws here and is reported as a failure. On a
						// non-success status, the raw body becomes the failure message instead.
						jo = jo.getJSONObject("data");
						if (httpFinishListener != null) {
							httpFinishListener.parseJsonResponseObject(jo);
						}
					} else {
						onHttpCallFailedHandler(body);
					}
				} catch (Throwable e) {
					String errMsg = e.getLocalizedMessage();
					e.printStackTrace();
					onHttpCallFailedHandler(errMsg);
				}
			}

			@Override
			public void onHttpCallFailed(Throwable throwable) {
				onHttpCallFailedHandler(throwable.getMessage());
			}

			public void onHttpCallFailedHandler(String message) {
				if (httpFinishListener != null) {
					httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
				}
			}

		};

		VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
		return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	public AsyncTask uploadMusicFile(final String uploadUrl, final File file, final IAsyncResponseProcessor responseProcessor) {
		// The file read and the network I/O happen in doInBackground, off the main thread.
		return new AsyncTask<Void, Void, Boolean>() {
			private String body = null;
			@Override
			protected Boolean doInBackground(Void... aVoid) {
				// A missing path or a directory ends the task with false and a null body, without
				// opening a connection.
				if (!file.isFile()) {
					return false;
				}
				int responseCode = 0;

				try {
					FileInputStream fileInputStream = new FileInputStream(file);
					URL url = new URL(uploadUrl);
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("PUT");
					conn.setRequestProperty("Content-Type", "");

					DataOutputStream out = new DataOutputStream(conn.getOutputStream());

					// create a buffer of maximum size

					int bytesAvailable = fileInputStream.available();
					// Chunks are capped at 1 MiB (1,048,576 bytes). For example, a 2,500,000 byte
					// file is sent as 1,048,576, then 1,048,576, then 402,848 bytes. A smaller
					// file goes out in one chunk of its own size.
					int maxBufferSize = 1024 * 1024;
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];

					// read file and write it to the connection
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

					// The loop ends when read returns 0 or -1. Each pass sizes the next read from
					// available(), so once it reports 0 the read asks for 0 bytes and the loop
					// stops.
					while (bytesRead > 0)
					{
						out.write(buffer, 0, bufferSize);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					responseCode = conn.getResponseCode();
                    String responseMessage = conn.getResponseMessage();
                    Log.d(TAG_LOG,"Upload music file response: " + responseMessage + "/" + responseCode);
					BufferedReader reader = null;
					// Any status other than 200 is read from the error stream, and that text
					// becomes the body handed to the processor.
					if (responseCode == 200) {
						reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					} else {
						reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
					}
					fileInputStream.close();
					out.flush();
					out.close();

					StringBuilder result = new StringBuilder();
					String line;

					while((line = reader.readLine())!=null) {
						result.append(line);
					}
					body = result.toString();

				} catch (MalformedURLException ex) {

					ex.printStackTrace();
					Log.e(TAG_LOG, "error: " + ex.getMessage(), ex);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Upload file to server Exception", "Exception : "
							+ e.getMessage(), e);
				}

				// Only a 200 counts as success. If an exception is thrown before getResponseCode
				// returns, responseCode stays 0, so the result is false and body stays null.
				return responseCode == 200;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (responseProcessor != null) {
					// This runs on the main thread. The request id is always 0 here, and body is
					// either the server text or null.
					responseProcessor.onHttpFinished(success, 0, body);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDeviceCertificates(final Set<String> uniqueIds, final IAsyncSSEResponseProcessor httpFinishListener) {
        // Every base station in the set is marked as loading before the request is built. Ids that
        // do not resolve to a BaseStation are skipped here and again when the flags are cleared.
        for(String uniqueId : uniqueIds) {
            BaseStation bs = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, BaseStation.class);
            if(bs != null){
                bs.setLoadingCertificates(true);
            }
        }

        String[] requestPath = new String[] {"devices", "v2", "security", "cert", "create"};

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("uuid", DeviceIdentifierUtils.getPermanentAppId(AppSingleton.getInstance().getApplicationContext()));
            parameters.put("publicKey", SecurityUtils.getInstance().getPublicKeyPEM());

            JSONArray jsonArray = new JSONArray();
            for(String uniqueId : uniqueIds) {
                jsonArray.put(uniqueId);
            }
            // An empty set still sends the request, with an empty uniqueIds array.
            parameters.put("uniqueIds", jsonArray);
            Log.d("SecurityUtils", "Requesting certs: " + parameters.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VuezoneHttpRequest httpRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, parameters, requestPath);
        IHttpResponseListener httpListener = new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                try {
                    String body = httpResponse.getBody();
                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        JSONObject jo = new JSONObject(body);
                        jo = jo.getJSONObject("data");
                        // Certificates are stored through SecurityUtils before success is
                        // reported. A missing data object or a parse error lands in the catch and
                        // is reported as a failure.
                        SecurityUtils.getInstance().parseCertificates(jo);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, 0, null);
                        }
                    } else {
                        onHttpCallFailedHandler(body);
                    }
                } catch (Throwable e) {
                    String errMsg = e.getLocalizedMessage();
                    e.printStackTrace();
                    onHttpCallFailedHandler(errMsg);
                }
                // On the completed path the flags are cleared only after the listener has been
                // told the result, so the listener still sees them set.
                for(String uniqueId : uniqueIds) {
                    BaseStation bs = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, BaseStation.class);
                    if(bs != null){
                        bs.setLoadingCertificates(false);
                    }
                }
            }

            @Override
            public void onHttpCallFailed(Throwable throwable) {
                // On a transport failure the order is reversed: the flags are cleared before the
                // listener is told.
                for(String uniqueId : uniqueIds) {
                    BaseStation bs = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, BaseStation.class);
                    if(bs != null){
                        bs.setLoadingCertificates(false);
                    }
                }
                onHttpCallFailedHandler(throwable.getMessage());
            }

            public void onHttpCallFailedHandler(String message) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, httpRequest.getMsgId(), message);
                }
                Log.d(TAG_LOG, "SecurityUtils: Create cert failed: " + message);
            }

        };

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getArloMobileStatistics(final String uniqueId, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

	String[] endpoint = new String[] {"devices", uniqueId, "data", "statistics"};

            final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, false, null, endpoint);
            // Create http client
            httpListener = new IHttpResponseListener() {
                @Override
                public void onHttpCallCompleted(IHttpResponse httpResponse) {
                    try {
                        String body = httpResponse.getBody();
                        if ("prod".equalsIgnoreCase("dev")) {
                            Log.d(HttpApi.TAG_LOG, "MVNO stats: " + body);
                        }
                        if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                            JSONObject jo = new JSONObject(body);
                            jo = jo.getJSONObject("data");

                            ArloMobileStatistics stats = new ArloMobileStatistics(jo);
                            // The camera is looked up by the id inside the response, not by the
                            // uniqueId argument. An unknown id updates no camera, and success is
                            // still reported.
                            CameraInfo camera = DeviceUtils.getInstance().getDeviceByUniqueId(stats.getUniqueId(), CameraInfo.class);
                            if(camera != null){
                                camera.setArloMobileStatistics(stats);
                            }
                            if (httpFinishListener != null) {
                                httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                            }
                        } else {
                            onHttpCallFailedHandler(httpResponse.getBody());
                        }
                    } catch (Throwable e) {
                        String errMsg = e.getLocalizedMessage();
                        e.printStackTrace();
                        onHttpCallFailedHandler(errMsg);
                    }
                }

                @Override
                public void onHttpCallFailed(Throwable throwable) {
                    onHttpCallFailedHandler(throwable.getMessage());
                }

                public void onHttpCallFailedHandler(String message) {
                    if (httpFinishListener != null) {
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
                    }
                }

            };

            VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
            return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public String setCameraOverriddenAlertSettings(CameraInfo camera, RuleOverridden ruleOverriddenInfo, final IAsyncResponseProcessor httpFinishListener) {
        return callSmartDevice(camera.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, ruleOverriddenInfo.getJSON(), new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                if(jsonObject.has("properties")){
                    // A properties object that fails to parse is only logged, and success is still
                    // reported.
                    try {
                        camera.parsePropertiesJsonObject(jsonObject.getJSONObject("properties"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(true, 0, null);
            }

            @Override
            public void parseJsonResponseArray(JSONArray resultArray) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, 0, null);
            }

            @Override
            public void onHttpSSEFailed(boolean isJsonArray, int requestId, String errorMessage, String body) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, requestId, errorMessage);
            }

            @Override
            public void onHttpFinished(boolean success, int requestId, String errorMessage) {
                // Only failures pass through here. Success reaches the caller from
                // parseJsonResponseObject.
                if(!success && httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, requestId, errorMessage);
                }
            }
        }, camera.getDeviceId());
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setTempUnit(final boolean isCelsius, CameraInfo cameraInfo, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

        JSONObject operationJSON = new JSONObject();
        try {
            operationJSON.put("tempUnit", isCelsius ? "C" : "F");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] endpoint = new String[] {"devices", cameraInfo.getUniqueId(), "tempUnit"};

        // Create web request
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, operationJSON, endpoint);
        // Create http client
        httpListener = new IHttpResponseListener() {
			@Override
			public void onHttpCallCompleted(IHttpResponse httpResponse) {
				try {
					if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
						// The local unit changes only after the server has accepted it. Unlike
						// most calls in this class, the success callback carries the request id.
						cameraInfo.setCelsius(isCelsius);
						if (httpFinishListener != null)
							httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
					} else {
						onHttpCallFailedHandler(null);
					}
				} catch (Throwable e) {
					onHttpCallFailedHandler(e.getLocalizedMessage());
				}
			}

			@Override
			public void onHttpCallFailed(Throwable throwable) {
				onHttpCallFailedHandler(throwable.getMessage());
			}

			public void onHttpCallFailedHandler(String message) {
				// The log line tolerates a null cameraInfo. The endpoint above has already
				// dereferenced it, though, so a null camera fails before the request is sent.
				Log.e(TAG_LOG, "Failed to set tempUnit for camera: " + ((cameraInfo != null) ? cameraInfo.getDeviceId() : null));
				if (httpFinishListener != null)
					httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
			}

		};

		VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
		return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

}
