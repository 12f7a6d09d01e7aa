/*
 * Shows one switch row that turns the base station's sound player sleep timer on or off and shows
 * the minutes left. onCreate looks up the base station from the intent extra, and refresh builds
 * the row and styles it from the SoundPlayerController. refresh runs again from onResume, from the
 * countdown's finish and from the HTTP callbacks. While the timer is on, a CountDownTimer updates
 * the minutes label each time the rounded-up minute changes, and onPause cancels it. Toggling the
 * switch sends a new absolute sleep time, or 0, through HttpApi.setAudioPlaybackConfig, and
 * tapping the enabled row opens the slider screen.
 */
package com.torvilor.android.soundplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the action bar text commands and the adapter's switch and edit callbacks; refresh
 * registers this activity as the adapter's listener for the last two.
 */
public class SoundPlayerTimerSettingsActivity extends ThreeActionBarActivity implements IActionClick, ISwitchClicked, OnSettingEditClickListener {

    private static final String TAG = SoundPlayerTimerSettingsActivity.class.getSimpleName();

    private BaseStation mBaseStation;
    private DeviceCapabilities mCapabilities;
    private SoundPlayerController mSoundController;
    private ArrayList<Item> mItems;
    private ListView mListView;
    private EntryAdapter mAdapter;

    /**
     * Set at the start of every refresh from whether the controller reports a non-zero sleep time;
     * onSettingEditClicked reads it to decide whether the slider may open.
     */
    private boolean isAutoOffEnabled = false;
    /**
     * Minutes shown in the row label; onTick compares against it so the list redraws only when the
     * shown minute changes.
     */
    private int mTimerMinutes = 30;
    /**
     * Stays null until the first refresh, and that null is what tells refresh the list still has
     * to be built.
     */
    private EntryItemSwitch mAutoOffItem;
    /**
     * At most one countdown exists; refresh and onPause cancel the previous one before replacing
     * or leaving it.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    protected void onResume(){
        super.onResume();

        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra holds the device id used to look up the base station; without it there is
        // nothing to configure and the screen closes.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.torvilor.android.BASESTATION")){
            mBaseStation = DeviceUtils.getInstance().getBaseStation(getIntent().getExtras().getString("com.torvilor.android.BASESTATION"));
            mCapabilities = mBaseStation.getDeviceCapabilities();
            mSoundController = mBaseStation.getSoundPlayerController();

            // Without a sound player controller the timer can be neither shown nor set, so the
            // activity ends before the list is built.
            if(mSoundController == null){
                Log.e(TAG, "SoundPlayerController is null");
                finish();
                return;
            }

            mItems = new ArrayList<>();

            mListView = findViewById(R.id.settings_list);
            mAdapter = new EntryAdapter(this, mItems);
            mListView.setAdapter(mAdapter);

            refresh();
        } else {
            Log.e(TAG, "Trying to start activity with no BaseStation provided");
            finish();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.sound_player_timer_settings;
    }

    @Override
    public String[] getActionBarTexts() {
        return new String[]{
                null,
                getString(R.string.bbc_player_timer_title),
                getString(R.string.activity_close)
        };
    }

    private void refresh(){
        // A sleep time of 0 is the off state; any other value counts as on.
        isAutoOffEnabled = mSoundController.getSleepTime() != 0;
        mTimerMinutes = 5;
        if (mSoundController.timeLeftBeforeSleep() > 0) {
            // Rounds the remaining time up to whole minutes: 125000 ms truncates to 2, plus 1
            // gives 3.
            mTimerMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(mSoundController.timeLeftBeforeSleep()) + 1;
        } else if (mCapabilities != null && mCapabilities.getAudioPlayback() != null && mCapabilities.getAudioPlayback().getTimerRange() != null) {
            // The range default is in seconds, so a default of 1800 shows as 30 minutes; with no
            // range the label stays at 5.
            mTimerMinutes = (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getAudioPlayback().getTimerRange().getDefault());
        }

        // Builds the list and registers the listeners only once. Later calls from onResume or the
        // timer just restyle mAutoOffItem.
        if (mAutoOffItem == null) {
            mItems.clear();

            mItems.add(new SeparatorItem());

            mAutoOffItem = new EntryItemSwitch(getString(R.string.bbc_player_timer_label_auto_off), null);
            mAutoOffItem.setCustomLayoutResource(R.layout.list_item_sound_player_timer);
            mAutoOffItem.setCustomTextFontSize(getResources().getDimensionPixelSize(R.dimen.settings_text_size_small));
            mAutoOffItem.setEditable(true);
            mItems.add(mAutoOffItem);

            mAdapter.setOnSwitchClickedListener(this);
            mAdapter.setOnEditClickListener(this);
        }

        // In the off state the title and minutes turn grey and editing is disabled.
        mAutoOffItem.setSwitchOn(isAutoOffEnabled);
        mAutoOffItem.setTitleTextColorId(isAutoOffEnabled ? R.color.arlo_black : R.color.arlo_gray);
        mAutoOffItem.setText(getString(R.string.mode_siren_duration_label_minutes, mTimerMinutes));
        mAutoOffItem.setTextColorId(isAutoOffEnabled ? R.color.arlo_green : R.color.arlo_gray);
        mAutoOffItem.setEditDisabled(!isAutoOffEnabled);

        mAdapter.notifyDataSetChanged();

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        // Keep the remaining minutes label up to date while the sleep timer runs
        if (isAutoOffEnabled) {
            // Counts down the controller's remaining time in one-second ticks; a remaining time of
            // 0 or less makes CountDownTimer call onFinish at once.
            mCountDownTimer = new CountDownTimer(mSoundController.timeLeftBeforeSleep(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Same round-up as in refresh, so 59000 ms left shows 1 minute.
                    int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) + 1;
                    if(minutes != mTimerMinutes){
                        mTimerMinutes = minutes;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAutoOffItem.setText(getString(R.string.mode_siren_duration_label_minutes, mTimerMinutes));
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    // Clears the sleep time locally when the countdown ends, so the following
                    // refresh sees 0 and shows the off style.
                    mSoundController.setSleepTime(0);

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

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // Commands arrive as the visible label text, so they are matched against the localized
        // close string.
        if(text.equalsIgnoreCase(getString(R.string.activity_close))){
            super.onBackPressed();
        }
    }

    @Override
    public void onSwitchClick(EntryItemSwitch switchItem) {
        // Only the auto-off row is handled; the wait dialog stays up until one of the HTTP
        // callbacks closes it.
        if(switchItem.equals(mAutoOffItem)){
            AppSingleton.getInstance().startWaitDialog(this);

            int minutes = 5;
            long millis = 0;

            // Duration for switching on: the remaining time truncated to minutes, else the
            // capability default converted from seconds, else 5.
            if (mSoundController.timeLeftBeforeSleep() > 0) {
                minutes = (int) TimeUnit.MILLISECONDS.toMinutes(mSoundController.timeLeftBeforeSleep());
            } else if (mCapabilities != null && mCapabilities.getAudioPlayback() != null && mCapabilities.getAudioPlayback().getTimerRange() != null) {
                minutes = (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getAudioPlayback().getTimerRange().getDefault());
            }

            // The config takes an absolute time, so switching on with 5 minutes sends now plus
            // 300000 ms; switching off sends 0.
            if (switchItem.isSwitchOn()) {
                millis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
            }

            HttpApi.getInstance().setAudioPlaybackConfig(mBaseStation, null, null, millis, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject obj) {
                    if(obj.has("properties")){
                        try {
                            JSONObject props = obj.getJSONObject("properties");
                            // Updates the shared controller from the returned properties, so
                            // refresh rebuilds the row from the station's reported state rather
                            // than from the switch.
                            mBaseStation.getSoundPlayerController().parseJsonResponseObject(props);
                            AppSingleton.getInstance().stopWaitDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void parseJsonResponseArray(JSONArray array) {
                    // An array response only closes the wait dialog; the row is not refreshed.
                    AppSingleton.getInstance().stopWaitDialog();
                }
                @Override
                public void onHttpSSEFailed(boolean success, int errorCode, String response, String transId) {
                    Log.d(TAG, "Setting Sound Player Timer failed: " + response);
                    AppSingleton.getInstance().stopWaitDialog();
                    // The switch is put back to the camera's state.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
                @Override
                public void onHttpFinished(boolean success, int httpStatus, String response) {
                    // An unsuccessful HTTP completion goes through the SSE failure path, which
                    // closes the dialog and restores the row.
                    if(!success){
                        onHttpSSEFailed(false, httpStatus, response, null);
                    }
                }
            });
         }
    }

    @Override
    public void onSettingEditClicked(EntryItem item) {
        if(item.equals(mAutoOffItem)){
            // The slider screen opens only while auto-off is on, and it gets the same device id
            // extra so it finds the same base station.
            if (isAutoOffEnabled) {
                Intent intent = new Intent(this, SoundPlayerTimerSettingsSliderActivity.class);
                intent.putExtra("com.torvilor.android.BASESTATION", mBaseStation.getDeviceId());

                startActivity(intent);
            }
        }
    }
}
