/*
 * Builds an immutable-by-convention view of a service plan from JSON, on top of the add-on plan
 * fields that the superclass constructor reads from the same object. Each key is read with a
 * lenient opt call and a fallback, so a missing or mistyped value leaves a sentinel rather than
 * throwing: null for text, -1 for numbers and false for flags. The raw JSON text is kept for
 * getServiceJSON, and isBasic classifies the plan by its group name.
 */
package com.torvilor.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePlanModel extends AddonPlanModel {
  /**
   * Compared with equals in isBasic, so the match is case-sensitive.
   */
  private static final String GROUP_NAME_BASIC = "Basic";

  private String planId;
  private String planName;
  private String groupName;
  /**
   * Holds -1 when "groupNumber" is absent or not numeric.
   */
  private int groupNumber;
  private String legalEntityName;
  private String country;
  private String countryCode;
  private String languageCode;
  private boolean validateVatLocally;
  private int maxStorageDays;
  private boolean alertLowBattery;
  private boolean autoManageStorageExpiry;
  private boolean defaultPlan;
  private long displayStorageGb;
  /**
   * The expiryDate, billingDate and daysLeftForExpiry fields each default to -1 when their key is
   * missing.
   */
  private long expiryDate;
  private long billingDate;
  private int daysLeftForExpiry;
  private boolean isBusinessPlan;
  private boolean isTrialPlan;
  /**
   * Has no setter, so it keeps the text captured during construction.
   */
  private String serviceJSON;
  private String planTypeString;

  /**
   * Each field is filled through its setter; a subclass that overrides a setter is called here
   * before its own constructor body runs.
   */
  public ServicePlanModel(JSONObject jsonObject) throws JSONException {
    // Must run first under Java rules; the superclass reads its own fields from the same object.
    super(jsonObject);
    serviceJSON = jsonObject.toString();
    // A missing key yields null here, so callers must null-check planId, planName and the other
    // text fields.
    setPlanId(jsonObject.optString("planId", null));
    setPlanName(jsonObject.optString("planName", null));
    setGroupName(jsonObject.optString("groupName", null));
    setGroupNumber(jsonObject.optInt("groupNumber", -1));
    setLegalEntityName(jsonObject.optString("legalEntityName", null));
    setCountry(jsonObject.optString("country", null));
    setCountryCode(jsonObject.optString("countryCode", null));
    setLanguageCode(jsonObject.optString("languageCode", null));
    setValidateVatLocally(jsonObject.optBoolean("validateVatLocally", false));
    // A value of -1 means the key was absent, which is different from a real zero-day limit.
    setMaxStorageDays(jsonObject.optInt("maxStorageDays", -1));
    setAlertLowBattery(jsonObject.optBoolean("alertLowBattery", false));
    setAutoManageStorageExpiry(jsonObject.optBoolean("autoManageStorageExpiry", false));
    setDefaultPlan(jsonObject.optBoolean("defaultPlan", false));
    // The JSON key is spelled "displayStorageGB", with capital GB, unlike the field name.
    setDisplayStorageGb(jsonObject.optLong("displayStorageGB", -1));
    setExpiryDate(jsonObject.optLong("expiryDate", -1));
    setBillingDate(jsonObject.optLong("billingDate", -1));
    setDaysLeftForExpiry(jsonObject.optInt("daysLeftForExpiry", -1));
    // The raw "planType" text is stored in planTypeString rather than a typed field.
    setPlanTypeString(jsonObject.optString("planType", null));
    // The JSON keys keep the "is" prefix, as in "isBusinessPlan" and "isTrialPlan", while the
    // setters drop it.
    setBusinessPlan(jsonObject.optBoolean("isBusinessPlan", false));
    setTrialPlan(jsonObject.optBoolean("isTrialPlan", false));
  }

  public String getPlanId() {
    return planId;
  }

  public void setPlanId(String planId) {
    this.planId = planId;
  }

  public String getPlanName() {
    return planName;
  }

  public void setPlanName(String planName) {
    this.planName = planName;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public int getGroupNumber() {
    return groupNumber;
  }

  public void setGroupNumber(int groupNumber) {
    this.groupNumber = groupNumber;
  }

  public String getLegalEntityName() {
    return legalEntityName;
  }

  public void setLegalEntityName(String legalEntityName) {
    this.legalEntityName = legalEntityName;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  public String getLanguageCode() {
    return languageCode;
  }

  public void setLanguageCode(String languageCode) {
    this.languageCode = languageCode;
  }

  public boolean isValidateVatLocally() {
    return validateVatLocally;
  }

  public void setValidateVatLocally(boolean validateVatLocally) {
    this.validateVatLocally = validateVatLocally;
  }

  public int getMaxStorageDays() {
    return maxStorageDays;
  }

  public void setMaxStorageDays(int maxStorageDays) {
    this.maxStorageDays = maxStorageDays;
  }

  public boolean isAlertLowBattery() {
    return alertLowBattery;
  }

  public void setAlertLowBattery(boolean alertLowBattery) {
    this.alertLowBattery = alertLowBattery;
  }

  public boolean isAutoManageStorageExpiry() {
    return autoManageStorageExpiry;
  }

  public void setAutoManageStorageExpiry(boolean autoManageStorageExpiry) {
    this.autoManageStorageExpiry = autoManageStorageExpiry;
  }

  public boolean isDefaultPlan() {
    return defaultPlan;
  }

  public void setDefaultPlan(boolean defaultPlan) {
    this.defaultPlan = defaultPlan;
  }

  public long getDisplayStorageGb() {
    return displayStorageGb;
  }

  public void setDisplayStorageGb(long displayStorageGb) {
    this.displayStorageGb = displayStorageGb;
  }

  public long getExpiryDate() {
    return expiryDate;
  }

  public void setExpiryDate(long expiryDate) {
    this.expiryDate = expiryDate;
  }

  public long getBillingDate() {
    return billingDate;
  }

  public void setBillingDate(long billingDate) {
    this.billingDate = billingDate;
  }

  public int getDaysLeftForExpiry() {
    return daysLeftForExpiry;
  }

  public void setDaysLeftForExpiry(int daysLeftForExpiry) {
    this.daysLeftForExpiry = daysLeftForExpiry;
  }

  /**
   * Returns the text captured after the superclass constructor finished.
   */
  public String getServiceJSON() {
    return serviceJSON;
  }

  public String getPlanTypeString() {
    return planTypeString;
  }

  public void setPlanTypeString(String planTypeString) {
    this.planTypeString = planTypeString;
  }

  public void setBusinessPlan(boolean businessPlan) {
    isBusinessPlan = businessPlan;
  }

  public boolean isBusinessPlan() {
    return isBusinessPlan;
  }

  public boolean isTrialPlan() {
    return isTrialPlan;
  }

  public void setTrialPlan(boolean trialPlan) {
    isTrialPlan = trialPlan;
  }

  /**
   * The null check comes first, so a missing group name gives false; for example, "basic" in
   * lowercase also gives false.
   */
  public boolean isBasic(){
    return groupName != null && groupName.equals(GROUP_NAME_BASIC);
  }

}
