/*
 * Offers a bottom sheet of four fixed durations for muting a doorbell's notifications.
 * onCreateView builds a section header and four duration rows. onItemClick maps the tapped row to
 * minutes and passes them to the static setBlockNotifications. That method sends a
 * blockNotifications message to the doorbell behind a wait dialog, applies any returned properties
 * and dismisses the sheet. The doorbell is looked up by the id given to setDoorbellUniqueID, and a
 * tap does nothing when that id matches no doorbell.
 */
package com.torvilor.android.settings.doorbell;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDoorbellNotificationDurationFragment extends BottomSheetDialogFragment implements AdapterView.OnItemClickListener
{

    private static final String TAG = SettingsDoorbellBottomSheetFragment.class.getName();
    private ArrayList<Item> mItems = new ArrayList<>();
    private EntryAdapter mAdapter;
    private ListView mListView;


    /**
     * Kept as fields so onItemClick can tell which duration row was tapped.
     */
    private EntryItem m30MinItem;
    private EntryItem m1HourItem;
    private EntryItem m3HourItem;
    private EntryItem m24HourItem;

    private String mUniqueID;

    public void setDoorbellUniqueID(String uniqueID)
    {
        mUniqueID = uniqueID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_doorbell_bottom_sheet, container, false);

        mListView = view.findViewById(R.id.listView_settings);
        mListView.setOnItemClickListener(this);

        // Cleared so a recreated view does not duplicate rows.
        mItems.clear();
        // The header takes position 0; tapping it matches none of the four rows, so nothing is
        // sent.
        mItems.add(new SectionItem(getString(R.string.a960bcc8824ddfd22a1a2958a3f740249).toUpperCase()));

        m30MinItem = new EntryItem(getString(R.string.cw_num_Minutes, 30), null);
        m30MinItem.setEnabled(true);
        mItems.add(m30MinItem);
        m1HourItem = new EntryItem(getString(R.string.cw_num_hour, 1), null);
        m1HourItem.setEnabled(true);
        mItems.add(m1HourItem);
        m3HourItem = new EntryItem(getString(R.string.cw_num_hour, 3), null);
        m3HourItem.setEnabled(true);
        mItems.add(m3HourItem);
        m24HourItem = new EntryItem(getString(R.string.cw_num_hour, 24), null);
        m24HourItem.setEnabled(true);
        mItems.add(m24HourItem);
        mAdapter = new EntryAdapter(getActivity(), mItems);
        mListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Item item = mAdapter.getItem(position);
        if (item == null)
        {
            return;
        }

        DoorbellInfo doorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(mUniqueID, DoorbellInfo.class);
	
        if (doorbellInfo == null)
        {
            return;
        }
		
        // Minutes per row: 30, 60, 180 and 1440 (24 × 60).
        if (item.equals(m30MinItem))
        {
            setBlockNotifications(getContext(), this, doorbellInfo, true, 30);
        }
        else if (item.equals(m1HourItem))
        {
            setBlockNotifications(getContext(), this,doorbellInfo, true, 60);
        }
        else if (item.equals(m3HourItem))
        {
            setBlockNotifications(getContext(), this, doorbellInfo, true, 180);
        }
        else if (item.equals(m24HourItem))
        {
            setBlockNotifications(getContext(), this, doorbellInfo, true, 1440);
        }
    }

    /**
     * Static so other bottom sheets can reuse it; frag is dismissed only after a response object
     * arrives.
     */
    public static void setBlockNotifications(final Context ctx, final BottomSheetDialogFragment frag, final DoorbellInfo doorbellInfo, boolean isBlock, int minutes)
    {
        try
        {
            JSONObject blockNotificationsJson = new JSONObject();
            blockNotificationsJson.put("block", isBlock);
            // When unblocking, the duration is sent as 0 whatever minutes holds.
            if (isBlock)
            {
                blockNotificationsJson.put("duration", minutes);
            }
            else
            {
                blockNotificationsJson.put("duration", 0);
            }
            JSONObject message = new JSONObject();
            message.put("blockNotifications", blockNotificationsJson);
            // All put calls happen before this line, so a JSON error while building the message
            // leaves no wait dialog open.
            AppSingleton.getInstance().startWaitDialog(ctx);
            HttpApi.getInstance().setDoorbell(message, doorbellInfo, new IAsyncSSEResponseProcessor()
            {
                @Override
                public void parseJsonResponseObject(JSONObject payload)
                {
                    try
                    {
                        // Properties are optional; without them the cached doorbell is left
                        // unchanged.
                        if (payload.has("properties"))
                        {
                            doorbellInfo.parsePropertiesJsonObject(payload.getJSONObject("properties"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // The dialog is stopped and the sheet dismissed even when parsing the
                    // properties fails.
                    AppSingleton.getInstance().stopWaitDialog();
                    frag.dismiss();
                }

                @Override
                public void parseJsonResponseArray(JSONArray payload)
                {

                }

                @Override
                public void onHttpFinished(boolean isOK, int successStatusCode, String errorStatusCode)
                {
                    // Only failure is handled here; on success the dialog is closed in
                    // parseJsonResponseObject.
                    if (!isOK)
                    {
                        AppSingleton.getInstance().stopWaitDialog();
                        // Falls back to a generic failure text when the server gave no error
                        // string.
                        VuezoneModel.reportUIError(null, errorStatusCode !=null ? errorStatusCode: ctx.getString(R.string.error_operation_failed));
                    }
                }

                @Override
                public void onHttpSSEFailed(boolean isOK, int successStatusCode, String errorStatusCode, String pollingUrl)
                {
                }
            });
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Failed to build message. " + e.getMessage());
        }
    }
}
