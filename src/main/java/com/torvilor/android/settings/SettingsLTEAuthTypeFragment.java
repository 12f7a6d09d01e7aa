/*
 * Lets the user pick one of four authentication types, none, PAP, CHAP and PAP+CHAP, shown as
 * radio rows in a list. refresh builds the rows and selects the one matching the cached choice, or
 * sAuthenticationType when nothing is cached. A tap on a radio or on a row caches the lowercase
 * key and selects only that row. Save only finishes the screen, and onDestroy removes the cached
 * choice.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import com.torvilor.android.devices.DeviceUtils;

public class SettingsLTEAuthTypeFragment extends SetupBaseFragment implements IRadioClickedListener, AdapterView.OnItemClickListener
{
	ArrayList<Item> items;
	EntryAdapter adapter;
	EntryItemRadio itemRadioNone, itemRadioPap, itemRadioChap, itemRadioPapChap;
	/**
	 * Used only by onNotification to check the connection state.
	 */
	CameraInfo camera;

    // Settings that have been modified, and need to be set
    private CachedSettings mCachedSettings = new CachedSettings();

    /**
     * Static, so it is shared by every instance; it starts as "", which matches no key, so no row
     * is selected until it is set or a choice is cached.
     */
    public static String sAuthenticationType = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		camera = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));

		items = new ArrayList<>();

		ListView listView = (ListView) v.findViewById(R.id.settings_lte_auth_type_listview);
		adapter = new EntryAdapter(activity, items);
		adapter.setOnRadioClickedListener(this);
		listView.setAdapter(adapter);
		// Both radio taps and row taps are handled, by onRadioClick and onItemClick, and they set
		// the same state.
		listView.setOnItemClickListener(this);

		refresh();

		return v;
	}

	private void refresh()
	{
		// Clearing first lets refresh run again without duplicating rows.
		items.clear();
		itemRadioNone = new EntryItemRadio(getResourceString(R.string.system_settings_lte_camera_apn_settings_label_none), null);
		itemRadioNone.setClickable(true);
		itemRadioNone.setCustomLayout(true);
		itemRadioNone.setCustomLayoutResource(R.layout.list_item_entry);
		// A cached choice overrides sAuthenticationType, and keys are compared ignoring case, e.g.
		// "PAP" still selects the PAP row.
		if (mCachedSettings.containsString(CACHED_SETTING.authenticationType)) {
			if (mCachedSettings.getString(CACHED_SETTING.authenticationType).equalsIgnoreCase("none")) {
				itemRadioNone.setSelected(true);
			} else {
				itemRadioNone.setSelected(false);
			}
		} else {
			if (sAuthenticationType.equalsIgnoreCase("none")) {
				itemRadioNone.setSelected(true);
			} else {
				itemRadioNone.setSelected(false);
			}
		}
		// Rows are added in the order none, pap, chap, pap_chap, which onItemClick relies on for
		// positions 0 to 3.
		items.add(itemRadioNone);
		itemRadioPap = new EntryItemRadio(getResourceString(R.string.system_settings_lte_camera_apn_settings_label_pap), null);
		itemRadioPap.setClickable(true);
		itemRadioPap.setCustomLayout(true);
		itemRadioPap.setCustomLayoutResource(R.layout.list_item_entry);
		if (mCachedSettings.containsString(CACHED_SETTING.authenticationType)) {
			if (mCachedSettings.getString(CACHED_SETTING.authenticationType).equalsIgnoreCase("pap")) {
				itemRadioPap.setSelected(true);
			} else {
				itemRadioPap.setSelected(false);
			}
		} else {
            if (sAuthenticationType.equalsIgnoreCase("pap")) {
                itemRadioPap.setSelected(true);
            } else {
                itemRadioPap.setSelected(false);
            }
        }
		items.add(itemRadioPap);
		itemRadioChap = new EntryItemRadio(getResourceString(R.string.system_settings_lte_camera_apn_settings_label_chap), null);
		itemRadioChap.setClickable(true);
		itemRadioChap.setCustomLayout(true);
		itemRadioChap.setCustomLayoutResource(R.layout.list_item_entry);
		if (mCachedSettings.containsString(CACHED_SETTING.authenticationType)) {
			if (mCachedSettings.getString(CACHED_SETTING.authenticationType).equalsIgnoreCase("chap")) {
				itemRadioChap.setSelected(true);
			} else {
				itemRadioChap.setSelected(false);
			}
		} else {
            if (sAuthenticationType.equalsIgnoreCase("chap")) {
                itemRadioChap.setSelected(true);
            } else {
                itemRadioChap.setSelected(false);
            }
        }
		items.add(itemRadioChap);
		itemRadioPapChap = new EntryItemRadio(getResourceString(R.string.system_settings_lte_camera_apn_settings_label_pap_chap), null);
		itemRadioPapChap.setClickable(true);
		itemRadioPapChap.setCustomLayout(true);
		itemRadioPapChap.setCustomLayoutResource(R.layout.list_item_entry);
		if (mCachedSettings.containsString(CACHED_SETTING.authenticationType)) {
			if (mCachedSettings.getString(CACHED_SETTING.authenticationType).equalsIgnoreCase("pap_chap")) {
				itemRadioPapChap.setSelected(true);
			} else {
				itemRadioPapChap.setSelected(false);
			}
		} else {
            if (sAuthenticationType.equalsIgnoreCase("pap_chap")) {
                itemRadioPapChap.setSelected(true);
            } else {
                itemRadioPapChap.setSelected(false);
            }
        }
		items.add(itemRadioPapChap);

		// Redraws the list with the rows just rebuilt.
		adapter.notifyDataSetChanged();
	}

	@Override
	public SetupScreen getSetupScreen()
	{
		return new SetupScreen(null, null, null, null, R.layout.settings_lte_auth_type, null, new SetupField[0]);
	}

	@Override
	public void setupHeader(View v)
	{
		View view = v.findViewById(R.id.settings_bar_lte_auth_type_settings);
		if (view != null)
		{
			// get the strings for the buttons and init the top bar view
			String[] text = new String[] { getBackString(), getResourceString(R.string.system_settings_lte_camera_apn_settings_label_authentication_type), getSaveString() };
			bar.setup(view, text, null, this);
		}
	}

	@Override
	public void onTextCmdClick(String text)
	{
		if (text.equals(getBackString()))
		{
			activity.onBackPressed();
		}
		else if (text.equals(getSaveString()))
		{
			saveCameraSettings(false);
		}
	}

	private void saveCameraSettings(boolean bFinishing)
	{
		// Closes the screen whatever bFinishing is; the chosen type stays in mCachedSettings until
		// onDestroy removes it.
		finish();
	}

	/*********************************************************************
	 *	Events handlers
	 *********************************************************************/

	@Override
	public void onRadioClick(EntryItemRadio myRadio) {
	    Log.d(TAG_LOG, "APD - onRadioClick called.");
		// Matched by identity against the four row objects; the chosen key is cached and the other
		// three rows are cleared, so only one stays selected.
		if (myRadio.equals(itemRadioNone)) {
            mCachedSettings.putSetting(CACHED_SETTING.authenticationType, "none");
			itemRadioNone.setSelected(true);
			itemRadioPap.setSelected(false);
			itemRadioChap.setSelected(false);
			itemRadioPapChap.setSelected(false);
		} else if (myRadio.equals(itemRadioPap)) {
            mCachedSettings.putSetting(CACHED_SETTING.authenticationType, "pap");
			itemRadioNone.setSelected(false);
			itemRadioPap.setSelected(true);
			itemRadioChap.setSelected(false);
			itemRadioPapChap.setSelected(false);
		} else if (myRadio.equals(itemRadioChap)) {
            mCachedSettings.putSetting(CACHED_SETTING.authenticationType, "chap");
			itemRadioNone.setSelected(false);
			itemRadioPap.setSelected(false);
			itemRadioChap.setSelected(true);
			itemRadioPapChap.setSelected(false);
        } else if (myRadio.equals(itemRadioPapChap)) {
            mCachedSettings.putSetting(CACHED_SETTING.authenticationType, "pap_chap");
			itemRadioNone.setSelected(false);
			itemRadioPap.setSelected(false);
			itemRadioChap.setSelected(false);
			itemRadioPapChap.setSelected(true);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions follow the row order built in refresh; any other position changes nothing,
		// though the list is still redrawn.
		if (position == 0) {
            mCachedSettings.putSetting(CACHED_SETTING.authenticationType, "none");
			itemRadioNone.setSelected(true);
			itemRadioPap.setSelected(false);
			itemRadioChap.setSelected(false);
			itemRadioPapChap.setSelected(false);
		} else if (position == 1) {
            mCachedSettings.putSetting(CACHED_SETTING.authenticationType, "pap");
			itemRadioNone.setSelected(false);
			itemRadioPap.setSelected(true);
			itemRadioChap.setSelected(false);
			itemRadioPapChap.setSelected(false);
		} else if (position == 2) {
            mCachedSettings.putSetting(CACHED_SETTING.authenticationType, "chap");
			itemRadioNone.setSelected(false);
			itemRadioPap.setSelected(false);
			itemRadioChap.setSelected(true);
			itemRadioPapChap.setSelected(false);
		} else if (position == 3) {
            mCachedSettings.putSetting(CACHED_SETTING.authenticationType, "pap_chap");
			itemRadioNone.setSelected(false);
			itemRadioPap.setSelected(false);
			itemRadioChap.setSelected(false);
			itemRadioPapChap.setSelected(true);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNotification(IBSNotification notification)
	{
		/*********************************************************************
		 *	session events
		 *********************************************************************/
		try
		{
			// scope Arlo Base Station connection, camera properties events
			if ((notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) || (camera.getDeviceId().equals(notification.getDeviceId())))
			{
				// connection state changed to disconnected
				if (camera.getPropertiesData().getConnectionState() != IBSNotification.ConnectionState.available)
				{
					// A camera that is no longer available closes the screen, as on the audio
					// settings screen.
					delayedFinish();
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so a bad notification cannot break the notification
			// flow.
			Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		clearCachedSettings();
	}

	private void clearCachedSettings()
	{
		// Only the authentication type key is removed when the fragment is destroyed.
		mCachedSettings.remove(CACHED_SETTING.authenticationType);
	}
}
