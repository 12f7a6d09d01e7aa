// Stand-in for the YouTube Android Player API's YouTubePlayer: the calls the program makes on a
// player. There is no YouTube service here, so the stand-in's player only keeps what it was told.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle {
        DEFAULT, MINIMAL, CHROMELESS
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void loadVideo(String videoId);

    void setShowFullscreenButton(boolean show);

    void setPlayerStyle(PlayerStyle style);

    void release();
}
