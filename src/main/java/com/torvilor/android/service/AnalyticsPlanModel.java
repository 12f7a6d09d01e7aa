/*
 * Parses one analytics plan from a JSON object into public fields that callers read and write
 * directly. Every field is filled by an opt* read. Missing or unconvertible keys become null for
 * strings, false for booleans and -1 for numbers and dates, so construction does not throw for a
 * non-null object.
 */
package com.torvilor.android.service;

import org.json.JSONObject;

public class AnalyticsPlanModel {
    /* The plan ID */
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
     * These initial values are replaced in the constructor, where groupName ends as null, not
     * empty, when the key is absent.
     */
    public int groupNumber = -1;
    public String groupName = "";
    public long createdDate; // could be -1
    public long lastModified; // could be -1
    public long expiryDate; // could be -1
    public long billingDate; // could be -1

    public int term;

    public double planAmount;

    /**
     * Kept as the strings found in the JSON; no numeric parsing happens here, unlike planAmount.
     */
    public String plansTotalCurrencyAmount;

    public String planCurrencyAmount;

    /**
     * The true initializer is overwritten by the constructor, so a plan without a planUpgradeable
     * key reads as not upgradeable.
     */
    public boolean planUpgradeable = true;

    public int libraryAccessExpiry;
    /**
     * The field and its JSON key share this exact spelling; the key string must stay as it is for
     * the value to be read.
     */
    public int cvrAccessAxpiry;
    public boolean sharing;
    public boolean schedule;
    public int sharingExpiry;
    public int scheduleExpiry;

    public String display;

    public boolean isBusiness;

    public AnalyticsPlanModel(JSONObject data) {
        planId = data.optString("planId", null);
        planName = data.optString("planName", null);
        planType = data.optString("planType", null);
        maxBaseStations = data.optInt("maxBaseStations", -1);
        maxCameras = data.optInt("maxCameras", -1);
        numPushNotify = data.optInt("numPushNotify", -1);
        maxSmartHomeModes = data.optInt("maxSmartHomeModes", -1);
        maxAccounts = data.optInt("maxAccounts", -1);
        maxStorage = data.optInt("maxStorage", -1);
        groupNumber = data.optInt("groupNumber", -1);
        groupName = data.optString("groupName", null);
        createdDate = data.optLong("createdDate", -1);
        lastModified = data.optLong("lastModified", -1);
        expiryDate = data.optLong("expiryDate", -1);
        billingDate = data.optLong("billingDate", -1);
        term = data.optInt("term", -1);
        planAmount = data.optDouble("planAmount", -1);
        plansTotalCurrencyAmount = data.optString("plansTotalCurrencyAmount", null);
        planCurrencyAmount = data.optString("planCurrencyAmount", null);
        planUpgradeable = data.optBoolean("planUpgradeable", false);
        libraryAccessExpiry = data.optInt("libraryAccessExpiry", -1);
        cvrAccessAxpiry = data.optInt("cvrAccessAxpiry", -1);
        sharing = data.optBoolean("sharing", false);
        schedule = data.optBoolean("schedule", false);
        sharingExpiry = data.optInt("sharingExpiry", -1);
        scheduleExpiry = data.optInt("scheduleExpiry", -1);
        display = data.optString("display", null);
        isBusiness = data.optBoolean("isBusiness", false);
    }
}
