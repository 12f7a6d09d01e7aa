/*
 * Shows the LED switches for one camera as a settings list and sends each toggle to the camera
 * over HTTP. onCreateView looks up the camera from the fragment arguments and leaves if LED
 * changes are not permitted. Otherwise it binds an adapter to mItems and calls refresh, which
 * rebuilds the rows on the UI thread from the camera's stored properties and model id.
 * onSwitchClick turns a toggled row into a JSON object of property keys and sends it through
 * sendNewCameraSettings. The response handler copies the returned properties into the camera's
 * data and refreshes again. The static helpers work out a title, subtitle and visibility test from
 * a CameraInfo alone, without creating the fragment.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCameraLedFragment
        extends SettingsBaseFragment
        implements AdapterView.OnItemClickListener, ISwitchClicked
{
    private static final String TAG = "SettingsCameraLedFragment";

    private DeviceCapabilities mCapabilities;
    private CameraInfo mCamera;

    /**
     * The same list instance is handed to EntryAdapter, so refresh must clear and refill it in
     * place rather than assign a new list, or the adapter would stop seeing changes.
     */
    private ArrayList<Item> mItems;
    private EntryAdapter mAdapter;

    /**
     * These hold the row objects built by the latest refresh; onSwitchClick and
     * getAllSettingsJsonObject identify a row by comparing against them. A field whose row is not
     * built stays null or keeps an earlier instance.
     */
    private EntryItemSwitch mItemSwitchLed;
    private EntryItemSwitch mSwitchBatteryStatusLED;
    private EntryItemSwitch mItemSwitchBootLed;
    private EntryItemSwitch mItemSwitchFullyCharged;
    private EntryItemSwitch mItemSwitchStatusLed;

    /**
     * Refresh UI stuff.
     */
    private void refresh()
    {
        // refresh is also called from the HTTP response callback, so it bails out when the
        // fragment is detached, has no activity, or has no adapter because onCreateView returned
        // early.
        if (getActivity() == null || mAdapter == null || !isAdded())
        {
            return;
        }
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Every call rebuilds all rows from scratch. The add order below is the display
                // order: status, boot, fully charged, low battery, with the master switch and
                // separator inserted in front last.
                mItems.clear();
                // The status row appears for VML4030 or for any camera whose capabilities report a
                // status light. VML4030 reads its statusLed flag; other models compare
                // idleLedEnable with Boolean.TRUE, so a null value shows the switch off.
                if((mCapabilities != null && mCapabilities.hasStatusLight()) || mCamera.getModelId().equals("VML4030")) {
                    mItemSwitchStatusLed = new EntryItemSwitch(getResourceString(R.string.bbc_settings_camera_led_label_status_led), null);
                    mItemSwitchStatusLed.setSwitchOn(mCamera.getModelId().equals("VML4030")?mCamera.getPropertiesData().isStatusLedEnabled():mCamera.getPropertiesData().getIdleLedEnable() == Boolean.TRUE);
                    mItems.add(mItemSwitchStatusLed);
                }

                if(mCamera.getModelId().equals("VML4030")) {
                    mItemSwitchBootLed = new EntryItemSwitch(getResourceString(R.string.bbc_settings_camera_led_label_boot_led), null);
                    mItemSwitchBootLed.setSwitchOn(mCamera.getPropertiesData().isBootLedEnabled());
                    mItems.add(mItemSwitchBootLed);
                }

                // A null charge-notification value means the camera does not report this setting,
                // so the row is skipped; otherwise the non-null value sets the switch.
                if (mCamera.getPropertiesData().getChargeNotificationLedEnabled() != null)
                {
                    mItemSwitchFullyCharged = new EntryItemSwitch(getResourceString(R.string.system_settings_camera_status_label_batt_fully_charged), null);
                    mItemSwitchFullyCharged.setSwitchOn(mCamera.getPropertiesData().getChargeNotificationLedEnabled());
                    mItems.add(mItemSwitchFullyCharged);
                }
                if (mCamera.getModelId().contentEquals("ABC1000"))
                {
                    mSwitchBatteryStatusLED = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_low_batt_indicator), null);
                    mSwitchBatteryStatusLED.setSwitchOn(mCamera.getPropertiesData().isLowBatteryLedEnabled());
                    mItems.add(mSwitchBatteryStatusLED);
                }

                // The master switch is built only when there are at least two rows and the model
                // is not ABC1000. It is computed before it is inserted, so it reflects only the
                // other rows. Example: status on, boot off, charged off gives a master switch that
                // is on. It goes at index 0, followed by a separator at index 1.
                if (mItems.size() > 1 && !mCamera.getModelId().contentEquals("ABC1000"))
                {
                    mItemSwitchLed = new EntryItemSwitch(getResourceString(R.string.bbc_settings_camera_led_label_led_on_off), null);
                    mItemSwitchLed.setSwitchOn(Stream.of(mItems).select(EntryItemSwitch.class).anyMatch(EntryItemSwitch::isSwitchOn));
                    mItems.add(0, mItemSwitchLed);
                    mItems.add(1, new SeparatorItem());
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Switch button click handler.
     *
     * @param switchCompound the switching button the processing occurred on
     */
    @Override
    public void onSwitchClick(EntryItemSwitch switchCompound)
    {
        // Rows are matched by equals against the fields set in refresh; a null field never
        // matches. Each branch sends only the one key that row controls.
        if (switchCompound.equals(mItemSwitchBootLed))
        {
            try
            {
                JSONObject cameraSettingsObject = new JSONObject();
                cameraSettingsObject.put("bootLed", mItemSwitchBootLed.isSwitchOn());
                sendNewCameraSettings(cameraSettingsObject);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if (switchCompound.equals(mItemSwitchFullyCharged))
        {
            try
            {
                JSONObject cameraSettingsObject = new JSONObject();
                cameraSettingsObject.put("chargeNotificationLedEnable", mItemSwitchFullyCharged.isSwitchOn());
                sendNewCameraSettings(cameraSettingsObject);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if (switchCompound.equals(mSwitchBatteryStatusLED))
        {
            try
            {
                JSONObject cameraSettingsObject = new JSONObject();
                cameraSettingsObject.put("lowBatteryLedEnable", mSwitchBatteryStatusLED.isSwitchOn());
                sendNewCameraSettings(cameraSettingsObject);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if (switchCompound.equals(mItemSwitchStatusLed))
        {
            try
            {
                JSONObject cameraSettingsObject = new JSONObject();
                // The key depends on the model in the same way refresh chooses which flag to read:
                // statusLed for VML4030, idleLedEnable for the rest.
                if(mCamera.getModelId().equals("VML4030"))
                    cameraSettingsObject.put("statusLed", mItemSwitchStatusLed.isSwitchOn());
                else
                    cameraSettingsObject.put("idleLedEnable", mItemSwitchStatusLed.isSwitchOn());
                // On ABC1000, turning the status LED on while the low-battery switch is off also
                // sends lowBatteryLedEnable true in the same request. refresh builds that switch
                // for every ABC1000, so it is set here.
                if (mCamera.getModelId().contentEquals("ABC1000") && mItemSwitchStatusLed.isSwitchOn()
                        && !mSwitchBatteryStatusLED.isSwitchOn())
                {
                    try
                    {
                        cameraSettingsObject.put("lowBatteryLedEnable", true);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                sendNewCameraSettings(cameraSettingsObject);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            } }
        else if (switchCompound.equals(mItemSwitchLed))
        {
            // The master switch writes its own state to the key of every row currently shown.
            sendNewCameraSettings(getAllSettingsJsonObject(mItemSwitchLed.isSwitchOn()));
        }
        // The rebuild reads stored properties, which only the response handler updates, so rows
        // show the camera's current values until that response is parsed.
        refresh();
    }

    /**
     * Send request to camera to modify camera LED settings.
     *
     * @param settingsObject the settings path and values
     */
    private void sendNewCameraSettings(JSONObject settingsObject)
    {
        // The wait dialog is stopped by the object, array and failure callbacks; onHttpFinished
        // only logs.
        AppSingleton.getInstance().startWaitDialog(getActivity());
        HttpApi.getInstance().setCamera(settingsObject, mCamera, new IAsyncSSEResponseProcessor()
        {
            @Override
            public void onHttpFinished(boolean success, int resultCode, String response)
            {
                Log.d(TAG, "onHttpFinished: " + success + "; " + response);
            }

            @Override
            public void parseJsonResponseObject(JSONObject jsonObjectResponse)
            {
                Log.d(TAG, "parseJsonResponseObject: " + jsonObjectResponse.toString());
                // Only keys present in "properties" are copied; absent keys keep their stored
                // values. If a getBoolean call throws, the remaining keys and the refresh are
                // skipped, but the wait dialog is still stopped below.
                if (jsonObjectResponse.has("properties"))
                {
                    try
                    {
                        JSONObject propertiesObject = jsonObjectResponse.getJSONObject("properties");
                        boolean boolValue;
                        if (propertiesObject.has("chargeNotificationLedEnable"))
                        {
                            boolValue = propertiesObject.getBoolean("chargeNotificationLedEnable");
                            mCamera.getPropertiesData().setChargeNotificationLedEnabled(boolValue);
                        }
                        if (propertiesObject.has("idleLedEnable"))
                        {
                            boolValue = propertiesObject.getBoolean("idleLedEnable");
                            mCamera.getPropertiesData().setIdleLedEnable(boolValue);
                        }
                        if (propertiesObject.has("statusLed"))
                        {
                            boolValue = propertiesObject.getBoolean("statusLed");
                            mCamera.getPropertiesData().setStatusLedEnabled(boolValue);
                        }
                        if (propertiesObject.has("bootLed"))
                        {
                            boolValue = propertiesObject.getBoolean("bootLed");
                            mCamera.getPropertiesData().setBootLedEnabled(boolValue);
                        }
                        if (propertiesObject.has("lowBatteryLedEnable"))
                        {
                            boolValue = propertiesObject.getBoolean("lowBatteryLedEnable");
                            mCamera.getPropertiesData().setLowBatteryLedEnable(boolValue);
                        }
                        refresh();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                AppSingleton.getInstance().stopWaitDialog();
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonResponse)
            {
                Log.d(TAG, "parseJsonResponseArray: " + jsonResponse.toString());
                AppSingleton.getInstance().stopWaitDialog();
            }

            @Override
            public void onHttpSSEFailed(boolean success, int resultCode, String response, String errorMessage)
            {
                Log.d(TAG, "onHttpSSEFailed: " + response);
                AppSingleton.getInstance().stopWaitDialog();
            }
        });
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        // A plain list layout with no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_default_listview, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view)
    {
        View headerView = view.findViewById(R.id.settings_bar);
        if (headerView == null)
        {
            return;
        }
        // The camera is looked up here independently of onCreateView, so the header does not
        // depend on mCamera already being set.
        mCamera = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));

        // Titles are the back label, then the camera title or, with no camera, the generic LED
        // title. ABC1000 is then overridden to the generic title, although getTitle would give it
        // the status-light label.
        String[] titles = new String[]{getBackString(), mCamera != null ? getTitle(mCamera) : getResourceString(R.string.bbc_settings_camera_led_title_camera_led), null};
        if(mCamera != null &&mCamera.getModelId().contentEquals("ABC1000"))
        {
            titles = new String[]{getBackString(), getResourceString(R.string.bbc_settings_camera_led_title_camera_led), null};
        }
        bar.setup(headerView, titles, null, this);
    }

    @Override
    public void onTextCmdClick(String cmd)
    {
        // Only the back command is handled; other commands are ignored.
        if (cmd.equals(getBackString()))
        {
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Reports a screen view under this name each time the view is created.
        AppSingleton.getInstance().sendViewGA("DeviceSettings_LedSettings");

        mCamera = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_ID"));

        // go back if no LED to change
        if (mCamera == null || mCamera.getPermissions() == null || !mCamera.getPermissions().canChangeLED())
        {
            onBack();
            return rootView;
        }
        // set mCapabilities field
        mCapabilities = mCamera.getDeviceCapabilities();

        mItems = new ArrayList<Item>();
        final ListView listView = rootView.findViewById(R.id.settings_listview);
        // The adapter reports switch toggles to this fragment through onSwitchClick; refresh then
        // fills the shared list.
        mAdapter = new EntryAdapter(getContext(), mItems);
        mAdapter.setOnSwitchClickedListener(this);
        listView.setAdapter(mAdapter);

        refresh();
        return rootView;
    }

    /**
     * Row taps do nothing; all changes arrive through onSwitchClick.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    /**
     * Generate a camera settings JSONObject with the supplied switch state.
     * Used when the top ON/OFF switch is used.
     */
    private JSONObject getAllSettingsJsonObject(boolean switchState)
    {
        // Only rows present in mItems contribute keys. The master switch and separator match no
        // branch, and the low-battery row is never present when a master switch exists. Example:
        // VML4030 with status, boot and charged rows and state true gives
        // {"statusLed":true,"bootLed":true,"chargeNotificationLedEnable":true}.
        JSONObject cameraSettingsObject = new JSONObject();
        try
        {
            for (Item item : mItems)
            {
                if (item.equals(mItemSwitchBootLed))
                    cameraSettingsObject.put("bootLed", switchState);
                else if (item.equals(mItemSwitchFullyCharged))
                    cameraSettingsObject.put("chargeNotificationLedEnable", switchState);
                else if (item.equals(mItemSwitchStatusLed)) {
                    if(mCamera.getModelId().equals("VML4030"))
                        cameraSettingsObject.put("statusLed", switchState);
                    else
                        cameraSettingsObject.put("idleLedEnable", switchState);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return cameraSettingsObject;
    }

    public static String getTitle(CameraInfo _camera)
    {
        // ABC1000 is titled as a status light; every other model uses the generic camera LED
        // title.
        if(_camera.getModelId().equals("ABC1000"))
            return getResourceString(R.string.camera_settings_label_status_light);
        else
            return getResourceString(R.string.bbc_settings_camera_led_title_camera_led);
    }
    public static String getSubtitle(CameraInfo _camera)
    {
        DeviceCapabilities _capabilities = _camera.getDeviceCapabilities();
        // Checked in order: ON if the status LED is on (VML4030 statusLed, or a status-light
        // camera with idleLedEnable TRUE). Otherwise ABC1000 shows the low-battery label or OFF.
        // Other models show ON if charge notification is TRUE or a VML4030 boot LED is on, else
        // OFF. Example: an ABC1000 with the status light off and low battery on shows the
        // low-battery label.
        if((_camera.getModelId().equals("VML4030") && _camera.getPropertiesData().isStatusLedEnabled())
         ||(_capabilities != null && _capabilities.hasStatusLight() && _camera.getPropertiesData().getIdleLedEnable() == Boolean.TRUE))
            return getResourceString(R.string.status_label_on).toUpperCase();
        else if (_camera.getModelId().contentEquals("ABC1000"))
        {
            // if lowbattery Indicator is on
            if (_camera.getPropertiesData().isLowBatteryLedEnabled())
            {
                return getResourceString(R.string.camera_settings_label_low_batt_indicator);
            }
            else
            {
                return getResourceString(R.string.status_label_off).toUpperCase();
            }
        }
        else if (_camera.getPropertiesData().getChargeNotificationLedEnabled() == Boolean.TRUE
                 || (_camera.getModelId().equals("VML4030") && _camera.getPropertiesData().isBootLedEnabled()))
            return getResourceString(R.string.status_label_on).toUpperCase();
        else
         return getResourceString(R.string.status_label_off).toUpperCase();
    }

    public static boolean shouldShow(CameraInfo _camera)
    {
        DeviceCapabilities _capabilities = _camera.getDeviceCapabilities();
        // True exactly when refresh would build at least one row: a reported charge-notification
        // value, an ABC1000 or VML4030 model, or a status-light capability.
        return (_camera.getPropertiesData().getChargeNotificationLedEnabled() != null
                || _camera.getModelId().equals("ABC1000")
                || _camera.getModelId().equals("VML4030")
                || (_capabilities != null && _capabilities.hasStatusLight()));
    }
}
