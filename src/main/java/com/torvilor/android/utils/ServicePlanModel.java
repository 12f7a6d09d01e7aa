/*
 * Builds a service plan from a JSON object and keeps the original text so getServiceJSON can
 * return it later. A key is copied only when it is present and not JSON null, so absent keys leave
 * the field initializers in place. Several pairs of alternative keys fill the same field, and the
 * later key wins. A nested dealer object, when present, becomes a DealerModel, and isDealer
 * reports whether one exists. A JSONException stops parsing at the failing key and keeps the
 * values read before it.
 */
package com.torvilor.android.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePlanModel {

    public String planId;
    public String planName;
    public String planType;
    public int maxSmartHomeModes;
    public int cvrAccessExpiry;
    public int sharingExpiry=-1;
    public boolean bAllowSharing;
    public boolean bAllowSchedule;
    public int dvrUnits;
    public double createdDate;
    public String userLastModified;
    public long expiryDate;
    public int term;
    public Integer groupNumber = -1;
    public String groupName = "";
    public Double planAmount;
    public boolean planUpgradeable = false;
    public String planCurrencyAmount = "";
    public int numCamerasSupported;
    public int numNonCamerasSupported;
    public int numBaseStationsSupported;
    public String planDescription;
    public long maxStorage;
    public int pushNotify;
    public int numEmailPerMonth;
    public int numTxtMessagePerMonth;
    public String currency;
    public double amount;
    public double lastModified;
    public String sStringAmount;
    public int maxAccounts=-1;
    public ServicePlanModel sisterPlan;
    boolean isFriendPlan=false;
    private DealerModel dealerModel;

    public ServicePlanModel() {}

    /**
     * Holds the text form of the input, and stays null for objects made by the no-argument
     * constructor.
     */
    private String seviceJSON=null;


    public ServicePlanModel(JSONObject dataObject) {
        seviceJSON = dataObject.toString();
        try {
            if (isValidField(dataObject, "amount")) {
                if (dataObject.has("amount")) {
                    // Reset before the type checks, so any parse failure below leaves amount at
                    // 0.0.
                    amount = 0.0;
                    try {
                        // Only a Double is read directly. An integer-valued number such as 10 is
                        // neither a Double nor a String, so it falls through to 0.0.
                        if (dataObject.get("amount") instanceof Double)
                            amount = dataObject.getDouble("amount");
                        else if (dataObject.get("amount") instanceof String){
                            sStringAmount = dataObject.getString("amount");
                            // Strips every character except digits and dots before parsing, so
                            // "$9.99" gives 9.99. Text such as "1.2.3", or text with no digits,
                            // makes parseDouble throw, and the Throwable catch logs it.
                            amount = Double.parseDouble(dataObject.getString("amount").replaceAll("[^\\d.]", ""));
                        }
                        else
                            amount = 0.0;

                    } catch (Throwable e) {
                        Log.e("parsing error", "Error Parsing amount to double");
                        if (e.getMessage() != null)
                            Log.e("parsing error", "Error Parsing amount to double");
                    }
                }

            }
            if (isValidField(dataObject, "planCurrencyAmount"))
                planCurrencyAmount = dataObject.getString("planCurrencyAmount");

            // Older "service*" keys are read first; the "plan*" keys override them when present
            if (isValidField(dataObject, "serviceName"))
                planName = dataObject.get("serviceName").toString();
            if (isValidField(dataObject, "serviceId"))
                planId = dataObject.get("serviceId").toString();

            if (isValidField(dataObject, "planName"))
                planName = dataObject.get("planName").toString();
            if (isValidField(dataObject, "planId"))
                planId = dataObject.get("planId").toString();

            if (isValidField(dataObject, "serviceType"))
                planType = dataObject.getString("serviceType");
            if (isValidField(dataObject, "planType"))
                planType = dataObject.getString("planType");

            if (isValidField(dataObject, "maxCameras"))
                numCamerasSupported = (Integer) dataObject.get("maxCameras");
            if (isValidField(dataObject, "numCamerasSupported"))
                numCamerasSupported = (Integer) dataObject.get("numCamerasSupported");


            if (isValidField(dataObject, "maxBaseStations"))
                numBaseStationsSupported = (Integer) dataObject.get("maxBaseStations");
            if (isValidField(dataObject, "numBaseStationsSupported"))
                numBaseStationsSupported = (Integer) dataObject.get("numBaseStationsSupported");

            if(isValidField(dataObject, "maxStorage"))
            {
                maxStorage = dataObject.getLong("maxStorage");
            }
            if (isValidField(dataObject, "createdDate"))
                createdDate = dataObject.getDouble("createdDate");

            if (isValidField(dataObject, "lastModified"))
                userLastModified = dataObject.get("lastModified").toString();
            if (isValidField(dataObject, "expiryDate"))
                expiryDate = dataObject.getLong("expiryDate");

            if (isValidField(dataObject, "planAmount"))
                planAmount = dataObject.getDouble("planAmount");
            if (isValidField(dataObject, "term"))
                term = dataObject.getInt("term");

            if (isValidField(dataObject, "planUpgradeable"))
                planUpgradeable = dataObject.getBoolean("planUpgradeable");

            if (isValidField(dataObject, "groupNumber"))
                groupNumber = dataObject.getInt("groupNumber");
            if (isValidField(dataObject, "groupName"))
                groupName = dataObject.getString("groupName");

            if (isValidField(dataObject, "maxAccounts"))
                maxAccounts = dataObject.getInt("maxAccounts");

            if (isValidField(dataObject, "maxSmartHomeModes"))
                maxSmartHomeModes = dataObject.getInt("maxSmartHomeModes");

            if (isValidField(dataObject, "schedule"))
                bAllowSchedule = dataObject.getBoolean("schedule");
            if (isValidField(dataObject, "sharing"))
                bAllowSharing = dataObject.getBoolean("sharing");
            if (isValidField(dataObject, "sharingExpiry"))
                sharingExpiry = dataObject.getInt("sharingExpiry");
            if (isValidField(dataObject, "cvrAccessExpiry"))
                cvrAccessExpiry = dataObject.getInt("cvrAccessExpiry");
            if (isValidField(dataObject, "units"))
                dvrUnits = dataObject.getInt("units");

            if (isValidField(dataObject, "dealer")) {
                // getJSONObject throws if dealer is not an object, and the catch below handles it;
                // dealerModel then stays null, so isDealer returns false.
                dealerModel = new DealerModel(dataObject.getJSONObject("dealer"));
            }


        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns the input text captured at construction, not a serialization of the current field
     * values.
     */
    public String getServiceJSON() {
        return seviceJSON;
    }

    public boolean isDealer(){
        return (dealerModel != null);
    }

    /**
     * True only when the key exists and does not hold JSON null; every read in the constructor is
     * gated by it.
     */
    public boolean isValidField(JSONObject dataObject, String sField) {
        return dataObject.has(sField) && !dataObject.isNull(sField);

    }

    /**
     * An exact, case-sensitive match. It needs planType to be set, because a missing type leaves
     * it null and this call then throws NullPointerException.
     */
    public boolean isFreePlan() {
        return planType.contentEquals("BASIC");
    }
}
