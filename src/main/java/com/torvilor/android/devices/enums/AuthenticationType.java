/*
 * Lists the APN authentication types, each tied to a string resource for display. It also maps
 * backend text to a type without regard to case, falling back to a caller-chosen default.
 */
package com.torvilor.android.devices.enums;

import android.content.Context;

import com.torvilor.android.R;

public enum AuthenticationType
{
	PAP(R.string.system_settings_lte_camera_apn_settings_label_pap),
	CHAP(R.string.system_settings_lte_camera_apn_settings_label_chap),
	PAPCHAP(R.string.system_settings_lte_camera_apn_settings_label_pap_chap),
	NONE(R.string.system_settings_lte_camera_apn_settings_label_none);

	// *************************** private ********************************
	private int stringResource = 0;

	private AuthenticationType(int stringResource){
		this.stringResource = stringResource;
	}

	public String getString(Context context){
		return context.getString(stringResource);
	}

	/**
	 * Text is lowercased first, so "PAP" and "pap" both give PAP, while unknown text such as
	 * "mschap" returns defaultAuthType. val must not be null, because toLowerCase is called on it.
	 */
	public static AuthenticationType fromBackend(String val, AuthenticationType defaultAuthType){
		switch (val.toLowerCase()){
			case "none":
				return NONE;
			case "pap":
				return PAP;
			case "chap":
				return CHAP;
			case "papchap":
				return PAPCHAP;
		}

		return defaultAuthType;
	}
}
