/*
 * Adapts a list of sounds to the rows of a draggable list view, with a normal mode and an edit
 * mode. In normal mode each row shows play or pause, duration and source, and the list ends with
 * an invisible spacer row. In edit mode each row shows an order handle and a delete checkbox
 * instead. Row ids come from a map from each Sound to its index at load time, so an id stays with
 * its sound while rows move. The setters only store state, and rows show it when they are next
 * drawn.
 */
package com.torvilor.android.soundplayer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.listviewdraggable.DynamicListView;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SoundPlayerPlaylistAdapter extends ArrayAdapter<Sound>
{
    //  =================================================================================================================
    // Constants
    // =================================================================================================================

    private static final int ID_FOOTER = -2;

    //  =================================================================================================================
    // Public Interfaces
    // =================================================================================================================

    public interface OnSoundPlayerPlaylistActionListener
    {
        /**
         * Called with the sound bound to the row whose title was clicked.
         */
        void onSoundTitleClicked(@NonNull Sound sound);

        /**
         * Called with the row's sound when its delete checkbox is clicked; the listener decides
         * what marking means.
         */
        void onSoundMarkedForDelete(@NonNull Sound sound);
    }

    // =================================================================================================================
    // Private Fields
    // =================================================================================================================

    @NonNull
    private List<Sound> mSounds;
    /**
     * Id of the track treated as current; its row gets a green title and, while playing, a pause
     * icon.
     */
    @Nullable
    private String mCurrentTrackId = null;
    private boolean isPlaying = false;
    private boolean isEditMode = false;
    private OnSoundPlayerPlaylistActionListener mActionListener;
    /**
     * Sounds whose checkbox is drawn checked; matched with contains, so Sound equality decides.
     */
    private ArrayList<Sound> mSoundsForDelete = new ArrayList<>();
    private DynamicListView mListView;
    /**
     * Maps each Sound to its index in the list at load time; if two entries are equal, the later
     * index wins.
     */
    private HashMap<Sound, Integer> mIdMap;

    // =================================================================================================================
    // Constructor and Initialization
    // =================================================================================================================

    @SuppressWarnings("ConstantConditions")
    public SoundPlayerPlaylistAdapter(Context context, int resource, @NonNull List<Sound> objects, DynamicListView listView)
    {
        // The superclass gets no items; count, item lookup and ids all come from mSounds through
        // the overrides below.
        super(context, resource);

        mListView = listView;
        mSounds = objects;
        mIdMap = new HashMap<>();

        for (int i = 0; i < objects.size(); ++i)
        {
            mIdMap.put(objects.get(i), i);
        }
    }

    // =================================================================================================================
    // Public API
    // =================================================================================================================

    public void setCurrentTrackId(@Nullable String currentTrackId)
    {
        mCurrentTrackId = currentTrackId;
    }

    public void setPlaying(boolean playing)
    {
        isPlaying = playing;
    }

    public void setOnSoundPlayerPlaylistActionListener(OnSoundPlayerPlaylistActionListener listener)
    {
        mActionListener = listener;
    }

    @Nullable
    @Override
    public Sound getItem(int position)
    {
        // Positions past the end, such as the footer position, yield null rather than throwing.
        return position < mSounds.size() ? mSounds.get(position) : null;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids come from mIdMap, which is keyed by the Sound itself, so they do not change when the
        // same list is reordered.
        return true;
    }

    @Override
    public int getCount()
    {
        // Outside edit mode one extra position holds the footer; with 3 sounds the count is 4 and
        // position 3 is the footer.
        return mSounds.size() + (!isEditMode ? 1 : 0);
    }

    public void setSoundForDelete(ArrayList<Sound> selectedForRemoval)
    {
        // Stores the caller's list itself, so later calls such as setEditMode act on that same
        // list.
        this.mSoundsForDelete = selectedForRemoval;
    }

    @NonNull
    @SuppressWarnings({"ConstantConditions", "OnClick"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;

        //  Add empty view at the end of the list
        if (getItemId(position) == ID_FOOTER)
        {
            // A plain 100dp invisible view that adds empty space after the last sound.
            view = new View(getContext());
            view.setMinimumHeight(PixelUtil.dpToPx(getContext(), 100));
            view.setVisibility(View.INVISIBLE);
        }
        else {
            // A new row is inflated on each call, and convertView is not reused.
            view = LayoutInflater.from(getContext()).inflate(R.layout.sound_player_playlist_item, null);
            // The row whose id matches the list view's mobile item is left unbound and invisible.
            if (mListView.CellIsMobile() && mListView.MobileItemId() == getItemId(position))
            {
                view.setVisibility(View.INVISIBLE);
            }
            else {
                view.setVisibility(View.VISIBLE);

                final ImageView playPauseView = view.findViewById(R.id.playlist_item_play_pause);
                final ArloTextView titleView = view.findViewById(R.id.playlist_item_title);
                final ArloTextView durationView = view.findViewById(R.id.playlist_item_duration);
                final ArloTextView typeView = view.findViewById(R.id.playlist_item_type);
                final ImageView orderView = view.findViewById(R.id.playlist_item_order);
                final ImageView deleteView = view.findViewById(R.id.playlist_item_delete_checkbox);

                final Sound sound = getItem(position);
                if (sound != null) {
                    // A null current id marks no row active.
                    boolean isActive = mCurrentTrackId != null && sound.getId().equals(mCurrentTrackId);

                    playPauseView.setVisibility(!isEditMode ? View.VISIBLE : View.GONE);
                    playPauseView.setImageResource(isActive && isPlaying ? R.drawable.ic_bbc_playlist_pause : R.drawable.ic_bbc_playlist_play);

                    titleView.setText(sound.getTitle());
                    titleView.setTextColor(ContextCompat.getColor(getContext(), isActive ? R.color.arlo_green : R.color.arlo_black));
                    // The anonymous listeners capture this row's sound, so each click reports its
                    // own row.
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mActionListener != null) {
                                mActionListener.onSoundTitleClicked(sound);
                            }
                        }
                    });

                    // setOnClickListener makes the view clickable, so this later call decides
                    // whether title clicks fire; here only in edit mode.
                    titleView.setClickable(isEditMode);

                    durationView.setText(formatTime(sound.getDuration()));
                    orderView.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

                    deleteView.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
                    // Only the checkbox image reflects the delete set; clicks go to the listener,
                    // and this adapter does not change the set.
                    deleteView.setImageResource(mSoundsForDelete.contains(sound) ? R.drawable.ic_check_border_checked : R.drawable.ic_check_border_unchecked);
                    deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mActionListener != null) {
                                mActionListener.onSoundMarkedForDelete(sound);
                            }
                        }
                    });

                    durationView.setVisibility(!isEditMode ? View.VISIBLE : View.GONE);
                    typeView.setText(getContext().getString(sound.isRecording()
                            ? R.string.bbc_player_playlist_sound_source_label_recording
                            : R.string.bbc_player_playlist_sound_source_label_cloud_library));
                    typeView.setVisibility(!isEditMode ? View.VISIBLE : View.GONE);
                }
            }
        }
        return view;
    }

    @Override
    public long getItemId(int position)
    {
        // The last position is the footer only outside edit mode; in edit mode no footer exists.
        if(!isEditMode && position == getCount() -1)
             return ID_FOOTER;

        if (position < 0 || position >= getCount())
            return -1;

        Sound top = getItem(position);
        // Looks the id up by Sound, so a row keeps the id it got at load time, whatever its
        // position now.
        return mIdMap.get(top);
    }

    // =================================================================================================================
    // Helper Methods
    // =================================================================================================================

    private String formatTime(long millis)
    {
        // Treats the value as seconds: 125 gives 2 minutes and 125 - 120 = 5, shown as "2:05";
        // minutes are not capped at 59.
        return String.format("%d:%02d"
                , TimeUnit.SECONDS.toMinutes(millis)
                , millis - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(millis))
        );
    }

    public void setEditMode(boolean editMode )
    {
        this.isEditMode = editMode;
        // Clears the delete set on every mode change, whether entering or leaving edit mode.
        mSoundsForDelete.clear();
    }

    public void setSounds(@NonNull List<Sound> sounds)
    {
        // Keeps the caller's list, not a copy, and rebuilds the id map from it, so ids reset to
        // the new order.
        this.mSounds = sounds;
        mIdMap = new HashMap<>();

        for (int i = 0; i < sounds.size(); ++i)
        {
            mIdMap.put(sounds.get(i), i);
        }
    }
}
