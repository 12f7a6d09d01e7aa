/*
 * Lets the user pick Celsius or Fahrenheit for one camera's temperature display. onCreate resolves
 * the camera from the intent's camera-ID extra. onCreateView builds a section header plus two
 * check rows preselected from camera.isCelsius(). Row taps and check taps both go through
 * refreshSelection, which flips the rows at once, sends the chosen unit over HttpApi behind a wait
 * dialog, and on failure restores the rows from the camera's current unit.
 */
package com.torvilor.android.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;

public class SensorTemperatureDisplayUnitFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener, ICheckClickedListener {

    private EntryAdapter mAdapter;

    private EntryItemCheck mCheckCelsius;
    private EntryItemCheck mCheckFahrenheit;
    private CameraInfo camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // camera is set only when the intent carries a camera ID; onCreateView reads
        // camera.isCelsius(), so this screen expects that extra.
        if (getActivity().getIntent().getStringExtra("com.torvilor.android.CAMERA_ID") != null) {
            camera = DeviceUtils.getInstance().getDeviceByUniqueId(getActivity().getIntent().getStringExtra("com.torvilor.android.CAMERA_ID"), CameraInfo.class);

            if (camera == null) {
                finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = (ListView) v.findViewById(R.id.listview_fragment_sensor_display_unit);

        ArrayList<Item> itemList = new ArrayList<>();

        itemList.add(new SectionItem(getResourceString(R.string.sensor_settings_label_display_temperature)));

        mCheckCelsius = new EntryItemCheck(getResourceString(R.string.sensor_settings_label_display_unit_celcius), null);
        // Both rows are derived from one flag as complements, so exactly one starts selected.
        mCheckCelsius.setSelected(camera.isCelsius());
        mCheckCelsius.setClickable(true);
        itemList.add(mCheckCelsius);
        mCheckFahrenheit = new EntryItemCheck(getResourceString(R.string.sensor_settings_label_display_unit_fahrenheit), null);
        mCheckFahrenheit.setSelected(!camera.isCelsius());
        mCheckFahrenheit.setClickable(true);
        itemList.add(mCheckFahrenheit);

        mAdapter = new EntryAdapter(this.getActivity(), itemList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // Row clicks and check clicks both end in refreshSelection with an update request, so
        // either gesture sends the new unit.
        mAdapter.setOnCheckClickedListener(this);
        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.fragment_sensor_temperature_display_unit, null, new SetupField[0]);
    }

    @Override
    public void onTextCmdClick(String tag) {
        // Only the tag equal to the back label is handled; the header is set up with this fragment
        // as its listener.
        if (getBackString().equals(tag)) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void setupHeader(View view) {
        View top = view.findViewById(R.id.bar_fragment_sensor_display_unit);

        if (top == null) {
            return;
        }

        // Slot 0 holds the back label and slot 1 the title; slot 2 is left null.
        String[] headerLabels = new String[3];
        headerLabels[0] = getBackString();
        headerLabels[1] = getResourceString(R.string.sensor_settings_title_temperature_display_unit);

        bar.setup(top, headerLabels, null, this);
    }

    /**
     * Keeps the two rows mutually exclusive: the given row is selected, the other is cleared, and
     * the adapter redraws. With requestUpdate true the choice is also sent to the camera. The
     * failure path calls back with false, so restoring the old selection does not send another
     * request.
     */
    private void refreshSelection(EntryItemCheck item, boolean requestUpdate) {
        item.setSelected(true);
        if (item == mCheckCelsius) {
            mCheckFahrenheit.setSelected(false);
        } else {
            mCheckCelsius.setSelected(false);
        }
        mAdapter.notifyDataSetChanged();

        if (requestUpdate) {
            AppSingleton.getInstance().startWaitDialog(getActivity());

            // The boolean is true exactly when the Celsius row was chosen. The rows already show
            // the new choice before the reply arrives; only a failure changes them back.
            HttpApi.getInstance().setTempUnit((item == mCheckCelsius), camera, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean responseOk, int httpStatusCode, String httpData) {

                    AppSingleton.getInstance().stopWaitDialog();

                    if (!responseOk) {
                        // A detached fragment has no activity to post to and its rows are no
                        // longer shown, so the revert is dropped.
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }

                        // Request failed: restore the selection from the camera's current unit
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Reverts to the camera's stored unit; it runs on the UI
                                    // thread because it updates the adapter.
                                    refreshSelection(camera.isCelsius() ? mCheckCelsius : mCheckFahrenheit, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onCheckClick(EntryItemCheck item) {
        refreshSelection(item, true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Item item = mAdapter.getItem(i);
        // Section headers are not check items, so tapping them does nothing; tapping the row that
        // is already selected still sends a request.
        if (item.isCheck()) {
            EntryItemCheck checkItem = (EntryItemCheck) item;
            refreshSelection(checkItem, true);
        }
    }
}
