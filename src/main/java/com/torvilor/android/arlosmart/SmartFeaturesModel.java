/*
 * Holds nullable flags for six video and three audio smart-detection features, parsed from the
 * videoFeatures and audioFeatures sub-objects. Each flag is null when its key is absent. When the
 * key is present, the flag holds the value, with anything non-boolean reading as false. Getters
 * therefore expose three states, and isAudioDetectionSupported relies on the null state rather
 * than on the values.
 */
package com.torvilor.android.arlosmart;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartFeaturesModel {

    private Boolean personDetection;
    private Boolean packageDetection;
    private Boolean vehicleDetection;
    private Boolean animalDetection;
    private Boolean licensePlateDetection;
    private Boolean otherVideo;

    private Boolean smokeCOAlarm;
    private Boolean glassBreakDetection;
    private Boolean otherAudio;


    public SmartFeaturesModel(JSONObject smartFeaturesJsonObject) throws JSONException {

        // Both videoFeatures and audioFeatures are required. If either is missing, getJSONObject
        // throws, and the enclosing FeatureModel fails to construct as well.
        JSONObject videoFeaturesJsonObject = smartFeaturesJsonObject.getJSONObject("videoFeatures");

        // The has check keeps an absent key at null. optBoolean alone would turn it into false and
        // make it indistinguishable from a disabled feature.
        if(videoFeaturesJsonObject.has("personDetection")){
            this.personDetection = videoFeaturesJsonObject.optBoolean("personDetection", false);
        }

        if(videoFeaturesJsonObject.has("packageDetection")){
            this.packageDetection = videoFeaturesJsonObject.optBoolean("packageDetection", false);
        }

        if(videoFeaturesJsonObject.has("vehicleDetection")){
            this.vehicleDetection = videoFeaturesJsonObject.optBoolean("vehicleDetection", false);
        }

        if(videoFeaturesJsonObject.has("animalDetection")){
            this.animalDetection = videoFeaturesJsonObject.optBoolean("animalDetection", false);
        }

        if(videoFeaturesJsonObject.has("licensePlateDetection")){
            this.licensePlateDetection = videoFeaturesJsonObject.optBoolean("licensePlateDetection", false);
        }

        if(videoFeaturesJsonObject.has("otherVideo")){
            this.otherVideo = videoFeaturesJsonObject.optBoolean("otherVideo", false);
        }



        // Audio flags are read only after all video flags succeed; a missing audioFeatures object
        // discards the video flags already parsed.
        JSONObject audioFeaturesJsonObject = smartFeaturesJsonObject.getJSONObject("audioFeatures");
        if(audioFeaturesJsonObject.has("smokeCOAlarm")){
            this.smokeCOAlarm = audioFeaturesJsonObject.optBoolean("smokeCOAlarm", false);
        }

        if(audioFeaturesJsonObject.has("glassBreakDetection")){
            this.glassBreakDetection = audioFeaturesJsonObject.optBoolean("glassBreakDetection", false);
        }

        if(audioFeaturesJsonObject.has("otherAudio")){
            this.otherAudio = audioFeaturesJsonObject.optBoolean("otherAudio", false);
        }


    }

    /**
     * Returns null when the key was not sent, so unboxing without a check can throw
     * NullPointerException.
     */
    public Boolean getPersonDetection() {
        return personDetection;
    }

    @SuppressWarnings("unused")
    public void setPersonDetection(Boolean personDetection) {
        this.personDetection = personDetection;
    }

    public Boolean getPackageDetection() {
        return packageDetection;
    }

    @SuppressWarnings("unused")
    public void setPackageDetection(Boolean packageDetection) {
        this.packageDetection = packageDetection;
    }

    public Boolean getVehicleDetection() {
        return vehicleDetection;
    }

    @SuppressWarnings("unused")
    public void setVehicleDetection(Boolean vehicleDetection) {
        this.vehicleDetection = vehicleDetection;
    }

    public Boolean getAnimalDetection() {
        return animalDetection;
    }

    @SuppressWarnings("unused")
    public void setAnimalDetection(Boolean animalDetection) {
        this.animalDetection = animalDetection;
    }

    public Boolean getLicensePlateDetection() {
        return licensePlateDetection;
    }

    @SuppressWarnings("unused")
    public void setLicensePlateDetection(Boolean licensePlateDetection) {
        this.licensePlateDetection = licensePlateDetection;
    }

    public Boolean getSmokeCOAlarm() {
        return smokeCOAlarm;
    }

    @SuppressWarnings("unused")
    public void setSmokeCOAlarm(Boolean smokeCOAlarm) {
        this.smokeCOAlarm = smokeCOAlarm;
    }

    public Boolean getGlassBreakDetection() {
        return glassBreakDetection;
    }

    @SuppressWarnings("unused")
    public void setGlassBreakDetection(Boolean glassBreakDetection) {
        this.glassBreakDetection = glassBreakDetection;
    }

    @SuppressWarnings("unused")
    public Boolean getOtherVideo() {
        return otherVideo;
    }

    @SuppressWarnings("unused")
    public void setOtherVideo(Boolean otherVideo) {
        this.otherVideo = otherVideo;
    }

    @SuppressWarnings("unused")
    public Boolean getOtherAudio() {
        return otherAudio;
    }

    /**
     * Setting null here or on the other two audio flags can turn isAudioDetectionSupported false.
     */
    public void setOtherAudio(Boolean otherAudio) {
        this.otherAudio = otherAudio;
    }

    /**
     * True when any of the three audio keys was present, whatever its value. For example,
     * {"smokeCOAlarm":false} still gives true. The result is never null even though it is boxed.
     */
    public Boolean isAudioDetectionSupported(){
        return smokeCOAlarm != null || otherAudio != null || glassBreakDetection != null;
    }
}
