/*
 * Holds one plan record copied field by field from a JSON object in a single constructor pass.
 * Every key is optional: a missing numeric key leaves -1, a missing text key leaves null, and a
 * missing flag leaves false. Nothing is validated beyond org.json's opt accessors, so callers must
 * treat -1 and null as absent rather than as real values.
 */
package com.torvilor.android.utils;

import org.json.JSONObject;

public class AnalyticsPlanModel {

    public String planId;
    public String planName;
    public String planType;
    public int maxBaseStations;
    public int maxCameras;
    public int numPushNotify;
    public int maxSmartHomeModes;
    public int maxAccounts;
    public int maxStorage;
    /**
     * The constructor always replaces this initializer, and it writes the same -1 when groupNumber
     * is missing.
     */
    public int groupNumber = -1;
    /**
     * Despite this empty-string initializer, the constructor sets null when groupName is absent,
     * so readers must check for null.
     */
    public String groupName = "";
    public long createdDate;
    public long lastModified;
    public long expiryDate;
    public long billingDate;
    public int term;
    public double planAmount;
    public String plansTotalCurrencyAmount;
    public String planCurrencyAmount;
    /**
     * The constructor overrides this true default, so a plan whose JSON omits planUpgradeable ends
     * up false.
     */
    public boolean planUpgradeable = true;

    public int libraryAccessExpiry;
    public int cvrAccessAxpiry;
    public boolean sharing;
    public boolean schedule;
    public int sharingExpiry;
    public int scheduleExpiry;
    public String display;
    public boolean isBusiness;


    /**
     * Reads each key by the exact spelling of its field, including cvrAccessAxpiry, so a payload
     * spelled differently leaves that field at its -1 fallback.
     */
    public AnalyticsPlanModel(JSONObject dataObject) {
        planId = dataObject.optString("planId",null);
        planName = dataObject.optString("planName",null);
        planType = dataObject.optString("planType",null);
        maxBaseStations = dataObject.optInt("maxBaseStations",-1);
        maxCameras = dataObject.optInt("maxCameras",-1);
        numPushNotify = dataObject.optInt("numPushNotify",-1);
        maxSmartHomeModes = dataObject.optInt("maxSmartHomeModes",-1);
        maxAccounts = dataObject.optInt("maxAccounts",-1);
        maxStorage = dataObject.optInt("maxStorage",-1);
        groupNumber = dataObject.optInt("groupNumber",-1);
        groupName = dataObject.optString("groupName",null);
        createdDate = dataObject.optLong("createdDate",-1);
        lastModified = dataObject.optLong("lastModified",-1);
        expiryDate = dataObject.optLong("expiryDate",-1);
        billingDate = dataObject.optLong("billingDate",-1);
        term = dataObject.optInt("term",-1);
        planAmount = dataObject.optDouble("planAmount",-1);
        plansTotalCurrencyAmount = dataObject.optString("plansTotalCurrencyAmount",null);
        planCurrencyAmount = dataObject.optString("planCurrencyAmount",null);
        planUpgradeable = dataObject.optBoolean("planUpgradeable",false);
        libraryAccessExpiry = dataObject.optInt("libraryAccessExpiry",-1);
        cvrAccessAxpiry = dataObject.optInt("cvrAccessAxpiry",-1);
        sharing = dataObject.optBoolean("sharing",false);
        schedule = dataObject.optBoolean("schedule",false);
        sharingExpiry = dataObject.optInt("sharingExpiry",-1);
        scheduleExpiry = dataObject.optInt("scheduleExpiry",-1);
        display = dataObject.optString("display",null);
        isBusiness = dataObject.optBoolean("isBusiness",false);
    }
}
