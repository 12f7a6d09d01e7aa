/*
 * Lists the three filters of the cloud sound library, each tied to a string resource id that
 * getString turns into display text through a Context.
 */
package com.torvilor.android.soundplayer;

import android.content.Context;

import com.torvilor.android.R;

/**
 * Filters available for the cloud sound library
 */
public enum CloudLibraryCategory {
    music(R.string.bbc_player_playlist_add_sound_from_cloud_filter_button_label_music),
    popular(R.string.bbc_player_playlist_add_sound_from_cloud_filter_button_label_popular),
    ambience(R.string.bbc_player_playlist_add_sound_from_cloud_filter_button_label_ambiance);

    private int mStringResource;

    CloudLibraryCategory(int stringResource) {
        this.mStringResource = stringResource;
    }

    /**
     * Looks up the stored id on every call instead of caching the text.
     */
    public String getString(Context c) {
        return c.getString(mStringResource);
    }

}
