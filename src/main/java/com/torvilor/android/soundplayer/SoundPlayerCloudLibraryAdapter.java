/*
 * Renders one row per CloudSound in the list handed in by the activity: a play or pause icon,
 * title, m:ss duration, size in MB, and a download or check icon. Which row looks active comes
 * from mPlayingTrackId and isPlaying, and whether a sound is already in the playlist comes from
 * the SoundPlayerController. The setters only store these values, so the owner must call
 * notifyDataSetChanged for rows to redraw. Play and download taps are forwarded by track id to the
 * OnCloudLibrarySoundActionListener.
 */
package com.torvilor.android.soundplayer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The cloud Library adapter.
 */
public class SoundPlayerCloudLibraryAdapter extends ArrayAdapter<CloudSound> {

    /**
     * Must be set before the first getView, which calls it without a null check.
     */
    private SoundPlayerController mController;

    private OnCloudLibrarySoundActionListener mActionListener;

    /**
     * Null means no track is highlighted.
     */
    private String mPlayingTrackId = null;
    /**
     * Only affects the row whose id equals mPlayingTrackId; every other row shows the play icon.
     */
    private boolean isPlaying = false;

    public SoundPlayerCloudLibraryAdapter(Context context, int resource, List<CloudSound> items) {
        super(context, resource, items);
    }

    public void setActionListener(OnCloudLibrarySoundActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    public void setSoundPlayerController(SoundPlayerController controller) {
        this.mController = controller;
    }

    /**
     * Set the currently playing track id.
     */
    public void setPlayingTrackId(String trackId) {
        this.mPlayingTrackId = trackId;
    }

    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled rows are reused as they are; each bind below resets every widget and both click
        // listeners, so a reused view does not keep the previous sound's state.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.sound_player_cloud_library_item, null);
        }


        ImageView playPause = (ImageView)view.findViewById(R.id.cloud_library_item_play_pause);
        ArloTextView titleText = (ArloTextView)view.findViewById(R.id.cloud_library_item_title);
        ArloTextView durationText = (ArloTextView)view.findViewById(R.id.cloud_library_item_duration);
        ArloTextView sizeText = (ArloTextView)view.findViewById(R.id.cloud_library_item_size);
        ImageView download = (ImageView)view.findViewById(R.id.cloud_library_item_download);

        final CloudSound sound = getItem(position);

        if (sound != null) {
            // A track that is loaded but paused or finished keeps the green title while showing
            // the play icon.
            boolean isCurrentTrack = mPlayingTrackId != null && sound.getId().equals(mPlayingTrackId);
            playPause.setImageResource(isCurrentTrack && isPlaying ? R.drawable.ic_bbc_playlist_pause : R.drawable.ic_bbc_playlist_play);

            titleText.setText(sound.getTitle());
            titleText.setTextColor(ContextCompat.getColor(getContext(), isCurrentTrack ? R.color.arlo_green : R.color.arlo_black));

            durationText.setText(formatTime(sound.getDuration()));

            // Example: 3145728 bytes gives 3.0 MB; Locale.US keeps a dot as the decimal separator.
            double sizeInMb = (double)sound.getSize() / (double)(1024 * 1024);
            sizeText.setText(String.format(Locale.US, "%.1f", sizeInMb) + " MB");

            // Sounds already in the base station playlist show a gray check instead of the green
            // download icon.
            if (mController.hasTrackId(sound.getId())) {
                download.setImageResource(R.drawable.giant_check);
                download.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray));
            }
            else {
                download.setImageResource(R.drawable.ic_action_download);
                download.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_green));
            }

            playPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActionListener != null) {
                        mActionListener.onCloudLibrarySoundPlayClicked(sound.getId());
                    }
                }
            });

            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at tap time, so tapping a sound that is already in the
                    // playlist never triggers a download.
                    if (mActionListener != null && !mController.hasTrackId(sound.getId())) {
                        mActionListener.onCloudLibrarySoundDownloadClicked(sound.getId());
                    }
                }
            });
        }

        return view;
    }

    /**
     * Formats a duration.
     *
     * @param duration
     *            A duration in seconds.
     * @return The formatted duration string.
     */
    private String formatTime(long duration) {
        // Minutes are not capped at 59: 125 seconds gives 2:05, and 3725 seconds gives 62:05.
        return String.format("%d:%02d",
                TimeUnit.SECONDS.toMinutes(duration),
                duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration)));
    }

    /**
     * Implemented by the screen that owns the list; both calls pass the CloudSound id.
     */
    public interface OnCloudLibrarySoundActionListener {
        void onCloudLibrarySoundPlayClicked(String trackId);
        void onCloudLibrarySoundDownloadClicked(String trackId);
    }
}
