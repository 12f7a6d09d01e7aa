/*
 * Holds one named geographic location (name, coordinates, radius, address, id and type) and
 * converts it to and from JSON. parseJSONObject reads flat id, name and type keys plus a nested
 * geoLocation object, while getJSONObject writes every field as a flat key and getSetupJSONObj
 * writes the setup form keyed by "name". When the stored name is null or empty, getLocationName
 * falls back to the name of the gateway device whose unique id equals locationId, and
 * getSetupJSONObj and set() pick up that fallback. JSON errors are logged and swallowed, so
 * callers get partly filled results instead of exceptions.
 */
package com.torvilor.android.automation;

import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;

import org.json.JSONObject;

public class LocationInfo {


    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private String TAG_LOG = getClass().getSimpleName();
    /**
     * Non-null empty and zero defaults let a default instance be serialized with every key
     * present.
     */
    private String locationName = "";
    private double latitude = 0;
    private double longitude = 0;
    private long radius = 0;
    private String locationId = "";
    private String locationType = "";
    private String address = "";

    public LocationInfo()
    {

    }

    /**
     * Only location name and geolocation info
     * @param locationName
     * @param latitude
     * @param longitude
     * @param radius
     */
    public LocationInfo(String locationName, double latitude, double longitude, long radius) {
        // Id, type and address keep their empty defaults, so getSetupJSONObj leaves out locationId
        // for an object built here.
        this.locationName = locationName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocationName() {
        // For a null or empty name, the gateway device with this locationId supplies its name; if
        // no such device is found, the stored null or empty value is returned. Example: name ""
        // with locationId "X1" returns the device name of gateway "X1".
        if((locationName == null || locationName.isEmpty())){
            GatewayArloSmartDevice d =  DeviceUtils.getInstance().getDeviceByUniqueId(locationId, GatewayArloSmartDevice.class);
            if(d != null){
                return d.getDeviceName();
            }
        }
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getRadius() {
        return radius;
    }

    public void setRadius(long radius) {
        this.radius = radius;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }



    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    /**
     * Create location create JSON object
     * @return
     */
    public JSONObject getSetupJSONObj() {
        JSONObject obj = new JSONObject();
        try{
            // Uses the getter, so the setup JSON carries the gateway fallback name, unlike
            // getJSONObject.
            obj.put("name", getLocationName());
            obj.put("latitude", getLatitude());
            obj.put("longitude", getLongitude());
            obj.put("radius", getRadius());
            obj.put("address", getAddress());
            // A null or empty id is left out entirely, so a location built with the four-argument
            // constructor produces only name, latitude, longitude, radius and address.
            if((getLocationId() != null) && (!getLocationId().equalsIgnoreCase(""))) {
                obj.put("locationId", getLocationId());
            }
        }
        catch (Exception e){
            // org.json rejects non-finite doubles such as NaN latitude; the object is then
            // returned with only the keys put before the failure.
            Log.d(TAG_LOG, e.getMessage());
        }
        return obj;
    }

    public void parseJSONObject(JSONObject obj) {
        try {
            // Every key is optional and an absent key keeps the current field value, so parsing
            // merges onto existing data. A value of the wrong type throws and stops parsing,
            // leaving the later fields unchanged.
            if(obj.has("locationType"))this.locationType = obj.getString("locationType");
            if(obj.has("locationId"))this.locationId = obj.getString("locationId");
            if(obj.has("locationName"))this.locationName = obj.getString("locationName");
            // Geographic fields are read only from the nested geoLocation object; the flat
            // latitude, longitude, radius and address keys that getJSONObject writes are not read
            // here.
            if(obj.has("geoLocation")){
                JSONObject geoLocation = obj.getJSONObject("geoLocation");
                if(geoLocation.has("latitude"))this.latitude = geoLocation.getDouble("latitude");
                if(geoLocation.has("longitude"))this.longitude = geoLocation.getDouble("longitude");
                if(geoLocation.has("radius"))this.radius = geoLocation.getLong("radius");
                if(geoLocation.has("address"))this.address = geoLocation.getString("address");
            }


        }
        catch (Exception e){
            Log.d(TAG_LOG, e.getMessage());
        }
    }

    public LocationInfo createCopy()
    {
        // Fields are copied directly, so an empty name stays empty in the copy rather than taking
        // the gateway name.
        LocationInfo result = new LocationInfo();
        result.setLocationName(locationName);
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        result.setLocationId(locationId);
        result.setLocationType(locationType);
        result.setAddress(address);
        result.setRadius(radius);
        return result;
    }

    public void set(LocationInfo location)
    {
        locationId = location.getLocationId();
        // Goes through the getter, so an empty name on the source is replaced by the gateway
        // fallback name, unlike createCopy.
        locationName = location.getLocationName();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        locationType = location.getLocationType();
        address = location.getAddress();
        radius = location.getRadius();
    }

    public JSONObject getJSONObject(boolean includeId)
    {
        JSONObject obj = new JSONObject();
        try{
            // Reads the field directly, so no gateway fallback name is applied here.
            obj.put("locationName", locationName);
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
            obj.put("radius", radius);
            obj.put("address", address);
            obj.put("locationType", locationType);
            // Unlike getSetupJSONObj, the id is written whenever requested, even when empty.
            if(includeId) obj.put("locationId", locationId);
        }
        catch (Exception e){
            Log.d(TAG_LOG, e.getMessage());
        }
        return obj;
    }
}
