/*
 * Builds a flat, public-field description of a plan from one JSON object, reading each key only
 * when it is present and not JSON null. The constructor copies the raw JSON text first, then fills
 * fields in a fixed order. Where two keys feed the same field, the later key wins. An amount that
 * cannot be parsed is logged and left at zero. A type mismatch on any other key stops parsing at
 * that key, and the fields after it keep their defaults.
 */
package com.torvilor.android.service;

import android.util.Log;

import com.torvilor.android.utils.DealerModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePlanModel {

    /**
     * Filled from the "lastModified" key through toString, so a numeric timestamp ends up as its
     * decimal text.
     */
    public String userLastModified;
    /**
     * These initial values stand for "not sent": false, an empty string, or -1, whenever the
     * matching key is missing or null.
     */
    public boolean planUpgradeable = false;
    public String planCurrencyAmount = "";
    public int maxAccounts = -1;
    public String planType;

    public int sharingExpiry = -1;
    public Integer groupNumber = -1;


    public String groupName = "";
    public int daysLeftForExpiry;
    public int cvrAccessExpiry;
    public long createdDate;
    public long expiryDate;
    public long maxStorage;
    public long billingDate;

    public double amount;
    public double lastModified;

    public String planName;
    public String planId;
    public int numCamerasSupported;
    public int numBaseStationsSupported;
    public String sStringAmount;
    public Double planAmount;
    public int term;
    public int maxSmartHomeModes;
    public String planCapacity;
    public int dvrUnits;
    public boolean bAllowSchedule;
    public boolean bAllowSharing;
    /**
     * The complete input JSON as text, read back through getServiceJSON.
     */
    private String seviceJSON = null;
    private DealerModel dealerModel;

    /**
     * Only JSONException is caught here; a ClassCastException from the Integer casts below
     * propagates to the caller.
     */
    public MobilePlanModel(JSONObject json) {
        // Captured before any parsing, so the full input text is kept even if a later key fails.
        seviceJSON = json.toString();
        try {
            if (isValidField(json, "amount") && json.has("amount")) {
                // Set before the inner try so that a failed parse below still leaves amount at
                // 0.0.
                amount = 0.0;
                try {
                    if (json.get("amount") instanceof Double) {
                        amount = json.getDouble("amount");
                    } else if (json.get("amount") instanceof String) {
                        sStringAmount = json.getString("amount");
                        // Every character except digits and dots is stripped before parsing, while
                        // the raw text stays in sStringAmount; for example "$4.99" becomes "4.99"
                        // and gives 4.99.
                        amount = Double.parseDouble(json.getString("amount").replaceAll("[^\\d.]", ""));
                    } else {
                        amount = 0;
                    }
                } catch (Throwable e) {
                    Log.e("parsing error", "Error Parsing amount to double");
                    if (e.getMessage() != null) {
                        Log.e("parsing error", "Error Parsing amount to double");
                    }
                }
            }
            if (isValidField(json, "planCurrencyAmount")) {
                planCurrencyAmount = json.getString("planCurrencyAmount");
            }
            if (isValidField(json, "serviceName")) {
                planName = json.get("serviceName").toString();
            }
            if (isValidField(json, "serviceId")) {
                planId = json.get("serviceId").toString();
            }
            // Read after "serviceName", so "planName" overrides it when both keys are present;
            // "planId" below overrides "serviceId" the same way.
            if (isValidField(json, "planName")) {
                planName = json.get("planName").toString();
            }
            if (isValidField(json, "planId")) {
                planId = json.get("planId").toString();
            }
            if (isValidField(json, "serviceType")) {
                planType = json.getString("serviceType");
            }
            // Overrides "serviceType" when both keys are present.
            if (isValidField(json, "planType")) {
                planType = json.getString("planType");
            }
            if (isValidField(json, "maxCameras")) {
                // The cast needs the parsed value to be an Integer; a long or a string value
                // throws ClassCastException.
                numCamerasSupported = (Integer) json.get("maxCameras");
            }
            if (isValidField(json, "numCamerasSupported")) {
                // Overrides "maxCameras" when both keys are present, and
                // "numBaseStationsSupported" overrides "maxBaseStations" in the same way.
                numCamerasSupported = (Integer) json.get("numCamerasSupported");
            }
            if (isValidField(json, "maxBaseStations")) {
                numBaseStationsSupported = (Integer) json.get("maxBaseStations");
            }
            if (isValidField(json, "numBaseStationsSupported")) {
                numBaseStationsSupported = (Integer) json.get("numBaseStationsSupported");
            }
            if (isValidField(json, "maxStorage")) {
                maxStorage = json.getLong("maxStorage");
            }
            if (isValidField(json, "createdDate")) {
                createdDate = json.getLong("createdDate");
            }
            if (isValidField(json, "lastModified")) {
                userLastModified = json.get("lastModified").toString();
            }
            if (isValidField(json, "expiryDate")) {
                expiryDate = json.getLong("expiryDate");
            }
            if (isValidField(json, "planAmount")) {
                planAmount = json.getDouble("planAmount");
            }
            if (isValidField(json, "term")) {
                term = json.getInt("term");
            }
            if (isValidField(json, "planUpgradeable")) {
                planUpgradeable = json.getBoolean("planUpgradeable");
            }
            if (isValidField(json, "groupNumber")) {
                groupNumber = json.getInt("groupNumber");
            }
            if (isValidField(json, "groupName")) {
                groupName = json.getString("groupName");
            }

            if (isValidField(json, "maxAccounts")) {
                maxAccounts = json.getInt("maxAccounts");
            }

            if (isValidField(json, "maxSmartHomeModes")) {
                maxSmartHomeModes = json.getInt("maxSmartHomeModes");
            }

            if (isValidField(json, "schedule")) {
                bAllowSchedule = json.getBoolean("schedule");
            }

            if (isValidField(json, "sharing")) {
                bAllowSharing = json.getBoolean("sharing");
            }

            if (isValidField(json, "sharingExpiry")) {
                sharingExpiry = json.getInt("sharingExpiry");
            }

            if (isValidField(json, "cvrAccessExpiry")) {
                cvrAccessExpiry = json.getInt("cvrAccessExpiry");
            }

            if (isValidField(json, "units")) {
                dvrUnits = json.getInt("units");
            }

            if (isValidField(json, "dealer")) {
                // getJSONObject throws JSONException if "dealer" is not an object, which ends
                // parsing of the keys after it.
                dealerModel = new DealerModel(json.getJSONObject("dealer"));
            }
            if (isValidField(json, "planCapacity")) {
                planCapacity = json.getString("planCapacity");
            }
            if (isValidField(json, "billingDate")) {
                billingDate = json.getLong("billingDate");
            }

            // Reached only if every earlier key parsed, because any JSONException jumps straight
            // to the catch.
            if (isValidField(json, "daysLeftForExpiry")) {
                daysLeftForExpiry = json.getInt("daysLeftForExpiry");
            }

        } catch (JSONException e1) {
            // The object is still built; fields set before the failing key keep their values.
            e1.printStackTrace();

        }
    }

    public String getServiceJSON() {
        return seviceJSON;
    }

    /**
     * True only when the key exists and its value is not JSON null.
     */
    public boolean isValidField(JSONObject json, String field) {
        return json.has(field) && !json.isNull(field);
    }

}
