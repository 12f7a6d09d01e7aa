/*
 * Shows and controls a camera's night-light auto-off timer as a single switch row whose label
 * counts down the minutes left. The camera is looked up from a device id passed in the intent, and
 * refresh() rebuilds the row from the camera's properties on create, on resume, after each server
 * reply and when the countdown ends. Toggling the switch sends an absolute off time, or 0 to
 * disable auto-off, through HttpApi. Tapping the row opens NightLightTimerSettingsSlider to choose
 * the minutes. A CountDownTimer ticking each second keeps the label current and is cancelled on
 * pause.
 */
package com.torvilor.android.babycam;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.ThreeActionBarActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.IActionClick;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class NightLightTimerSettings extends ThreeActionBarActivity implements IActionClick, ISwitchClicked, OnSettingEditClickListener {

    private static final String TAG = NightLightTimerSettings.class.getSimpleName();

    private CameraInfo mCameraInfo;
    private DeviceCapabilities mCapabilities;
    /**
     * At most one countdown runs at a time; refresh() and onPause() cancel the previous one before
     * anything else happens.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * True when the camera reports a nonzero night-light sleep time; it gates the edit click, the
     * row colours and the countdown.
     */
    private boolean isAutoOffEnabled = false;
    /**
     * Minutes shown in the row label: 5 unless refresh() finds remaining time or a capability
     * default.
     */
    private int mTimerMinutes = 5;

    private ListView mListView;
    private EntryAdapter mAdapter;
    /**
     * The only switch row; a nonnull value also means the list has already been built.
     */
    private EntryItemSwitch mItem;
    private ArrayList<Item> mItems;

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra holds a device id string, under the same key onSettingEditClicked uses for the
        // slider; without it the activity closes at once.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.torvilor.android.CAMERA_INFO")) {
            mCameraInfo = DeviceUtils.getInstance().getCamera(getIntent().getExtras().getString("com.torvilor.android.CAMERA_INFO"));
            mCapabilities = mCameraInfo.getDeviceCapabilities();

            // The adapter holds this same list, so refresh() can fill it and then notify the
            // adapter.
            mItems = new ArrayList<>();
            mListView = (ListView) findViewById(R.id.settings_list);
            mAdapter = new EntryAdapter(this, mItems);
            mListView.setAdapter(mAdapter);

            refresh();
        } else {
            Log.e(TAG, "Trying to start activity with no CameraInfo provided");
            finish();
        }
    }

    @Override
    public String[] getActionBarTexts() {
        // The slots hold the left, title and right action texts; onTextCmdClick matches the
        // clicked text against the close string.
        return new String[]{null
                , getString(R.string.bbc_nightlight_player_timer_title)
                , getString(R.string.activity_close)};
    }

    private void refresh() {
        isAutoOffEnabled = mCameraInfo.getPropertiesData().getNightLightSleepTime() != 0;

        // Reset on each call so that an old value is not kept when neither source below applies.
        mTimerMinutes = 5;
        if (mCameraInfo.getPropertiesData().timeLeftBeforeNightLightSleep() > 0) {
            // Remaining milliseconds are truncated to whole minutes and one is added, so 90,000 ms
            // gives 1 + 1 = 2 minutes.
            mTimerMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(mCameraInfo.getPropertiesData().timeLeftBeforeNightLightSleep()) + 1;
        } else if (mCapabilities != null && mCapabilities.getNightLight() != null && mCapabilities.getNightLight().getTimerRange() != null) {
            // The capability range is in seconds, so a default of 600 gives 10 minutes.
            mTimerMinutes = (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getNightLight().getTimerRange().getDefault());
        }

        // Build the rows and register the listeners only once; later calls reuse mItem and only
        // update its state.
        if (mItem == null) {
            mItems.clear();

            mItems.add(new SeparatorItem());

            mItem = new EntryItemSwitch(getString(R.string.bbc_player_timer_label_auto_off), null);
            mItem.setCustomLayoutResource(R.layout.list_item_sound_player_timer);
            mItem.setCustomTextFontSize(getResources().getDimensionPixelSize(R.dimen.settings_text_size_small));
            mItem.setEditable(true);
            mItems.add(mItem);
            mItems.add(new DescriptionItem(getString(R.string.bbc_nightlight_player_timer_label_auto_turn_light_off)));

            mAdapter.setOnSwitchClickedListener(this);
            mAdapter.setOnEditClickListener(this);
        }

        // While auto-off is off, grey colours and a disabled edit action show the row as inactive.
        mItem.setSwitchOn(isAutoOffEnabled);
        mItem.setTitleTextColorId(isAutoOffEnabled ? R.color.arlo_black : R.color.arlo_gray);
        mItem.setText(getString(R.string.mode_siren_duration_label_minutes, mTimerMinutes));
        mItem.setTextColorId(isAutoOffEnabled ? R.color.arlo_green : R.color.arlo_gray);
        mItem.setEditDisabled(!isAutoOffEnabled);

        mAdapter.notifyDataSetChanged();

        // Cancel any earlier countdown before possibly starting a new one, so repeated refreshes
        // never leave two timers updating the label.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        if (isAutoOffEnabled) {
            // Counts down the camera's remaining time, ticking every 1000 ms.
            mCountDownTimer = new CountDownTimer(mCameraInfo.getPropertiesData().timeLeftBeforeNightLightSleep(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) + 1;
                    // The adapter is touched only when the displayed minute changes, not on every
                    // tick.
                    if (minutes != mTimerMinutes) {
                        mTimerMinutes = minutes;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mItem.setText(getString(R.string.mode_siren_duration_label_minutes, mTimerMinutes));
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    // Clear the sleep time locally so that the following refresh sees auto-off as
                    // disabled and starts no new timer.
                    mCameraInfo.getPropertiesData().setNightLightSleepTime(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            };
            mCountDownTimer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // refresh() in onResume builds the timer again, so stopping it here loses no state.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public void onTextCmdClick(String s) {
        if (s.equalsIgnoreCase(getString(R.string.activity_close))) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSwitchClick(EntryItemSwitch item) {
        if (item.equals(mItem)) {
            // The wait dialog stays up until the request's reply arrives.
            AppSingleton.getInstance().startWaitDialog(NightLightTimerSettings.this);

            // With the switch reading on and 5 minutes set, this gives now + 300,000 ms as an
            // absolute epoch time; off sends 0.
            final long timeout = item.isSwitchOn() ? System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(mTimerMinutes) : 0;
            HttpApi.getInstance().setNightLight(mCameraInfo, null, null, 0, timeout, -1,
                    new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int httpCode, String response) {
                            // Both outcomes trigger a refresh. On failure the wait dialog is
                            // dismissed and the switch is put back to the camera's state.
                            if (success) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppSingleton.getInstance().stopWaitDialog();
                                        refresh();
                                    }
                                });
                            } else {
                                Log.d(TAG, "Setting NightLight Timer failed: " + response);
                                AppSingleton.getInstance().stopWaitDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public void onSettingEditClicked(EntryItem item) {
        // Taps are ignored while auto-off is off, which matches the disabled edit state set in
        // refresh().
        if (item.equals(mItem) && isAutoOffEnabled) {
            Intent intent = new Intent(NightLightTimerSettings.this, NightLightTimerSettingsSlider.class);
            // Passes the device id under the key that the slider's onCreate reads.
            intent.putExtra("com.torvilor.android.CAMERA_INFO", mCameraInfo.getDeviceId());
            startActivity(intent);
        }
    }

    @Override
    public int getLayoutResource() {
        // The slider screen uses this same layout, which provides the settings_list view.
        return R.layout.sound_player_timer_settings;
    }
}
