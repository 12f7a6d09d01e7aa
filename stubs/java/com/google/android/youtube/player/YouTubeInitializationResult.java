// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why initialization ended.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    DEVELOPER_KEY_INVALID
}
