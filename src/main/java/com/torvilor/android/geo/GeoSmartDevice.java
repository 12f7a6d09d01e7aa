/*
 * Holds a smart device's uuid, name, owner id and geofence flag, filled directly or from a JSON
 * object, plus a map of home or away state per unique id set through setHome.
 */
package com.torvilor.android.geo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoSmartDevice {

	private String uuid ;
	private String name ;
	private boolean geoEnabled = false ;
	private String ownerId;
	/**
	 * Keyed by unique id; starts empty and is not filled by parseJsonObject.
	 */
	private Map<String , Boolean> mapStatus = new HashMap<>() ;
	
	public GeoSmartDevice (String uuid, String name, boolean geoEnabled, String ownerId) {
		this.uuid = uuid ;
		this.name = name ;
		this.geoEnabled = geoEnabled;
		this.ownerId = ownerId ;
	}
	
	/**
	 * Throws JSONException when uuid, ownerId, name or geoEnabled is missing.
	 */
	public GeoSmartDevice (JSONObject geoUnit) throws JSONException {
		this.parseJsonObject(geoUnit);
	}
	
	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isEnabled() {
		return geoEnabled;
	}
	
	public void setEnabled(boolean geoEnabled) {
		this.geoEnabled = geoEnabled;
	}
	
	public void parseJsonObject(JSONObject geoUnit) throws JSONException {
		uuid = geoUnit.getString("uuid");
		ownerId = geoUnit.getString("ownerId");
		name = geoUnit.getString("name");
		geoEnabled = geoUnit.getBoolean("geoEnabled");
	}
	
	/**
	 * Returns a Boolean so that null can mark a unique id whose state was never set.
	 */
	public Boolean isHome(String uniqueId) {
		return mapStatus.get(uniqueId);
	}
	
	public void setHome(String uniqueId, Boolean home) {
		mapStatus.put(uniqueId, home);
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

}
