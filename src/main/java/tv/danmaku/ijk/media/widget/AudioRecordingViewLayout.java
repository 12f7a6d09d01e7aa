/*
 * Shows an audio recording as a centered wave seek bar with a play/pause button below it, tied to
 * one IjkPlayerSession at a time. The constructor builds and places both views, then refresh sets
 * the seek bar state from the playback state. Binding registers this layout for state and
 * buffering callbacks and passes null as the video view. Each state change updates the button icon
 * and the keep-screen-on flag. resize fits the view to a third of the screen height when
 * minimized, or to 16:9 otherwise, and moves the play button between the seek bar and the bottom
 * edge.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Point;
import android.support.percent.PercentFrameLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.stream.base.BasePlayerSession;

import tv.danmaku.ijk.media.player.IjkPlayerSession;

/**
 * RecordingViewLayout for audio recordings
 */
public class AudioRecordingViewLayout extends RecordingViewLayout {

    /** Aspect ration of the maximized recording view */
    private static final float ASPECT_RATIO = 16.0f / 9.0f;

    /**
     * Constructs an audio recording view.
     * @param context Context
     * @param recordingItem Recording item
     * @param token token passed to RecordingViewLayout
     */
    public AudioRecordingViewLayout(Context context, DayRecordingItem recordingItem, String token) {
        super(context, recordingItem, token);
        // The seek bar must exist before refresh runs, because this class's refresh reads it.
        seekBar = new AudioPlayerSeekBar(mContext);
        seekBar.setActionListener(this);
        // The duration is stored in seconds and the seek bar takes milliseconds, so 90 s becomes
        // 90000.
        seekBar.setTotalTime(recordingItem.getMediaDurationSecond() * 1000L);
        FrameLayout.LayoutParams layoutParams = new PercentFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        seekBar.setLayoutParams(layoutParams);
        addView(seekBar);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        btnPlay.setLayoutParams(layoutParams);
        addView(btnPlay);
        setRecordingItem(recordingItem);
        refresh();
    }

    @Override
    public void bindPlayerSession(BasePlayerSession playerSession) {
        // A different session is detached first so it stops calling back into this layout. Binding
        // the same session again skips that step.
        if (mPlayerSession != null && !mPlayerSession.equals(playerSession)) {
            unbindPlayerSession();
        }
        // Any other session type is rejected after the unbind above, which leaves the layout with
        // no session.
        if (!(playerSession instanceof IjkPlayerSession)) {
            Log.e("RecordingViewLayout", "non-IjkPlayerSession instances are not supported in bindPlayerSession");
            return;
        }
        mPlayerSession = (IjkPlayerSession) playerSession;
        mPlayerSession.addListener(this);
        mPlayerSession.addBufferingListener(this);
        // No video surface is bound, since only audio is played.
        mPlayerSession.bindVideoView(null);
        refresh();
    }

    @Override
    public void unbindPlayerSession() {
        if (mPlayerSession != null) {
            mPlayerSession.bindVideoView(null);
            mPlayerSession.removeListener(this);
            mPlayerSession.removeBufferingListener(this);
            mPlayerSession = null;
        }
        refresh();
    }

    @Override
    protected void onPlayClicked() {
        // Only the icon changes here. The button shows pause while playback is playing or
        // preparing.
        updatePlayPauseButton();
    }

    @Override
    protected void onPauseClicked() {
        updatePlayPauseButton();
    }

    @Override
    public void onSeekTrackingTouchEvent(boolean trackingTouch) {

    }

    private void updatePlayPauseButton() {
        boolean isPlayOrResume = isPlaying() || isPreparing();
        btnPlay.setImageResource(isPlayOrResume ? R.drawable.ic_pause_recording : R.drawable.ic_play_recording);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onPlayerSessionStateChanged(BasePlayerSession session, BasePlayerSession.State state) {
        super.onPlayerSessionStateChanged(session, state);
        updatePlayPauseButton();

        // The screen stays on only while playback is preparing or playing.
        if (!isPreparing() && !isPlaying()) {
            setKeepScreenOn(false);
        } else {
            setKeepScreenOn(true);
        }
    }

    @Override
    protected void pausePlayback() {
        if (controller != null)
            controller.onPauseClicked();
    }

    @Override
    protected void refresh() {
        // Seeking is allowed only while playing or paused. When playback is idle, the time and
        // progress are reset to zero.
        seekBar.setSeekBarEnabled((isPlaying() || isPaused()));
        if (!isPlaying() && !isPreparing() && !isPaused()) {
            seekBar.setCurrentTime(0L);
            seekBar.setProgressPercentage(0);
        }
        updateTimerHandler();
    }

    @Override
    protected void resize(int mode) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        size.x = width;
        size.y = height;
        // A zero stored width or height falls back to the size of the default display.
        if (size.x == 0 || size.y == 0) {
            display.getSize(size);
        }
        // mode 1 is the minimized view
        if (mode == 1) {
            size.y = size.y / 3; // set view as 1/3 of screen size
        } else {
            // Example: 1080 x 1920 gives 1920 * 1.78 > 1080, so the height becomes 1080 / 1.78 =
            // 607. A size of 1920 x 1080 keeps its width of 1920.
            if (size.y * ASPECT_RATIO > size.x) {
                // layout is height-constrained
                size.y = (int) (size.x / ASPECT_RATIO);
            } else {
                // layout is width-constrained
                size.x = (int) (size.y * ASPECT_RATIO);
            }
        }
        /* In minimized mode the play button has no bottom margin; otherwise it is centered
            in the space between the seek bar and the bottom edge of the view */
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) btnPlay.getLayoutParams();
        int playButtonBottomMargin;
        if (mode == 1) {
            playButtonBottomMargin = 0;
        } else {
            // The centered seek bar leaves (height / 2 - seek bar height / 2) of space below it.
            // Half of that, minus half the button height, centers the button in that space. For
            // example, 607, 40 and 48 px give (303 - 20) / 2 - 24 = 117.
            playButtonBottomMargin = (size.y / 2 - seekBar.getMeasuredHeight() / 2) / 2 - btnPlay.getMeasuredHeight() / 2;;
        }
        // The params are reassigned only when the margin changes, which avoids an extra layout
        // request for the button.
        if (layoutParams.bottomMargin != playButtonBottomMargin) {
            layoutParams.bottomMargin = playButtonBottomMargin;
            btnPlay.setLayoutParams(layoutParams);
        }

        // The new size replaces this view's layout params, centered by gravity, and a new layout
        // is requested.
        setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
        requestLayout();
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        cancelHideMediaControls();
        setBarsVisible(true);
        // The bars are shown either way, and becoming inactive also pauses playback through the
        // controller.
        if (!active) {
            controller.onPauseClicked();
        }
    }
}
