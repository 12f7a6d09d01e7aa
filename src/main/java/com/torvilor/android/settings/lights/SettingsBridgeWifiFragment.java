/*
 * Shows a bridge's current Wi-Fi network as a one-row list and lets the user start the setup flow
 * that moves the bridge to another network. The bridge is looked up from the
 * "com.torvilor.android.BRIDGE" argument in both onCreateView and onResume, and the screen
 * schedules its own finish when no bridge matches. The result of a network change reaches the
 * screen in two ways: through onActivityResult, or through a result flag in the "Phoenix" shared
 * preferences that onResume reads and clears. Between onStart and onStop the fragment listens for
 * server-sent notifications and redraws the row whenever one concerns this bridge.
 */
package com.torvilor.android.settings.lights;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

public class SettingsBridgeWifiFragment extends CommonFlowBaseFragment
        implements AdapterView.OnItemClickListener, INotificationListener {

    private ArloTextView mTextViewStatus;
    private View mButtonChange;

    private ListView mListView;
    private EntryAdapter mAdapter;
    /**
     * Backing list shared with mAdapter; refresh clears and refills it in place, so the adapter
     * keeps working on the same list instance.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private BridgeInfo mBridgeInfo; // Can be null when the bridge is not found.
    private static final String TAG_LOG = SettingsBridgeWifiFragment.class.getName();
    /**
     * The single row of the list; refresh replaces it with a new instance each time it runs.
     */
    private EntryItem mWiFiInfo;
    /**
     * Request code passed to startActivityForResult for the network change flow and matched again
     * in onActivityResult.
     */
    int REQUEST_CODE_CHANGE_WIFI_NETWORK = 123;

    @Override
    public SetupScreen getSetupScreen() {
        // Layout-only screen: only the layout resource is supplied, with an empty field array.
        return new SetupScreen(null, null, null, null, R.layout.settings_bridge_wifi, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View root) {
        View titlebar = root.findViewById(R.id.settings_bar_bridge);
        if (titlebar == null) {
            return;
        }
        // Index 0 is the back text that onTextCmdClick matches to go back, index 1 is the title,
        // and index 2 is left empty.
        String[] titles = new String[3];
        titles[0] = getBackString();
        titles[1] = getString(R.string.system_settings_device_settings_label_wifi);
        titles[2] = null;
        bar.setup(titlebar, titles, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mListView = (ListView)view.findViewById(R.id.settings_bridge_listview);
        mListView.setOnItemClickListener(this);
        // The adapter is created here but attached to the list only in refresh.
        mAdapter = new EntryAdapter(getContext(), mItems);

        mButtonChange = view.findViewById(R.id.settings_bridge_button_change);
        mButtonChange.setOnClickListener(v -> {
            // The setup flow is launched only once DeviceSupport is initialized; a wait dialog
            // covers the load, and a load failure is reported instead of launching the flow.
            DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
                @Override
                public void onLoadStarted() {
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                }
                @Override
                public void onLoadFinished() {
                    AppSingleton.getInstance().stopWaitDialog();
                }
                @Override
                public void onLoadFailed(String errorMessage) {
                    VuezoneModel.reportUIError(null, errorMessage);
                }
                @Override
                public void run() {
                    // The outcome returns through onActivityResult under
                    // REQUEST_CODE_CHANGE_WIFI_NETWORK.
                    Intent intent = SetupActivity.fastForward(SetupActivity.BRIDGE_NETWORK_CHANGE, getActivity(), null);
                    startActivityForResult(intent, REQUEST_CODE_CHANGE_WIFI_NETWORK);
                }
            });
        });
        mBridgeInfo = DeviceUtils.getInstance().getBridge(getArguments().getString("com.torvilor.android.BRIDGE"));
        // Without a bridge the status text is never set up, but the stored result is still cleared
        // and the view is still returned while the finish is pending.
        if (mBridgeInfo == null) {
            Log.e(TAG_LOG, "Bridge not found!");
            delayedFinish();
        } else {
            mTextViewStatus = (ArloTextView)view.findViewById(R.id.settings_bridge_status_textview);
            mTextViewStatus.setText(getString(R.string.status_firmware_update_in_progress));
            // The firmware-update notice is visible only while the bridge reports an update in
            // progress.
            mTextViewStatus.setVisibility(mBridgeInfo.isDeviceUpdating() ? View.VISIBLE : View.GONE);
        }
        // Clear any earlier Wi-Fi change result, it is processed in onResume
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("com.torvilor.android.SETUP_WIFI_CHANGE_RESULT");
        editor.apply();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bridge is fetched again on every resume so the row reflects the current device
        // object; the early return keeps refresh from dereferencing a null bridge.
        mBridgeInfo = DeviceUtils.getInstance().getBridge(getArguments().getString("com.torvilor.android.BRIDGE"));
        if (mBridgeInfo == null) {
            Log.e(TAG_LOG, "Bridge not found!");
            delayedFinish();
            return;
        }
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        // A missing key reads as 0, so only a stored value of 1 leads to the confirmation, and
        // removing the key afterwards makes each stored result show the dialog once.
        Integer result = sharedPreferences.getInt("com.torvilor.android.SETUP_WIFI_CHANGE_RESULT", 0);
        // A successful Wi-Fi change was stored: confirm it and reset the SSID until the bridge reports again
        if (result == 1) {
            new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM).show(null, getString(R.string.bridge_setup_dialog_text_bridge_connected));
            // With the SSID cleared, refresh shows the "getting status" subtitle instead of the
            // old network name.
            mBridgeInfo.setSSID(null);
            // Clean the shared preferences after its processed.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("com.torvilor.android.SETUP_WIFI_CHANGE_RESULT");
            editor.apply();
        }
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the Wi-Fi network change flow
        if (requestCode == REQUEST_CODE_CHANGE_WIFI_NETWORK) {
            // All three checks must pass: an OK result, a non-null Intent, and a SUCCESS extra
            // that is true (it defaults to false). Any other outcome shows nothing.
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("com.torvilor.android.SUCCESS", false)) {
                Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
                alert.setPositiveButtonText(getString(R.string.activity_ok_got_it));
                alert.show(null, getString(R.string.bridge_setup_dialog_text_bridge_connected));
            }
        }
    }

    /**
     * Rebuilds the list from mBridgeInfo and needs a non-null bridge; onResume and onNotification
     * both check for null before calling it.
     */
    private void refresh() {
        mItems.clear();

        mWiFiInfo = new EntryItem(getString(R.string.cwc_name), null);
        mWiFiInfo.setEnabled(true);
        // A null SSID gives a pending-status subtitle with no text; otherwise the SSID becomes the
        // row text and the subtitle is cleared.
        if (mBridgeInfo.getSSID() == null) {
            mWiFiInfo.setSubtitle(getString(R.string.status_label_getting_status));
            mWiFiInfo.setText(null);
        } else {
            mWiFiInfo.setSubtitle(null);
            mWiFiInfo.setText(mBridgeInfo.getSSID());
        }
        mItems.add(mWiFiInfo);

        // Setting the adapter again makes the list redraw from the refilled mItems.
        mListView.setAdapter(mAdapter);
        // getActivity returns null once the fragment is detached, so the keyboard helper is
        // skipped in that case.
        if (getActivity() != null) {
            KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        //do nothing
    }

    @Override
    public void onTextCmdClick(String text) {
        // Only the back text is handled; other header commands are ignored.
        if (text.equals(getBackString())) {
            onBack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so notifications arrive only while the fragment is
        // started.
        SseUtils.addSSEListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SseUtils.removeSSEListener(this);
    }

    @Override
    public void onNotification(IBSNotification ibsNotification) {
        // Ignores notifications that carry no gateway device, arrive after detach, or arrive when
        // the bridge was not found.
        if (getActivity() == null || ibsNotification.getGatewayDevice() == null || mBridgeInfo == null) {
            return;
        }
        // Only a notification whose gateway device id matches this bridge's id causes a redraw.
        // The refresh is posted to the UI thread because it touches views.
        if (ibsNotification.getGatewayDevice().getDeviceId().equals(mBridgeInfo.getDeviceId())) {
            getActivity().runOnUiThread(() -> refresh());
        }
    }
}
