/*
 * Edits account preferences, namely storage management on paid plans and storage-full and
 * low-battery alerts, and saves them to the server. onCreateView reads the current
 * AccountPreferences from VuezoneModel and builds two EntryAdapter lists of switches, plus a pair
 * of radio buttons for what happens when storage is full. The radio buttons write autoDelete
 * straight into prefsInProgress, while the switches are only read when the user saves. onDone
 * builds a new AccountPreferences from the widget states and sends it through
 * HttpApi.managePrefernces; httpFinishListene goes back on success and only logs on failure. When
 * no preferences are available, finish() is called and no list is built.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloRadioButton;

import java.util.ArrayList;

public class SettingsPreferencesFragment extends SetupBaseFragment implements ISwitchClicked {

    private final static String TAG_LOG = SettingsPreferencesFragment.class.getName();
    EntryAdapter adapterItems;
    EntryAdapter adapterItemsLast;

    EntryItemSwitch switchItemLowBattery;
    EntryItemSwitch switchManageStorage;
    EntryItemSwitch switchFullNotification;
    RadioButton radioBtnDelete;
    RadioButton radioBtnDoNotMake;
    private RadioGroup radioGroup;
    Handler handler;
    /**
     * Radio-button clicks write to this object directly, before any save.
     */
    AccountPreferences prefsInProgress;
    /**
     * Each list is cleared before it is filled, so recreating the view does not duplicate rows.
     */
    private ArrayList<Item> items = new ArrayList<>();
    private ArrayList<Item> itemsLast = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        AppSingleton.getInstance().sendViewGA("SystemSettings_Preferences");

        handler = new Handler();

        items.clear();
        prefsInProgress = VuezoneModel.getAccountPreferences();

        if (prefsInProgress == null) {
            Log.e(TAG_LOG, "Preferences returned NULL");
            // The view is still returned after finish(), with none of the lists or header set up.
            finish();
        } else {

        /***
         * Settings Storage section in listViews is constructed here.
         * */

        // section header
            SectionItem s = new SectionItem(getResourceString(R.string.prefs_label_storage_title));

            // Free plans hide the storage layout; the section header built above is added only for
            // paid plans.
            if (!VuezoneModel.getCurrentServicePlan().isFreePlan()) {

                items.add(s);
                switchManageStorage = new EntryItemSwitch(getResourceString(R.string.prefs_label_manage_storage), null);
                switchManageStorage.setTextHelp(getResourceString(R.string.info_settings_manage_storage));
                switchManageStorage.setSwitchOn((prefsInProgress != null) ? prefsInProgress.isStorage() : false);

                switchManageStorage.setClickable(true);

                items.add(switchManageStorage);

                // Populate list view
                ListView listView  = v.findViewById(R.id.listview_settings_subscription_cloud_storage);
                listView.setClickable(false);
                adapterItems = new EntryAdapter(activity, items);
                listView.setAdapter(adapterItems);
                adapterItems.setOnSwitchClickedListener(this);
                // Sets the list's height from its rows.
                AppSingleton.setListViewHeightBasedOnChildren(listView);

                radioGroup = v.findViewById(R.id.radion_group_if_storage_is_full);
                radioBtnDelete = (ArloRadioButton) v.findViewById(R.id.radio_delete_oldes);

                radioBtnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (prefsInProgress != null) {
                            // Stores whether Delete is now checked.
                            prefsInProgress.setAutoDelete(radioBtnDelete.isChecked());
                        } else {
                            Log.e(TAG_LOG, "Cannot set autoDelete, Error, preferences are null!");
                        }
                    }
                });

                radioBtnDoNotMake = (ArloRadioButton) v.findViewById(R.id.radio_do_not_make_new_recordings);
                radioBtnDoNotMake.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (prefsInProgress != null) {
                            // Stores the Delete button's checked state rather than its own, so
                            // both handlers keep autoDelete tied to the Delete button.
                            prefsInProgress.setAutoDelete(radioBtnDelete.isChecked());
                        } else {
                            Log.e(TAG_LOG, "Cannot set autoDelete, Error, preferences are null!");
                        }
                    }
                });
                // Sets the initial radio selection from prefsInProgress.
                setupStorageManagementUI();
            } else {
                // free plan: hide all the storage management ui
                v.findViewById(R.id.storage_layout).setVisibility(View.GONE);
            }

            itemsLast.clear();
            s = new SectionItem(getResourceString(R.string.prefs_label_notifications_title));
            itemsLast.add(s);
            switchFullNotification = new EntryItemSwitch(getResourceString(R.string.prefs_label_storage_full_notification), null);
            switchFullNotification.setTextHelp(getResourceString(R.string.info_settings_storage_full_notification));
            // The fallback of true applies only when prefsInProgress is null.
            boolean fz = (prefsInProgress != null) ? prefsInProgress.isStorageAlert() : true;
            switchFullNotification.setSwitchOn(fz);
            itemsLast.add(switchFullNotification);

            switchItemLowBattery = new EntryItemSwitch(getResourceString(R.string.prefs_label_low_battery_notification), null);
            fz = (prefsInProgress != null) ? prefsInProgress.isLowBatteryAlert() : true;
            switchItemLowBattery.setSwitchOn(fz);
            itemsLast.add(switchItemLowBattery);

            String sPNState;

            if (prefsInProgress != null) {

                // Push notification state is shown as read-only status text and is not part of
                // what onDone sends.
                if (prefsInProgress.pushNotificationAlert) {

                    sPNState = getResourceString(R.string.status_label_active);

                } else {

                    sPNState = getResourceString(R.string.status_label_inactive);

                }

            } else {

                sPNState = getResourceString(R.string.status_label_active);

            }
            EntryItem itemPN = new EntryItem(getResourceString(R.string.prefs_label_push_notification_title), sPNState);
            itemsLast.add(itemPN);

            // Populate list view
            ListView listViewLast  = v.findViewById(R.id.listview_settings_subscription_notifications);
            listViewLast.setClickable(false);
            adapterItemsLast = new EntryAdapter(activity, itemsLast);
            listViewLast.setAdapter(adapterItemsLast);
            // Switches in both lists report to onSwitchClick.
            adapterItemsLast.setOnSwitchClickedListener(this);
            AppSingleton.setListViewHeightBasedOnChildren(listViewLast);

            setupHeader(v);

            AppSingleton.getInstance().hideKeyboardInitiallyAndOnTouchOutside(getActivity());
        }


        return v;

    }

    /**
     * With preferences present, exactly one button is checked: Delete when isAutoDelete() is true,
     * Do Not Make when it is false. With null preferences neither is checked. It is called only on
     * the paid-plan path, after both buttons are found.
     */
    void setupStorageManagementUI() {

        boolean autoDelete = false;
        if (prefsInProgress != null) {
            autoDelete = prefsInProgress.isAutoDelete();
        }

        if (autoDelete) {
            radioBtnDelete.setChecked(autoDelete);
        }
        boolean isDoNotMake = (prefsInProgress != null && !prefsInProgress.isAutoDelete());
        if (isDoNotMake) {
            radioBtnDoNotMake.setChecked(isDoNotMake);
        }
    }

    @Override
    public void onTextCmdClick(String text) {

        // Back sends nothing, so switch changes are lost; radio clicks have already been written
        // to prefsInProgress.
        if (text.equals(getBackString())) {
            activity.onBackPressed();

        } else if (text.equals(getSaveString())) {
            Log.d(TAG_LOG, "Save command");
            onDone();

        }
    }


    /**
     * Only fields set here go into the request: the four values on paid plans, or just the two
     * alerts on the free plan.
     */
    void onDone() {

        AccountPreferences prefs = new AccountPreferences();
        if (!VuezoneModel.getCurrentServicePlan().isFreePlan()) {
            prefs.setStorage(switchManageStorage.isOn);
            // autoDelete comes from the Delete button's current state, not from prefsInProgress.
            prefs.setAutoDelete(radioBtnDelete.isChecked());
        }

        prefs.setLowBatteryAlert(switchItemLowBattery.isOn);
        prefs.setStorageAlert(switchFullNotification.isOn);

        try {
            // Any failure while building or sending the JSON is only printed, and no response
            // callback follows, so the screen stays open.
            HttpApi.getInstance().managePrefernces(activity, prefs.getJSONObject(), httpFinishListene);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return SetupScreens.screens[26];
    }

    @Override
    public void setupHeader(View v) {

        // setup custom bar
        View fragment = v.findViewById(R.id.settings_bar_fragment_subscription_cloud_storage);
        if (fragment != null) {
            String[] text = {
                    getBackString(),
                    getResourceString(R.string.system_settings_label_preferences),
                    getSaveString()};
            bar.setup(fragment, text, null, this);
        }
    }

    @Override
    public void onSwitchClick(EntryItemSwitch mySwitch) {

        // The switch is identified by its title text; only its state is logged here, and the value
        // is read later by onDone.
        if (mySwitch.getTitle().equals(getResourceString(R.string.prefs_label_manage_storage))) {
            Log.d(TAG_LOG, "Manage Storage Position is " + mySwitch.isOn);
        }
    }

    private IAsyncResponseProcessor httpFinishListene = new IAsyncResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int errCode, String errMessage) {

            // On failure the error is logged and the user stays on the screen with their edits; on
            // success the screen goes back.
            if (!success) {

                Log.e(TAG_LOG, "Operation failed." + "Code:" + errCode + " Error:" + errMessage);

            } else {

                activity.onBackPressed();

            }
        }
    };

}
