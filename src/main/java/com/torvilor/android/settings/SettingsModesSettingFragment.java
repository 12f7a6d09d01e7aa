/*
 * Edits an existing mode of a location (a base station or an automation location) or builds a new
 * one, lists the mode's rules, and saves, renames or deletes the mode on the server. onCreate
 * resolves the location and the mode from the argument bundle. onCreateView fills the items list,
 * which both backs the list view and is the source from which saving and the rule editor rebuild
 * the mode's rule set. Automation locations use direct HTTP calls answered by a lambda listener.
 * Base stations go through manageMode and answer in two steps: onHttpFinished when the server
 * accepts the request, then parseJsonResponseObject or onHttpSSEFailed with the base station's
 * reply, during which the save command stays disabled.
 */
package com.torvilor.android.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.automation.ArloMode;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.rule.RuleNameProvider;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the list click listener, the SSE response processor for its own base station mode
 * requests, and the edit-button listener of its adapter's rule rows.
 */
public class SettingsModesSettingFragment extends CommonFlowBaseFragment implements AdapterView.OnItemClickListener
		, IAsyncSSEResponseProcessor, OnSettingEditClickListener
{
	public static final String TAG = SettingsModesSettingFragment.class.getName();
	Button btnDelete;
	EditTextVerified modeName;
	/**
	 * Resolved once in onCreate from whichever location argument is present; the base station
	 * argument is checked first.
	 */
	BaseLocation location;
	/**
	 * Null when a new mode is being created; the automation delete URL and the delete button's
	 * visibility both depend on it.
	 */
	String modeId;

	@Override
	public SetupScreen getSetupScreen()
	{
		// Supplies the screen's default title and the layout inflated by the base fragment.
		return new SetupScreen(null, null, com.torvilor.android.settings.SettingsFragmentsActivity.class, R.string.add_mode_label_title_new, R.layout.settings_modes_settings, null, null);
	}

	/**
	 * Rows of the list: a section header, one entry per rule carrying that rule as its item
	 * object, and optionally an add-rule entry with no object; save and openAddRuleScreen recover
	 * rules by the non-null item objects.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Either the location's existing mode found by modeId, or a freshly built mode registered as
	 * the location's creating mode.
	 */
	BaseMode mode;
	/**
	 * Rebuilt on each call to openAddRuleScreen from the rules currently listed, and reused across
	 * calls.
	 */
	Set<BaseRule> selectedRules;
	ListView listview = null;
	/**
	 * Set when onCreate fails, so onCreateView returns the bare view instead of reading a mode
	 * that was never resolved.
	 */
	boolean bFinishing = false;
	/**
	 * True only when an existing mode id was passed in.
	 */
	boolean bEditing = false;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppSingleton.getInstance().sendViewGA("Mode");

		try
		{
			if (getArguments() == null)
			{
				Log.e(TAG_LOG, "Missing bundle Arguments in Modes Settings");
				return;
			}
			// If both a base station id and an automation location id are given, the base station
			// wins.
			if (getArguments().getString("com.torvilor.android.BASESTATION") != null)
			{
				location = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
			}
			else if (getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null)
			{
				location = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
			}

			modeId = (getArguments().getString("com.torvilor.android.MODE_ID"));

			// The gateway's capabilities decide which concrete mode class a new mode uses; a null
			// capabilities object counts as no automation.
			DeviceCapabilities deviceCapabilities = location.getGatewayDevice().getDeviceCapabilities();
			boolean hasArloAutomation = deviceCapabilities != null && deviceCapabilities.hasArloAutomation();
			if (modeId != null)
			{
				//Already existing Mode for editing
				mode = (BaseMode) location.getModes().get(modeId);
				// Looked up in the location's mode map by id; the cast assumes the map stores
				// BaseMode values.
				bEditing = true;
			}
			else
			{
				//New Mode to create
				if (hasArloAutomation)
				{
					// Automation-capable gateways get an ArloMode, others a Mode that starts
					// inactive.
					mode = new ArloMode();
				}
				else
				{
					mode = new Mode();
					((Mode)mode).setActive(false);
				}
				// A new mode starts with a fixed default name and is tied to the location's
				// gateway device as its parent.
				mode.setModeName("New Mode");
				mode.setParentDeviceId(location.getLocationGatewayDeviceId());

				// The location holds this unsaved mode until a base station reply supplies an id,
				// at which point parseJsonResponseObject adds it to the location and clears this
				// slot.
				location.setCreatingMode(mode);
			}
		} catch (Throwable ex)
		{
			Log.e(TAG_LOG, "Error Creating Settings Modes");
			if (ex.getMessage() != null)
			{
				Log.e(TAG_LOG, ex.getMessage());
			}
			bFinishing = true;
			Toast.makeText(getActivity(), getResourceString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
			onBack();
		}
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (bFinishing)
			return v;

		hideSoftKeyboard(getActivity());
		
		Log.d(TAG_LOG, "onCreateView()");
		modeName = (EditTextVerified) v.findViewById(R.id.settings_mode_name);
		// The pattern from resources is what isInputValid checks in isModeNameValid.
		modeName.setRegExp(getString(R.string.regexpr_mode_name));

		Iterator<BaseRule> iterator = mode.getRules().iterator();
		// Cleared first so that recreating the view does not append a second copy of every row.
		items.clear();

		//Rules section header
		items.add(new SectionItem(getResourceString(R.string.base_station_settings_label_rules)));

		boolean hasRules = false;
		while (iterator.hasNext())
		{
			BaseRule rule = iterator.next();
			Log.d(TAG_LOG, "ruleId: " + rule.getId());

			Log.d(TAG_LOG, "Adding ruleId: " + rule.getId());
			String ruleName = RuleNameProvider.getRuleNameProvider(rule).getDisplayedName();
			EntryItem ruleItem = new EntryItem(ruleName, null);
			// Storing the rule as the item object is what marks this row as a rule row for saving,
			// editing and openAddRuleScreen.
			ruleItem.setItemObject(rule);
			ruleItem.setEnabled(true);
			ruleItem.setEditable(true);
			ruleItem.setTitleMultiline(true);
			items.add(ruleItem);
			hasRules = true;
		}

		//Cameras acting as their own base station allow only one rule per custom mode
		if (mode.getModeType() == BaseMode.ModeType.CUSTOM)
		{
			// The gateway is looked up first as a base station and then as a bridge.
			ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId(location.getLocationGatewayUniqueId(), BaseStation.class);
			if (device == null)
				device = DeviceUtils.getInstance().getDeviceByUniqueId(location.getLocationGatewayUniqueId(), BridgeInfo.class);
			// The add-rule row is offered unless the gateway is a camera acting as its own base
			// station and the mode already has a rule; for example, such a camera with one rule
			// gets no row, while an ordinary base station with three rules still gets one if
			// VuezoneModel allows rule creation.
			if (!device.isCameraBuiltInBasestation() || !hasRules)
			{
				if (VuezoneModel.isRuleCreationPossible(mode))
				{
					EntryItem newRule = new EntryItem(getResourceString(R.string.add_mode_label_add_rule), null);
					newRule.setDrawableId(R.drawable.ic_action_new);
					items.add(newRule);
				}
			}
		}
		
		final EntryAdapter adapter = new EntryAdapter(getActivity(), items);
		// Tapping the image of the add-rule row behaves exactly like tapping the row in
		// onItemClick.
		adapter.setOnSettingsItemImageClicked(new OnSettingsItemImageClicked()
		{
			@Override
			public void imageClicked(EntryItem item)
			{
				if (item.getTitle() != null)
				{
					if (item.getTitle().contentEquals(getResourceString(R.string.add_mode_label_add_rule)))
					{
						hideSoftKeyboard(getActivity());

						// Only one rule may be in progress at a time, so an unsaved rule elsewhere
						// blocks opening the editor.
						if (VuezoneModel.AddingRule() != null)
						{
							VuezoneModel.reportUIError("", getString(R.string.mode_rule_activity_save_first));
						}
						else
						{
							openAddRuleScreen();
						}
					}
				}
			}
		});
		// Edit taps on rule rows arrive at onSettingEditClicked.
		adapter.setOnEditClickListener(this);

		modeName.setText(mode.getModeName());
		modeName.setMaxLength(getResourceInteger(R.integer.max_rule_mode_name_length));
		modeName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Armed and disarmed modes keep their names, which matches isModeNameValid skipping the
		// check for them.
		if (mode.getModeType() == BaseMode.ModeType.ARMED || mode.getModeType() == BaseMode.ModeType.DISARMED) {
			modeName.setEnabled(false);
		}

		btnDelete = (Button) v.findViewById(R.id.buttonDeleteMode);
		btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppSingleton.getInstance().sendEventGA("Mode", "Delete", mode.getModeId());
				hideSoftKeyboard(getActivity());

				// A mode used by geofencing cannot be deleted; this check comes before the
				// active-mode check.
				if (AppSingleton.getInstance().getGeoLocationManager().isModeActiveForGeofencing(location, mode.getModeId()))
				{
					Alert dlg = new Alert(getActivity(), Alert.ALERT_TYPE.INFO);
					dlg.show(null, getString(R.string.mode_delete_geo_dialog_title_cannot_delete_mode_in_use) + "\n" + getString(R.string.mode_delete_geo_dialog_info));
				}
				else
				{
					// The currently active mode cannot be deleted either.
					if (mode.equals(location.getActiveMode()))
					{
						new Alert(getActivity(), Alert.ALERT_TYPE.INFO).show(getResourceString(R.string.status_label_error),
								getResourceString(R.string.notify_cannot_delete_active_mode));
						return;
					}

					Alert dlg = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
					dlg.show(null, getResourceString(R.string.label_confirm_delete_mode), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(getActivity(), null, getResourceString(R.string.status_deleting_mode));
							// Automation locations delete through a REST path built from the
							// location id and modeId; the mode leaves the local model only after
							// the server reports success.
							if (location.hasAutomation()) {
								final String url = "locations/" + ((ArloLocation) location).getLocationInfo().getLocationId() + "/modes/" + modeId;
								HttpApi.getInstance().deleteArloAutomationMode((success, errorCode, errorMessage) -> {
									AppSingleton.getInstance().stopWaitDialog();
									if (success) {
										location.removeMode(modeId);
										onBack();
									} else {
										VuezoneModel.reportUIError(null, errorMessage == null ? getResourceString(R.string.error_internal_title) : errorMessage);
									}

								}, url, null);
							} else {
								((BaseStation)location).setDeletingModeId(mode.getModeId());
								// For base stations, the deleted reply arrives in
								// parseJsonResponseObject, whose deleted case removes the mode
								// from the location.
								HttpApi.getInstance().manageMode((BaseStation)location, mode, HttpApi.BS_ACTION.delete, SettingsModesSettingFragment.this, null, null);
							}
						}
					}, null);
				}
			}
		});

		// Make delete button invisible if this is add new mode, for armed mode or for the only mode
		btnDelete.setVisibility(mode.getModeType() != BaseMode.ModeType.ARMED && modeId != null && location.getModes().size() != 1 ? View.VISIBLE : View.INVISIBLE);

		listview = (ListView) v.findViewById(R.id.listView_settings_modes_settings);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		// The empty view shows only if the adapter has no rows, which cannot happen while the
		// section header is always added.
		listview.setEmptyView(v.findViewById(R.id.emptyElement));

		adapter.notifyDataSetChanged();

		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only entry rows react to taps; the section header is ignored.
		if ((items.get(position)).getType() == ITEM_TYPE.entryItem)
		{
			EntryItem ei = (EntryItem) items.get(position);
			final BaseRule rule = (BaseRule) ei.getItemObject();

			// Rule rows do nothing on tap because rules are edited through the edit button; the
			// only row without a rule that reacts is the add-rule row, recognised by its title
			// text.
			if (rule == null)
			{
				if (ei.getTitle() != null)
				{
					if (ei.getTitle().contentEquals(getResourceString(R.string.add_mode_label_add_rule)))
					{
						hideSoftKeyboard(getActivity());

						if (VuezoneModel.AddingRule() != null)
						{
							VuezoneModel.reportUIError("", getString(R.string.mode_rule_activity_save_first));
						}
						else
						{
							openAddRuleScreen();
						}
					}
				}
			}
		}
	}

	@Override
	public void setupHeader(View view)
	{
		View topBar = view.findViewById(R.id.settings_bar_fragment_mode_settings);
		if (topBar == null)
			return;

		// The title is the mode's own name, with the resource string used only when no mode was
		// resolved.
		String title = mode != null ? mode.getModeName() : getResourceString(R.string.add_mode_label_title_new);

		// Save is hidden for every non-custom mode type, such as armed or disarmed, since their
		// names and rules are not edited here.
		boolean bSaveHidden = ((mode != null) && (mode.getModeType() != BaseMode.ModeType.CUSTOM));

		String[] labels = {getBackString(), title, bSaveHidden ? null : getSaveString()};

		bar.setup(topBar, labels, null, this);
	}

	@Override
	public void onTextCmdClick(String command)
	{
		hideSoftKeyboard(getActivity());

		// Commands are told apart by comparing their label text with the back and save strings.
		if (command.equals(getBackString()))
		{
			onBack();
		}
		else if (command.equals(getSaveString()))
		{
			// Validation runs before anything is written into the mode, so an invalid name leaves
			// the mode untouched.
			AppSingleton.getInstance().sendEventGA("Mode", "Save", mode.getModeId());
			if (!isModeValid())
				return;

			// Compared with the trimmed field text before the mode is changed, so the analytics
			// event below fires only on a real rename.
			boolean bNameChanged = !mode.getModeName().equals(modeName.getText().toString().trim());

			//Rebuild the mode's rules from the list
			mode.clearRules();

			// Rules are taken in list order from rows that carry a rule object, skipping the
			// header and the add-rule row.
			for (Item item : items)
			{
				final BaseRule br = (BaseRule) item.getItemObject();
				if (br != null)
				{
					mode.addRule(br);
				}
			}

			// Update the name of the mode also at this point if name is not the same
			if (bNameChanged)
				mode.setModeName(modeName.getText().toString().trim());


			AppSingleton app = AppSingleton.getInstance();

			// Rules and name are already written into the mode above, even when this check returns
			// without sending anything. A new mode has no id until its base station answers the
			// "add" below; an automation location's modes are opened here only with their id.
			if (mode.getModeId() == null && location.hasAutomation())
			{
				Log.e(TAG_LOG, "Mode id is null");
				return;
			}

			if (bNameChanged)
			{
				app.sendEventGA("Mode_Name", "Save", null);
			}

			// The wait dialog is closed by whichever callback finishes the request, or by onPause.
			app.startWaitDialogWithTitleAndMessage(getActivity(), null, getResourceString(R.string.status_updating_mode));

			if (location.hasAutomation()) {
				ArloLocation arloLocation = (ArloLocation) location;
				try {
					final String url = "locations/" + ((ArloLocation) location).getLocationInfo().getLocationId() + "/modes/" + mode.getModeId();
					// The whole ArloMode is sent to its own REST path, and the lambda listener
					// closes the screen on success.
					HttpApi.getInstance().renameArloAutomationMode(automationChangeAsyncResponseListenerImpl, url, (ArloMode) mode);
				} catch (Exception e) {
					app.stopWaitDialog();
					VuezoneModel.reportUIError(null, getResourceString(R.string.error_internal_title));
					e.printStackTrace();
				}
			} else {
				// Save stays disabled until a failure callback or onPause turns it back on,
				// preventing a second request while one is pending.
				bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);
				// A mode without an id is added, while one with an id is updated with its current
				// name and rules.
				HttpApi.getInstance().manageMode((BaseStation) location, mode, mode.getModeId() == null ? HttpApi.BS_ACTION.add : HttpApi.BS_ACTION.set, this, null, null);
			}
		}
	}

	/**
	 * Currently only the name is validated.
	 */
	private boolean isModeValid()
	{
		if (!isModeNameValid())
			return false;


		return true;
	}

	private boolean isModeNameValid()
	{
		if (mode.getModeType() == BaseMode.ModeType.ARMED || mode.getModeType() == BaseMode.ModeType.DISARMED) {
			// don't check name for armed and disarmed
			return true;
		}

		// Rejects an empty name field, with the helper showing its own error for the labelled
		// field.
		if (!AppSingleton.getInstance().CheckFieldForNullAndDisplayError(getActivity(), modeName, getResourceString(R.string.add_mode_label_mode_name)))
			return false;

		// Uniqueness is checked against the location's other modes, passing this mode's id so that
		// keeping its own name is allowed.
		if (!location.isModeNameFree(modeName.getText().toString(), mode.getModeId()))
		{
			VuezoneModel.reportUIError(getResourceString(R.string.status_label_error), getResourceString(R.string.error_mode_name_exists));
			modeName.requestFocus();
			return false;
		}
		else if (!modeName.isInputValid())
		{
			// A name that fails the pattern set in onCreateView is refused even when it is unique.
			VuezoneModel.reportUIError(null, getResourceString(R.string.error_invalid_input));
			modeName.requestFocus();
			return false;
		}

		return true;
	}

	private void openAddRuleScreen()
	{
		// selectedRules is refilled from the rows currently listed each time this runs.
		AppSingleton.getInstance().sendEventGA("Mode", "AddRule", mode.getModeId());
		if (selectedRules == null)
		{
			selectedRules = new HashSet<BaseRule>();
		}
		else
		{
			selectedRules.clear();
		}

		for (Item item : items)
		{
			final BaseRule br = (BaseRule) item.getItemObject();
			if (br != null)
			{
				selectedRules.add(br);
			}
		}

		Bundle modesArgs = new Bundle();
		// The location argument uses the same key that onCreate reads, so the rule editor can
		// resolve the same location; for a new mode the mode id passed along is null.
		if (location instanceof BaseStation) {
			modesArgs.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
		} else {
			modesArgs.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation) location).getLocationInfo().getLocationId());
		}
		modesArgs.putString("com.torvilor.android.MODE_ID", mode.getModeId());

		startNextFragment(new SupportFragmentKlassBundle(modesArgs, com.torvilor.android.settings.SettingsRuleEditorFragment.class));

	}

	// helper interface to deal with responses both from hmsweb, then basestation
	IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor()
	{
		//Common function for reporting errors
		private void StopWaiting()
		{
			// Shared exit for both the success and the error paths of the response parser below.
			bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
			AppSingleton.getInstance().stopWaitDialog();
		}

		@Override
		public void onHttpFinished(boolean bSucceeded, int responseCode, String details)
		{
			// Success only means the server accepted the request; the real outcome arrives later
			// as a JSON object or an SSE failure.
			if (bSucceeded)
			{
				Log.d(TAG_LOG, "==== BS rule change request accepted by hmsweb.Waiting for basestation response .... ======");
				return;
			}

			Log.e(TAG_LOG, "==== BS rule change request failed. Error ID:" + responseCode + " Details:" + details);

			AppSingleton.getInstance().stopWaitDialog();
			// display a general error message in case other wasnt already provided
			String message = getString(R.string.error_operation_failed);
			VuezoneModel.reportUIError("", message);
			bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
		}

		@Override
		public void parseJsonResponseObject(JSONObject json)
		{
			try
			{
				String action = json.getString("action");
				action = json.getString("action");
				// An unknown action name throws here and is handled by the catch below.
				HttpApi.BS_ACTION bsaction = HttpApi.BS_ACTION.valueOf(action);
				String resource = json.getString("resource");
				if (bsaction == HttpApi.BS_ACTION.deleted)
				{
					// The id is the text after the first slash of the resource, so a resource such
					// as "rules/abc" gives "abc".
					String ruleId = resource.substring(resource.indexOf("/") + 1);
					Log.d(TAG, "Removing rule with id " + ruleId);
					((BaseStation) location).removeRule(ruleId);
					VuezoneModel.SetAddingRule(null);
					onBack();
				}
			} catch (Throwable e)
			{
				Log.e(TAG_LOG, "Rule parsing failed", e);
				try
				{
					VuezoneModel.reportUIError("", CommonFlowBaseFragment.getResourceString(R.string.error_operation_failed));
					Log.e(TAG_LOG, json.toString(2));
				} catch (Throwable e2)
				{
					// just in case the previous throws
				}

				bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
				StopWaiting();
				return;
			}

			StopWaiting();
		}

		@Override
		public void parseJsonResponseArray(JSONArray json)
		{
			// An array reply is only logged, leaving the wait state as it was.
			Log.d(TAG_LOG, "Error, got Array from BS Rule set");
		}

		@Override
		public void onHttpSSEFailed(boolean bTimeout, int errorCode, String data, String transId)
		{
			// Unlike the fragment's own handler, this one reports errors without checking that the
			// fragment is attached.
			AppSingleton.getInstance().stopWaitDialog();
			Log.e(TAG_LOG
					, "==== BS rule change request failed on Basestation. Error ID:" + errorCode + " Details:" + data);

			bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
			if (bTimeout)
			{
				// display a general error message in case other wasnt already provided
				String message =  getString(R.string.status_timeout_no_response);
				VuezoneModel.reportUIError("", message);
			}
			else
			{
				VuezoneModel.reportUIError("", data);
			}
		}
	};

	/**
	 * General response listener for automation web calls.
	 * It's just checking if it's a success or not.
	 */
	private IAsyncResponseProcessor automationChangeAsyncResponseListenerImpl = (isSuccess, errorCode, errorMessage) -> {
		// Runs for automation rename requests; failure shows the server's message when there is
		// one and keeps the screen open.
		AppSingleton.getInstance().stopWaitDialog();
		if (isSuccess) {
			onBack();
		} else {
			VuezoneModel.reportUIError(null, errorMessage == null ? getResourceString(R.string.error_internal_title) : errorMessage);
		}
	};

	@Override
	public void onHttpFinished(boolean bSucceeded, int responseCode, String details)
	{
		try
		{
			// Acceptance by the server is only logged; the dialog stays up until the base station
			// answers.
			if (bSucceeded)
			{
				//Request accepted by hmsweb. Just return and waiting for bs response
				Log.d(TAG, "==== BS setMode request accepted by hmsweb.Waiting for basestation response .... ======");
				return;
			}

			Log.e(TAG, "Basestation setMode request failed on hmsweb. Error ID:" + responseCode + " Error message:" + details);

			// A server-side rejection ends the wait and re-enables save so the user can retry.
			AppSingleton.getInstance().stopWaitDialog();
			bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);

			// display a general error message in case other wasnt already provided
			String message = getString(R.string.error_operation_failed);
			VuezoneModel.reportUIError("", message);
		}
		catch (Throwable ex)
		{
			// Any exception here, for example from reading resources, is only logged.
			Log.e(TAG, "Exception in onHTTPFinished");
		}
	}


	@Override
	public synchronized void parseJsonResponseObject(JSONObject json)
	{
		try
		{
			// An error reply restores the UI; the button update is posted to the UI thread and
			// skipped when the fragment has no activity.
			if (json.has("error"))
			{
				VuezoneModel.reportUIError("", getResourceString(R.string.error_operation_failed));
				AppSingleton.getInstance().stopWaitDialog();
				if (getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
						}
					});
				}
				return;
			}

			HttpApi.BS_ACTION action;
			//Workaround for basestations that return "new" instead of "NEW"
			if (json.getString("action").equals("new"))
			{
				action = HttpApi.BS_ACTION.NEW;
			}
			else
			{
				// Other action names must match an enum constant exactly, or valueOf throws and
				// the catch below restores the UI.
				action = HttpApi.BS_ACTION.valueOf(json.getString("action"));
			}

			switch (action)
			{
				case deleted:
				{
					String resource = json.getString("resource");
					// Sliced the same way as rule ids, and this local shadows the modeId field.
					String modeId = resource.substring(resource.indexOf("/") + 1);
					location.removeMode(modeId);
					break;
				}
				default:
				{
					// Non-delete replies must carry a properties object; otherwise getJSONObject
					// throws into the catch.
					JSONObject props = json.getJSONObject("properties");
					//Detect active mode
					if (!props.isNull("active"))
					{
						// The mode is marked active only when the reported active id equals its
						// own, and this cast assumes a base station Mode.
						String active = props.getString("active");
						((Mode)mode).setActive(active.equals(mode.getModeId()));
					}
					else if (props.has("rules") && props.getJSONArray("rules").length() != 0)
					{
						props.getJSONArray("rules");
					}
					else
					{
						// When no rules come back but the mode holds some, the mismatch is only
						// logged and processing continues.
						int reqsz = mode.getRules().size();
						if (reqsz > 0)
						{
							String msg = "There should be " + reqsz + " rules.But nothing returned";
							Log.e(TAG_LOG, msg);
						}
					}

					// An id in the reply completes a creation: the new mode joins the location and
					// the pending creating mode is cleared.
					if (props.has("id"))
					{
						mode.setModeId(props.getString("id"));
						location.addMode(mode);
						location.setCreatingMode(null);
					}

					//Mark no longer creating rule
					VuezoneModel.SetAddingRule(null);
					// Listeners are told that mode data changed, which matters even when the mode
					// already existed.
					VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.MODE_CHANGE);
					break;
				}
			}
		} 
		catch (Throwable e)
		{
			// Logging the JSON may itself throw; both the inner and the outer path re-enable save
			// and close the dialog.
			try
			{
				Log.e(TAG, "Mode parsing failed", e);
				VuezoneModel.reportUIError("", getResourceString(R.string.error_operation_failed));
				Log.e(TAG_LOG, json.toString(2));
				bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
				AppSingleton.getInstance().stopWaitDialog();
				return;
			} catch (Throwable e2)
			{
				e2.printStackTrace();
			}
			bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
			AppSingleton.getInstance().stopWaitDialog();
			return;
		}

		try
		{
			// Reached after every reply that was handled without throwing, including deletions, so
			// the screen closes.
			onBack();
		} catch (Throwable e)
		{
			e.printStackTrace();
			bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
			AppSingleton.getInstance().stopWaitDialog();
		}
	}

	@Override
	public void parseJsonResponseArray(JSONArray json)
	{
		Log.e(TAG_LOG, "Error parseJsonResponseArray called");
	}

	@Override
	public void onHttpSSEFailed(boolean bTimeout, int errorCode, String data, String transId)
	{
		// The UI is restored before the attachment check, but messages appear only while the
		// fragment is attached.
		bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
		AppSingleton.getInstance().stopWaitDialog();
		if (isAdded())
		{

			if (bTimeout)
			{
				// display a general error message in case other wasnt already provided

				String message = getString(R.string.status_timeout_no_response);
				VuezoneModel.reportUIError("",message);
			}
			else
			{
				VuezoneModel.reportUIError("",data);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen never leaves save disabled or the wait dialog showing.
		bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
		AppSingleton.getInstance().stopWaitDialog();
	}

	@Override public void onSettingEditClicked(EntryItem entry)
	{
		AppSingleton.getInstance().sendEventGA("Mode", "EditRule", mode.getModeId());
		final BaseRule br = (BaseRule) entry.getItemObject();
		if (br != null)
		{
			Bundle modesArgs = new Bundle();
			// Automation rules are identified by their trigger device id, and base station rules
			// by their rule id.
			modesArgs.putString("com.torvilor.android.MODE_RULE_NAME", location.hasAutomation() ? br.getTriggerDeviceId() : br.getId());
			modesArgs.putString("com.torvilor.android.MODE_ID", mode.getModeId());
			// Picks the location key by which argument this fragment received, whereas
			// openAddRuleScreen decides by the location's class.
			if (getArguments().containsKey("com.torvilor.android.BASESTATION")) {
				modesArgs.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
			} else {
				modesArgs.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation) location).getLocationInfo().getLocationId());
			}

			SupportFragmentKlassBundle fkb = new SupportFragmentKlassBundle(modesArgs, SettingsRuleEditorFragment.class);
			hideSoftKeyboard(getActivity());
			startNextFragment(fkb);
		}
	}
}
