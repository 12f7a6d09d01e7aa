/*
 * Loads device-support data from two backend endpoints and caches it in one shared instance. The
 * newer layout is keyed by ProductType, and the legacy layout is keyed by the raw device-type
 * string. Each source has its own in-flight task and ready flag. fetchUrls and fetchUrlsLegacy
 * request the data, parse it into the maps and then report through OnDeviceUrlsFetchedCallback.
 * runAfterInitialized queues work until both sources are ready, starting whichever fetch is still
 * needed and joining both results through a MultipleAsyncResponseProcessor.
 */
package com.torvilor.android.setup;

import android.os.AsyncTask;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.IHttpResponseListener;
import com.torvilor.android.communication.MultipleAsyncResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.NetgearException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSupport {

	private static final String TAG = "DeviceSupport";
	/**
	 * Each field holds the task for one endpoint while a request is outstanding. While it is
	 * non-null, the matching fetch method returns at once without sending anything.
	 */
	private AsyncTask mFetchTask, mFetchTaskLegacy;
	private static DeviceSupport mInstance;
	/**
	 * Set to true after a parse attempt even if a JSONException cut it short, so it means the data
	 * was processed, not that every section was read.
	 */
	private boolean isReady = false;
	private boolean isReadyLegacy = false;
	private HashMap<ProductType, DeviceDescription> mDeviceDescriptions = new HashMap<>();
	/**
	 * Keyed by the raw "deviceType" string, so "arloq" and "arloqs" stay separate entries even
	 * though both carry ProductType.arloq.
	 */
	private HashMap<String,DeviceDescription> mDeviceDescriptionsLegacy = new HashMap<>();
	private Map<String, String> smartKbArticles = new HashMap<>();
	private String mBaseUrl;
	private HashMap<String,String> mSelectionUrls = new HashMap<>();
	/**
	 * Work waiting for both sources. The list is shared by every runAfterInitialized call and is
	 * emptied after each batch runs or fails.
	 */
	private List<AfterInitializedRunnable> initializedRunnables = new ArrayList<>();

	public interface OnDeviceUrlsFetchedCallback{
		void onDeviceUrlsFetched(boolean success, String errorMsg);
	}

	/**
	 * Created on the first call; every later call returns the same instance.
	 */
	public static DeviceSupport getInstance(){
		if(mInstance == null){
			mInstance = new DeviceSupport();
		}

		return mInstance;
	}

	/**
	 * Holds the parsed data for one product entry. The new layout fills model ids, videos and KB
	 * articles, while the legacy layout fills model ids and URLs.
	 */
	public static class DeviceDescription{
		private HashSet<String> mModelIds = new HashSet<>();
		private HashMap<String,String> mKbArticles = new HashMap<>();
		private HashMap<String, String> mUrls = new HashMap<>();
		private HashMap<String, String> mVideos = new HashMap<>();
		private ProductType mDeviceType;
		private ArrayList<String> mSyncUrls;
		
		public DeviceDescription(ProductType deviceType, JSONObject deviceObject,boolean newLayout){
			mDeviceType = deviceType;
			if(newLayout) {
				parseJsonObject(deviceObject);
			}else{
				parseJsonObjectLegacy(deviceObject);
			}
		}
		
		/**
		 * Each section has its own try block, so a malformed section (for example "videos" not
		 * being an object) skips only that section and keeps what was read before it. Keys in
		 * "ultraProductTourkbArticles" overwrite the same keys from "kbArticles" because both go
		 * into mKbArticles.
		 */
		public void parseJsonObject(JSONObject deviceObject){
			try {
				if(deviceObject.has("modelIds")) {
					JSONArray modelIdsArray = deviceObject.getJSONArray("modelIds");
					for (int i = 0; i < modelIdsArray.length(); i++) {
						mModelIds.add(modelIdsArray.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject videosObject;
				if(deviceObject.has("videos")) {
					videosObject = deviceObject.getJSONObject("videos");
					Iterator<String> videoItr = videosObject.keys();
					while(videoItr.hasNext()) {
						String key = videoItr.next();
						mVideos.put(key, videosObject.getString(key));
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}

			try{
				JSONObject kbArticlesObject;
				if(deviceObject.has("kbArticles")) {
					kbArticlesObject = deviceObject.getJSONObject("kbArticles");
					Iterator<String> kbArticlesIterator = kbArticlesObject.keys();
					while(kbArticlesIterator.hasNext()) {
						String key = kbArticlesIterator.next();
						mKbArticles.put(key, kbArticlesObject.getString(key));
					}
				}
				if(deviceObject.has("ultraProductTourkbArticles")) {
					kbArticlesObject = deviceObject.getJSONObject("ultraProductTourkbArticles");
					Iterator<String> kbArticlesIterator = kbArticlesObject.keys();
					while(kbArticlesIterator.hasNext()) {
						String key = kbArticlesIterator.next();
						mKbArticles.put(key, kbArticlesObject.getString(key));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The legacy layout reads a singular "modelId" array and a "urls" object, and leaves
		 * videos and KB articles empty.
		 */
		public void parseJsonObjectLegacy(JSONObject deviceObject){
			try {
				if(deviceObject.has("modelId")) {
					JSONArray modelIdsArray = deviceObject.getJSONArray("modelId");
					for (int i = 0; i < modelIdsArray.length(); i++) {
						mModelIds.add(modelIdsArray.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try{
				JSONObject urlsObject;
				if(deviceObject.has("urls")) {
					urlsObject = deviceObject.getJSONObject("urls");
					Iterator<String> urlsIterator = urlsObject.keys();
					while(urlsIterator.hasNext()) {
						String key = urlsIterator.next();
						mUrls.put(key, urlsObject.getString(key));
					}
				}
			}catch(JSONException e) {
				e.printStackTrace();
			}
		}
		
		public Set<String> getModelIds(){
			return mModelIds;
		}

		public String getKbArticleUrl(String kbarticalName){
			return mKbArticles.get(kbarticalName);
		}

		public String getVideoURL(String videoKey){
			return mVideos.get(videoKey);
		}

		public ProductType getDeviceType(){
			return mDeviceType;
		}

		protected String getUrl(String key){
			return mUrls.get(key);
		}

		/**
		 * Gathers the URL keys that begin with "sync", sorts them as strings and returns their
		 * values in that order. For example, sync2, sync10 and sync1 sort as sync1, sync10, sync2.
		 * The result is cached on the first call.
		 */
		@Deprecated
		protected List<String> getSyncUrls(){

			if(mSyncUrls == null){
				ArrayList<String> list = new ArrayList<>();
				for(String key : mUrls.keySet()){
					if(key.startsWith("sync")){
						list.add(key);
					}
				}

				Collections.sort(list);

				mSyncUrls = new ArrayList<>();
				for(String key : list){
					mSyncUrls.add(mUrls.get(key));
				}
			}

			return mSyncUrls;
		}

		@Deprecated
		protected String getSyncUrl(int level){
			// A level past the end returns null. A negative level passes this check and makes get
			// throw.
			if(level >= getSyncUrls().size()){
				return null;
			}

			return getSyncUrls().get(level);
		}
	}

	/**
	 * Reads the "devices" object into mDeviceDescriptions and the "arlosmart" KB articles into
	 * smartKbArticles. It adds to whatever is already stored.
	 */
	public void parseJsonObject(JSONObject devicesAndKb){
		try {
			JSONObject devicesObject;
			if(devicesAndKb.has("devices")) {
				devicesObject = devicesAndKb.getJSONObject("devices");
				Iterator<String> keys = devicesObject.keys();
				while(keys.hasNext()){
					String key = keys.next();

					// Keys missing from the switch stay notSelected. Because the map is keyed by
					// type, several unknown keys overwrite each other: "x" then "y" leaves only
					// y's description under notSelected.
					ProductType deviceType = ProductType.notSelected;
					switch(key){
						case "basestation":
							deviceType = ProductType.basestation;
							break;
						case "arlobaby":
							deviceType = ProductType.arlobaby;
							break;
						case "arloq":
							deviceType = ProductType.arloq;
							break;
						case "routerOrbi":
							deviceType = ProductType.routerOrbi;
							break;
						case "lteCamera":
							// The backend key "lteCamera" is stored as ProductType.go.
							deviceType = ProductType.go;
							break;
						case "camera":
							deviceType = ProductType.cameras;
							break;
						case "lights":
							deviceType = ProductType.lights;
							break;
						case "bridge":
							deviceType = ProductType.bridge;
							break;
						case "doorbell":
							deviceType = ProductType.doorbell;
							break;
						case "chime":
							deviceType = ProductType.chime;
							break;
						case "routerM1":
							deviceType = ProductType.routerM1;
							break;
					}

					if(devicesObject.has(key)) {
						DeviceDescription d = new DeviceDescription(deviceType, devicesObject.getJSONObject(key),true);
						mDeviceDescriptions.put(d.getDeviceType(), d);
					}
				}
			}

			JSONObject kbArticlesObject;
			// Articles accumulate across calls, and reset does not clear this map.
			if(devicesAndKb.has("arlosmart")) {
				if (devicesAndKb.getJSONObject("arlosmart").has("kbArticles")) {
					JSONObject arlosmartObject = devicesAndKb.getJSONObject("arlosmart");
					kbArticlesObject = arlosmartObject.getJSONObject("kbArticles");
					Iterator<String> kbArticlesIterator = kbArticlesObject.keys();
					while (kbArticlesIterator.hasNext()) {
						String key = kbArticlesIterator.next();
						smartKbArticles.put(key, kbArticlesObject.getString(key));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also reached after a JSONException, so partially parsed data counts as ready.
		isReady = true;
	}
	
	public void parseJsonObjectLegacy(JSONObject base){
		try {
			// A missing baseUrl gives an empty string.
			mBaseUrl = base.optString("baseUrl", "");

			// getJSONArray throws when "devices" is missing or not an array. A bad entry stops the
			// loop, but the entries parsed before it remain.
			JSONArray devices = base.getJSONArray("devices");
			for(int i = 0; i< devices.length(); i++){
				JSONObject device = devices.getJSONObject(i);

				ProductType deviceType = ProductType.notSelected;
				String deviceTypeName = device.getString("deviceType");
				switch(deviceTypeName) {
					case "basestation":
						deviceType = ProductType.basestation;
						break;
					case "arlobaby":
						deviceType = ProductType.arlobaby;
						break;
					case "arloq":
						deviceType = ProductType.arloq;
						break;
					// "arloqs" shares the arloq type, but it is stored under its own string key.
					case "arloqs":
						deviceType = ProductType.arloq;
						break;
					case "routerOrbi":
						deviceType = ProductType.routerOrbi;
						break;
					case "lteCamera":
						deviceType = ProductType.go;
						break;
					case "camera":
						deviceType = ProductType.cameras;
						break;
					case "lights":
						deviceType = ProductType.lights;
						break;
					case "bridge":
						deviceType = ProductType.bridge;
					break;
					case "routerM1":
						deviceType = ProductType.routerM1;
						break;
				}

				DeviceDescription d = new DeviceDescription(deviceType, device, false);
				// A later entry with the same deviceType string replaces an earlier one.
				mDeviceDescriptionsLegacy.put(device.getString("deviceType"),d);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		isReadyLegacy = true;
	}
	
	/**
	 * If a request is already pending, the call is ignored and its callback is never invoked. On
	 * success the data is parsed before the callback runs, so the callback can read it.
	 */
	public void fetchUrls(final OnDeviceUrlsFetchedCallback callback){
		if(mFetchTask != null){
			return;
		}

		mFetchTask = HttpApi.getInstance().getDeviceSupport(new IHttpResponseListener() {
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {
				try {
					final int responseCode = response.getResponseCode();
					if (IHttpResponse.HttpUtils.isSuccess(response)) {
						String responseBody = response.getBody();
						try {
							JSONObject json = new JSONObject(responseBody);
							// A missing "data" key throws here and is reported as a failure with
							// the internal-error title.
							JSONObject devicesAndKb = json.getJSONObject("data");
							if(devicesAndKb!=null){
								Log.d(TAG, "Language Header is :"+LocaleChangeReceiver.getLanguage());
								Log.d(TAG, "Device URLS Returned from Back End:"+devicesAndKb.toString());
							}

							parseJsonObject(devicesAndKb);
							isReady = true;

							if(null != callback){
								callback.onDeviceUrlsFetched(true, null);
							}

							// Cleared only after the callback returns, so a fetchUrls call made
							// from inside the success callback is still ignored.
							mFetchTask = null;
						}catch (JSONException e){
							handleHttpCallFailed(null);
						}
					}else{
						// The message is the localized status-code prefix with the numeric code
						// appended, for example the prefix followed by 500.
						handleHttpCallFailed(AppSingleton.getInstance().getString(R.string.http_status_code) + responseCode);
					}
				} catch (NetgearException e) {
					handleHttpCallFailed(e.getLocalizedMessage());
				}
			}

			@Override
			public void onHttpCallFailed(Throwable e) {
				e.printStackTrace();
				handleHttpCallFailed(e.getLocalizedMessage());
			}

			// A null error is replaced with the internal-error title. The task is cleared even
			// without a callback, so a later fetch can start.
			private void handleHttpCallFailed(String error){
				if(null != callback){
					if (error == null) {
						error = AppSingleton.getInstance().getString(R.string.error_internal_title);
					}
					callback.onDeviceUrlsFetched(false, error);
				}
				mFetchTask = null;
			}
		});
	}

	/**
	 * Works the same way as fetchUrls, but uses getDeviceSupportV2, the legacy parser and its own
	 * task and ready flag.
	 */
	public void fetchUrlsLegacy(final OnDeviceUrlsFetchedCallback callback){
		if(mFetchTaskLegacy != null){
			return;
		}

		mFetchTaskLegacy = HttpApi.getInstance().getDeviceSupportV2(new IHttpResponseListener() {
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {
				try {
					final int responseCode = response.getResponseCode();
					if (IHttpResponse.HttpUtils.isSuccess(response)) {
						String responseBody = response.getBody();
						try {
							JSONObject json = new JSONObject(responseBody);
							JSONObject devicesAndKb = json.getJSONObject("data");
							if(devicesAndKb!=null){
								Log.d(TAG, "Language Header is :"+LocaleChangeReceiver.getLanguage());
								Log.d(TAG, "Device URLS Returned from Back End:"+devicesAndKb.toString());
							}

							parseJsonObjectLegacy(devicesAndKb);
							isReadyLegacy = true;

							if(null != callback){
								callback.onDeviceUrlsFetched(true, null);
							}

							mFetchTaskLegacy = null;
						}catch (JSONException e){
							handleHttpCallFailed(null);
						}
					}else{
						handleHttpCallFailed(AppSingleton.getInstance().getString(R.string.http_status_code) + responseCode);
					}
				} catch (NetgearException e) {
					handleHttpCallFailed(e.getLocalizedMessage());
				}
			}

			@Override
			public void onHttpCallFailed(Throwable e) {
				e.printStackTrace();
				handleHttpCallFailed(e.getLocalizedMessage());
			}

			private void handleHttpCallFailed(String error){
				if(null != callback){
					if (error == null) {
						error = AppSingleton.getInstance().getString(R.string.error_internal_title);
					}
					callback.onDeviceUrlsFetched(false, error);
				}
				mFetchTaskLegacy = null;
			}
		});
	}

	/**
	 * When both sources are ready, every queued runnable runs, including ones left from earlier
	 * calls. Otherwise all queued runnables, old and new, get onLoadStarted. A fetch already
	 * pending ignores this call's callback; the processor from the earlier call then handles the
	 * new runnable, because its completion walks the shared list.
	 */
	public void runAfterInitialized(AfterInitializedRunnable runnable){
		initializedRunnables.add(runnable);

		if(isReady() && isReadyLegacy()){
			Stream.of(initializedRunnables).forEach(AfterInitializedRunnable::run);
			initializedRunnables.clear();
		}else{
			Stream.of(initializedRunnables).forEach(AfterInitializedRunnable::onLoadStarted);

			// The combined callback gives each runnable onLoadFinished first, then either run or
			// onLoadFailed with the message. The shared list is emptied afterwards.
			MultipleAsyncResponseProcessor processor = new MultipleAsyncResponseProcessor((success, http_code, message) -> {
				Stream.of(initializedRunnables).forEach(AfterInitializedRunnable::onLoadFinished);
				if(success){
					Stream.of(initializedRunnables).forEach(AfterInitializedRunnable::run);
				}else{
					Stream.of(initializedRunnables).forEach(initializedRunnable -> initializedRunnable.onLoadFailed(message));
				}
				initializedRunnables.clear();
			});
			// One sub-processor is registered per source before either reports a result.
			final IAsyncResponseProcessor fetchProcessor = processor.addResponseProcessor(null);
			final IAsyncResponseProcessor legacyFetchProcessor = processor.addResponseProcessor(null);
			if(!isReady()){
				fetchUrls((success, message) -> fetchProcessor.onHttpFinished(success, 0, message));
			}else{
				// A source that is already loaded reports success at once with code 0, so the
				// processor does not wait on it.
				fetchProcessor.onHttpFinished(true, 0, null);
			}
			if(!isReadyLegacy()){
				fetchUrlsLegacy((success, message) -> legacyFetchProcessor.onHttpFinished(success, 0, message));
			}else{
				legacyFetchProcessor.onHttpFinished(true, 0, null);
			}
		}
	}

	/**
	 * The plain form: runnable runs once both sources are loaded, and a failed load is dropped.
	 */
	public void runAfterInitialized(Runnable runnable){
		// Only run is overridden; the load hooks keep the empty defaults from
		// AfterInitializedRunnable.
		runAfterInitialized(new AfterInitializedRunnable() {
			@Override
			public void run() {
				runnable.run();
			}
		});
	}

	/**
	 * Clearing the fields after cancel lets the next fetch call start a new request.
	 */
	public void stopFetchingUrls(){
		if(mFetchTask != null){
			mFetchTask.cancel(true);
			mFetchTask = null;
		}
		if (mFetchTaskLegacy != null) {
			mFetchTaskLegacy.cancel(true);
			mFetchTaskLegacy = null;
		}
	}

	/**
	 * Reflects only the new-layout request; a pending legacy fetch is not counted.
	 */
	public boolean isFetchingUrls(){
		return mFetchTask != null;
	}

	public boolean isReady(){
		return isReady;
	}

	public boolean isReadyLegacy(){return isReadyLegacy;}
	
	public String getBaseUrl() {
		return mBaseUrl;
	}

	public Map<String,String> getSelectionUrls(){
		return mSelectionUrls;
	}

	public String getSelectionUrl(String name){
		// Plain string concatenation: an unknown name appends "null", and a null mBaseUrl is
		// rendered as "null".
		return mBaseUrl + mSelectionUrls.get(name);
	}
	
	public DeviceDescription getDeviceByDeviceType(String type){
		return mDeviceDescriptionsLegacy.get(type);
	}

	public DeviceDescription getDeviceDescription(ProductType type){
		return mDeviceDescriptions.get(type);
	}

	public String getSmartKbArticle(String key){
		return smartKbArticles.get(key);
	}

	/**
	 * smartKbArticles, mBaseUrl and the queued runnables are left as they are. With both flags
	 * cleared, the next runAfterInitialized fetches both sources again.
	 */
	public void reset(){
		stopFetchingUrls();
		mDeviceDescriptions.clear();
		mDeviceDescriptionsLegacy.clear();
		isReady = false;
		isReadyLegacy = false;
	}

	/**
	 * Only routerM1, orbi and basestation have a match; every other device type gives notSelected.
	 */
	public ProductType getProductTypeFromDevice(ArloSmartDevice device) {
		ProductType productType;
		switch (device.getDeviceType()) {
			case routerM1:
				productType = ProductType.routerM1;
				break;
			case orbi:
				productType = ProductType.routerOrbi;
				break;
			case basestation:
				productType = ProductType.basestation;
				break;
			default:
				Log.d(TAG, "Unable to match ProductType for given ArloSmartDevice.");
				productType = ProductType.notSelected;
				break;
		}

		return productType;
	}

	/**
	 * During a load the hooks are called as onLoadStarted, onLoadFinished, then run or
	 * onLoadFailed. When both sources are already ready, only run is called.
	 */
	public abstract static class AfterInitializedRunnable{
		public abstract void run();
		public void onLoadStarted(){}
		public void onLoadFinished(){}
		public void onLoadFailed(String errorMessage){}
	}

	public enum SelectionUrl{
		addDevice, selectBasestation,deviceSelection, selectLights
	}
}
