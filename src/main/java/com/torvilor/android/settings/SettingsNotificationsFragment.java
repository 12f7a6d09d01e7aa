/*
 * Shows and edits the app's notification preferences. On API 26 and later it only offers a button
 * that opens the system notification settings for the app. If that screen is missing it falls back
 * to the app details screen, and if both fail it reports an error. On older versions it lists four
 * rows: tone, vibrate (only when the device has a vibrator), LED color and LED blink frequency.
 * Each row reads its value from VuezoneModel. Choices made in the ringtone picker, the two
 * single-choice dialogs or the vibrate switch are written back to VuezoneModel and to the row
 * subtitle, and then the adapter is refreshed.
 */
package com.torvilor.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.gcmutils.FCMUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

public class SettingsNotificationsFragment extends SettingsBaseFragment implements ISwitchClicked {

    /**
     * onActivityResult uses this request code to recognise the ringtone picker's result.
     */
    private static final int TONE_PICKER_RESULT_CODE = 1212;

    private EntryAdapter mAdapter;

    /**
     * Holds a ringtone URI string or the NOTIFICATION_URI_NONE marker for no sound. It may be null
     * until onCreateView replaces it with the default notification URI.
     */
    private String toneUri;

    private EntryItem mItemTone;
    /**
     * Stays null when the device has no vibrator. In that case the row is never added, so
     * onSwitchClick never matches it.
     */
    private EntryItemSwitch mItemVibrate;
    private EntryItem mItemLightFrequency;
    private EntryItem mItemColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment. After that, onActivityResult keeps this field and the stored
        // preference in step.
        toneUri = VuezoneModel.getNotificationToneURIPreference();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        ListView listview = (ListView) view.findViewById(R.id.settings_notifications_listview);
        // From API 26 on, the list is never filled. mAdapter and the row fields stay null, and
        // only the settings button is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listview.setVisibility(View.GONE);
            view.findViewById(R.id.settings_notifications_edit_from_settings_layout).setVisibility(View.VISIBLE);
            View goToSettingsButton = view.findViewById(R.id.settings_notifications_go_to_settings_button);

            // The click lambda uses this reference to get the package name and to start the
            // settings activities.
            final SettingsNotificationsFragment manager = this;
            goToSettingsButton.setOnClickListener(v -> {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, manager.getContext().getPackageName());
                // ActivityNotFoundException means no activity handles the notification settings
                // action, so the code tries the app details screen next.
                try {
                    manager.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package:" scheme URI selects this app's details page.
                    intent.setData(Uri.parse("package:" + manager.getContext().getPackageName()));
                    try {
                        manager.startActivity(intent);
                    } catch (ActivityNotFoundException ee) {
                        ee.printStackTrace();
                        // neither settings screen could be opened
                        VuezoneModel.reportUIError(null, getResourceString(R.string.error_internal_title));
                    }
                }
            });

            // Returning here skips all list building on API 26 and later.
            return view;
        }

        ArrayList<Item> items = new ArrayList<>();

        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String defaultUriString = defaultUri.toString();

        // A missing preference is treated as the system default notification sound.
        if (toneUri == null) toneUri = defaultUriString;

        String title;
        // The marker means the user chose silence, so the row shows the "none" label instead of a
        // ringtone title.
        if(!"com.torvilor.android.NOTIFICATION_URI_NONE".equals(toneUri)) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(toneUri));

            // A URI that RingtoneManager cannot resolve also shows the "none" label.
            if (ringtone != null) {
                title = ringtone.getTitle(getActivity());
            } else {
                title = getResourceString(R.string.label_none);
            }
        } else {
            title = getResourceString(R.string.label_none);
        }

        mItemTone = new EntryItem(getResourceString(R.string.system_settings_notifications_label_notification_tone),title);
        items.add(mItemTone);

        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrate row is added only when a vibrator exists, so the list has either three or
        // four rows.
        if(vibrator != null && vibrator.hasVibrator()){
            mItemVibrate = new EntryItemSwitch(getResourceString(R.string.system_settings_notifications_label_vibrate),null);
            mItemVibrate.setSwitchOn(VuezoneModel.getNotificationVibratePreference());
            items.add(mItemVibrate);
        }

        mItemColor = new EntryItem(
                getResourceString(R.string.system_settings_notifications_label_led_color),
                FCMUtils.LIGHT_COLOR.valueOf(VuezoneModel.getNotificationLightColorPreference()).toString()
        );
        items.add(mItemColor);

        FCMUtils.LIGHT_FREQUENCY lightFrequency = FCMUtils.LIGHT_FREQUENCY.valueOf(VuezoneModel.getNotificationLightFrequencyPreference());
        mItemLightFrequency = new EntryItem(
                getResourceString(R.string.system_settings_notifications_label_led_blinking_frequency),
                lightFrequency.toString()
        );
        items.add(mItemLightFrequency);

        mAdapter = new EntryAdapter(getActivity(), items);

        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are matched against the kept row objects instead of by position, because a
                // missing vibrate row shifts every later position.
                Object item = parent.getAdapter().getItem(position);
                if(item.equals(mItemTone)) {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                    // The default URI and any real ringtone URI are both passed as the existing
                    // choice; only the NOTIFICATION_URI_NONE marker passes null.
                    if(defaultUriString.equals(toneUri)){
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(toneUri));
                    }else if(!"com.torvilor.android.NOTIFICATION_URI_NONE".equals(toneUri)) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(toneUri));
                    }else {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    }
                    startActivityForResult(intent, TONE_PICKER_RESULT_CODE);
                }else if(item.equals(mItemLightFrequency)){
                    showLightFrequencySelectionDialog();
                }else if(item.equals(mItemColor)){
                    showLightColorSelectionDialog();
                }

            }
        });
        // Switch toggles in the adapter come back to onSwitchClick.
        mAdapter.setOnSwitchClickedListener(this);

        return view;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // The layout comes from this screen definition, which has no setup fields.
        return new SetupScreen(null,null,null,null, R.layout.settings_notifications,null, new SetupField[]{
        });
    }

    @Override
    public void onTextCmdClick(String button) {
        if (getBackString().equals(button)) {
            onBack();
        }
    }

    @Override
    public void setupHeader(View view) {
        View appBar = view.findViewById(R.id.settings_bar_notifications);
        if (appBar == null) return;
        String buttons[] = new String[3];
        buttons[0] = getBackString();
        buttons[1] = getResourceString(R.string.system_settings_notifications_title_notifications);
        buttons[2] = null;//add icon in the last element
        bar.setup(appBar,buttons,null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picker results fall through, so the stored tone is left unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == TONE_PICKER_RESULT_CODE) {
            Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The ringtone picker returns a null picked URI when the user chooses the silent
            // entry.
            if (pickedUri != null) {
                toneUri = pickedUri.toString();
                toneUri.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), pickedUri);
                VuezoneModel.setNotificationToneURIPreference(toneUri);
                // The subtitle is empty when the picked URI cannot be resolved to a ringtone.
                mItemTone.setSubtitle(ringtone != null?ringtone.getTitle(getActivity()):"");
            } else {
                // The marker is stored, so the next onCreateView shows "none" and the picker opens
                // with a null existing URI.
                toneUri = "com.torvilor.android.NOTIFICATION_URI_NONE";
                VuezoneModel.setNotificationToneURIPreference(toneUri);
                mItemTone.setSubtitle(getResourceString(R.string.label_none));
            }
            // Redraws the list so the new subtitle shows.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showLightFrequencySelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The order here sets both the dialog order and the index mapping: high is 0, medium is 1
        // and low is 2.
        final List<FCMUtils.LIGHT_FREQUENCY> listFreq = new ArrayList<>();
        listFreq.add(FCMUtils.LIGHT_FREQUENCY.high);
        listFreq.add(FCMUtils.LIGHT_FREQUENCY.medium);
        listFreq.add(FCMUtils.LIGHT_FREQUENCY.low);
        ArrayAdapter<FCMUtils.LIGHT_FREQUENCY> adapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice, listFreq);

        FCMUtils.LIGHT_FREQUENCY frequency = FCMUtils.LIGHT_FREQUENCY.valueOf(VuezoneModel.getNotificationLightFrequencyPreference());
        // If the stored frequency is not in the list, indexOf gives -1 and no entry is
        // preselected.
        int freqIndex = listFreq.indexOf(frequency);
        // No item listener is set. The checked position is held by the dialog's list view and read
        // only when OK is pressed.
        builder.setSingleChoiceItems(adapter, freqIndex, null);

        builder.setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(getResourceString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lv = ((AlertDialog) dialog).getListView();
                // The position indexes listFreq directly, because the adapter was built from that
                // same list. For example, position 2 gives low.
                int checked = lv.getCheckedItemPosition();
                FCMUtils.LIGHT_FREQUENCY frequency = listFreq.get(checked);
                mItemLightFrequency.setSubtitle(frequency.toString());
                VuezoneModel.setNotificationLightFrequencyPreference(frequency);
                mAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        VuezoneModel.setArloTheme(alertDialog);
    }

    private void showLightColorSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        FCMUtils.LIGHT_COLOR color = FCMUtils.LIGHT_COLOR.valueOf(VuezoneModel.getNotificationLightColorPreference());
        final List<FCMUtils.LIGHT_COLOR> listColor = new ArrayList<>();
        // These six colors, in this order, set both the dialog rows and the positions that
        // listColor.get reads back. For example, none is 0 and white is 5.
        listColor.add(FCMUtils.LIGHT_COLOR.none);
        listColor.add(FCMUtils.LIGHT_COLOR.green);
        listColor.add(FCMUtils.LIGHT_COLOR.yellow);
        listColor.add(FCMUtils.LIGHT_COLOR.blue);
        listColor.add(FCMUtils.LIGHT_COLOR.red);
        listColor.add(FCMUtils.LIGHT_COLOR.white);
        ArrayAdapter<FCMUtils.LIGHT_COLOR> adapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice,listColor);

        // A stored color that is not in the list gives -1, so nothing is preselected.
        int colorIndex = listColor.indexOf(color);
        builder.setSingleChoiceItems(adapter, colorIndex, null);

        builder.setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(getResourceString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lv = ((AlertDialog) dialog).getListView();
                // The position maps straight into listColor. For example, 3 gives blue.
                int checked = lv.getCheckedItemPosition();
                FCMUtils.LIGHT_COLOR color = listColor.get(checked);
                mItemColor.setSubtitle(color.toString());
                VuezoneModel.setNotificationLightColorPreference(color);
                mAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        VuezoneModel.setArloTheme(alertDialog);

    }

    @Override
    public void onSwitchClick(EntryItemSwitch entryItemSwitch) {
        if(entryItemSwitch.equals(mItemVibrate)){
            // Turning vibrate on plays a 300 ms sample vibration. The switch state is saved
            // whether it is on or off.
            if(mItemVibrate.isOn){
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300L);
            }
            VuezoneModel.setNotificationVibratePreference(mItemVibrate.isOn);
        }
    }
}
