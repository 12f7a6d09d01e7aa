/*
 * Holds one add-on plan parsed from a JSON object. The constructor reads each key with org.json
 * opt* accessors, so an absent or unconvertible key falls back to a default instead of throwing.
 * Strings default to null and booleans to false. Most counts, days and the amount default to -1,
 * while the detection-camera counts and maxCameras default to 0. Everything after the constructor
 * is getters, setters and a few derived checks over those values. Only the devicesEnabled array
 * can make construction fail. Dealer state is not read from JSON; it is attached afterwards
 * through setDealerModel.
 */
package com.torvilor.android.service;

import com.torvilor.android.utils.DealerModel;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddonPlanModel {
    /**
     * Value in a detection-camera count that the has*Detection checks accept as enabled, even
     * though it is negative.
     */
    public static final int NO_LIMIT = -1;
    private String addonId;
    private String addonName;
    private boolean e911;
    private int personDetectionCameras;
    private int animalDetectionCameras;
    private int vehicleDetectionCameras;
    private int packageDetectionCameras;
    private int licensePlateDetectionCameras;
    private int glassBreakDetectionCameras;
    private int smokeCOalarmDetectionCameras;
    private boolean cloudActivityZones;
    private boolean dailySummary;
    private boolean callAFriend;

    private boolean cvrEnabled;
    private int cvrAccessDays;
    private boolean perDeviceLevel;
    private double amount;
    private int trialDurationDays;
    private String currencySymbol;
    private String currencyCode;
    private int mvnoPlanMinutes; // number of minutes for the MVNO plan
    private int mvnoplanCapacityMB; // number of MB capacity for the MVNO plan
    private boolean mvnoDeviceEnabled;
    private String planType;
    private int maxNumCamerasSupported;
    private int planDurationMonths;
    private boolean shareCamera;
    private boolean planUpgradeable;
    /**
     * Null unless the JSON carries a devicesEnabled key; being a set, repeated ids collapse to one
     * entry.
     */
    private Set<String> devicesEnabled;//List of Deviceids.
    private DealerModel dealerModel;
    /**
     * isDealer() answers from dealerModel, not from this field.
     */
    private boolean isDealer;
    /**
     * Read from the maxCameras key with default 0; it is kept apart from maxNumCamerasSupported,
     * which comes from a different key and defaults to -1.
     */
    private int maxCameras;

    /**
     * Declared to throw JSONException only because of the devicesEnabled parsing; every other key
     * uses an opt* read that returns the given default when the key is missing or cannot be
     * converted.
     */
    public AddonPlanModel(JSONObject addon) throws JSONException {
        setAddonId(addon.optString("addonId", null));
        setAddonName(addon.optString("addonName", null));
        setE911(addon.optBoolean("e911", false));
        setDailySummary(addon.optBoolean("dailySummary", false));
        setCvrEnabled(addon.optBoolean("cvrEnabled", false));
        // A missing value reads as -1, so callers must tell -1 apart from a real count. The same
        // holds for the other -1 defaults in this constructor, including the amount.
        setCvrAccessDays(addon.optInt("cvrAccessDays", -1));
        setPerDeviceLevel(addon.optBoolean("perDeviceLevel", false));
        setAmount(addon.optDouble("amount", -1.0));
        setTrialDurationDays(addon.optInt("trialDurationDays", -1));
        setCurrencySymbol(addon.optString("currencySymbol", null));
        setCurrencyCode(addon.optString("currencyCode", null));
        setMvnoPlanMinutes(addon.optInt("mvnoPlanMinutes", -1));
        setMvnoDeviceEnabled(addon.optBoolean("mvnoDeviceEnabled", false));
        setPlanType(addon.optString("planType",null));
        setMaxNumCamerasSupported(addon.optInt("maxNumCamerasSupported",-1));
        setMvnoPlanCapacityMB(addon.optInt("mvnoplanCapacityMB",-1));
        setPlanDurationMonths(addon.optInt("planDurationMonths",-1));
        setShareCamera(addon.optBoolean("shareCamera",false));
        setPlanUpgradeable(addon.optBoolean("planUpgradeable", false));

        // These counts default to 0, which hasPersonDetection and hasPackageDetection read as not
        // enabled. A JSON value of -1 (NO_LIMIT) is the only negative those checks accept.
        animalDetectionCameras = addon.optInt("animalDetectionCameras", 0);
        vehicleDetectionCameras = addon.optInt("vehicleDetectionCameras", 0);
        personDetectionCameras = addon.optInt("personDetectionCameras", 0);
        packageDetectionCameras = addon.optInt("packageDetectionCameras", 0);
        licensePlateDetectionCameras = addon.optInt("licensePlateDetectionCameras", 0);
        glassBreakDetectionCameras = addon.optInt("glassBreakDetectionCameras", 0);
        smokeCOalarmDetectionCameras = addon.optInt("smokeCOalarmDetectionCameras", 0);

        cloudActivityZones = addon.optBoolean("cloudActivityZones", false);
        callAFriend = addon.optBoolean("callAFriend", false);
        maxCameras = addon.optInt("maxCameras", 0);

        // has() guards the read, but getJSONArray still throws JSONException if the value is
        // present and not an array. getJSONObject throws for any element that is not an object,
        // aborting construction.
        if(addon.has("devicesEnabled")){
            JSONArray arr = addon.getJSONArray("devicesEnabled");
            if(arr != null){
                devicesEnabled = new HashSet<>();
                for(int i =0;i<arr.length();i++){
                    JSONObject ele = arr.getJSONObject(i);
                    // An element without deviceId adds the empty string to the set rather than
                    // being skipped.
                    String deviceId = ele.optString("deviceId", "");
                    devicesEnabled.add(deviceId);
                }
            }

        }

    }

    public String getAddonId() {
        return addonId;
    }

    public void setAddonId(String addonId) {
        this.addonId = addonId;
    }

    public String getAddonName() {
        return addonName;
    }

    public void setAddonName(String addonName) {
        this.addonName = addonName;
    }

    public boolean isE911() {
        return e911;
    }

    public void setE911(boolean e911) {
        this.e911 = e911;
    }

    /**
     * True for a positive count or NO_LIMIT: 3 gives true, -1 gives true, and 0 or -2 give false.
     * hasPackageDetection follows the same rule for its count.
     */
    public boolean hasPersonDetection() {
        return this.personDetectionCameras > 0 || this.personDetectionCameras == NO_LIMIT;
    }

    public int getPersonDetectionCameras() {
        return personDetectionCameras;
    }

    public int getPackageDetectionCameras() {
        return packageDetectionCameras;
    }
    public boolean hasPackageDetection() {
        return this.packageDetectionCameras > 0 || this.packageDetectionCameras == NO_LIMIT;
    }

    public boolean isCloudActivityZones() {
        return cloudActivityZones;
    }

    public boolean isDailySummary() {
        return dailySummary;
    }

    public void setDailySummary(boolean dailySummary) {
        this.dailySummary = dailySummary;
    }

    public boolean isCvrEnabled() {
        return cvrEnabled;
    }

    public void setCvrEnabled(boolean cvrEnabled) {
        this.cvrEnabled = cvrEnabled;
    }

    public int getCvrAccessDays() {
        return cvrAccessDays;
    }

    public void setCvrAccessDays(int cvrAccessDays) {
        this.cvrAccessDays = cvrAccessDays;
    }

    public boolean isPerDeviceLevel() {
        return perDeviceLevel;
    }

    public void setPerDeviceLevel(boolean perDeviceLevel) {
        this.perDeviceLevel = perDeviceLevel;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getTrialDurationDays() {
        return trialDurationDays;
    }

    public void setTrialDurationDays(int trialDurationDays) {
        this.trialDurationDays = trialDurationDays;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getMvnoPlanMinutes() {
        return mvnoPlanMinutes;
    }

    public void setMvnoPlanMinutes(int mvnoPlanMinutes) {
        this.mvnoPlanMinutes = mvnoPlanMinutes;
    }

    public boolean isMvnoDeviceEnabled() {
        return mvnoDeviceEnabled;
    }

    public void setMvnoDeviceEnabled(boolean mvnoDeviceEnabled) {
        this.mvnoDeviceEnabled = mvnoDeviceEnabled;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public int getMaxNumCamerasSupported() {
        return maxNumCamerasSupported;
    }

    public void setMaxNumCamerasSupported(int maxNumCamerasSupported) {
        this.maxNumCamerasSupported = maxNumCamerasSupported;
    }

    public int getMaxCameras() {
        return maxCameras;
    }

    /**
     * Backed by the mvnoplanCapacityMB JSON key, whose lower-case "plan" differs from the accessor
     * names.
     */
    public int getMvnoPlanCapacityMB() {
        return mvnoplanCapacityMB;
    }

    public void setMvnoPlanCapacityMB(int mvnoplanCapacityMB) {
        this.mvnoplanCapacityMB = mvnoplanCapacityMB;
    }

    public int getPlanDurationMonths() {
        return planDurationMonths;
    }

    public void setPlanDurationMonths(int planDurationMonths) {
        this.planDurationMonths = planDurationMonths;
    }

    /**
     * Returns the field's own set, or null when the JSON had no devicesEnabled key; an empty array
     * yields an empty, non-null set.
     */
    public Set<String> getDevicesEnabled() {
        return devicesEnabled;
    }

    public void setDevicesEnabled(Set<String> devicesEnabled) {
        this.devicesEnabled = devicesEnabled;
    }

    public boolean isShareCamera() {
        return shareCamera;
    }

    public void setShareCamera(boolean shareCamera) {
        this.shareCamera = shareCamera;
    }

    public void setPlanUpgradeable(boolean planUpgradable) {
        this.planUpgradeable = planUpgradable;
    }

    public boolean isPlanUpgradeable() {
        return planUpgradeable;
    }
    public void setDealerModel(DealerModel dealerModel) {
        this.dealerModel = dealerModel;
    }

    /**
     * True exactly when setDealerModel was last given a non-null model.
     */
    public boolean isDealer() {
        return dealerModel != null;
    }

    public boolean isCallAFriend() {
        return callAFriend;
    }
}
