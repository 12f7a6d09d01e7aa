/*
 * Lists a base station's modes, marks the active one, and opens SettingsModesSettingFragment to
 * edit a tapped mode or to create a new one. onCreateView looks up the BaseStation, takes its mode
 * map under modesLock and builds items as a section header plus one entry per mode. onNotification
 * rebuilds that list on the UI thread when mode resources change. The add command is enabled only
 * when the mode count is above zero and below the service plan's limit, or when the limit is -1.
 * bsResponseProcessor handles the replies to a set-active-mode request, and base station changes
 * clear the back stack once the base station is no longer online.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsModesFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener, DataModelEventClassListener
{
    public static final String TAG = "SettingsModesFragment";
    public static final String TAG_LOG = SettingsModesFragment.class.getName();

    EntryAdapter adapter;
    ArrayList<Item> items = new ArrayList<Item>();
    ListView listview = null;
    BaseStation bs;
    Map<String, Mode> modes;
    ProgressBar loadingSpinner;

    @Override
    public SetupScreen getSetupScreen()
    {
        return SetupScreens.screens[5];
    }

    @Override
    public void setupHeader(View v)
    {
        View bView = v.findViewById(R.id.settings_bar_fragment_modes);

        if (bView != null)
        {
            // The right command has empty text, which is how onTextCmdClick recognises an add tap.
            String[] cmds = {getBackString(), getResourceString(R.string.base_station_modes_label_title), ""};

            boolean canAddMode = canAddMode();

            Integer icon = null;
            if (canAddMode) {
                icon = Integer.valueOf(R.drawable.ic_action_new);
            } else {
                icon = Integer.valueOf(R.drawable.ic_action_new_disabled);
            }

            Integer[] icons = {null, null, icon};

            bar.setup(bView, cmds, icons, this);
            bar.setRightEnabled(canAddMode);
        }
    }

    /**
     * Guards modes, which onNotification replaces while canAddMode and setItems read it.
     */
    Object modesLock = new Object();
    private boolean canAddMode()
    {
        synchronized (modesLock)
        {
            // Zero modes, for example before they load, means adding is off. With a plan limit of
            // 5, three modes allow adding and five do not; with a limit of -1, any nonzero count
            // allows it.
            if (modes.size() > 0)
            {
                if ((modes.size() < VuezoneModel.getCurrentServicePlan().maxSmartHomeModes) || VuezoneModel.getCurrentServicePlan().maxSmartHomeModes == -1)
                {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onTextCmdClick(String text)
    {
        String cmd = text;
        if (cmd.equals(getBackString()))
        {
            activity.onBackPressed();
        }
        else if (cmd.isEmpty())
        {
            // add new
            onAddNewMode();
        }
    }

    /**
     * Unlike onItemClick, no MODE_ID is passed, so the next fragment receives only the base
     * station.
     */
    void onAddNewMode()
    {
        Bundle args = new Bundle();
        args.putString("com.torvilor.android.BASESTATION", bs.getDeviceId());
        SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsModesSettingFragment.class);
        activity.nextFragment(klassBundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = null;
        AppSingleton.getInstance().sendViewGA("BaseStationModes");
        // If the base station info or the base station is missing, v stays null and no view is
        // returned.
        if (AppSingleton.getInstance() != null && AppSingleton.getInstance().getBaseStationInfo() != null)
        {
            bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            if (bs == null)
            {
                Log.e(TAG_LOG, "Error getting BaseStation from BasStation Info");
            }
            else
            {
                synchronized (modesLock)
                {
                    // Keeps the map returned by the base station; later refreshes replace it in
                    // onNotification.
                    modes = bs.getModes();
                }
                v = super.onCreateView(inflater, container, savedInstanceState);
                hideSoftKeyboard(getActivity());

                // The adapter wraps the items list itself, so rebuilding items and calling
                // notifyDataSetChanged refreshes the rows.
                adapter = new EntryAdapter(getActivity(), items);
                listview = (ListView) v.findViewById(R.id.listView_settings_modes);
                loadingSpinner = (ProgressBar) v.findViewById(R.id.settings_modes_list_progress_bar);

                synchronized (modesLock)
                {
                    setItems();
                }

                listview.setAdapter(adapter);
                listview.setOnItemClickListener(this);
            }
        }
        else
        {
            Log.e(TAG_LOG, "Error getting BaseStationInfo from Instance");
        }
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        VuezoneModel.addDataModelListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        VuezoneModel.removeDataModelListener(this);
    }

    /**
     * Set by setItems to the last mode reporting isActive; bsResponseProcessor compares the
     * reply's active mode ID against it.
     */
    Mode active = null;

    private void setItems()
    {
        // Rebuilt from scratch on each call; rows follow the map's iteration order after the
        // header.
        items.clear();
        items.add(new SectionItem(bs.getDeviceName()));

        for (Mode mode : modes.values())
        {
            EntryItem itm = new EntryItem(mode.getModeName(), null);
            itm.setItemObject(mode);

            items.add(itm);
            if (mode.isActive())
            {
                active = mode;
                itm.setSubtitle(getResourceString(R.string.status_label_active));
            }
        }
        if (loadingSpinner != null)
        {
            // The progress bar shows while the mode map is empty and hides once any mode is
            // present.
            loadingSpinner.setVisibility(modes.size() > 0 ? View.GONE : View.VISIBLE);
        }

        boolean canAddMode = canAddMode();
        Integer icon = null;
        if (canAddMode)
        {
            icon = Integer.valueOf(R.drawable.ic_action_new);
        }
        else
        {
            icon = Integer.valueOf(R.drawable.ic_action_new_disabled);
        }

        // Repeats the add-button check from setupHeader so the icon and enabled state follow every
        // rebuild.
        bar.changeWidget(ThreeActionsBar.COMMAND.RIGHT, "", icon);
        bar.setRightEnabled(canAddMode);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
    {
        Item itemTest = (Item) listview.getItemAtPosition(position);
        // Section header rows are ignored; only mode entries open the editor.
        if (itemTest.getType() == ITEM_TYPE.entryItem)
        {
            EntryItem item = (EntryItem) listview.getItemAtPosition(position);

            Mode m = (Mode) item.getItemObject();

            Bundle args = new Bundle();
            args.putString("com.torvilor.android.MODE_ID", m.getModeID());
            args.putString("com.torvilor.android.BASESTATION", bs.getDeviceId());
            SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsModesSettingFragment.class);
            activity.nextFragment(klassBundle);

        }
    }

    @Override
    public void onCheckClick(EntryItemCheck item)
    {
    }

    IAsyncBSResponseProcessor bsResponseProcessor = new IAsyncBSResponseProcessor()
    {
        // The reply's action string becomes an enum. "new" is mapped to NEW by hand because
        // valueOf matches constant names exactly; any other unknown string makes valueOf throw and
        // leads to the catch block.
        public synchronized void parseJsonResponseObject(JSONObject json)
        {
            try
            {
                HttpApi.BS_ACTION action;

                if (json.getString("action").equals("new"))
                {
                    action = HttpApi.BS_ACTION.NEW;
                }
                else
                {
                    action = HttpApi.BS_ACTION.valueOf(json.getString("action"));
                }
                // For an "is" reply, a missing "active" property or an ID different from the
                // active mode is only logged, and processing continues.
                if (action == HttpApi.BS_ACTION.is)
                {
                    // The value is discarded; the call only makes a reply without "resource" throw
                    // into the catch block.
                    json.getString("resource");
                    JSONObject props = json.getJSONObject("properties");
                    if (!props.has("active") || !props.getString("active").equals(active.getModeID()))
                    {
                        Log.e(TAG_LOG, "Settings parseJsonResponseObject Wrong response from basestation");
                    }
                }
                else
                {
                    Log.e(TAG_LOG, "Settings parseJsonResponseObject Wrong response from basestation");
                }
                // Set whether or not the reply matched, so the activity treats settings as
                // changed.
                activity.setModifiedFlag(true);
                // Posted to the main looper because this callback may arrive off the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.updateDisplayedSettingsItems();
                    }
                });
            }
            catch (Throwable e1)
            {
                try
                {
                    Log.e(TAG_LOG, "Mode parsing failed", e1);
                    Alert alert = new Alert(SettingsModesFragment.this.getActivity(), Alert.ALERT_TYPE.ERROR);
                    // Shows the raw reply indented by two spaces; if the alert cannot be shown,
                    // the method returns without finishing the fragment.
                    alert.show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + " \nReason:" + json.toString(2));
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    return;
                }
            }
            try
            {
                // Reached after a normal reply or after the error alert, so the fragment finishes
                // in both cases.
                delayedFinish();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        public void parseJsonResponseArray(JSONArray jsonArr)
        {
            Log.e(TAG_LOG, "Settings parseJsonResponseArray incorrectly received");
        }

        @Override
        public void onHttpBSFailed(boolean timeout, Integer id, String err, String bsId)
        {
            // A timeout gets a fixed message; otherwise the server's error text is reported.
            if(timeout){
                VuezoneModel.reportUIError("", SettingsModesFragment.this.getString(R.string.status_timeout_no_response));
            } else {
                VuezoneModel.reportUIError("", err);
            }
        }

        public void onHttpFinished(boolean res, int id, String err)
        {
            // Success only means the server accepted the request; the real result comes later
            // through parseJsonResponseObject.
            if (res)
            {
                Log.d(TAG_LOG, "==== BS setting active mode request accepted by hmsweb.Waiting for basestation response .... ======");
            }
            else
            {
                Log.e(TAG_LOG, "Basestation setMode request failed on hmsweb. Error ID:" + id + " Error message:" +err);
                // The wait dialog is closed here only on failure.
                AppSingleton.getInstance().stopWaitDialog();
                VuezoneModel.reportUIError("", SettingsModesFragment.this.getString(R.string.error_operation_failed));
            }
        }
    };

    @Override
    public void onNotification(IBSNotification notification)
    {
        // Notifications for other resource types are ignored.
        if (notification.getResourceType() == HttpApi.BS_RESOURCE.modes)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    synchronized (modesLock)
                    {
                        try
                        {
                            // Re-reads the base station's modes and rebuilds the rows under the
                            // lock; an exception is logged and leaves the adapter unrefreshed.
                            modes = bs.getModes();
                            setItems();
                            adapter.notifyDataSetChanged();
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG_LOG, "Exception caught when updating modes list: " + ex.getMessage());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void handleDataModelChange(EventObject e)
    {
        DataModelEventClass change = (DataModelEventClass)e;

        if (change.getEventType()== DataModelEventClass.ChangeType.BASESTATION_CHANGE)
        {
            // Runs for any base station change event, whatever its device ID, and clears the whole
            // fragment back stack once this base station is offline.
            if (!bs.isOnline())
            {
                activity.clearFragmentsBackStack();
            }
        }
    }
}
