/*
 * Shows the user's name and email above a switch for fingerprint login, plus a logout button.
 * Flipping the switch stores the setting in the model at once, and the Save command stores it
 * again and then finishes. The adapter is built in onCreate around the shared items list, and each
 * onCreateView refills that list. Logout asks for confirmation, shows a wait dialog during the
 * account logout, and then always returns to the login screen.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.account.UserAccountManager;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

public class SettingsTouchIDFragment extends SettingsBaseFragment implements ISwitchClicked {

    public static final String LOG_TAG = SettingsTouchIDFragment.class.getCanonicalName();
    ArrayList<Item> items = new ArrayList<Item>();
    EntryAdapter adapter;
    ListView listview = null;
	/**
	 * Stays null until onCreateView builds the rows, and the Save command reads it.
	 */
	EntryItemSwitch itemEnableTouchID = null;

	@Override
	public void onSwitchClick(EntryItemSwitch eis) {
		
		// Only the fingerprint switch changes the stored setting, but the list is redrawn after
		// any switch click.
		if (eis.equals(itemEnableTouchID))
		{

			AppSingleton.getInstance().sendEventGA("Settings_Profile_Fingerprint",
					"Fingerprint", null);

			VuezoneModel.setTouchIDEnabled(eis.isSwitchOn());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null,
				null,
				null,
				R.string.system_settings_touch_id_label_profile,
				R.layout.settings_touch_id,
				null,
				null);
	}

	@Override
	public void setupHeader(View root)
	{
		View barView = root.findViewById(R.id.settings_bar_fragment_touch_id_list);
		if (barView==null)
			return;

		String[] titles = new String[] {
				this.getBackString(),
				this.getResourceString(R.string.system_settings_touch_id_label_profile),
				this.getResourceString(R.string.activity_save),
		};
		bar.setup(barView,titles,null, this);
	}

	@Override
	public void onTextCmdClick(String cmd) {
		// Back leaves without saving again, yet a switch flip is already stored by onSwitchClick.
		if (cmd.equals(getBackString())) {
			onBack();
		} else if (cmd.equalsIgnoreCase(getResourceString(R.string.activity_save))) {
			Log.d(TAG_LOG, "APD Touch ID: switch: " + itemEnableTouchID.isSwitchOn());
			VuezoneModel.setTouchIDEnabled(itemEnableTouchID.isSwitchOn());
			delayedFinish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Google Analytics
		AppSingleton.getInstance().sendViewGA("Settings_Profile_Fingerprint");

		// The adapter and items list are created once per fragment instance, so they outlive any
		// single view.
		adapter = new EntryAdapter(getActivity(), items);
		adapter.setOnSwitchClickedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

        listview = (ListView) v.findViewById(R.id.listView_setting_touch_id_list);
		listview.setAdapter(adapter);

        // Clearing stops a recreated view from adding the header and switch rows a second time.
        items.clear();

		EntryItem itemHeader = new EntryItem(VuezoneModel.getUserFirstName() + " " + VuezoneModel.getUserLastName(), VuezoneModel.getUserEmail());
		// The subtitle here is the user's email, and it is marked as sensitive.
		itemHeader.setSubtitleSensitive(true);
		items.add(itemHeader);

		itemEnableTouchID = new EntryItemSwitch(getResourceString(R.string.login_label_log_in_with_fingerprint), null);
		itemEnableTouchID.setTitleMultiline(true);
		itemEnableTouchID.setSwitchOn(VuezoneModel.isTouchIDEnabled());
		items.add(itemEnableTouchID);

		Button logoutButton = (Button) v.findViewById(R.id.btnTouchIDSettingsLogout);

		logoutButton.setOnClickListener(_view -> {
			Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
			alert.show(null,getString(R.string.login_logout_conf_dialog_message), (dialog, which) -> {
				AppSingleton.getInstance().startWaitDialog(getContext());
				// The logout callback ignores success and error alike, and always closes the wait
				// dialog and goes to the login screen.
				UserAccountManager.getInstance().logout((success, rc, error) -> {
					AppSingleton.getInstance().stopWaitDialog();
					AppSingleton.getInstance().goLogin(R.id.action_logout, null);
				});
			}, null);
		});
		
		AppSingleton.getInstance().sendViewGA("SystemSettings_TouchID");

		return v;
	}
}
