/*
 * Builds a storage plan description from JSON, reading each key only when it is present and not
 * null. Unlike the other plan models, an unparseable amount string escapes as
 * NumberFormatException. A JSONException stops parsing at the failing key, so the later fields
 * keep their defaults.
 */
package com.torvilor.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class StoragePlanModel {

	public String userLastModified;
	/**
	 * Defaults to true, so a plan without "planUpgradeable" counts as upgradeable.
	 */
	public boolean planUpgradeable = true;
	public int modes;
	public int pushNotify;
	public int numNonCamerasSupported;
	public String currency;
	public int numEmailPerMonth;
	public String planDescription;
	public String planType;

	public String id; 
	public int numAccounts;
	public Integer groupNumber = -1;
	
	public String groupName = "";
	public long expiryDate;
	
	public long maxStorage ;
	public double createdDate ;
	
	public double lastModified;
	public double amount;

	public String planName ;
	
	public int planId;
	public int numBaseStationsSupported;
	public int numTxtMessagePerMonth;
	public int numCamerasSupported;
	public String sStringAmount;
	public Double planAmount;
	public int term;
	public StoragePlanModel sisterPlan;

	/**
	 * Leaves every field at its declared default.
	 */
	public StoragePlanModel() {
	}
	
	public StoragePlanModel(JSONObject json) {
		
	try {
		if( isValidField(json, "amount") && json.has("amount")){
		     if(json.get("amount") instanceof Double){
		    	 amount = json.getDouble("amount");
		     } else if(json.get("amount") instanceof String){
		    	 sStringAmount = json.getString("amount");
		    	 // Non-digit, non-dot characters are stripped first; text such as "USD" becomes
		    	 // "", and the NumberFormatException is not caught here.
		    	 amount = Double.parseDouble(json.getString("amount").replaceAll("[^\\d.]", ""));
		     } else{
		    	 amount = 0;
		     }
		}
		if(isValidField(json, "createdDate")) 	   createdDate = json.getDouble("createdDate");
		// "planId" is read twice: here as text into id, and below as an int into planId. A
		// non-numeric id keeps id but throws at the second read, which skips every key after it.
		if(isValidField(json, "planId")) 	   	   id = json.getString("planId");
		if(isValidField(json, "lastModified"))  lastModified = json.getDouble("lastModified");
		if(isValidField(json, "maxStorage")) 	   maxStorage = json.getLong("maxStorage");
		if(isValidField(json, "planId")) 		   planId = json.getInt("planId");
		if(isValidField(json, "planName"))	 	   planName = json.getString("planName");
		if(isValidField(json, "planType"))	 	   planType = json.getString("planType");
		
		if(isValidField(json, "term")) 		   term = json.getInt("term");
		if(isValidField(json, "userLastModified"))userLastModified = json.getString("userLastModified");
		if(isValidField(json, "expiryDate"))       expiryDate = json.getLong("expiryDate");
		if(isValidField(json, "planAmount"))	   planAmount = json.getDouble("planAmount");
        // Overwrites any raw text saved from "amount" above.
        if(isValidField(json, "planCurrencyAmount"))	   sStringAmount = json.getString("planCurrencyAmount");
		
		if(isValidField(json, "planUpgradeable")) planUpgradeable = json.getBoolean("planUpgradeable");
		if(isValidField(json, "groupNumber"))	  groupNumber = json.getInt("groupNumber");
		if(isValidField(json, "groupName"))  	  groupName = json.getString("groupName");

		}catch(JSONException e1) { e1.printStackTrace();
	
	}
	}
	
	/**
	 * True only when the key exists and is not JSON null.
	 */
	public boolean isValidField(JSONObject json, String field){
		return json.has(field) && !json.isNull(field);
	}
	
}
