/*
 * Shows a base station's time zone and lets the user change it. onCreate resolves the BaseStation
 * from the argument ID and finishes the fragment if the lookup throws. onCreateView fills the
 * spinner from VuezoneModel's time zone list, or, when that list is null, disables Save and starts
 * an asynchronous load that reports back through onNetgearTimeZonesParsed or
 * onNetgearTimeZonesParseFailed. Save sends the selected zone with HttpApi.setTimezoneBS; a JSON
 * object reply is parsed into the BaseStation, after which the fragment finishes. While resumed,
 * the fragment listens for model changes and leaves the screen when its base station goes offline
 * or to an unknown status.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.TimeZoneSpinnerAdapter;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.ListViewItem;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.torvilor.android.devices.DeviceUtils;

public class SettingsLocationFragment extends SetupBaseFragment implements NetgearTimeZone.OnNetgearTimeZonesParsed, DataModelEventClassListener
{
    public static final String TAG = SettingsLocationFragment.class.getName();

    private BaseStation bs;

    private Spinner timezoneSpinner;

    /**
     * Rebuilt from scratch each time a time zone list arrives, keyed by zone ID, so a later zone
     * with the same ID replaces the earlier one.
     */
    private HashMap<String, NetgearTimeZone> mapTimeZones = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            bs = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception when getting BS. Message: " + e.getMessage());
            finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        ListViewItem listViewTimezone = (ListViewItem) v.findViewById(R.id.settings_location_timezone_listviewitem);
        listViewTimezone.setup(new SectionItem(getResourceString(R.string.base_station_settings_label_time_zone)));

        timezoneSpinner = ((Spinner) v.findViewById(R.id.settings_location_timezone_spinner));

        // A null list means time zones have not been loaded yet.
        if (VuezoneModel.getTimeZones()==null)
        {
            // Save stays off until the list arrives; initTimeZoneSpinner turns it back on, or
            // leaves it off if loading failed.
            bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);

            NetgearTimeZone.asyncGetNetgearTimeZones(this);
        }
        else
        {
            mapTimeZones.clear();

            for (NetgearTimeZone timeZone : VuezoneModel.getTimeZones())
            {
                mapTimeZones.put(timeZone.getId(), timeZone);
            }

            initTimeZoneSpinner(false);
        }

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Listener is registered here and removed in onPause, so model events are handled only
        // while the fragment is resumed.
        VuezoneModel.addDataModelListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        VuezoneModel.removeDataModelListener(this);
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        // Built here instead of taken from SetupScreens; it supplies the layout and an empty field
        // array.
        return new SetupScreen(null, null, null, null, R.layout.settings_location, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v)
    {
        View bView = v.findViewById(R.id.settings_bar_location);
        if (bView != null)
        {
            String[] cmds = {getBackString(), getResourceString(R.string.settings_label_location), getSaveString()};

            bar.setup(bView, cmds, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text)
    {
        String txt = text;

        if (getBackString().equals(txt))
        {
            activity.onBackPressed();
        }
        else if (getSaveString().equals(txt))
        {
            updateTimezone();
        }
    }

    private void updateTimezone()
    {
        // The spinner's adapter holds NetgearTimeZone objects, so the selected item is sent as is.
        final NetgearTimeZone timeZone = (NetgearTimeZone) timezoneSpinner.getSelectedItem();

        try
        {
            AppSingleton.getInstance().startWaitDialog(activity);

            // Completion can come two ways: onHttpFinished for the HTTP request, then
            // parseJsonResponseObject, parseJsonResponseArray or onHttpSSEFailed for the base
            // station's reply. Each callback closes the wait dialog, and only a parsed object
            // reply finishes the fragment.
            HttpApi.getInstance().setTimezoneBS(bs, timeZone, new IAsyncSSEResponseProcessor()
            {
                public void onHttpFinished(boolean r,int error, String res)
                {
                    AppSingleton.getInstance().stopWaitDialog();

                    // On HTTP success nothing else happens here; the fragment waits for the base
                    // station's reply.
                    if (!r)
                    {
                        // Falls back to the generic failure string when the server sent no
                        // message.
                        VuezoneModel.reportUIError(null, (res == null) ? AppSingleton.getInstance().getString(R.string.error_operation_failed) : res);
                    }
                }

                public void parseJsonResponseObject(JSONObject jsonObj)
                {
                    AppSingleton.getInstance().stopWaitDialog();

                    try
                    {
                        // If parsing throws, the error is only logged and the fragment stays open,
                        // because delayedFinish is skipped.
                        bs.parseJsonResponseObject(jsonObj);

                        delayedFinish();
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Exception when parsing JSONObject. Message: " + e.getMessage());
                    }
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonArr)
                {
                    // An array reply only closes the dialog and leaves the fragment open.
                    AppSingleton.getInstance().stopWaitDialog();
                }

                @Override
                public void onHttpSSEFailed(boolean timeout, int requestMsgID, String errMessage, String cameraDeviceId)
                {
                    AppSingleton.getInstance().stopWaitDialog();

                    VuezoneModel.reportUIError(null, (errMessage == null) ? AppSingleton.getInstance().getString(R.string.error_operation_failed) : errMessage);
                }
            });
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private void initTimeZoneSpinner(final boolean showEmptyView)
    {
        // Skips the work when the fragment is neither visible nor attached, since this can be
        // reached from the asynchronous time zone callback.
        if (isVisible() || getActivity()!=null)
        {
            // The adapter reads the list from VuezoneModel, not from mapTimeZones or from the list
            // passed to the callback.
            final TimeZoneSpinnerAdapter adapter = new TimeZoneSpinnerAdapter(activity, R.layout.custom_spinner_item, VuezoneModel.getTimeZones());

            adapter.setDropDownViewResource(R.layout.custom_spinner_item);

            // True only after a failed load, showing the adapter's empty view instead of zones.
            adapter.setShowEmptyView(showEmptyView);

            timezoneSpinner.setAdapter(adapter);

            timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // Keeps the adapter's own selected index in step with the spinner.
                    adapter.setSelectedIndex(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });

            // The base station's stored location is matched against the list to preselect the
            // current zone.
            String location = bs.getNetgearTimeZone().getLocation();

            int iCPos = -1;

            if (location!=null)
            {
                // Only the text after the first slash is matched: for "Europe/Paris", indexOf
                // gives 6 and the search value is "Paris"; with no slash, indexOf gives -1 and
                // substring(0) keeps the whole string.
                int iVal = location.indexOf('/');

                String value = location.substring(iVal + 1);

                iCPos = TimeZoneUtils.findNetgearTimeZoneIndexContains(value);
            }

            // -1 means no match, and the spinner keeps its default position.
            if (iCPos > -1)
            {
                timezoneSpinner.setSelection(iCPos);
            }

            // With no zones to choose from, the spinner is disabled.
            timezoneSpinner.setEnabled(!showEmptyView);

            // Enabling Save is posted to the UI thread because this method can be called from the
            // time zone loading callback.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, !showEmptyView);
                }
            });
        }
    }

    @Override
    public void onNetgearTimeZonesParsed(List<NetgearTimeZone> netgearTimeZones)
    {
        // Rebuilds the lookup map from the list that was just loaded.
        mapTimeZones.clear();

        for (NetgearTimeZone timeZone : netgearTimeZones)
        {
            mapTimeZones.put(timeZone.getId(), timeZone);
        }

        initTimeZoneSpinner(false);
    }

    @Override
    public void onNetgearTimeZonesParseFailed()
    {
        // Builds the spinner in its empty state, which also leaves Save disabled.
        initTimeZoneSpinner(true);
    }

    @Override
    public void handleDataModelChange(EventObject e)
    {
        DataModelEventClass change = (DataModelEventClass)e;

        // An empty device ID in the event counts as a change for every base station, so it also
        // triggers the status check.
        if (change.getEventType()== DataModelEventClass.ChangeType.BASESTATION_CHANGE &&
                (change.getDeviceID().isEmpty() || change.getDeviceID().equals(bs.getDeviceId())))
        {
            if (bs.getStatus() == BaseStation.BS_STATUS.OFFLINE || bs.getStatus() == BaseStation.BS_STATUS.UNKNOWN)
            {
                activity.onBackPressed();
            }
        }
    }
}
