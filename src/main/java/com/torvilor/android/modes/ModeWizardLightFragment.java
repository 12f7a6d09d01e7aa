/*
 * Builds the light-action step of the mode wizard as a list with a duration slider, an optional
 * brightness slider, and color and flash entries that open their own settings screens. Starting
 * values come from the rule for actionDeviceId, and device capability defaults fill in a missing
 * color mode or flash, which are also written back into the rule while the view is built. Slider
 * moves go straight into the rule through onSeekBarChanged, and the Next command writes all values
 * again before moving on to the notifications step.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSeekBar;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.lights.SettingsLightColorFragment;
import com.torvilor.android.settings.lights.SettingsLightFlashFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;

import java.util.ArrayList;

public class ModeWizardLightFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, ISeekBarChangedListener {

    @Override
    public SetupScreen getSetupScreen() {

        // Only the layout resource is given here, and the setup field array is empty.
        return new SetupScreen(null, null, null, null, R.layout.mode_wizard_light, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View rootView) {
        View viewTitleBar = rootView.findViewById(R.id.mode_wizard_light_bar);
        if(viewTitleBar != null) {
            // The titles are ordered back, title, next; outside the mode wizard the third entry is
            // null, so the bar shows no Next command.
            String[] titles = new String[] { getBackString(),
                getResourceString(R.string.mode_wiz_title_light_options), isModeWizard ? getNextString() : null };
            bar.setup(viewTitleBar, titles, null, this);
        }
    }

    /**
     * This stays null when the device reports no brightness range, which is why the Next handler
     * checks it; the four items are matched by reference in the listeners.
     */
    private EntryItemSeekBar itemBrightness;
    private EntryItem itemColor;
	private EntryItemSeekBar itemDuration;
	private EntryItem itemFlash;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

		DeviceCapabilities deviceCapabilities = rule.getActionDevice(actionDeviceId).getDeviceCapabilities();
		ArrayList<Item> listItems = new ArrayList<>();

		listItems.add(new SectionItem(getResourceString(R.string.mode_wiz_subtitle_how_long_light_on)));
		final DeviceCapabilities.RangeHolder lightOnActionDuration = deviceCapabilities.getLightOnActionDuration();
		// Min, max and step come from the device's duration range; the starting value is the
		// rule's stored duration.
		itemDuration = new EntryItemSeekBar(getResourceString(R.string.mode_wiz_label_for_a_fixed_amount),null,
                isModeWizard && lightOnActionDuration.getDefault() == rule.getLightDuration(actionDeviceId) ? lightOnActionDuration.getDefault() : rule.getLightDuration(actionDeviceId),
                lightOnActionDuration.getMin() ,  lightOnActionDuration.getMax(), lightOnActionDuration.getStep());

        // The slider value is shown with the seconds unit string, for example 10 displays as that
        // string formatted with 10.
        itemDuration.setStringifier(value -> getString(R.string.rule_label_recording_time_unit_seconds, value));

		listItems.add(itemDuration);

		listItems.add(new SectionItem(getResourceString(R.string.mode_wiz_subtitle_additional_options)));

		// The color mode is taken from the rule, or else parsed from the device's default color
		// mode name with valueOf, which throws if the name matches no constant.
		LightInfo.ColorMode lightColorMode;
		// brightness
		if(deviceCapabilities.getLightOnActionBrightness() != null) {
            final DeviceCapabilities.RangeHolder lightOnActionBrightness = deviceCapabilities.getLightOnActionBrightness();
			// The slider shows the brightness stored in the rule.
			itemBrightness = new EntryItemSeekBar(getString(R.string.cw_brightness), null,
                    rule.getLightBrightness(actionDeviceId) ,
					lightOnActionBrightness.getMin(), lightOnActionBrightness.getMax());
            // The percentage divides by max only, so with max 254 a value of 127 gives round(50.0)
            // = "50%".
            itemBrightness.setStringifier(value -> Math.round((float)value / (float)lightOnActionBrightness.getMax() * 100f) + "%");
			listItems.add(itemBrightness);
		}

		// color
		if (rule.getLightColorMode(actionDeviceId) == null)
			lightColorMode = LightInfo.ColorMode.valueOf(deviceCapabilities.getLightOnActionColor().getDefaultColorMode());
		else
			lightColorMode = rule.getLightColorMode(actionDeviceId);

		// set rule default values
		if (rule.getLightColorMode(actionDeviceId) == null)
			rule.setLightColorMode(actionDeviceId, lightColorMode);

		// The label shows the resolved mode, and the item object holds the enum that Next later
		// writes back into the rule.
		itemColor = new EntryItem(getString(R.string.cw_color), LightTextUtils.getColorModeString(getActivity(), lightColorMode));
		itemColor.setItemObject(lightColorMode);
		itemColor.setArrowVisible(true);
		listItems.add(itemColor);

		// flash
		LightInfo.Flash lightOnActionFlash;
		// The flash default is cast to String before valueOf, so a non-string default would fail
		// with a ClassCastException.
		if (rule.getLightFlash(actionDeviceId) == null)
			lightOnActionFlash = LightInfo.Flash.valueOf((String) deviceCapabilities.getLightOnActionFlash().getDefault());
		else
			lightOnActionFlash = rule.getLightFlash(actionDeviceId);

		// set rule default values
		if (rule.getLightFlash(actionDeviceId) == null)
			rule.setLightFlash(actionDeviceId, lightOnActionFlash);

		itemFlash = new EntryItem(getString(R.string.cw_flash), LightTextUtils.getFlashString(getActivity(), lightOnActionFlash));
		itemFlash.setItemObject(lightOnActionFlash);
		itemFlash.setArrowVisible(true);
		listItems.add(itemFlash);

		// The adapter reports slider changes to this fragment, and the list reports row taps to
		// onItemClick.
		EntryAdapter adapter = new EntryAdapter(getActivity(), listItems);
        adapter.setOnSeekBarChangedListener(this);
		ListView listView = (ListView) rootView.findViewById(R.id.mode_wizard_light_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onTextCmdClick(String command) {
		// Commands are matched against the same localized strings passed to the title bar.
		if (getBackString().equals(command)) {
			getActivity().onBackPressed();
		} else if (getNextString().equals(command)) {
			// All values are written again on Next, so the rule holds them even if no slider was
			// moved.
			rule.setLightDuration(actionDeviceId, itemDuration.getValue());
			// brightness item only exists when the device supports it
			if (itemBrightness != null) {
				rule.setLightBrightness(actionDeviceId, itemBrightness.getValue());
			}
			rule.setLightColorMode(actionDeviceId, (LightInfo.ColorMode)itemColor.getItemObject());
			rule.setLightFlash(actionDeviceId, (LightInfo.Flash)itemFlash.getItemObject());
            // The notifications step receives the same default bundle as this screen.
            startNextFragment(new SettingsFragmentKlassBundle(getDefaultBundle(), ModeWizardNotificationsFragment.class));
		}
	}

    @Override
    public void onSeekBarChanged(EntryItemSeekBar itemSeekBar) {
        // Matching is by reference; when itemBrightness is null only the duration branch can
        // match.
        if (itemSeekBar == itemDuration) {
            rule.setLightDuration(actionDeviceId, itemDuration.getValue());
        } else if (itemSeekBar == itemBrightness) {
            rule.setLightBrightness(actionDeviceId, itemBrightness.getValue());
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Section headers and slider rows fall through both checks and do nothing.
		Item item = (Item) parent.getItemAtPosition(position);

		// Flash
		if (item == itemFlash) {
            // The flash and color screens get only the default bundle, not the item objects held
            // here.
            startNextFragment(new SettingsFragmentKlassBundle(getDefaultBundle(), SettingsLightFlashFragment.class));
		}
		// Color
		else if (item == itemColor) {
            startNextFragment(new SettingsFragmentKlassBundle(getDefaultBundle(), SettingsLightColorFragment.class));

		}
	}
}
