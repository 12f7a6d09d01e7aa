// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: a support Fragment
// with an empty view where the player would be. Once the fragment has started, initialize answers
// with a player that keeps the video, style and fullscreen-button setting it is given and plays
// nothing; an empty developer key is refused.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Only an empty key is refused here, where the YouTube service itself checks the key, and other
 * failures such as a missing YouTube app never occur; wasRestored is always false and the player
 * plays nothing.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String mDeveloperKey;
    private YouTubePlayer.OnInitializedListener mListener;
    private Player mPlayer;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mDeveloperKey = developerKey;
        mListener = listener;
        if (isAdded() && getView() != null) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        deliver();
    }

    @Override
    public void onDestroyView() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroyView();
    }

    private void deliver() {
        YouTubePlayer.OnInitializedListener listener = mListener;
        if (listener == null) {
            return;
        }
        mListener = null;
        if (TextUtils.isEmpty(mDeveloperKey)) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else {
            mPlayer = new Player();
            listener.onInitializationSuccess(this, mPlayer, false);
        }
    }

    private static class Player implements YouTubePlayer {

        private String mVideoId;
        private boolean mShowFullscreenButton = true;
        private PlayerStyle mStyle = PlayerStyle.DEFAULT;
        private boolean mReleased;

        @Override
        public void loadVideo(String videoId) {
            checkNotReleased();
            mVideoId = videoId;
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            checkNotReleased();
            mShowFullscreenButton = show;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            checkNotReleased();
            mStyle = style;
        }

        @Override
        public void release() {
            mReleased = true;
        }

        private void checkNotReleased() {
            if (mReleased) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }
    }
}
