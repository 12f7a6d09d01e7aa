/*
 * Shows the cycle durations a multi-color light supports as a radio list and applies the chosen
 * one. The list is rebuilt by refresh from the light's capabilities whenever the view is created
 * or resumed, with the current cycle of the rule or light marked. A choice updates the rule
 * locally, or sets the light's cycle, sends its multi-color JSON over HTTP, and restores the old
 * cycle if the request fails. The fragment closes itself when the light or its cycle capability
 * cannot be found.
 */
package com.torvilor.android.settings.lights;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.ModeWizardBaseFragment;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightCycleFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener,
		IRadioClickedListener {

	/**
	 * Backing list shared with mAdapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private ArrayList<Item> mItems = new ArrayList<>();
	private ListView mListView;
	private EntryAdapter mAdapter;
	private LightInfo mLightInfo;
	private DeviceCapabilities mCapabilities;

	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null, null, null, null, R.layout.settings_light_cycle_duration, null, new SetupField[0]);
	}
	
	@Override
	public void setupHeader(View v) {
		View view = v.findViewById(R.id.settings_bar_light);	
		if (view != null) {
			String[] text = {
					getBackString(),
					getString(R.string.lights_setting_title_cycle),
					null
			};
			bar.setup(view, text, null, this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		mListView = (ListView)v.findViewById(R.id.settings_listview);
		mListView.setOnItemClickListener(this);
		
		mAdapter = new EntryAdapter(getActivity(), mItems);
		mAdapter.setOnRadioClickedListener(this);
		mListView.setAdapter(mAdapter);

		// Also runs again from onResume, so the list is built twice when the fragment first
		// appears.
		refresh();

		return v;
	}
	
	private void refresh() {
		mLightInfo = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));

		if (rule != null) {
			mLightInfo = (LightInfo) rule.getActionDevice(actionDeviceId);
		} else {
			mLightInfo = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
		}
		mCapabilities = mLightInfo != null ? mLightInfo.getDeviceCapabilities() : null;
		
		// Every later access to getColor().getMulti().getCycle(), including the one in
		// onCycleChecked, relies on this check having passed.
		if (mLightInfo == null
				|| mCapabilities == null
				|| mCapabilities.getLightSetting() == null
				|| mCapabilities.getLightSetting().getColor() == null
				|| mCapabilities.getLightSetting().getColor().getMulti() == null
				|| mCapabilities.getLightSetting().getColor().getMulti().getCycle() == null) {
			delayedFinish();
			return;
		}
		
		List<String> values = Stream
				.of(mCapabilities.getLightSetting().getColor().getMulti().getCycle().getValues())
				.map(seconds -> getString(R.string.cw_num_Seconds, seconds))
				.toList();
		int selectedIndex = getSelectedIndex(mCapabilities.getLightSetting());


		mItems.clear();
		for (int i=0; i<values.size(); ++i) {
			String v = values.get(i);
			EntryItemRadio rb = new EntryItemRadio(v, null);
			rb.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
			rb.setClickable(true);
			rb.setSelected(selectedIndex == i);
			mItems.add(rb);
		}
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Item item = mItems.get(position);
		if (item instanceof EntryItemRadio) {
			onCycleChecked(position);
		}
	}

	public void onRadioClick(EntryItemRadio myRadio) {
		// Maps the radio back to its list position, which is also the index into the cycle values.
		int position = mItems.indexOf(myRadio);
		onCycleChecked(position);
	}
	
	private int getSelectedIndex(@NonNull DeviceCapabilities.LightSetting lightSetting) {
		DeviceCapabilities.EnumHolder<Integer> cycleRangeHolder = lightSetting.getColor().getMulti().getCycle();
		for (int i=0; i<cycleRangeHolder.getValues().size(); ++i) {
			int value = cycleRangeHolder.getValues().get(i);
			// Matches against the rule's stored cycle when editing a rule, otherwise against the
			// light's current cycle.
			if (rule != null ? rule.getMultiColorCycle(actionDeviceId) == value : value == mLightInfo.getCycle()) {
				return i;
			}
		}
		
		// When no value matches, the first entry is shown as selected.
		return 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onTextCmdClick(String text) {
		if(text.equals(getBackString())) {
			getActivity().onBackPressed();
		}
	}
	
	private void onCycleChecked(int index) {
		DeviceCapabilities.LightSetting lightSetting = mCapabilities.getLightSetting();
		if (lightSetting == null) {
			Log.w(TAG_LOG, "Light settings is null!");
			delayedFinish();
			return;
		}

		// The index comes from a list built from this same values list, so it maps directly to a
		// cycle value.
		int cycle = lightSetting.getColor().getMulti().getCycle().getValues().get(index);


		if (rule != null) {
			rule.setMultiColorCycle(actionDeviceId, cycle);
			refresh();
		} else {
            // Kept so a failed request can put the model back to its previous cycle.
            final int backupCycle = mLightInfo.getCycle();
			mLightInfo.setCycle(cycle);
			final JSONObject multiJson = mLightInfo.getMultiJson();
			try {
				JSONObject json = new JSONObject();
				json.put("multi", multiJson);
				AppSingleton.getInstance().startWaitDialog(getActivity());
				HttpApi.getInstance().setLight(json, mLightInfo, true, new IAsyncResponseProcessor() {
					@Override
					public void onHttpFinished(boolean success, int id, String errMessage) {
						// The reply can arrive after the fragment is detached; in that case it
						// returns without restoring the cycle or closing the dialog.
						if( ! isAdded() || getActivity() == null ) {
							return;
						}

                        if (!success) {
                            mLightInfo.setCycle(backupCycle);
                        }

						AppSingleton.getInstance().stopWaitDialog();

						// Rebuilds the list so the radio selection reflects the confirmed or
						// restored cycle.
						refresh();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
