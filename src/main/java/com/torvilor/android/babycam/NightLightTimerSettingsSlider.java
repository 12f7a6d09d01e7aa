/*
 * Lets the user pick how many minutes the camera's night light stays on before it turns off, using
 * a single seek bar row. The camera comes from a device id in the intent. refresh() builds the
 * slider once, with a range taken from the camera's capabilities, and then sets its value from the
 * remaining time or from the default. Save sends the chosen duration as an absolute off time
 * through HttpApi and closes the screen when the request succeeds; Back closes it without sending
 * anything.
 */
package com.torvilor.android.babycam;

import android.os.Bundle;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemSeekBar;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.ThreeActionBarActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.IActionClick;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class NightLightTimerSettingsSlider extends ThreeActionBarActivity implements ISeekBarChangedListener, IActionClick {

    private static final String TAG = NightLightTimerSettingsSlider.class.getSimpleName();

    private CameraInfo mCameraInfo;
    private DeviceCapabilities mCapabilities;
    private ListView mListView;
    /**
     * Built once in refresh(); a nonnull value means the list already exists.
     */
    private EntryItemSeekBar mTimerSlider;
    private EntryAdapter mAdapter;
    private ArrayList<Item> mItems;

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the device id string put by NightLightTimerSettings; without it the activity
        // closes at once.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.torvilor.android.CAMERA_INFO")) {
            mCameraInfo = DeviceUtils.getInstance().getCamera(getIntent().getExtras().getString("com.torvilor.android.CAMERA_INFO"));
            mCapabilities = mCameraInfo.getDeviceCapabilities();

            mItems = new ArrayList<>();
            mListView = (ListView) findViewById(R.id.settings_list);
            mAdapter = new EntryAdapter(this, mItems);
            mAdapter.setOnSeekBarChangedListener(this);
            mListView.setAdapter(mAdapter);

            refresh();
        } else {
            Log.e(TAG, "Trying to start activity with no CameraInfo provided");
            finish();
        }
    }

    @Override
    public String[] getActionBarTexts() {
        // The left, title and right texts; onTextCmdClick dispatches on the back and save strings.
        return new String[] { getString(R.string.activity_back)
                , getString(R.string.bbc_nightlight_player_timer_title)
                , getString(R.string.activity_save) };
    }

    private void refresh() {

        if (mTimerSlider == null) {
            mItems.clear();

            mItems.add(new SeparatorItem());

            // Fallback range in minutes, used when the camera reports no timer range.
            int min = 5;
            int max = 180;

            if (mCapabilities != null && mCapabilities.getNightLight() != null && mCapabilities.getNightLight().getTimerRange() != null) {
                // Range values are seconds truncated to whole minutes: 300 to 10,800 seconds gives
                // 5 to 180, and 90 seconds would give 1.
                min = (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getNightLight().getTimerRange().getMin());
                max = (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getNightLight().getTimerRange().getMax());
            }
            // The slider steps by 1 between min and max, and the stringifier shows each value as a
            // minutes label.
            mTimerSlider = new EntryItemSeekBar(getString(R.string.bbc_nightlight_player_timer_label_turn_off_light_after), null, 1, min, max);
            mTimerSlider.setStringifier(new EntryItemSeekBar.ValueStringifier() {
                @Override
                public String stringify(int value) {
                    return getString(R.string.mode_siren_duration_label_minutes, value);
                }
            });
            mItems.add(mTimerSlider);
        }

        int minutes = 5;

        // Same derivation as the switch screen: remaining ms truncated to whole minutes plus one,
        // else the capability default converted from seconds to minutes, else 5.
        if (mCameraInfo.getPropertiesData().timeLeftBeforeNightLightSleep() > 0) {
            minutes = (int) TimeUnit.MILLISECONDS.toMinutes(mCameraInfo.getPropertiesData().timeLeftBeforeNightLightSleep()) + 1;
        } else if (mCapabilities != null && mCapabilities.getNightLight() != null && mCapabilities.getNightLight().getTimerRange() != null) {
            minutes = (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getNightLight().getTimerRange().getDefault());
        }
        // Only the lower bound is enforced: with 2.5 minutes left the value is 3, which is raised
        // to a minimum of 5.
        mTimerSlider.setValue(Math.max(minutes, mTimerSlider.getMinimum()));

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSeekBarChanged(EntryItemSeekBar item) {

    }

    @Override
    public void onTextCmdClick(String s) {
        if (s.equalsIgnoreCase(getString(R.string.activity_back))) {
            super.onBackPressed();
        } else if (s.equalsIgnoreCase(getString(R.string.activity_save))) {
            AppSingleton.getInstance().startWaitDialog(this);

            // Absolute epoch time, so a slider value of 30 gives now + 1,800,000 ms.
            final long timeout = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(mTimerSlider.getValue());
            HttpApi.getInstance().setNightLight(mCameraInfo, null, null, 0, timeout, -1,
                    new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int httpCode, String response) {
                            if (success) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppSingleton.getInstance().stopWaitDialog();
                                        // Closes this screen; when it was opened from
                                        // NightLightTimerSettings, that screen's onResume runs
                                        // refresh() again.
                                        NightLightTimerSettingsSlider.super.finish();
                                    }
                                });
                            } else {
                                // On failure the screen stays open with the chosen value, so the
                                // user can save again or go back.
                                Log.d(TAG, "Setting NightLight Timer failed: " + response);
                                AppSingleton.getInstance().stopWaitDialog();
                            }
                        }
                    });
        }
    }

    @Override
    public int getLayoutResource() {
        // Shares the switch screen's layout for its settings_list view.
        return R.layout.sound_player_timer_settings;
    }
}
