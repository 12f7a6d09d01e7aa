/*
 * Lets the user pick a sleep timer length in minutes with a slider and saves it to the base
 * station's sound player. onCreate looks up the base station from the intent extra and registers
 * the seek bar listener. refresh builds the slider once from the capability timer range and sets
 * its value from the controller on every call, including from onResume. Save sends now plus the
 * chosen minutes through HttpApi.setAudioPlaybackConfig, and a response with properties updates
 * the controller and returns to the previous screen.
 */
package com.torvilor.android.soundplayer;

import android.os.Bundle;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundPlayerTimerSettingsSliderActivity extends ThreeActionBarActivity implements ISeekBarChangedListener, IActionClick {

    private static final String TAG = SoundPlayerTimerSettingsSliderActivity.class.getSimpleName();

    private BaseStation mBaseStation;
    private DeviceCapabilities mCapabilities;
    private SoundPlayerController mSoundController;
    private ArrayList<Item> mItems;
    private ListView mListView;
    private EntryAdapter mAdapter;

    /**
     * Created on the first refresh; later calls reuse it and only reset its value.
     */
    private EntryItemSeekBar mTimerSlider;

    @Override
    protected void onResume(){
        super.onResume();

        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.torvilor.android.BASESTATION")){
            // Looks up the base station by the device id that the switch screen puts in the extra.
            mBaseStation = DeviceUtils.getInstance().getBaseStation(getIntent().getExtras().getString("com.torvilor.android.BASESTATION"));

            mCapabilities = mBaseStation.getDeviceCapabilities();
            mSoundController = mBaseStation.getSoundPlayerController();

            if(mSoundController == null){
                Log.e(TAG, "SoundPlayerController is null");
                finish();
                return;
            }

            mItems = new ArrayList<>();

            mListView = findViewById(R.id.settings_list);
            mAdapter = new EntryAdapter(this, mItems);
            mAdapter.setOnSeekBarChangedListener(this);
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
        // The back and save labels double as the commands matched in onTextCmdClick.
        return new String[]{
                getString(R.string.activity_back),
                getString(R.string.bbc_player_timer_title),
                getString(R.string.activity_save)
        };
    }

    private void refresh(){
        if (mTimerSlider == null) {
            mItems.clear();
            mItems.add(new SeparatorItem());

            int min;
            int max;
            int step;

            // The capability range is in seconds and the slider works in minutes, so 300 to 10800
            // seconds with step 60 becomes 5 to 180 minutes in steps of 1.
            if(mCapabilities != null && mCapabilities.getAudioPlayback() != null && mCapabilities.getAudioPlayback().getTimerRange() != null){
                min =  (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getAudioPlayback().getTimerRange().getMin());
                max = (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getAudioPlayback().getTimerRange().getMax());
                step = (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getAudioPlayback().getTimerRange().getStep());
            } else {
                // Used when the station reports no timer range.
                min = 5;
                max = 180;
                step = 1;
            }

            mTimerSlider = new EntryItemSeekBar(getString(R.string.system_settings_babycam_subtitle_sound_player_timer_turn_off_after),
                    null, 1, min, max, step);
            // Shows each slider value with the same minutes label as the switch screen.
            mTimerSlider.setStringifier(new EntryItemSeekBar.ValueStringifier() {
                @Override
                public String stringify(int value) {
                    return getString(R.string.mode_siren_duration_label_minutes, value);
                }
            });

            mItems.add(mTimerSlider);
        }

        int minutes = 5;
        // A running timer preselects its remaining minutes rounded up, 125000 ms giving 3;
        // otherwise the capability default, then 5.
        if (mSoundController.getSleepTime() != 0 && mSoundController.timeLeftBeforeSleep() > 0) {
            minutes = (int) TimeUnit.MILLISECONDS.toMinutes(mSoundController.timeLeftBeforeSleep()) + 1;
        } else if (mCapabilities != null && mCapabilities.getAudioPlayback() != null && mCapabilities.getAudioPlayback().getTimerRange() != null) {
            minutes = (int) TimeUnit.SECONDS.toMinutes(mCapabilities.getAudioPlayback().getTimerRange().getDefault());
        }

        // Raises the value to at least the slider minimum, so 3 minutes left with a 5 minute
        // minimum shows 5.
        mTimerSlider.setValue(Math.max(minutes, mTimerSlider.getMinimum()));

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTextCmdClick(String text) {
        if(text.equalsIgnoreCase(getString(R.string.activity_back))){
            super.onBackPressed();
        } else if(text.equalsIgnoreCase(getString(R.string.activity_save))){
            // The wait dialog is closed by the array callback, the failure callback and a parsed
            // properties response.
            AppSingleton.getInstance().startWaitDialog(this);

            // Sends an absolute time: 30 minutes on the slider becomes the current epoch
            // milliseconds plus 1800000.
            long millis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(mTimerSlider.getValue());

            HttpApi.getInstance().setAudioPlaybackConfig(mBaseStation, null, null, millis, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject obj) {
                    if(obj.has("properties")){
                        try {
                            JSONObject props = obj.getJSONObject("properties");
                            // The shared controller is updated before going back, so the switch
                            // screen's onResume refresh reads the new sleep time.
                            mBaseStation.getSoundPlayerController().parseJsonResponseObject(props);

                            AppSingleton.getInstance().stopWaitDialog();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The qualified super call reaches the activity's back
                                    // handling from inside the anonymous Runnable.
                                    SoundPlayerTimerSettingsSliderActivity.super.onBackPressed();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void parseJsonResponseArray(JSONArray array) {
                    AppSingleton.getInstance().stopWaitDialog();
                }
                @Override
                public void onHttpSSEFailed(boolean success, int errorCode, String response, String transId) {
                    // On failure the screen stays open and the slider keeps the chosen value.
                    Log.d(TAG, "Setting Sound Player Timer failed: " + response);
                    AppSingleton.getInstance().stopWaitDialog();
                }
                @Override
                public void onHttpFinished(boolean success, int httpStatus, String response) {
                    // An unsuccessful HTTP completion goes through the same failure handling as an
                    // SSE failure.
                    if(!success){
                        onHttpSSEFailed(false, httpStatus, response, null);
                    }
                }
            });
        }
    }

    @Override
    public void onSeekBarChanged(EntryItemSeekBar seekBar) {

    }
}
