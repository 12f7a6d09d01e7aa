/*
 * Wraps a seek bar on a 0 to 100 scale with current-time and total-time labels, all inflated from
 * a layout that subclasses can swap. The public setters post their updates onto the views, so
 * callers on any thread get the change applied on the UI thread. While the user drags, playback
 * progress updates are ignored so the thumb stays under the finger. The listener reports drag
 * start and stop to the ActionListener and seeks either on every user step or once on release. The
 * container consumes all touches that reach it.
 */
package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.utils.DateTimeUtils;

@SuppressLint("ViewConstructor")
public class PlayerSeekBar extends RelativeLayout {

	public static final String TAG = "tv.danmaku.ijk.media.widget.PlayerSeekBar";

	/**
	 * Progress and secondary progress are percentages, so values passed to the setters and
	 * reported to onSeekToPercent range from 0 to 100.
	 */
	private static final int MAX_VALUE = 100;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch.
	 */
	private boolean mDragging;
	private boolean mInstantSeeking = false;
	private Context mContext;

	protected TextView textviewCurrentTime;
	protected TextView textviewTotalTime;
	protected SeekBar mProgress;
	private ActionListener mActionListener;

	public PlayerSeekBar(Context context) {
		super(context);
		mContext = context;
		setup();
	}

	public void setProgressPercentage(final int progressPercentage) {
		// The drag check runs when this method is called, not when the posted runnable runs.
		if (mDragging) {
			return;
		}
		mProgress.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgress(progressPercentage);
			}
		});
	}

	/**
	 * Buffer updates are not suppressed during a drag, because they don't move the thumb.
	 */
	public void setBufferPercentage(final int bufferPercentage) {
		mProgress.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setSecondaryProgress(bufferPercentage);
			}
		});
	}

	/**
	 * The time is in milliseconds and is formatted for the player when the posted runnable runs.
	 */
	public void setCurrentTime(final long time) {
		textviewCurrentTime.post(new Runnable() {
			@Override
			public void run() {
				textviewCurrentTime.setText(DateTimeUtils.generateTimeForPlayerFromMs(time));
			}
		});
	}

	public void setTotalTime(final long time) {
		textviewTotalTime.post(new Runnable() {
			@Override
			public void run() {
				textviewTotalTime.setText(DateTimeUtils.generateTimeForPlayerFromMs(time));
			}
		});
	}

	private void setup() {
		setGravity(Gravity.CENTER);
		// A layout returned by an override of getLayoutId must contain the three ids looked up
		// below, or the following setText or setMax call will throw.
		addView(inflate(mContext, getLayoutId(), null));

		textviewCurrentTime = findViewById(R.id.textview_recording_current_time);
		textviewCurrentTime.setText(DateTimeUtils.generateTimeForPlayer(0));
		textviewTotalTime = findViewById(R.id.textview_recording_total_time);
		mProgress = findViewById(R.id.seekbar_recording);
		mProgress.setMax(MAX_VALUE);
		mProgress.setFocusable(true);
		mProgress.setOnSeekBarChangeListener(mSeekListener);
		// The call is posted, so the bar becomes disabled just after setup returns and stays that
		// way until setSeekBarEnabled(true).
		setSeekBarEnabled(false); // disable by default
	}

	public void setInstantSeeking(boolean instantSeeking) {
		this.mInstantSeeking = instantSeeking;
	}

	public void setSeekBarEnabled(final boolean enabled) {
		mProgress.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setEnabled(enabled);
			}
		});
	}

	/**
	 * Unlike the setters, this is not posted, so it must run on the UI thread.
	 */
	protected void resetSeekBar() {
		mProgress.setProgress(0);
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			if (mActionListener != null) {
				mActionListener.onSeekTrackingTouchEvent(true);
			}

			// The flag is set after the listener is told about the drag start.
			mDragging = true;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress,
									  boolean fromuser) {

			// Changes made by setProgressPercentage arrive with fromuser false and are dropped
			// here, so playback updates never trigger a seek.
			if (!fromuser) {
				return;
			}

			// Instant mode seeks on every step, so dragging from 10 to 40 can issue many seek
			// calls.
			if (mInstantSeeking && mActionListener != null) {
				mActionListener.onSeekToPercent(progress, PlayerSeekBar.this);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {

			if (mActionListener != null) {
				mActionListener.onSeekTrackingTouchEvent(false);
			}

			// Non-instant mode issues one seek with the final thumb position.
			if (!mInstantSeeking && mActionListener != null) {
				mActionListener.onSeekToPercent(bar.getProgress(), PlayerSeekBar.this);
			}

			mDragging = false;
		}
	};

	public void setActionListener(ActionListener actionListener) {
		this.mActionListener = actionListener;
	}

	@LayoutRes
	protected int getLayoutId() {
		return R.layout.recording_view_bottom_bar;
	}

	public interface ActionListener {

		void onSeekToPercent(int progress, PlayerSeekBar self);

		void onSeekTrackingTouchEvent(boolean isDragging);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true stops touches on the container from passing to views behind it.
		return true;
	}
}
