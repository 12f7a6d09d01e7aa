/*
 * Shows a list of melodies as rows with a check mark, a title and, above API 23, a preview button
 * that can turn into a spinner or a pause icon. The owning screen pushes selection, loading and
 * playing state in through the setters, and each setter rebinds every row. Taps on a row or on its
 * preview button go back out through the listener with that row's track ID.
 */
package com.torvilor.android.settings.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.devices.chime.MelodyInfo;
import com.torvilor.android.settings.doorbell.SettingsMelodySelectionFragment;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

/**
 * Adapter to show list of available melodies
 */

public class MelodySelectionAdapter extends RecyclerView.Adapter<MelodySelectionAdapter.MelodySelectionViewHolder> {

    private List<MelodyInfo> mMelodyList;
    private SettingsMelodySelectionFragment.MelodySelectionListener mListener;
    /**
     * Track currently loading or playing, or null when nothing plays; each bind compares it with
     * the row's track ID.
     */
    private String playingTrackId;
    /**
     * Extra selection set from outside. A row is checked when this matches its ID or when its own
     * selected flag is set, so setting it does not uncheck a row whose flag is set.
     */
    private String selectedTrackId;
    private PlayState playState = PlayState.NONE;

    /**
     * Of these states, only LOADING swaps the play button for the spinner.
     */
    public enum PlayState {
        NONE,
        LOADING,
        PLAYING
    }

    public MelodySelectionAdapter(List<MelodyInfo> mMelodyList, SettingsMelodySelectionFragment.MelodySelectionListener listener) {
        this.mMelodyList = mMelodyList;
        this.mListener = listener;
    }

    @Override
    public MelodySelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.melody_selection_item, parent, false);
        return new MelodySelectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MelodySelectionViewHolder holder, int position) {
        // The lambda reads holder.mTrackID when tapped, not now, so it sees the ID assigned below
        // and follows the holder when it is rebound to another row.
        holder.mView.setOnClickListener(v -> mListener.onMelodySelected(holder.mTrackID));
        MelodyInfo melody = mMelodyList.get(position);
        if (melody.isSelected()||(selectedTrackId!=null && selectedTrackId.equals(melody.getTrackID()))) {
            holder.mCheckedIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row.
            holder.mCheckedIcon.setVisibility(View.INVISIBLE);
        }
        holder.mTrackID = melody.getTrackID();
        holder.mTitleTV.setText(melody.getTitle());

        // On API 23 and below there are no preview controls, and no preview click listener is set.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            // Hide Play-Button
            holder.mLoadIcon.setVisibility(View.GONE);
            holder.mPlayIcon.setVisibility(View.GONE);

        } else {

            if (playState == PlayState.LOADING && playingTrackId.equals(melody.getTrackID())) {
                holder.mLoadIcon.setVisibility(View.VISIBLE);
                holder.mPlayIcon.setVisibility(View.GONE);
            } else {
                holder.mLoadIcon.setVisibility(View.GONE);
                holder.mPlayIcon.setVisibility(View.VISIBLE);
            }

            // This is also true while the same track is loading, but the play icon is hidden then.
            // While playing, the matching row shows pause and every other row shows play.
            boolean playing = playingTrackId != null && playingTrackId.equals(melody.getTrackID());
            holder.mPlayIcon.setImageResource(playing ? R.drawable.ic_global_pause_smallgreen : R.drawable.ic_global_play_smallgreen);
            holder.mPlayIcon.setOnClickListener(v -> mListener.onMelodyPreview(holder.mTrackID));
        }
    }

    @Override
    public int getItemCount() {
        return mMelodyList.size();
    }


    public static class MelodySelectionViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private ImageView mCheckedIcon;
        private ImageView mPlayIcon;
        private ProgressBar mLoadIcon;
        private ArloTextView mTitleTV;
        private String mTrackID;

        public MelodySelectionViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mCheckedIcon = (ImageView) mView.findViewById(R.id.checkMarkIV);
            mTitleTV = (ArloTextView) mView.findViewById(R.id.titleTV);
            mPlayIcon = (ImageView) mView.findViewById(R.id.playIV);
            mLoadIcon = (ProgressBar) mView.findViewById(R.id.loadingPB);
        }
    }

    /**
     * The matching row shows the spinner until setPlayingTrackId replaces the state.
     */
    public void setLoadingTrackId(String trackID){
        playState = PlayState.LOADING;
        playingTrackId = trackID;
        notifyDataSetChanged();

    }
/**
 * For example, setPlayingTrackId("a") makes row "a" show pause. setPlayingTrackId(null) sets NONE,
 * so every row shows play again.
 */
public void setPlayingTrackId(String trackID){
        if(trackID == null){
            playState = PlayState.NONE;
        }else {
            playState = PlayState.PLAYING;
        }
        playingTrackId = trackID;
        notifyDataSetChanged();
    }
    public void  setSelectedTrackId( String trackID){
        selectedTrackId = trackID;
        notifyDataSetChanged();
    }

    public String getPlayingTrackId(){
        return playingTrackId;
    }
}
