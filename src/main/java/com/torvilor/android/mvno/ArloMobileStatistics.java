/*
 * Holds one device's data plan usage: usage, plan capacity, percent used, device and SIM
 * identifiers, plan id, plan minutes and days to expiry. parseJsonObject fills the fields from a
 * full statistics object. parseThresholdJsonObject later updates only usage and percent, deriving
 * the one the message lacks from planCapacity, so capacity must already be set for that step to
 * give useful numbers.
 */
package com.torvilor.android.mvno;

import org.json.JSONException;
import org.json.JSONObject;

public class ArloMobileStatistics {

    private long usage;
    private long planCapacity;
    private int percentUsed;
    private String uniqueId;
    private String iccId;
    private String imeiId;
    private String planId;
    private int planMinutes;
    private int daysForExpiry;

    public ArloMobileStatistics(JSONObject json) {
        this.parseJsonObject(json);
    }

    /**
     * Each key falls back to the field's current value, so absent keys leave earlier data
     * untouched; on the first call from the constructor that means 0 or null. Plan minutes come
     * from the key totalPlanMins.
     */
    public void parseJsonObject(JSONObject json) {
        this.usage = json.optLong("usage", usage);
        this.planCapacity = json.optLong("planCapacity", planCapacity);
        this.percentUsed = json.optInt("percentUsed", percentUsed);

        this.uniqueId = json.optString("uniqueId", uniqueId);
        this.iccId = json.optString("iccId", iccId);
        this.imeiId = json.optString("imeiId", imeiId);

        this.planId = json.optString("planId", planId);
        this.planMinutes = json.optInt("totalPlanMins", planMinutes);
        this.daysForExpiry = json.optInt("daysForExpiry", daysForExpiry);

    }

    public void parseThresholdJsonObject(JSONObject msg) {
        int arloUsedPer = msg.optInt("usage_threshold", -1);

        if (arloUsedPer != -1) { //percentage based threshold
            this.percentUsed = arloUsedPer;
            // Multiplies before dividing so the percentage survives integer math: capacity 2048 at
            // 80 percent gives 163840 / 100 = 1638.
            this.usage = planCapacity * arloUsedPer / 100;
        } else if (msg.has("ptd_usage")) { // byte based threshold
            try {
                //Server returns byte and we need to convert it to MB
                this.usage = msg.getLong("ptd_usage") / 1024 / 1024;
                // Capped at 100; usage 512 against capacity 2048 gives 25. The ratio only means
                // something if planCapacity is in the same megabyte unit. With capacity 0, a
                // positive usage maps to 100 and zero usage to 0.
                this.percentUsed = Math.min((int)((double)this.usage / (double)this.planCapacity*100), 100);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setUsage(long usage) {
        this.usage = usage;
    }

    public void setPlanCapacity(long planCapacity) {
        this.planCapacity = planCapacity;
    }

    public void setPercentUsed(int percentUsed) {
        this.percentUsed = percentUsed;
    }

    public long getUsage() {
        return usage;
    }

    public long getCapacity() {
        return planCapacity;
    }

    public int getPercentUsed() {
        return percentUsed;
    }

    public long getRemainingData() {
        // Goes negative once usage exceeds capacity.
        return this.planCapacity - this.usage;
    }

    public int getUsageMinutes(){
        // Scales plan minutes by the percent used and rounds half up: 25 percent of 90 minutes is
        // 22.5, returned as 23.
        return Math.round((float) percentUsed*planMinutes/100f);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getIccId() {
        return iccId;
    }

    public String getImeiId() {
        return imeiId;
    }

    public String getPlanId() {
        return planId;
    }

    public int getPlanMinutes() {
        return planMinutes;
    }

    public void setPlanMinutes(int planMinutes) {
        this.planMinutes = planMinutes;
    }

    public int getDaysForExpiry() {
        return daysForExpiry;
    }

    public void setDaysForExpiry(int daysForExpiry) {
        this.daysForExpiry = daysForExpiry;
    }
}
