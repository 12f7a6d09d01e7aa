/*
 * A collapsible sound player panel that inflates a portrait or landscape layout, routes its
 * buttons, seek bar and overlay clicks to itself, and forwards user actions to a
 * SoundPlayerController. update() is the shared refresh path: it re-reads controller state
 * (playing, shuffle, repeat, sleep timer, volume, current sound) and redraws the controls, and it
 * runs on attach, on setVisible, and inside minimize and maximize. While maximized and playing, an
 * inner countdown timer advances currentPosition every 500 ms and writes it back to the
 * controller. A second timer shows the sleep countdown. The click handlers call the controller
 * without a null check, so setController must come first.
 */
package com.torvilor.android.soundplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.VerticalSeekBar;

import java.util.concurrent.TimeUnit;

public class SoundPlayerWidget extends RelativeLayout implements View.OnClickListener {
	/**
	 * Length in milliseconds of the overlay fade and the controls slide in minimize and maximize.
	 */
	private static final long ANIMATION_DURATION = 200;

	private View mOverlay;
	private LinearLayout mControlsContainer;

	private ImageView mMinimizeButton;
	private ImageView mPlayButton;
	private ImageView mNextButton;
	private ImageView mPreviousButton;
	private ImageView mShuffleButton;
	private ImageView mRepeatButton;
	private ImageView mVolumeButton;
	private ImageView mPlaylistButton;
	private ImageView mTimerButton;
	private View mSeekBarContainer;
	private SeekBar mSeekBar;

	private ArloTextView mSoundTitleTextView;
	private ArloTextView mSoundSubtitleTextView;
	private ArloTextView mSoundNumberTextView;
	private ArloTextView mSoundCurrentTimeTextView;
	private ArloTextView mSoundLengthTextView;
	private ArloTextView mTimerTextView;

	private SoundPlayerController mController;
	private VerticalSeekBar mVolumeSeekBar;

	private CountDownTimer mTimerCountDownTimer;
	private SoundPlayerCountDownTimer mCountDownTimer;

	/**
	 * Starts true, so no countdown timers run until the panel is maximized.
	 */
	private boolean isMinimized = true;
	/**
	 * Selects which layout is inflated, and is compared in onConfigurationChanged so the views are
	 * rebuilt only when the orientation really changes.
	 */
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Playback position in seconds shown by the seek bar. Countdown ticks advance it, and
	 * updateSeekBar reloads it from the controller when no countdown is running.
	 */
	private int currentPosition = 0;
	/**
	 * A new popup is built on each showVolumeSlider. mVolumeSeekBar is non-null only until this
	 * popup's dismiss listener clears it.
	 */
	private PopupWindow mVolumeSlider;
	/**
	 * Set through setVisible. Together with isMinimized it gates the sleep countdown and the
	 * volume popup.
	 */
	private boolean isVisible = false;

	public SoundPlayerWidget(Context context) {
		super(context);

		// Read before setup so the layout that matches the current orientation is inflated.
		mOrientation = context.getResources().getConfiguration().orientation;

		setup(context);
	}

	public SoundPlayerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		mOrientation = context.getResources().getConfiguration().orientation;

		setup(context);
	}

	public SoundPlayerWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mOrientation = context.getResources().getConfiguration().orientation;

		setup(context);
	}

	public void setController(SoundPlayerController controller) {
		mController = controller;
	}

	public SoundPlayerController getController() {
		return mController;
	}

	/**
	 * Also runs again after an orientation change. removeAllViews stops a second layout from
	 * stacking on the first, and every view field is reassigned from the new layout, so buttons
	 * returned earlier by getPlaylistButton or getTimerButton are no longer in this widget.
	 */
	private void setup(Context context) {
		removeAllViews();

		//Inflate widget layout
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(mOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.sound_player_widget_landscape : R.layout.sound_player_widget_portrait, this, true);

		//Initialize components
		mMinimizeButton = (ImageView) findViewById(R.id.sound_player_minimize_button);
		mMinimizeButton.setOnClickListener(this);
		mControlsContainer = (LinearLayout) findViewById(R.id.sound_player_controls_container);

		mPlayButton = (ImageView) findViewById(R.id.sound_player_button_play);
		// Every button starts gray. The shuffle, repeat and timer buttons are turned green later
		// by their update methods when enabled.
		mPlayButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		mPlayButton.setOnClickListener(this);
		mPreviousButton = (ImageView) findViewById(R.id.sound_player_button_previous);
		mPreviousButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		mPreviousButton.setOnClickListener(this);
		mNextButton = (ImageView) findViewById(R.id.sound_player_button_next);
		mNextButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		mNextButton.setOnClickListener(this);
		mPlaylistButton = (ImageView) findViewById(R.id.sound_player_button_playlist);
		mPlaylistButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		mPlaylistButton.setOnClickListener(this);
		mTimerButton = (ImageView) findViewById(R.id.sound_player_button_timer);
		mTimerButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		mTimerButton.setOnClickListener(this);
		mTimerTextView = (ArloTextView) findViewById(R.id.sound_player_timer_textview);
		mShuffleButton = (ImageView) findViewById(R.id.sound_player_button_shuffle);
		mShuffleButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		mShuffleButton.setOnClickListener(this);
		mRepeatButton = (ImageView) findViewById(R.id.sound_player_button_repeat);
		mRepeatButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		mRepeatButton.setOnClickListener(this);
		mVolumeButton = (ImageView) findViewById(R.id.sound_player_button_volume);
		mVolumeButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		mVolumeButton.setOnClickListener(this);

		// The widget's own clicks go through the same switch and fall to default unless its id
		// matches a case, so taps on the panel are consumed there.
		setOnClickListener(this);

		mSeekBarContainer = findViewById(R.id.sound_player_seekbar_container);
		mSeekBar = (SeekBar) findViewById(R.id.sound_player_seekbar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires for programmatic setProgress calls from countdown ticks as well as for
				// drags, so the time label always tracks the bar.
				mSoundCurrentTimeTextView.setText(formatSoundTime(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The new position reaches the controller only when the drag is released, not at
				// each intermediate value.
				mController.onSoundPlayerProgressChanged(seekBar.getProgress());
			}
		});

		mSoundTitleTextView = (ArloTextView) findViewById(R.id.sound_player_sound_title);
		mSoundSubtitleTextView = (ArloTextView) findViewById(R.id.sound_player_sound_subtitle);
		mSoundNumberTextView = (ArloTextView) findViewById(R.id.sound_player_sound_number);
		mSoundCurrentTimeTextView = (ArloTextView) findViewById(R.id.sound_player_playback_current);
		mSoundLengthTextView = (ArloTextView) findViewById(R.id.sound_player_playback_length);

		mOverlay = findViewById(R.id.sound_player_overlay);
		mOverlay.setOnClickListener(this);

		//Update components
		update();
	}

	/**
	 * The order matters: updateCountDownTimer runs before updateSeekBar, because updateSeekBar
	 * reloads currentPosition from the controller only when no countdown timer exists.
	 */
	public void update() {
		mMinimizeButton.setImageResource(isMinimized ? R.drawable.ic_keyboard_arrow_down_black_48dp : R.drawable.ic_keyboard_arrow_up_black_48dp);

		updatePlayButton();
		updatePlaybackButtonsAvailability();
		updateRepeatButton();
		updateShuffleButton();
		updateTimerControls();
		updateVolumeControls();
		updateSoundInformation();
		updateCountDownTimer();
		updateSeekBar();
	}

	/**
	 * Estimates the live position as getPosition plus timeElapsedFromPositionUpdate divided by
	 * 1000. A countdown is restarted when none exists, when the track id differs, or when the
	 * estimate drifts from currentPosition by more than 1. Example: duration 180, position 60,
	 * elapsed 2500 gives 62. If currentPosition is 61 the timer is kept. If it is 58 the timer is
	 * restarted with 180 - 62 = 118 seconds left.
	 */
	private void updateCountDownTimer() {
		if (isMinimized) {
			if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
				mCountDownTimer = null;
			}
		} else if (mController != null && mController.isPlaying()) {
			Sound sound = mController.getCurrentSound();
			long currentPos = ((mController.timeElapsedFromPositionUpdate() / 1000) + mController.getPosition());
			// At or past the end no countdown runs. Strictly past the end, the position is clamped
			// to the duration and pushed to the controller.
			if (sound != null && currentPos < sound.getDuration()) {
				if (mCountDownTimer == null || !sound.getId().equals(mCountDownTimer.getTrackId()) || Math.abs(currentPos - currentPosition) > 1) {
					if (mCountDownTimer != null) {
						mCountDownTimer.cancel();
						mCountDownTimer = null;
					}

					long remaining = sound.getDuration() - ((mController.timeElapsedFromPositionUpdate() / 1000) + mController.getPosition());
					// Recomputes the position the same way as currentPos just above.
					mCountDownTimer = new SoundPlayerCountDownTimer(remaining, sound.getDuration(), sound.getId()).startTimer();
				}
			} else {
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}

				if (sound != null && currentPos > sound.getDuration()) {
					currentPosition = sound.getDuration();
					mController.setPosition(currentPosition);
				}
			}
		} else if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}

	private void updateSeekBar() {
		if (mController != null) {
			if (mCountDownTimer == null) {
				currentPosition = mController.getPosition();
				mSoundCurrentTimeTextView.setText(formatSoundTime(currentPosition));
			}

			Sound sound = mController.getCurrentSound();
			if (sound != null) {
				mSeekBar.setMax(sound.getDuration());
				// setMax comes first so the new progress is not clamped against the previous
				// track's maximum.
				mSeekBar.setProgress(currentPosition);
			}
		}
	}

	private void updateSoundInformation() {
		if (mController != null) {
			Sound currentSound = mController.getCurrentSound();
			if (currentSound != null) {
				mSoundTitleTextView.setText(currentSound.getTitle());
				String soundLenght = formatSoundTime(currentSound.getDuration());
				mSoundLengthTextView.setText(soundLenght);

				mSoundTitleTextView.setVisibility(VISIBLE);
				mSeekBarContainer.setVisibility(VISIBLE);

				// Fills the string resource with the current sound number and the playlist size.
				mSoundNumberTextView.setText(getContext().getString(R.string.bbc_player_label_track_of_total_tracks, mController.getCurrentSoundNumber(), mController.getPlaylistSize()));
				mSoundNumberTextView.setVisibility(VISIBLE);
			} else {
				// INVISIBLE keeps the space of the title and seek bar, while GONE collapses the
				// number label.
				mSoundTitleTextView.setVisibility(INVISIBLE);
				mSeekBarContainer.setVisibility(INVISIBLE);

				mSoundNumberTextView.setVisibility(GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sound_player_minimize_button:
				// The flag is flipped and the controls redrawn before animating. minimize and
				// maximize set the flag again and call update, which has no further effect.
				isMinimized = !isMinimized;
				update();

				if (isMinimized) {
					minimize(true);
				} else {
					maximize(true);
				}

				break;
			case R.id.sound_player_button_play:
				//Update current sound position
				if (mController.isPlaying()) {
					// While playing, currentPosition is driven by the countdown and is ahead of
					// the controller's stored position, so it is saved before pausing.
					mController.setPosition(currentPosition);
				}

				// Asks for the opposite of the current play state. Only the play icon is redrawn
				// afterwards; the countdown is not touched here.
				mController.onSoundPlayerPlayClicked(!mController.isPlaying());
				updatePlayButton();
				break;
			case R.id.sound_player_button_next:
				mController.onSoundPlayerNextClicked();
				break;
			case R.id.sound_player_button_previous:
				mController.onSoundPlayerPreviousClicked();
				break;
			case R.id.sound_player_button_shuffle:
				// Toggles against the controller's state and then recolors just this button;
				// repeat below does the same.
				mController.onSoundPlayerShuffleClicked(!mController.isShuffleEnabled());
				updateShuffleButton();
				break;
			case R.id.sound_player_button_repeat:
				mController.onSoundPlayerRepeatClicked(!mController.isRepeatEnabled());
				updateRepeatButton();
				break;
			case R.id.sound_player_button_volume:
				showVolumeSlider();
				break;
			case R.id.sound_player_button_playlist:
				mController.onSoundPlayerPlaylistClicked();
				break;
			case R.id.sound_player_button_timer:
				mController.onSoundPlayerTimerClicked();
				break;
			case R.id.sound_player_overlay:
				// Tapping the dim overlay always minimizes, whatever the flag's current value.
				minimize(true);
				break;
			default:
				break;
		}
	}

	private void updateShuffleButton() {
		mShuffleButton.setColorFilter((mController != null && mController.isShuffleEnabled()) ? ContextCompat.getColor(getContext(), R.color.arlo_green) : ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
	}

	private void updateRepeatButton() {
		mRepeatButton.setColorFilter((mController != null && mController.isRepeatEnabled()) ? ContextCompat.getColor(getContext(), R.color.arlo_green) : ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
	}

	/**
	 * Any running sleep countdown is always cancelled. A fresh one starts from timeLeftBeforeSleep
	 * only when the panel is maximized, visible and the timer is enabled, and it ticks once per
	 * second.
	 */
	private void updateTimerControls() {
		boolean isTimerEnabled = mController != null && mController.isTimerEnabled();
		mTimerButton.setColorFilter(isTimerEnabled ? ContextCompat.getColor(getContext(), R.color.arlo_green) : ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		mTimerTextView.setVisibility(isTimerEnabled ? VISIBLE : GONE);

		if (mTimerCountDownTimer != null) {
			mTimerCountDownTimer.cancel();
			mTimerCountDownTimer = null;
		}

		if (!isMinimized && isVisible && isTimerEnabled) {
			mTimerTextView.setText(formatTimerTime(mController.timeLeftBeforeSleep()));
			mTimerCountDownTimer = new CountDownTimer(mController.timeLeftBeforeSleep(), 1000) {
				@Override
				public void onTick(final long millisUntilFinished) {
					// Posts to the view's message queue so the label is updated there.
					post(new Runnable() {
						@Override
						public void run() {
							mTimerTextView.setText(formatTimerTime(millisUntilFinished));

						}
					});

				}

				@Override
				public void onFinish() {
					// When the countdown finishes, the sleep time is cleared and the posted
					// update() redraws the timer controls from controller state.
					mController.setSleepTime(0);
					post(new Runnable() {
						@Override
						public void run() {
							update();
						}
					});

				}
			};
			mTimerCountDownTimer.start();
		}
	}

	private void updatePlayButton() {
		boolean isCurrentlyPlaying = mController != null && mController.isPlaying();
		mPlayButton.setImageResource(isCurrentlyPlaying ? R.drawable.ic_sound_player_pause : R.drawable.ic_sound_player_play);
	}

	private void updatePlaybackButtonsAvailability() {
		// With a controller set, getPlaylist must return a list, because isEmpty is called on it.
		boolean enabled = mController != null && !mController.getPlaylist().isEmpty();

		mPlayButton.setEnabled(enabled);
		mPreviousButton.setEnabled(enabled);
		mNextButton.setEnabled(enabled);
	}

	private void updateVolumeControls() {
		// Shows the muted icon exactly when the volume is 0.
		mVolumeButton.setImageResource((mController != null && mController.getVolume() == 0) ? R.drawable.ic_sound_player_volume_muted : R.drawable.ic_sound_player_volume);
		if (mController != null && mVolumeSeekBar != null) {
			mVolumeSeekBar.setProgress(mController.getVolume());
		}
		// A non-null mVolumeSeekBar means the popup is open. It is closed whenever the panel is
		// minimized or hidden.
		if (mVolumeSeekBar != null && (isMinimized || !isVisible)) {
			mVolumeSlider.dismiss();
		}
	}

	/**
	 * Builds a new popup with a vertical volume bar next to the volume button. The button is
	 * hidden while the popup shows, and the dismiss listener restores it.
	 */
	private void showVolumeSlider() {
		View volumeSliderView = LayoutInflater.from(getContext()).inflate(mOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.sound_player_volume_slider_landscape : R.layout.sound_player_volume_slider_portrait, null);

		final ImageView imageView = (ImageView) volumeSliderView.findViewById(R.id.icon);
		imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_gray_schedule));
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				mVolumeSlider.dismiss();
			}
		});

		mVolumeSeekBar = (VerticalSeekBar) volumeSliderView.findViewById(R.id.sound_player_volume_seekbar);
		mVolumeSeekBar.setOnVerticalSeekBarProgressChangedListener(new VerticalSeekBar.OnVerticalSeekBarProgressChangedListener() {
			@Override
			public void onProgressChanged(int value) {
				// During a drag only the icons change. The volume itself is sent to the controller
				// on release.
				if (value == 0) {
					imageView.setImageResource(R.drawable.ic_sound_player_volume_muted);
					mVolumeButton.setImageResource(R.drawable.ic_sound_player_volume_muted);
				} else {
					imageView.setImageResource(R.drawable.ic_sound_player_volume);
					mVolumeButton.setImageResource(R.drawable.ic_sound_player_volume);
				}
			}

			@Override
			public void onStartTrackingTouch(int progress) { }

			@Override
			public void onStopTrackingTouch(int progress) {
				mController.onSoundPlayerVolumeChanged(progress);
			}
		});
		mVolumeSeekBar.setProgress(mController.getVolume());

		mVolumeSlider = new PopupWindow(volumeSliderView);
		mVolumeSlider.setWidth(PixelUtil.dpToPx(getContext(), 35));
		mVolumeSlider.setHeight(PixelUtil.dpToPx(getContext(), 150));
		mVolumeSlider.setOutsideTouchable(true);

		mVolumeButton.setVisibility(INVISIBLE);
		mVolumeSlider.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mVolumeButton.setVisibility(VISIBLE);
				mVolumeSeekBar = null;
			}
		});

		int offsetX = -PixelUtil.dpToPx(getContext(), 5);
		// The negative offsets lift the 150 dp popup from below the button: 145 dp in portrait, 30
		// dp in landscape, and 5 dp to the left in both.
		int offsetY = mOrientation == Configuration.ORIENTATION_LANDSCAPE ? -PixelUtil.dpToPx(getContext(), 30) : -PixelUtil.dpToPx(getContext(), 145);
		mVolumeSlider.showAsDropDown(mVolumeButton, offsetX, offsetY);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only a real orientation change rebuilds the views. Other configuration changes leave
		// them in place.
		if (mOrientation != newConfig.orientation) {
			mOrientation = newConfig.orientation;

			setup(getContext());

			if (mVolumeSlider != null && mVolumeSlider.isShowing()) {
				mVolumeSlider.dismiss();
				// The reopen is posted so it runs after this call returns, anchored to the newly
				// inflated volume button.
				mVolumeButton.post(() -> showVolumeSlider());
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the countdowns that onDetachedFromWindow cancels, if the state still calls for
		// them.
		update();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Both timers are cancelled so their ticks stop posting updates to a detached view.
		if (mTimerCountDownTimer != null) {
			mTimerCountDownTimer.cancel();
			mTimerCountDownTimer = null;
		}
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		super.onDetachedFromWindow();
	}

	public void minimize(boolean animate) {
		isMinimized = true;
		update();

		if (animate) {
			mOverlay.animate().alpha(0).setDuration(ANIMATION_DURATION);
			// Slides the controls up by their own height. The end listener hides the widget and
			// sets the final alpha and offset directly.
			mControlsContainer.animate().translationY(-mControlsContainer.getHeight()).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					setVisibility(INVISIBLE);
					mOverlay.setAlpha(0);
					mControlsContainer.setTranslationY(-mControlsContainer.getHeight());
				}
			});
		} else {
			// The non-animated path hides at once and leaves alpha and offset as they are;
			// maximize(false) resets them.
			setVisibility(INVISIBLE);
		}

		if (mController != null) {
			mController.onSoundPlayerMinimized();
		}
	}

	public void maximize(boolean animate) {
		isMinimized = false;
		update();
		if (animate) {
			// The start values are set before VISIBLE, so the panel appears faded out and shifted
			// up, then animates in.
			mOverlay.setAlpha(0);
			mControlsContainer.setTranslationY(-mControlsContainer.getHeight());
			setVisibility(VISIBLE);

			mOverlay.animate().alpha(1).setDuration(ANIMATION_DURATION);
			mControlsContainer.animate().translationY(0).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mOverlay.setAlpha(1);
					mControlsContainer.setTranslationY(0);
				}
			});
		} else {
			mOverlay.setAlpha(1);
			mControlsContainer.setTranslationY(0);
			setVisibility(VISIBLE);
		}

		if (mController != null) {
			mController.onSoundPlayerMaximized();
		}
	}

	public boolean isMinimized() {
		return isMinimized;
	}

	/**
	 * Treats the value as seconds and formats it as m:ss with unpadded minutes. Example: 125
	 * becomes "2:05", and 4500 becomes "75:00".
	 */
	private String formatSoundTime(long duration) {
		return String.format("%d:%02d",
			TimeUnit.SECONDS.toMinutes(duration),
			duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))
		);
	}

	/**
	 * Takes milliseconds and splits off hours, then minutes, then seconds. Example: 3725000
	 * becomes "01:02:05".
	 */
	private String formatTimerTime(long duration) {
		int hours = (int) TimeUnit.MILLISECONDS.toHours(duration);
		int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hours));
		int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(duration - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	public View getPlaylistButton() {
		return mPlaylistButton;
	}

	public View getTimerButton() {
		return mTimerButton;
	}

	/**
	 * Calls update, so hiding also stops the sleep countdown and closes the volume popup.
	 */
	public void setVisible(boolean visible) {
		isVisible = visible;
		update();
	}

	private class SoundPlayerCountDownTimer extends CountDownTimer {

		private int duration = 0;
		private String trackId = null;

		/**
		 * The remaining time comes in seconds and is turned into milliseconds. Ticks come every
		 * 500 ms, so the seconds display rarely lags.
		 */
		public SoundPlayerCountDownTimer(long remainingSeconds, int duration, String trackId) {
			super(remainingSeconds * 1000, 500);
			this.duration = duration;
			this.trackId = trackId;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			post(new Runnable() {
				@Override
				public void run() {
					// The position is the duration minus the whole seconds left. Example: duration
					// 180 and 117600 ms left give 180 - 117 = 63.
					currentPosition = duration - (int) millisUntilFinished / 1000;
					mController.setPosition(currentPosition);
					mSeekBar.setProgress(currentPosition);
					mSoundCurrentTimeTextView.setText(formatSoundTime(currentPosition));
				}
			});
		}

		@Override
		public void onFinish() {
			// Clearing the field lets updateSeekBar go back to the controller's position and lets
			// updateCountDownTimer start a new timer.
			mCountDownTimer = null;
		}

		public String getTrackId() {
			return trackId;
		}

		/**
		 * Returns this so a timer can be started and assigned in one expression.
		 */
		public SoundPlayerCountDownTimer startTimer() {
			start();
			return this;
		}
	}
}
