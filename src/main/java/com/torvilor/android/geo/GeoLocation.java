/*
 * Models a geofence: a centre point, a radius in meters, the one base station it controls, the
 * modes used at home and away, and the smart and push devices tied to it. Instances are built from
 * coordinates, from a base location or from a server JSON object, and are written back with
 * getJSON or getChangedJSON. Edits follow a copy-and-merge order: createTempCopy returns a
 * temporary copy whose setters record each field they touch, getChangedJSON sends only those
 * fields, copyTo writes them onto the original, and clearChanges empties the record. On an
 * instance that is not temporary, setters change values without recording anything.
 */
package com.torvilor.android.geo;

import com.torvilor.android.geo.location.Location;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocation {
	private static String TAG = "GeoLocation";

	/**
	 * Sizes are turned into meters by AppSingleton.getGeofenceRadiusInt and back by
	 * getGeofenceRadiusEnum, and the radius setters use these to keep radius and radiusEnum in
	 * step.
	 */
	public enum GEOFENCE_RADIUS {
		SMALL ,
		MEDIUM ,
		LARGE
	}

	private String id ;
	private double radius ;     //In meters
	private String name ;
	private double latitude ;
	private double longitude ;
	private boolean isEnabled ;
	private String address ;
	private String bsUID ;      // One basestation per location
	private String homeMode ;
	private String awayMode ;

	private List<String> smartDevices;
	private List<String> pushDevices ;
	/**
	 * Set only through setTemporary; while true, each setter and each add or remove records its
	 * field in changedFields.
	 */
	private boolean isTemporary = false ;
	/**
	 * Used only as entries of changedFields, to choose which values getChangedJSON and copyTo
	 * emit.
	 */
	private enum FIELD {
		id ,
		radius ,
		name ,
		latitude ,
		longitude ,
		isEnabled ,
		address ,
		bsUID ,
		homeMode ,
		awayMode ,
		smartDevices ,
		pushDevices
	}
	/**
	 * Holds the fields set on a temporary copy since it was made or since the last clearChanges,
	 * each at most once because fieldChanged checks before adding.
	 */
	private List<FIELD> changedFields ;
	private GEOFENCE_RADIUS radiusEnum ;



	/**
	 * Defaults are a 100 meter radius, disabled, and empty lists; radiusEnum stays null until a
	 * radius setter or parseJsonObject assigns it.
	 */
	public GeoLocation(){
		isTemporary = false ;
		radius = 100 ;
		isEnabled = false ;
		smartDevices = new ArrayList<>() ;
		pushDevices = new ArrayList<>() ;
		changedFields = new ArrayList<>() ;
	}


	public GeoLocation(double latitude ,
	                   double longitude ,
	                   GEOFENCE_RADIUS radiusEnum ,
	                   String address) {
		this() ;

		this.latitude = latitude ;
		this.longitude = longitude ;

		this.radius = AppSingleton.getInstance().getGeofenceRadiusInt(radiusEnum) ;
		this.address = address ;
		this.radiusEnum = radiusEnum ;
	}


	public GeoLocation(BaseLocation location ,
	                   double latitude ,
	                   double longitude ,
	                   GEOFENCE_RADIUS radiusEnum ,
	                   String address){
		this() ;

		bsUID = location.getLocationGatewayUniqueId() ;
		this.latitude = latitude ;
		this.longitude = longitude ;
		this.radius = AppSingleton.getInstance().getGeofenceRadiusInt(radiusEnum) ;
		this.address = address ;
		// Home takes the disarmed mode and away takes the armed mode, each falling back to the
		// active mode's id when that mode is null; for example, with no armed mode both awayMode
		// and the active mode share one id.
		BaseMode m = location.getDisarmedMode() ;
		homeMode = m == null ? location.getActiveMode().getModeId() : m.getModeId() ;
		m = location.getArmedMode() ;
		awayMode = m == null ? location.getActiveMode().getModeId() : m.getModeId() ;
		this.radiusEnum = radiusEnum ;
	}


	/**
	 * Throws JSONException when any required key read by parseJsonObject is missing.
	 */
	public GeoLocation (JSONObject geo) throws JSONException {
		this() ;
		this.parseJsonObject(geo);
	}


	/**
	 * Change tracking cannot be turned off again once this is called.
	 */
	public void setTemporary(){
		this.isTemporary = true ;
	}


	/**
	 * Sets both the size and its meter value, so a later setRadius overrides the meters and the
	 * enum is derived again.
	 */
	public void setRadiusEnum(GEOFENCE_RADIUS rad){
		this.radiusEnum = rad ;
		this.radius = AppSingleton.getInstance().getGeofenceRadiusInt(radiusEnum) ;
		if(this.isTemporary)
			this.fieldChanged(FIELD.radius) ;
	}
	public GEOFENCE_RADIUS getRadiusEnum(){
		return radiusEnum ;
	}

	/**
	 * Records a change even when the id was not in the list.
	 */
	public void removeSmartDevice(String smartDevicesId){
		this.smartDevices.remove(smartDevicesId) ;
		if(isTemporary)
			this.fieldChanged(FIELD.smartDevices) ;
	}

	/**
	 * The id is added, and a change recorded, only when it is not already present, which keeps the
	 * list free of repeats.
	 */
	public void addSmartDevice(String smartDevicesId){
		if(!this.smartDevices.contains(smartDevicesId)){
			this.smartDevices.add(smartDevicesId) ;
			if(isTemporary)
				this.fieldChanged(FIELD.smartDevices) ;
		}
	}

	public void removePushDevice(String pushDeviceId) {
		this.pushDevices.remove(pushDeviceId);
		if (isTemporary)
			this.fieldChanged(FIELD.pushDevices);
	}

	public void addPushDevice(String pushDeviceId) {
		if(!this.pushDevices.contains(pushDeviceId)) {
			this.pushDevices.add(pushDeviceId);
			if (isTemporary)
				this.fieldChanged(FIELD.pushDevices);
		}
	}

	public String getBSUID() {
		return this.bsUID ;
	}
	public void setBSUID(String bsUID){
		this.bsUID = bsUID ;
		if(isTemporary)
			this.fieldChanged(FIELD.bsUID) ;
	}

	public String getHomeMode(){
		return homeMode ;
	}
	public void setHomeMode(String homeMode){
		this.homeMode = homeMode ;
		if(isTemporary)
			this.fieldChanged(FIELD.homeMode) ;
	}

	public String getAwayMode(){
		return awayMode ;
	}
	public void setAwayMode(String awayMode){
		this.awayMode = awayMode ;
		if(isTemporary)
			this.fieldChanged(FIELD.awayMode) ;
	}


	/**
	 * Requires id, name, longitude, latitude, address, geoEnabled, geoRadius, uniqueIds, homeMode
	 * and awayMode; smartDevices and pushNotifyDevices are optional. Device ids are appended to
	 * the current lists, not swapped in, and nothing is recorded in changedFields.
	 */
	public void parseJsonObject(JSONObject geo) throws JSONException {
		this.id = geo.getString("id") ;
		this.name = geo.getString("name") ;
		this.longitude = geo.getDouble("longitude") ;
		this.latitude = geo.getDouble("latitude") ;
		this.address = geo.getString("address") ;
		JSONArray smartDevices = null ;
		if(geo.has("smartDevices")) {
            smartDevices = geo.getJSONArray("smartDevices");
            for (int i = 0; i < smartDevices.length(); i++) {
                String userSmartDeviceId = smartDevices.getString(i);
                this.smartDevices.add(userSmartDeviceId);
            }
        }
		this.isEnabled = geo.getBoolean("geoEnabled") ;
		this.radius = geo.getDouble("geoRadius") ;
		// The size enum is derived from the meter value just read, not sent by the server.
		this.radiusEnum = AppSingleton.getInstance().getGeofenceRadiusEnum(radius) ;
		JSONArray unIds = geo.getJSONArray("uniqueIds") ;     //Assume only 1
		// getString(0) throws JSONException when the array is empty; entries after the first are
		// dropped.
		this.bsUID = unIds.getString(0) ;
		this.homeMode = geo.getString("homeMode") ;
		this.awayMode = geo.getString("awayMode") ;
		if(geo.has("pushNotifyDevices")){
			JSONArray pushNotifyDevices = geo.getJSONArray("pushNotifyDevices") ;
			for(int i = 0 ; i < pushNotifyDevices.length() ; i++){
				String notifyDeviceId = pushNotifyDevices.getString(i) ;
				this.pushDevices.add(notifyDeviceId) ;
			}
		}
	}


	public String getId() {
		return id;
	}

	public double getRadius(){
		return radius;
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Returns the live list, so edits made through it bypass change tracking.
	 */
	public List<String> getSmartDevices(){
		return smartDevices ;
	}

	public List<String> getPushDevices(){
		return pushDevices ;
	}

	/**
	 * The enum is derived from the meters, the reverse of setRadiusEnum.
	 */
	public void setRadius(double radius) {
		this.radius = radius ;
		this.radiusEnum = AppSingleton.getInstance().getGeofenceRadiusEnum(this.radius) ;
		if(isTemporary)
			this.fieldChanged(FIELD.radius) ;
	}

	public void setId(String id) {
		this.id = id;
		if(isTemporary)
			this.fieldChanged(FIELD.id) ;
	}

	public void setName(String name) {
		this.name = name;
		if(isTemporary)
			this.fieldChanged(FIELD.name) ;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
		if(isTemporary)
			this.fieldChanged(FIELD.latitude) ;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
		if(isTemporary)
			this.fieldChanged(FIELD.longitude) ;
	}

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
		if(isTemporary)
			this.fieldChanged(FIELD.isEnabled) ;
	}

	public void setAddress(String address) {
		this.address = address;
		if(isTemporary)
			this.fieldChanged(FIELD.address) ;
	}

	/**
	 * Builds a fresh Location from the stored coordinates, tagged as WGS84.
	 */
	public Location getLocation(){
		return new Location(this.latitude, this.longitude, Location.CoordinatesType.WGS84);
	}

	/**
	 * Keeps the caller's list itself, so later edits to that list show up here.
	 */
	public void setSmartDevices(List<String> smartDevices) {
		this.smartDevices = smartDevices;
		if(isTemporary)
			this.fieldChanged(FIELD.smartDevices) ;
	}

	public void setPushDevices(List<String> pushDevices){
		this.pushDevices = pushDevices ;
		if(isTemporary)
			this.fieldChanged(FIELD.pushDevices) ;
	}

	/**
	 * Full payload without id; bsUID goes out as a one-element uniqueIds array and a null device
	 * list becomes an empty array. Returns null when any put throws JSONException.
	 */
	public JSONObject getJSON() {
		JSONObject geo = new JSONObject();
		try {
			geo.put("name", name);
			geo.put("longitude", longitude);
			geo.put("latitude", latitude);
			geo.put("homeMode" , this.homeMode) ;
			geo.put("awayMode" , this.awayMode) ;
			geo.put("geoEnabled", isEnabled);
			geo.put("geoRadius" , radius) ;
			JSONArray uniqueIds = new JSONArray() ;
			uniqueIds.put(bsUID) ;
			geo.put("uniqueIds" , uniqueIds) ;
			geo.put("address", address);
			JSONArray dev = new JSONArray();
			if(smartDevices != null) {
				for (String smartDevice : smartDevices) {
					dev.put(smartDevice);
				}
			}
			geo.put("smartDevices", dev);
			dev = new JSONArray() ;
			if(pushDevices != null) {
				for (String pushDevice : pushDevices) {
					dev.put(pushDevice);
				}
			}
			geo.put("pushNotifyDevices", dev);
			return geo;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null ;
	}

	/**
	 * Adds the id that getJSON leaves out.
	 */
	public JSONObject getJSONForSharedPreferences(){
		JSONObject geo = getJSON() ;
		try {
			geo.put("id" , id) ;
			return geo ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null ;
	}


	public void clearChanges(){
		this.changedFields.clear() ;
	}

	/**
	 * Returns null when no field is recorded; otherwise only the recorded fields, under the same
	 * keys getJSON uses.
	 */
	public JSONObject getChangedJSON() {
		if(this.changedFields.isEmpty())
			return null ;
		JSONObject geo = new JSONObject();
		try {
			if(this.changedFields.contains(FIELD.name))
				geo.put("name", name);
			if(this.changedFields.contains(FIELD.longitude))
				geo.put("longitude", longitude);
			if(this.changedFields.contains(FIELD.latitude))
				geo.put("latitude", latitude);
			if(this.changedFields.contains(FIELD.homeMode))
				geo.put("homeMode" , this.homeMode) ;
			if(this.changedFields.contains(FIELD.awayMode))
				geo.put("awayMode" , this.awayMode) ;
			if(this.changedFields.contains(FIELD.isEnabled))
				geo.put("geoEnabled", isEnabled);
			if(this.changedFields.contains(FIELD.radius))
				geo.put("geoRadius" , radius) ;
			if(this.changedFields.contains(FIELD.bsUID)) {
				JSONArray uniqueIds = new JSONArray();
				uniqueIds.put(bsUID);
				geo.put("uniqueIds", uniqueIds);
			}
			// An address change always carries the coordinates: with only address recorded, the
			// result holds address, longitude and latitude.
			if(this.changedFields.contains(FIELD.address)) {
				geo.put("address", address);
				if(!geo.has("longitude"))
					geo.put("longitude", longitude);
				if(!geo.has("latitude"))
					geo.put("latitude", latitude);
			}
			if(this.changedFields.contains(FIELD.smartDevices)) {
				JSONArray dev = new JSONArray();
				if (smartDevices != null) {
					for (String smartDevice : smartDevices) {
						dev.put(smartDevice);
					}
				}
				geo.put("smartDevices", dev);
			}
			if(this.changedFields.contains(FIELD.pushDevices)) {
				JSONArray dev = new JSONArray();
				if (pushDevices != null) {
					for (String pushDevice : pushDevices) {
						dev.put(pushDevice);
					}
				}
				geo.put("pushNotifyDevices", dev);
			}
			return geo;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null ;
	}


	public boolean hasSmartDevice(String smartDevice){
		return smartDevices.contains(smartDevice) ;
	}

	public boolean hasPushDevice(String pushDevice){
		return pushDevices.contains(pushDevice) ;
	}

	/**
	 * Adds the field only if it is absent, so each field is listed once.
	 */
	private void fieldChanged(FIELD field){
		if(!this.changedFields.contains(field))
			this.changedFields.add(field) ;
	}


	/**
	 * All setters run before setTemporary, so copying records nothing and the copy starts with no
	 * changes. Lists are copied into new ArrayLists, so edits on the copy leave the original
	 * untouched until copyTo. Because setRadiusEnum runs after setRadius, the copy's radius ends
	 * as the meter value of the original's size enum.
	 */
	public GeoLocation createTempCopy(){
		GeoLocation tempGeo = new GeoLocation() ;
		tempGeo.setId(this.id);
		tempGeo.setRadius(this.radius);
		tempGeo.setRadiusEnum(this.radiusEnum) ;
		tempGeo.setName(this.name);
		tempGeo.setLatitude(this.latitude);
		tempGeo.setLongitude(this.longitude);
		tempGeo.setEnabled(this.isEnabled);
		tempGeo.setAddress(this.address);
		tempGeo.setBSUID(this.bsUID);
		tempGeo.setHomeMode(this.homeMode);
		tempGeo.setAwayMode(this.awayMode);
		tempGeo.setSmartDevices(new ArrayList<>(this.smartDevices));
		tempGeo.setPushDevices(new ArrayList<>(this.pushDevices));
		tempGeo.setTemporary() ;
		return tempGeo ;
	}

	/**
	 * Override the given location's values with the changed fields of this object.
	 */
	public void copyTo(GeoLocation loc){
		// Writes only fields recorded in this object's changedFields; for example, after setName
		// alone on a copy, only loc's name changes. Lists are handed over by reference, so loc
		// then shares them with this copy, and if loc is itself temporary its own setters record
		// these changes too.
		if(this.changedFields.contains(FIELD.name))
			loc.setName(this.name);
		if(this.changedFields.contains(FIELD.longitude))
			loc.setLongitude(longitude);
		if(this.changedFields.contains(FIELD.latitude))
			loc.setLatitude(latitude);
		if(this.changedFields.contains(FIELD.homeMode))
			loc.setHomeMode(this.homeMode);
		if(this.changedFields.contains(FIELD.awayMode))
			loc.setAwayMode(this.awayMode);
		if(this.changedFields.contains(FIELD.isEnabled))
			loc.setEnabled(this.isEnabled);
		if(this.changedFields.contains(FIELD.radius)) {
            // Radius is set before the enum, so the enum's meter value decides loc's final radius.
            loc.setRadius(this.radius);
			loc.setRadiusEnum(this.radiusEnum);
		}
		if(this.changedFields.contains(FIELD.bsUID))
			loc.setBSUID(this.bsUID);
		if(this.changedFields.contains(FIELD.address))
			loc.setAddress(this.address);
		if(this.changedFields.contains(FIELD.smartDevices))
			loc.setSmartDevices(this.smartDevices);
		if(this.changedFields.contains(FIELD.pushDevices))
			loc.setPushDevices(this.pushDevices);
	}

	/**
	 * Get whether or not the given location is within the geolocation radius
	 */
	public boolean contains(android.location.Location loc){
		if(loc == null)
			return false ;
		// distanceTo gives meters, and the check is inclusive: with a 100 meter radius, a point
		// exactly 100.0 meters away counts as inside.
		double radius = loc.distanceTo(this.getLocation().getLocationWGS84()) ;
		return radius <= this.radius ? true : false ;
	}

	/**
	 * Get whether or not the given location is within the geolocation radius<br>
	 * The given location WILL BE CONVERTED TO WGS84
	 */
	public boolean contains(Location loc){
		if(loc == null)
			return false ;
		// The given point is converted to WGS84 before the distance is taken, matching the frame
		// of getLocation.
		double radius = loc.getLocationWGS84().distanceTo(this.getLocation().getLocationWGS84()) ;
		return radius <= this.radius ? true : false ;
	}


}
