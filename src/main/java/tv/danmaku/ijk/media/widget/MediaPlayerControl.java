package tv.danmaku.ijk.media.widget;

/**
 * The playback controls a player screen offers to the views that drive it, such as the
 * timeline. Times are in milliseconds.
 */
public interface MediaPlayerControl {
    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(long millis);

    boolean isPlaying();

    int getBufferPercentage();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();
}
