/*
 * Shows one row per chime melody, with the chime's name, the melody title, an arrow for picking
 * another melody and a volume slider. Each bind looks up the chime by ID in the device list. Rows
 * with no matching chime show only the title and get no listeners. Tapping the title or the arrow
 * asks the listener to show the melody list, and releasing the slider reports the new volume; both
 * calls are keyed by chime ID and track ID.
 */
package com.torvilor.android.settings.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.doorbell.SettingsMelodySettingsFragment;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

/**
 * Adapter serves for chime melodies and their volume settings purposes
 */

public class MelodySettingsAdapter extends RecyclerView.Adapter<MelodySettingsAdapter.MelodyViewHolder> {

    /**
     * Melodies are read by position, one row each. The chime behind each melody is found at bind
     * time and is not stored here.
     */
    private List<DoorbellInfo.ChimeMelody> mChimeList;
    private SettingsMelodySettingsFragment.MelodySettingsListener mListener;
    /**
     * Overwritten on every bind that finds a chime, so it holds the capabilities of the last bound
     * chime. It is only read for logging within that same bind.
     */
    private DeviceCapabilities mCapabilities;
    /**
     * The tag comes from the view holder's simple class name, MelodyViewHolder.
     */
    private static final String TAG = MelodyViewHolder.class.getSimpleName();
    private Context mContext;

    public MelodySettingsAdapter(Context context, List<DoorbellInfo.ChimeMelody> mChimeList, SettingsMelodySettingsFragment.MelodySettingsListener listener) {
        this.mContext = context;
        this.mChimeList = mChimeList;
        this.mListener = listener;
    }

    @Override
    public MelodyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.melody_settings_item, parent, false);
        return new MelodyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MelodyViewHolder holder, int position) {
        DoorbellInfo.ChimeMelody melody = mChimeList.get(position);

        // find the melody's chime by its device ID and verify existence
        ChimeInfo chime = DeviceUtils.getInstance().getDeviceByDeviceId(melody.getChimeID(), ChimeInfo.class);
        // If the device list has no chime with this ID, binding stops here. The row's texts and
        // listeners from any earlier bind are cleared first.
        if (chime==null){
            holder.mChimeNameTV.setText("");
            holder.mMelodyNameTV.setText(melody.getTitle());
            holder.mMelodyNameTV.setOnClickListener(null);
            holder.mShowMelodyIV.setOnClickListener(null);
            holder.mVolumeSB.setTag(null);
            holder.mVolumeSB.setOnSeekBarChangeListener(null);
            return;
        }

        // One listener serves both the title and the arrow, so both open the same melody list for
        // this chime and track.
        final View.OnClickListener showMelodyListener = (v) -> {
            // pass chime.deviceID and trackID
            mListener.onShowMelodyList(melody.getChimeID(), melody.getTrackID());
        };

        mCapabilities = chime.getDeviceCapabilities();
        holder.mChimeNameTV.setText(chime.getDeviceName());
        holder.mMelodyNameTV.setText(melody.getTitle());

        holder.mMelodyNameTV.setOnClickListener(showMelodyListener);
        holder.mShowMelodyIV.setOnClickListener(showMelodyListener);

        // The chime object is stored on the slider as its tag. The missing-chime branch above sets
        // the tag to null, so a recycled row does not keep an old chime.
        holder.mVolumeSB.setTag(chime);
        // Only releasing the slider reports a change, so a drag sends one update with the final
        // position rather than one update per step.
        holder.mVolumeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // pass chime.deviceID and trackID
                mListener.onChimeVolumeChanged(melody.getChimeID(), melody.getTrackID(), seekBar.getProgress());
            }
        });
        // The min and max labels reuse the low and high strings of the LED blinking frequency
        // setting, shown in upper case. The numeric volume text is hidden.
        holder.mChimeMinVolumeTV.setText(R.string.system_settings_notifications_label_led_blinking_frequency_low);
        holder.mChimeMinVolumeTV.setAllCaps(true);
        holder.mChimeMaxVolumeTV.setText(R.string.system_settings_notifications_label_led_blinking_frequency_high);
        holder.mChimeMaxVolumeTV.setAllCaps(true);
        holder.mChimeVolumeTV.setVisibility(View.GONE);

        // Setting the progress after attaching the listener reports nothing back.
        // onProgressChanged is empty, and onStopTrackingTouch fires only on touch. The stored
        // volume goes in as is; the capability range is only logged below.
        holder.mVolumeSB.setProgress(melody.getVolume());
        // Logs only when the chime reports a melody volume range and logging is enabled.
        if (mCapabilities!=null && mCapabilities.getMelodyVolume()!=null && FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "Get melody volume. Min: " + mCapabilities.getMelodyVolume().getMin() + "Max: " + mCapabilities.getMelodyVolume().getMax());
        }
    }

    @Override
    public int getItemCount() {
        return mChimeList.size();
    }


    /**
     * Holds the row's views; the adapter's bind method sets all of their content and listeners.
     */
    public static class MelodyViewHolder extends RecyclerView.ViewHolder {

        private ArloTextView mChimeNameTV;
        private ArloTextView mMelodyNameTV;
        private ArloTextView mChimeVolumeTV;
        private SeekBar mVolumeSB;
        private ArloTextView mChimeMinVolumeTV;
        private ArloTextView mChimeMaxVolumeTV;
        private ImageView mShowMelodyIV;

        public MelodyViewHolder(View itemView) {
            super(itemView);
            mChimeNameTV = (ArloTextView) itemView.findViewById(R.id.chime_name_tv);
            mMelodyNameTV = (ArloTextView) itemView.findViewById(R.id.chime_melody_name_tv);

            mChimeVolumeTV = (ArloTextView) itemView.findViewById(R.id.speaker_volume_level_textview);
            mVolumeSB = (SeekBar) itemView.findViewById(R.id.settings_chime_volume_seekbar);
            mChimeMinVolumeTV = (ArloTextView) itemView.findViewById(R.id.volume_min_textview);
            mChimeMaxVolumeTV = (ArloTextView) itemView.findViewById(R.id.volume_max_textview);
            mShowMelodyIV = (ImageView) itemView.findViewById(R.id.list_item_image_next);
        }

    }
}
