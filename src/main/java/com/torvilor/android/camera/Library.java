package com.torvilor.android.camera;

import com.annimon.stream.Stream;
import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @desc: This class represents Library - where are the metadata for video files stored
 */

public class Library implements IServerResponseParser {

	public static final String TAG = "com.torvilor.android.camera.Library";

	/**
	 * We provide also recording existence check to the recordings tab
	 * This is implemented by contacting server and downloading key entries from metadata set
	 * Therefore we have to have here separate structure to parse this into and then provide
	 * the other classes access to it.
	 *
	 * The map has on first level camera ID as a key and list of dates (from entry Keys from metadata)
	 * if there is any metadata for this camera in given day, the day will be represented by one record
	 * If not represented there, never mind, live with it
	 */
	private HashMap<String, ArrayList<String>> mapCameraMetadata = new HashMap<>();
	/**
	 * The key is a date, then a device unique ID, and the value is that device's metadata for the
	 * day. parseMetadataV2 rebuilds this map.
	 */
	private HashMap<String, HashMap<String, LibraryMetadataCameraDayObject>> mapMetadataV2 = new HashMap<>();

	/**
	 * This is the pointer to date, for which we display data or the start of the month we picked
	 */
	String currDateFrom = null;

	//first date with data in server
	String firstDateFrom = null;
	//first date as a GregorianCalendar
	GregorianCalendar firstCalendar = null;
	private boolean hasSmartRecordings = false;

	/**
	 * List containing days that are already in sync
	 */
	private final Set<String> daysInSync;
	private final Set<CameraInfo> cameras;

	public Library(Set<CameraInfo> cameras) {
		this.daysInSync = new HashSet<>();
		this.cameras = cameras;
	}

	/**
	 * Sets this day to be in sync
	 *
	 * @param dateInSyncStr
	 */
	public void setDayInSync(String dateInSyncStr, boolean value) {
		// Only daysInSync is guarded by this lock. The metadata maps and date fields have no
		// locking.
		synchronized (daysInSync) {
			if (value) {
				daysInSync.add(dateInSyncStr);
			} else {
				daysInSync.remove(dateInSyncStr);
			}
		}
	}

	/**
	 * Check if this day is in sync
	 *
	 * @param dateInSyncStr
	 * @return
	 */
	public boolean isDayInSync(String dateInSyncStr) {
		synchronized (daysInSync) {
			return daysInSync.contains(dateInSyncStr);
		}
	}

	/**
	 * Setsa all the days loaded into this object to be not in sync
	 */
	public void setAllDaysNeedSync() {
		synchronized (daysInSync) {
			daysInSync.clear();
		}
	}

	@Override
	public void parseJsonResponseObject(JSONObject jObj) {
		//we will try to parse the new day
		//because when there is no {} in the response it says it to us

		//we will start with new item, as this is a new day without preloaded entries for videos
		JSONObject jMetadata = null;
		// This is reset before parsing, so a response without a "meta" object leaves it null.
		currDateFrom = null;
		try {
			// A missing or non-object "meta" lands here, and that is the normal "no data" case.
			jMetadata = jObj.getJSONObject("meta");
		} catch (Throwable t) {
		}
		if (jMetadata != null) {
			try {
				currDateFrom = jObj.getString("dateFrom");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}

	@Override
	public void parseJsonResponseArray(JSONArray jsonArray) {
		throw new UnsupportedOperationException("Library doesn't support array parser.");
	}

	/**
	 * Get the first date we obtained info about
	 *
	 * @return Date string (actually from and to date string are same in this scenario)
	 */
	public String getFirstDateFrom() {
		return firstDateFrom;
	}

	/**
	 * Set the first date we obtained the info about
	 *
	 * @param firstDateFrom Date string
	 */
	public void setFirstDateFrom(String firstDateFrom) {
		this.firstDateFrom = firstDateFrom;
		if (firstDateFrom == null) {
			firstCalendar = null;
		} else {
			firstCalendar = new GregorianCalendar();
			long timeInMillis = DateTimeUtils.getDate(firstDateFrom).getTime();
			firstCalendar.setTimeInMillis(timeInMillis);
			// This snaps to the first of the month but keeps the time of day, so a date on the
			// 17th becomes the 1st of that month.
			firstCalendar.set(Calendar.DAY_OF_MONTH, 1);//for the date we want the first day
		}
	}

	/**
	 * Get the first date we obtained info about to the new calendar object
	 *
	 * @return Calendar for the date
	 */
	public GregorianCalendar getFirstCalendar() {
		if (firstCalendar == null) {
			return null;
		} else {
			// The clone stops callers from moving the stored calendar.
			return (GregorianCalendar) firstCalendar.clone();
		}
	}

	public String getCurrDateFrom() {
		return currDateFrom;
	}

	/**
	 * Parses the whole metadata object
	 * and parses the metadata into the hashmap to provide device oriented search in videolibrary
	 *
	 * @param metadataObject sublevel metadata object around the day indicators
	 */
	public void parseMetadata(JSONObject metadataObject) {
		//drop the current save metadata
		mapCameraMetadata.clear();

		/****
		 * PLEASE NOTE THAT WE DO NOT STORE THE CAMERAS WHERE WE RECEIVE THINGS FOR BUT RATHER FOR WHOSE DEVICE
		 * WE RECEIVE THINGS FOR
		 ****/

		try { //if something does not work here it is not a problem
			//now we will iterate through all the top level items, expecting date in yyyy-mm-dd format
			//and for each item we will iterate deeply to figure out the devices that has it metadata
			Iterator<String> keyset = metadataObject.keys();
			// The map was cleared before this loop, so an exception part way through leaves only
			// the dates parsed so far.
			while (keyset.hasNext()) {
				String currentDateKey = keyset.next();//re-use it, wherever we can
				// Values that are not JSON objects are skipped.
				Object currentItem = metadataObject.get(currentDateKey);//this can be string pointing to error
				if (currentItem instanceof JSONObject) {//this is not error but correct data
					JSONObject jObj = (JSONObject)currentItem;//we need to safe cast it here to get the device key
					Iterator<String> cameraUniqueIds = jObj.keys();
					while (cameraUniqueIds.hasNext()) {
						//there is a camera/deviceID here
						//now retrieve the camera items
						String cameraUniqueID = cameraUniqueIds.next();
						//now if we have this camera on our devices, lets store it, if not, screw them
						CameraInfo camera = DeviceUtils.getInstance().getCamera(cameraUniqueID);
						// Devices not known to DeviceUtils are dropped.
						if (camera != null) {
							//we have this camera and we have data for it in this metadata
							//if map record does not exist, create it
							if (mapCameraMetadata.get(cameraUniqueID) == null) {
								// JSON object keys are unique, so each date is added at most once
								// per camera.
								mapCameraMetadata.put(cameraUniqueID, new ArrayList<String>());
							}
							//and regardless if we created it or not, add this date to the list
							mapCameraMetadata.get(cameraUniqueID).add(currentDateKey);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();//this went kaboom, but we should be fine anyway
		}
	}

	/**
	 * Returns if we have any metadata for this camera in library or not
	 *
	 * @param uniqueCameraID
	 * @return true if we have, false if no
	 */
	public boolean doRecordingsExistForCamera(String uniqueCameraID) {
		return !(mapCameraMetadata.get(uniqueCameraID) == null || mapCameraMetadata.get(uniqueCameraID).isEmpty());
	}

	public ArrayList<String> getNotFilteredCameras(LibFilter libFilter){
		ArrayList<String> uniqueIds = new ArrayList<>();
		// A null filter gives an empty list, not every camera.
		if(libFilter != null) {
			for (String camera : mapCameraMetadata.keySet()) {
				if(!libFilter.isFilteredByCamera(camera)){
					uniqueIds.add(camera);
				}
			}
		}
		return uniqueIds;
	}

	/**
	 * Parses the metadata object into per-day maps of camera and doorbell day objects
	 * and marks the days whose metadata changed as not in sync
	 *
	 * @param metadataObject sublevel metadata object around the day indicators
	 */
	public void parseMetadataV2(JSONObject metadataObject) {
		//drop the current save metadata
		HashMap<String, HashMap<String, LibraryMetadataCameraDayObject>> currentMapMetadataV2 = new HashMap<>(mapMetadataV2);
		// The old map is copied before clearing so checkMetadataChanged can compare against it.
		// This is a shallow copy, but the inner maps are replaced rather than edited, so the old
		// values stay as they were.
		mapMetadataV2.clear();
		// This is reset and then ORed across every parsed device, so it reflects only the latest
		// metadata.
		hasSmartRecordings = false;
		/****
		 * PLEASE NOTE THAT WE DO NOT STORE THE CAMERAS WHERE WE RECEIVE THINGS FOR BUT RATHER FOR WHOSE DEVICE
		 * WE RECEIVE THINGS FOR
		 ****/

		try { //if something does not work here it is not a problem
			//now we will iterate through all the top level items, expecting date in yyyy-mm-dd format
			//and for each item we will iterate deeply to figure out the devices that has it metadata
			Iterator<String> keyset = metadataObject.keys();
			while (keyset.hasNext()) {
				String currentDateKey = keyset.next();//re-use it, wherever we can
				Object currentItem = metadataObject.get(currentDateKey);//this can be string pointing to error
				if (currentItem instanceof JSONObject) {//this is not error but correct data
					JSONObject jObj = (JSONObject) currentItem;//we need to safe cast it here to get the device key
					Iterator<String> cameraUniqueIds = jObj.keys();
					// A date is stored even when none of its devices are known, and it then holds
					// an empty map.
					HashMap<String, LibraryMetadataCameraDayObject> cameraMetadataMap = new HashMap<>();
					DeviceUtils deviceUtils = DeviceUtils.getInstance();
					while (cameraUniqueIds.hasNext()) {
						//there is a camera/deviceID here
						//now retrieve the camera items
						String cameraUniqueID = cameraUniqueIds.next();
						//now if we have this camera on our devices, lets store it, if not, screw them
						CameraInfo camera = deviceUtils.getDeviceByUniqueId(cameraUniqueID, CameraInfo.class);
						// Doorbells are kept as well as cameras.
						if (camera != null || deviceUtils.getDeviceByUniqueId(cameraUniqueID, DoorbellInfo.class) != null) {
							LibraryMetadataCameraDayObject cameraDayObject =
									new LibraryMetadataCameraDayObject(cameraUniqueID);
							//we have this camera and we have data for it in this metadata
							cameraDayObject.parseJsonResponseObject(jObj.getJSONObject(cameraUniqueID));
							hasSmartRecordings = hasSmartRecordings || cameraDayObject.hasSmartRecordings();

							//safe this to map
							cameraMetadataMap.put(cameraUniqueID, cameraDayObject);
						}
					}
					//store it in map
					mapMetadataV2.put(currentDateKey, cameraMetadataMap);
				}
			}
			// This runs only if the whole loop succeeded. After an exception no day is marked out
			// of sync.
			checkMetadataChanged(currentMapMetadataV2, mapMetadataV2);
		} catch (Exception e) {
			e.printStackTrace();//this went kaboom, but we should be fine anyway
		}
	}

	private void checkMetadataChanged(Map<String, HashMap<String, LibraryMetadataCameraDayObject>> oldMapMetadataV2,
									  Map<String, HashMap<String, LibraryMetadataCameraDayObject>> newMapMetadataV2) {

		// Only dates in the new metadata are visited. A brand-new date, or a changed device entry,
		// marks the day as needing sync.
		Stream.of(newMapMetadataV2.keySet()).forEach(currentDateKey -> {
			final HashMap<String, LibraryMetadataCameraDayObject> cameraDayOld = oldMapMetadataV2.get(currentDateKey);
			final HashMap<String, LibraryMetadataCameraDayObject> cameraDayNew = newMapMetadataV2.get(currentDateKey);

			//check if metadata for day is changed, put remove from list of days that are in sync
			if (cameraDayOld == null) {
				setDayInSync(currentDateKey, false);
			} else if (!cameraDayNew.keySet().containsAll(cameraDayOld.keySet())
					|| Stream.of(cameraDayNew.keySet()).anyMatch(cameraUniqueKey -> {
				LibraryMetadataCameraDayObject cameraObjOld = cameraDayOld.get(cameraUniqueKey);
				LibraryMetadataCameraDayObject cameraObjNew = cameraDayNew.get(cameraUniqueKey);

				// A device that is new for this day counts as a change.
				if (cameraObjOld == null) {
					return true;
				} else if (cameraObjNew.getJson() == null || cameraObjOld.getJson() == null) {
					return true;
				} else {
					// Entries are compared by their serialized JSON text.
					return !cameraObjNew.getJson().toString().equals(cameraObjOld.getJson().toString());
				}
			})) {
				setDayInSync(currentDateKey, false);
			}
		});
	}

	public ArrayList<String> getMetadataForFilterV2(LibFilter filter) {
		Set<String> daysForFilter = new HashSet<>();

		for (String dateKey : mapMetadataV2.keySet()) {
			Collection<LibraryMetadataCameraDayObject> libraryMetadataCameraDayObjects = mapMetadataV2.get(dateKey).values();
			for (LibraryMetadataCameraDayObject obj : libraryMetadataCameraDayObjects) {
				// A null filter matches every day that has at least one known device. A day with
				// an empty device map is never added.
				if (filter == null || obj.isComplies(filter)) {
					daysForFilter.add(dateKey);
					break;
				}
			}
		}
		// Built from a HashSet, so the order is unspecified. getMetadataForFilter sorts it.
		return new ArrayList<>(daysForFilter);
	}

	public boolean doRecordingsExistForCameraV2(String uniqueCameraId) {
		for (HashMap<String, LibraryMetadataCameraDayObject> dayMetadata : mapMetadataV2.values()) {
			// This checks only that the device has an entry for a day, not what the entry holds.
			if (dayMetadata.containsKey(uniqueCameraId)) {
				return true;
			}
		}

		return false;
	}

	public ArrayList<String> getNotFilteredCamerasV2(LibFilter libFilter) {
		Set<String> uniqueIds = new HashSet<>();

		// A null filter gives an empty list. The set removes devices that appear on several days.
		if (libFilter != null) {
			for (HashMap<String, LibraryMetadataCameraDayObject> dayMetadata : mapMetadataV2.values()) {
				for (String cameraUniqueId : dayMetadata.keySet()) {
					if (!libFilter.isFilteredByCamera(cameraUniqueId)) {
						uniqueIds.add(cameraUniqueId);

					}
				}
			}
		}

		return new ArrayList<>(uniqueIds);
	}

	public boolean hasSmartRecordings() {
		return hasSmartRecordings;
	}

	public ArrayList<String> getMetadataForFilter(LibFilter filter) {
		ArrayList<String> mapMetadataV2Dates = getMetadataForFilterV2(filter);
		ArrayList<String> mapMetadataDates = new ArrayList<>(mapMetadataV2Dates);
		// If keys are in the yyyy-mm-dd form the parser expects, a string sort is also a date
		// sort.
		Collections.sort(mapMetadataDates);
		return mapMetadataDates;
	}
}
