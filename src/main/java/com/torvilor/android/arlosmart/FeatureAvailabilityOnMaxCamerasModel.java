/*
 * Holds seven integer values, one for each smart detection or alarm type, read from a single JSON
 * object. Every field defaults to -1 when its key is missing or not a number. This keeps an absent
 * value distinguishable from a real 0. For example, {"personDetection":2} yields 2 for person
 * detection and -1 for the other six. Setters replace values without any range check.
 */
package com.torvilor.android.arlosmart;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureAvailabilityOnMaxCamerasModel {

    private int personDetection;
    private int packageDetection;
    private int licensePlateDetection;
    private int glassBreakDetection;
    private int animalDetection;
    private int vehicleDetection;
    private int smokeCOAlarm;

    /**
     * optInt never throws, so despite the declared JSONException this constructor completes for
     * any object. Numeric strings such as "3" are converted to 3.
     */
    public FeatureAvailabilityOnMaxCamerasModel(JSONObject featureAvailabilityOnMaxCamerasJsonObject) throws JSONException {

        this.personDetection = featureAvailabilityOnMaxCamerasJsonObject.optInt("personDetection",-1);
        this.packageDetection = featureAvailabilityOnMaxCamerasJsonObject.optInt("packageDetection",-1);
        this.licensePlateDetection = featureAvailabilityOnMaxCamerasJsonObject.optInt("licensePlateDetection",-1);
        this.glassBreakDetection = featureAvailabilityOnMaxCamerasJsonObject.optInt("glassBreakDetection",-1);
        this.animalDetection = featureAvailabilityOnMaxCamerasJsonObject.optInt("animalDetection",-1);
        this.vehicleDetection = featureAvailabilityOnMaxCamerasJsonObject.optInt("vehicleDetection",-1);
        this.smokeCOAlarm = featureAvailabilityOnMaxCamerasJsonObject.optInt("smokeCOAlarm",-1);
    }

    public int getPersonDetection() {
        return personDetection;
    }

    @SuppressWarnings("unused")
    public void setPersonDetection(int personDetection) {
        this.personDetection = personDetection;
    }

    public int getPackageDetection() {
        return packageDetection;
    }

    @SuppressWarnings("unused")
    public void setPackageDetection(int packageDetection) {
        this.packageDetection = packageDetection;
    }

    public int getLicensePlateDetection() {
        return licensePlateDetection;
    }

    @SuppressWarnings("unused")
    public void setLicensePlateDetection(int licensePlateDetection) {
        this.licensePlateDetection = licensePlateDetection;
    }

    public int getGlassBreakDetection() {
        return glassBreakDetection;
    }

    public void setGlassBreakDetection(int glassBreakDetection) {
        this.glassBreakDetection = glassBreakDetection;
    }

    public int getAnimalDetection() {
        return animalDetection;
    }

    @SuppressWarnings("unused")
    public void setAnimalDetection(int animalDetection) {
        this.animalDetection = animalDetection;
    }

    public int getVehicleDetection() {
        return vehicleDetection;
    }

    public void setVehicleDetection(int vehicleDetection) {
        this.vehicleDetection = vehicleDetection;
    }

    public int getSmokeCOAlarm() {
        return smokeCOAlarm;
    }

    public void setSmokeCOAlarm(int smokeCOAlarm) {
        this.smokeCOAlarm = smokeCOAlarm;
    }
}
