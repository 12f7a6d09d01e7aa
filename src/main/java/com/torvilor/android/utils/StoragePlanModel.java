/*
 * Builds a storage plan from a JSON object, copying each key only when it is present and not JSON
 * null, so missing keys leave the field initializers. Fields are read in a fixed order inside one
 * try block. A JSONException at any key stops parsing there and leaves every later field at its
 * default.
 */
package com.torvilor.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class StoragePlanModel {

    public String id;
    public double createdDate;
    public double lastModified;
    public long maxStorage;
    public int planId;
    public String planName;
    public String planType;
    public int term;
    public String userLastModified;
    public long expiryDate;
    public Double planAmount;
    public String sStringAmount;
    public String currency;
    public double amount;

    public boolean planUpgradeable = true;
    public Integer groupNumber = -1;
    public String groupName = "";
    public int modes;
    public String planDescription;
    public int numTxtMessagePerMonth;
    public int numNonCamerasSupported;
    public int numEmailPerMonth;
    public int numCamerasSupported;
    public int pushNotify;
    public int numAccounts;
    public int numBaseStationsSupported;

    public StoragePlanModel sisterPlan;

    public StoragePlanModel() {}

    public StoragePlanModel(JSONObject dataObject) {

        try {

            if(isValidField(dataObject, "amount")) {
                if(dataObject.has("amount")) {
                    // An integer-valued amount such as 5 is neither a Double nor a String, so it
                    // leaves amount at 0.0.
                    if(dataObject.get("amount") instanceof Double)
                        amount = dataObject.getDouble("amount");
                    else if(dataObject.get("amount") instanceof String) {
                        sStringAmount = dataObject.getString("amount");
                        // Keeps only digits and dots, so "$4.99" parses to 4.99. Text with no
                        // digits gives an empty string, and parseDouble then throws
                        // NumberFormatException, which the JSONException catch does not handle.
                        amount = Double.parseDouble(dataObject.getString("amount").replaceAll("[^\\d.]", ""));
                    }
                    else
                        amount = 0.0;
                }

            }

            if(isValidField(dataObject, "createdDate"))
                createdDate = dataObject.getDouble("createdDate");
            if(isValidField(dataObject, "planId"))
                id = dataObject.getString("planId");
            if(isValidField(dataObject, "lastModified"))
                lastModified = dataObject.getDouble("lastModified");
            if(isValidField(dataObject, "maxStorage"))
                maxStorage = dataObject.getLong("maxStorage");
            if(isValidField(dataObject, "planId"))
                planId = dataObject.getInt("planId");
            if(isValidField(dataObject, "planName"))
                planName = dataObject.getString("planName");
            if(isValidField(dataObject, "planType"))
                planType = dataObject.getString("planType");
            if(isValidField(dataObject, "term"))
                term = dataObject.getInt("term");
            if(isValidField(dataObject, "userLastModified"))
                userLastModified = dataObject.getString("userLastModified");
            if(isValidField(dataObject, "expiryDate"))
                expiryDate = dataObject.getLong("expiryDate");
            if(isValidField(dataObject, "planAmount"))
                planAmount = dataObject.getDouble("planAmount");
            if(isValidField(dataObject, "planCurrencyAmount"))
                sStringAmount = dataObject.getString("planCurrencyAmount");
            if(isValidField(dataObject, "planUpgradeable"))
                planUpgradeable = dataObject.getBoolean("planUpgradeable");
            if(isValidField(dataObject, "groupNumber"))
                groupNumber = dataObject.getInt("groupNumber");
            if(isValidField(dataObject, "groupName"))
                groupName = dataObject.getString("groupName");


        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * True only for keys that are present with a non-null value; the constructor checks each key
     * with it before reading.
     */
    public boolean isValidField(JSONObject dataObject,String sField )
    {
        if( dataObject.has(sField) && !dataObject.isNull(sField))
        {
            return true;
        }
        return  false;

    }
}
