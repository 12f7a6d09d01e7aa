/*
 * Shows a light's supported duration values as a single-choice list and sends the chosen one to
 * the device. onCreateView resolves the light from the fragment arguments. If the light reports
 * duration values, it wires up the list, adapter and warning views and calls refresh; otherwise it
 * closes the screen. refresh rebuilds the radio rows from the capability values and ticks the one
 * matching the light's stored duration. A pick, from a row click or a radio click, goes through
 * onDurationChecked, which changes the light locally first, posts the change, and puts the old
 * value back if the request fails. Matching device notifications and onResume redraw the list.
 */
package com.torvilor.android.settings.lights;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightDurationFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener, IRadioClickedListener {

    private EntryAdapter mAdapter;
    /**
     * Backs the adapter. refresh clears and refills this same list, so the adapter's reference
     * stays valid and a notifyDataSetChanged is enough.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private DeviceCapabilities mCapabilities;
    private LightInfo mLightInfo;
    private ListView mListView;
    private ImageView mWarningImage;
    /**
     * Shown whenever a row other than the first is selected, both on refresh and right after a
     * pick.
     */
    private RelativeLayout mDurationWarningLayout;

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied; this screen has no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_light_duration, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {

        View view = v.findViewById(R.id.settings_bar_light);

        if (view != null) {

            // Header labels: the back text, which onTextCmdClick matches to go back, then the
            // title, then an empty third slot.
            String[] text = { getBackString(), getString(R.string.lights_setting_label_light_duration), null };
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);



        // The light comes from the "com.torvilor.android.LIGHT" argument. Without a light that
        // exposes duration values, the screen closes itself via delayedFinish and none of the
        // views below are set up.
        mLightInfo = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
        mCapabilities = mLightInfo != null ? mLightInfo.getDeviceCapabilities() : null;

        if ((mLightInfo != null) && (mCapabilities != null) && (mCapabilities.getLightSetting() != null) && (mCapabilities.getLightSetting().getDuration() != null)) {

            mListView = (ListView) v.findViewById(R.id.settings_listview);
            mListView.setOnItemClickListener(this);

            mAdapter = new EntryAdapter(activity, mItems);
            mAdapter.setOnRadioClickedListener(this);
            mListView.setAdapter(mAdapter);

            mWarningImage = (ImageView) v.findViewById(R.id.warningImage);
            mDurationWarningLayout = (RelativeLayout) v.findViewById(R.id.durationWarningLayout);

            mWarningImage.setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.arlo_gray_section_name));
            refresh();
        } else
            delayedFinish();

        return v;
    }

    private String[] getDurationStrings() {

        // Converts each duration in seconds to a label using integer division. 0 gives the
        // always-on label, 300 gives 5 minutes and 7200 gives 2 hours. 5400 also gives 1 hour,
        // because the remainder is dropped.
        List<String> values = Stream.of(mCapabilities.getLightSetting().getDuration().getValues()).map(seconds -> {

            if (seconds == 0)
                return getString(R.string.system_settings_qs_label_always_on);
            else if (seconds < 3600)
                return getString(R.string.cw_num_Minutes, seconds / 60);
            else
                return getString(R.string.cw_num_hour, seconds / 3600);
        }).toList();
        return values.toArray(new String[values.size()]);
    }


    final void refresh() {

        final String[] durationStrings = getDurationStrings();
        int selectedIndex = getSelectedIndex();

        // Row 0 hides the warning, and so does -1 from getSelectedIndex.
        if (selectedIndex > 0) {
            mDurationWarningLayout.setVisibility(View.VISIBLE);
        } else {
            mDurationWarningLayout.setVisibility(View.GONE);
        }

        mItems.clear();
        EntryItemRadio rb;
        // Row indexes equal value indexes, because one row is added per value, in the same order,
        // with no header row.
        for (int i = 0; i < durationStrings.length; i++) {

            rb = new EntryItemRadio(durationStrings[i], null);
            rb.setCustomLayout(true);
            rb.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
            rb.setClickable(true);
            rb.setSelected((selectedIndex == i));
            mItems.add(rb);
        }

        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Every row is a radio item, so position is used directly as the index into the duration
        // values.
        Item item = mItems.get(position);

        if (item instanceof EntryItemRadio)
            onDurationChecked(position);

    }

    @Override
    public void onRadioClick(EntryItemRadio myRadio) {
        // indexOf finds the row in the same list that refresh filled, so the position it returns
        // is also the value's index.
        int position = mItems.indexOf(myRadio);
        onDurationChecked(position);
    }


    /**
     * Maps the light's current duration to a row index. A stored 0 selects the last row when 0 is
     * not one of the values, a non-zero value missing from the list falls back to row 0, and an
     * empty list gives -1, so no row is selected.
     */
    private int getSelectedIndex() {

        int i;
        // With values [0, 300, 3600] and a stored 3600, the loop returns 2. With values [300,
        // 3600] and a stored 0, the else branch picks row 1, the last one.
        if (mLightInfo.getDuration() != 0 || mCapabilities.getLightSetting().getDuration().getValues().contains(0)) {

            for (i = 0; i < mCapabilities.getLightSetting().getDuration().getValues().size(); i++) {
                int value = mCapabilities.getLightSetting().getDuration().getValues().get(i);
                if (value == mLightInfo.getDuration())
                    return i;
            }
            i = 0;

        } else
            i = mCapabilities.getLightSetting().getDuration().getValues().size() - 1;

        return i;
    }


    @Override
    public void onResume() {

        super.onResume();

        // mAdapter is only set when onCreateView found a light with duration values. Without that
        // check, refresh would touch views that were never looked up.
        if (mAdapter != null)
            refresh();
    }

    @Override
    public void onTextCmdClick(String text) {

        if (text.equals(getBackString()))
            activity.onBackPressed();
    }


    private void onDurationChecked(int index) {

        // The warning is updated before the request is sent, so it follows the pick at once.
        if (index > 0) {
            mDurationWarningLayout.setVisibility(View.VISIBLE);
        } else {
            mDurationWarningLayout.setVisibility(View.GONE);
        }

        int durationSecs = mCapabilities.getLightSetting().getDuration().getValues().get(index);
        // The old value is kept so the callback can undo the local change if the request fails.
        int backupDuration = mLightInfo.getDuration();

        mLightInfo.setDuration(durationSecs);

        JSONObject json = new JSONObject();

        try {

            json.put("duration", durationSecs);
            AppSingleton.getInstance().startWaitDialog(getActivity());
            // The callback restores the backup on failure and stops the wait dialog in every case,
            // but only redraws while the fragment is still attached.
            HttpApi.getInstance().setLight(json, mLightInfo, true, (success, id, errMessage) -> {
                //fail
                if (!success)
                    mLightInfo.setDuration(backupDuration);

                AppSingleton.getInstance().stopWaitDialog();
                if (isAdded() && getActivity() != null)
                    refresh();
            });

        }
        catch (JSONException e) {e.printStackTrace();}

    }

    @Override
    public void onNotification(IBSNotification notification) {

        //respond just when fragment is attached to activity
        if (!(notification instanceof DeviceNotification) || !isAdded() || getActivity() == null
        ) return;


        DeviceNotification deviceNotification = (DeviceNotification) notification;

        // Only notifications about the light resource for this same light, compared by unique id,
        // trigger a redraw.
        if (deviceNotification.getResource() != null &&
                deviceNotification.getResource().equals("com.torvilor.android.RESOURCE_LIGHT") &&
                deviceNotification.getUniqueId() != null &&
                deviceNotification.getUniqueId().equals(mLightInfo.getUniqueId())) {
            // refresh changes views and the adapter, so it is posted to the UI thread.
            getActivity().runOnUiThread(() -> refresh());
        }

    }
}
