/*
 * Abstract base for a page that plays one recording inside a RecordingViewPager. It carries a
 * player session, a controller that performs play, pause and seek, the top bar, the seek bar and a
 * play button. Subclasses bind the session and implement refresh, resize and pausePlayback. Every
 * session state change calls refresh. While the session plays, a Handler loop pushes position and
 * percentage to the seek bar about once a second. After play is pressed, a two-second countdown
 * hides the top bar, but only in fullscreen. onLayout watches the parent's size and calls resize
 * when it changes.
 */
package tv.danmaku.ijk.media.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.camera.RecordActionHandler;
import com.torvilor.android.library.OnCloseClickListener;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.RecordActionBar;

import java.util.Collection;

import tv.danmaku.ijk.media.player.IjkPlayerSession;

@SuppressLint("ViewConstructor")
public abstract class RecordingViewLayout extends FrameLayout implements SessionSurfaceView, IjkPlayerSession.OnPlayerSessionChangeListener, PlayerSeekBar.ActionListener, IjkPlayerSession.OnPlayerSessionBufferingChangeListener {

	public static final String TAG = "RecordingViewLayout";
	/**
	 * The message code that the progress loop sends to itself.
	 */
	private static final int SHOW_PROGRESS = 2;
	protected static final int FADE_ANIMATION_DURATION = 400;
	/**
	 * Converted to pixels in the constructor and used as the top bar's height in setRecordingItem.
	 */
	public static final int BAR_HEIGHT_DP = 44;


	protected IjkPlayerSession mPlayerSession;
	protected ImageView btnPlay;
	protected Context mContext;
	protected String id;
	/**
	 * Also serves as the answer to isParentScrollable().
	 */
	protected boolean isActive = false;
	protected boolean isFullscreen = false;
	protected boolean isBarsVisible = true;
	/**
	 * Holds the last parent content size seen by onLayout. Both start at 0, so the first non-empty
	 * layout always triggers resize.
	 */
	protected int width = 0;
	protected int height = 0;

	@Override
	public Bitmap getCurrentImage() {
		return null;
	}

	RecordingTopBar topBar;
	PlayerSeekBar seekBar;

	IjkPlayerController controller;
	RecordingViewPager parentPager;
	boolean isParentScrollable = true;
	int mPreviousOrientation;
	protected int bar_height_px;
	/**
	 * A single two-second countdown. onTick is empty, so only onFinish has an effect.
	 */
	private HideBarTimer mHideBarTimer = new HideBarTimer(2000, 2000);
	/**
	 * Non-null only while the progress loop exists. updateTimerHandler creates it and clears it.
	 */
	private Handler mHandler;

	DayRecordingItem recItem;

	public RecordingViewLayout(Context context, DayRecordingItem recordingItem, String uniqueId) {
		super(context);
		mContext = context;
		recItem = recordingItem;
		this.id = uniqueId;
		mPreviousOrientation = getResources().getConfiguration().orientation;
		bar_height_px = PixelUtil.dpToPx(getContext(), BAR_HEIGHT_DP);
		topBar = new RecordingTopBar(mContext, recordingItem);

		btnPlay = new ImageView(mContext);
		btnPlay.setImageResource(R.drawable.ic_play_recording);
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while the session is preparing counts as playing, so that tap pauses.
				boolean isPlaying = RecordingViewLayout.this.isPlaying() || RecordingViewLayout.this.isPreparing();

				AudioManager am = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));

				IjkPlayerController controller = RecordingViewLayout.this.controller;
				if (controller != null) {
					if (isPlaying) {
						// Audio focus is dropped on pause and requested for music on play. The
						// null listener means focus-change callbacks are never received.
						am.abandonAudioFocus(null);
						controller.onPauseClicked();
						// The controller acts first, then the local UI reacts: the button is
						// hidden and hiding is scheduled, or the bars are shown.
						RecordingViewLayout.this.onPauseClicked();
					} else {
						am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
						controller.onPlayClicked();
						RecordingViewLayout.this.onPlayClicked();
					}

					AppSingleton.getInstance().sendEventGA("Library", "Play" , null);
				} else {
					Log.e(TAG, "No associated IjkPlayerController object.");
				}
			}
		});

	}

	protected boolean isPlaying() {
		return mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PLAYING;
	}

	protected boolean isPreparing() {
		return mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PREPARING;
	}

	protected boolean isPaused() {
		return mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PAUSED;
	}

	protected boolean isBuffering() {
		return mPlayerSession != null && mPlayerSession.isBuffering();
	}


	@Override
	public abstract void bindPlayerSession(BasePlayerSession playerSession);

	@Override
	public abstract void unbindPlayerSession();

	/**
	 * Every state change, including to PLAYING, ends in the subclass's refresh.
	 */
	@Override
	public void onPlayerSessionStateChanged(BasePlayerSession player,
											BasePlayerSession.State state) {
		refresh();
	}

	@Override
	public void onPlayerSessionError(BasePlayerSession player, @NonNull com.torvilor.android.stream.error.Error error) {

	}

	@Override
	public void onSeekToPercent(int progress, PlayerSeekBar seekBar) {
		// progress is the seek bar's 0 to 100 value. No null check is made, so a controller must
		// be set before seeking.
		controller.onSeek(progress);
	}

	@Override
	public void onPlayerSessionBufferingUpdate(IjkPlayerSession playerSession, int percent) {
		// seekBar is not assigned in this class, so it must be set before buffering updates
		// arrive.
		seekBar.setBufferPercentage(percent);
	}

	@Override
	public void onPlayerSessionBufferingUpdate(BasePlayerSession playerSession, boolean updating) {
	}

	public RecordingTopBar getTopBar(){
		return topBar;
	}

	protected abstract void pausePlayback();

	public ImageView getBtnPlay() {
		return btnPlay;
	}

	protected void onPlayClicked() {
		// Hides the play button and starts the countdown to hide the bars.
		btnPlay.setVisibility(GONE);
		scheduleHideMediaControls();
	}

	protected void onPauseClicked() {
		// Shows the bars and cancels the countdown, so they stay visible while paused.
		setBarsVisible(true);
		cancelHideMediaControls();
	}

	protected void setController(IjkPlayerController mController) {
		controller = mController;
	}

	/**
	 * Adds topBar as a full-width strip pinned to the top. A view that already has a parent cannot
	 * be added again, so this should run once per layout.
	 */
	public void setRecordingItem(DayRecordingItem recordingItem){
		recItem = recordingItem;
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				bar_height_px);

		params.gravity = Gravity.TOP;

		topBar.setLayoutParams(params);
		addView(topBar);
	}

	public void onOrientationChanged(int orientation) {
		// resize gets the new orientation before it is stored. onLayout reuses the stored value.
		resize(orientation);
		mPreviousOrientation = orientation;
	}

	protected abstract void resize(int orientation);

	public void setId(String id) {
		this.id = id;
	}

	public String getStringId() {
		return id;
	}

	public void setActive(boolean active) {
		isActive = active;
	}

	protected abstract void refresh();

	protected void release() {
		if (controller != null) {
			// Pausing goes through the controller so that its state matches the page. The pager
			// reference is dropped.
			controller.onPauseClicked();
		}
		parentPager = null;
	}

	protected void setFullscreen(boolean enabled) {
		isFullscreen = enabled;
		// Resizes using the current configuration orientation, then switches the top bar's layout.
		onOrientationChanged(getResources().getConfiguration().orientation);
		topBar.setFullscreen(enabled);
	}

	protected boolean isFullscreen() {
		return isFullscreen;
	}

	protected void setParentPager(RecordingViewPager parentPager) {
		this.parentPager = parentPager;
	}

	protected void setParentScrollable(boolean scrollable) {
		isParentScrollable = scrollable;
		updateParentScrollable();
	}

	private void updateParentScrollable() {
		// The pager is touched only while this page is active, because isParentScrollable()
		// returns isActive. An inactive page calling setParentScrollable(false) leaves paging
		// unchanged.
		if (parentPager != null && isParentScrollable()) {
			parentPager.setPagingEnabled(isParentScrollable);
		}
	}

	protected boolean isParentScrollable() {
		return isActive;
	}

	public IjkPlayerController getController() {
		return controller;
	}

	protected void updateTimerHandler() {
		// When the session is missing or not playing, pending ticks are removed and the handler
		// discarded. When playing with no handler, a new loop starts.
		if (mPlayerSession == null || mPlayerSession.getState() != BasePlayerSession.State.PLAYING) {
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}
			return;
		}
		if (mHandler == null) {
			initializeTimerHandler();
		}
	}

	private void initializeTimerHandler() {
		// The Handler binds to the looper of the thread that creates it, so this must run on a
		// thread with a looper.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int pos;
				switch (msg.what) {
					case SHOW_PROGRESS:

						// In IDLE or FAILED the loop ends without scheduling another tick.
						if (mPlayerSession == null
								|| mPlayerSession.getState() == BasePlayerSession.State.IDLE
								|| mPlayerSession.getState() == BasePlayerSession.State.FAILED) {
							return;
						}

						Message msgNext = obtainMessage(SHOW_PROGRESS);
						pos = mPlayerSession.getCurrentPosition();

						// For example, 30500 ms of 61000 gives 50. A zero duration gives NaN or
						// infinity, which Math.round turns into 0 or Integer.MAX_VALUE.
						int percentage = Math.round(100.0f * pos / mPlayerSession.getDuration());

						seekBar.setProgressPercentage(percentage);
						seekBar.setCurrentTime(pos);

						// Aligns the next tick to the next whole second of position. At 30500 ms
						// the delay is 500 ms, so the time label changes close to each second
						// boundary.
						sendMessageDelayed(msgNext, 1000 - (pos % 1000));
						break;
				}
			}
		};

		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		ViewParent parent = getParent();
		if (parent == null || !(parent instanceof View)) {
			return;
		}
		View parentView = (View) parent;
		// The width excludes the parent's horizontal padding, but the height is the full parent
		// height.
		int newWidth = parentView.getWidth() - (parentView.getPaddingLeft() + parentView.getPaddingRight());
		int newHeight = parentView.getHeight();
		Log.d(TAG, "onLayout() called with " + newWidth + " - " + newHeight);
		// resize runs only when the size actually changes, which avoids repeated resizes on every
		// layout pass.
		if (width == newWidth && height == newHeight) {
			return;
		}

		width = newWidth;
		height = newHeight;
		resize(mPreviousOrientation);
	}

	protected void checkAndScheduleHideMediaControls() {
		if (checkHideMediaControls()) {
			return;
		}
		scheduleHideMediaControls();
	}

	protected boolean checkHideMediaControls() {
		// Returns true when the bars should not auto-hide, meaning the session is neither playing
		// nor preparing.
		return !isPlaying() && !isPreparing();
	}

	protected void scheduleHideMediaControls() {
		synchronized (mHideBarTimer) {
			// Cancelling before starting restarts the full two seconds on each call.
			mHideBarTimer.cancel();
			mHideBarTimer.start();
		}
	}

	protected void cancelHideMediaControls() {
		synchronized (mHideBarTimer) {
			mHideBarTimer.cancel();
		}
	}

	protected void onHideBarTimerFinished() {
		try {
			// Outside fullscreen the bars always stay visible.
			if (isFullscreen) {
				setBarsVisible(false);
			}
		} catch (Exception ex) {
			android.util.Log.e(TAG, "Exception when hiding bars: " + ex.getMessage());
		}
	}

	protected void setBarsVisible(boolean visible) {
		isBarsVisible = visible;
		updateControlsVisibility();

		// Showing the bars in fullscreen during playback schedules another hide, so they disappear
		// again after two seconds.
		if (isBarsVisible && isFullscreen) {
			checkAndScheduleHideMediaControls();
		}
	}

	protected void updateControlsVisibility() {
		// The top bar is visible unless the page is fullscreen with bars hidden.
		boolean visible = !(!isBarsVisible && isFullscreen);

		if (visible) {
			// Fades in over 100 ms, becoming VISIBLE at the start. Fades out over 200 ms, becoming
			// GONE only at the end, so the fade stays visible. setListener replaces any listener
			// from an earlier call.
			topBar.animate().alpha(1).setDuration(100).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					topBar.setVisibility(View.VISIBLE);
				}
			});
		} else {
			topBar.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					topBar.setVisibility(View.GONE);
				}
			});
		}
	}

	public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener){
		// Delegates to the top bar, which calls the listener when its close button is clicked.
		topBar.setOnCloseClickListener(onCloseClickListener);
	}

	public void setOnActionButtonController(RecordActionBar.OnActionButtonClickListener onActionButtonClickListener){
		topBar.setOnActionButtonClickListener(onActionButtonClickListener);
	}

	public void setVisibleAndEnabledOperations(Collection<RecordActionHandler.Operation> visibleOperations, Collection<RecordActionHandler.Operation> enabledOperations){
		// Delegates to the top bar, which posts a refresh of its action bar.
		topBar.setVisibleAndEnabledOperations(visibleOperations, enabledOperations);
	}

	private class HideBarTimer extends CountDownTimer {
		public HideBarTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			// Runs when the two-second countdown ends and hides the bars only in fullscreen.
			onHideBarTimerFinished();
		}
	}
}
