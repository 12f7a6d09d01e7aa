/*
 * Runs the on-screen side of a doorbell call. It finds the call handler by the unique id in the
 * intent extras, loads the quick-reply audio list, applies saved mute, speaker and video settings,
 * starts the call and registers itself for handler events. Timer ticks, video arrival, status
 * changes and UI refresh requests are run on the UI thread. They drive updateControls,
 * updateVideoWindow and updateLayout, which share the isHasVideo and isInLandscape fields. A
 * disconnected status either re-initialises the screen for a waiting second call (flagged by
 * onNewIntent) or shows an ended layout, turns off further UI updates and closes after three
 * seconds.
 */
package com.torvilor.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDeviceCacheModel;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.AudioFileInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.AudioFileClickListener;
import com.torvilor.android.settings.DoorbellCallListBottomSheetFragment;
import com.torvilor.android.settings.DoorbellCallPlaybackBottomSheetFragment;
import com.torvilor.android.sip.DoorbellCallHandler;
import com.torvilor.android.sip.DoorbellCallsHolder;
import com.torvilor.android.sip.PjSipCallStatus;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;

import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.VideoWindowHandle;

/**
 * Serves as the video surface callback, the call handler's event listener and the quick-reply
 * list's click listener, so all three kinds of event act on the same fields below.
 */
public class DoorbellCallActivity extends ShowOnLockScreenActivity implements SurfaceHolder.Callback,
        DoorbellCallHandler.OnDoorbellCallEventListener, AudioFileClickListener {

	private static final String TAG = DoorbellCallActivity.class.getSimpleName();

	/**
	 * Buttons are fully opaque when enabled and drawn at half alpha when disabled, through
	 * setButtonEnabled.
	 */
	private static final float ENABLED_BUTTON_ALPHA = 1f;
	private static final float DISABLED_BUTTON_ALPHA = 0.5f;

	/**
	 * Stays null when the doorbell device is not found; saved call settings are then not applied
	 * in initializeCallScreen.
	 */
	private DeviceCapabilities mCapabilities = null;

	/**
	 * Replaced in initializeCallScreen, including when a waiting second call takes over this
	 * screen.
	 */
	private DoorbellCallHandler mCallHandler;

	/**
	 * An empty list keeps the message button disabled in updateControls.
	 */
	private ArrayList<AudioFileInfo> quickReplies = new ArrayList<>();

	private ArloTextView tvDoorbellCallTitle;

	private ArloTextView tvDoorbellCallTime;

	private ArloTextView tvDoorbellCallStatus;

	private SurfaceView doorbellCallVideo;

	private View videoProgressView;

	private ImageView videoProgressLastFrame;

	private DoorbellCallPlaybackBottomSheetFragment doorbellCallPlaybackFragment;

	private ImageButton btnDoorbellCallSpeaker;

	private ImageButton btnDoorbellCallEndCallLandscape;

	private ImageButton btnDoorbellCallMute;

	private ImageButton btnDoorbellCallMessage;

	private View btnDoorbellCallEndCall;

	/**
	 * Native handle that wraps the video surface; it is created lazily in updateVideoWindow and
	 * deleted when the call has no video or the call ends.
	 */
	private VideoWindowHandle videoWindowHandle = null;

	private String doorbellUniqueId = null;

	/**
	 * Last video state applied by updateLayout; compared with new values so unchanged layouts are
	 * skipped.
	 */
	private boolean isHasVideo = false;

	private boolean isInLandscape = false;

	/**
	 * Set by onNewIntent so the next disconnected status reloads the screen for the new call
	 * instead of closing it; the end-call buttons clear it.
	 */
	private boolean isSecondCallWaiting = false;

	/**
	 * Null when the device does not support a proximity wake lock; it is held between onResume and
	 * onPause.
	 */
	private PowerManager.WakeLock mScreenWakeLock;

	//disables UI updates once the call has ended
	private boolean doUIUpdates = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorbell_call);

		Bundle extras = getIntent().getExtras();
		// The doorbell id stays null when the extra is absent, and the handler lookup then uses
		// null.
		if ((extras != null) && (extras.containsKey("com.torvilor.android.UNIQUE_ID"))) {
			doorbellUniqueId = extras.getString("com.torvilor.android.UNIQUE_ID");
		}

		tvDoorbellCallTitle = findViewById(R.id.doorbell_call_title_tv);
		tvDoorbellCallTime = findViewById(R.id.doorbell_call_time_tv);
		tvDoorbellCallStatus = findViewById(R.id.doorbell_call_status_tv);
		doorbellCallVideo = findViewById(R.id.doorbell_call_video);
		videoProgressView = findViewById(R.id.doorbell_call_video_progress_container);
		videoProgressLastFrame = findViewById(R.id.doorbell_call_video_last_frame);
		btnDoorbellCallSpeaker = findViewById(R.id.doorbell_call_speaker_button);
		btnDoorbellCallMessage = findViewById(R.id.doorbell_call_message_button);
		btnDoorbellCallMute = findViewById(R.id.doorbell_call_mute_button);
		btnDoorbellCallEndCall = findViewById(R.id.doorbell_call_end_call_button);
		btnDoorbellCallEndCallLandscape = findViewById(R.id.doorbell_call_end_call_button_landscape);

		// Registered before the call starts so surface creation can attach video that is already
		// available.
		doorbellCallVideo.getHolder().addCallback(this);

		btnDoorbellCallMessage.setOnClickListener(v -> showListBottomSheet());

		// The icon is refreshed from the handler's state after toggling rather than from a local
		// flag.
		btnDoorbellCallMute.setOnClickListener(v -> {
			mCallHandler.triggerMute();
			updateControls();
		});

		btnDoorbellCallSpeaker.setOnClickListener(v -> {
			mCallHandler.triggerSpeaker();
			updateControls();
		});

		// Clearing the waiting flag makes the resulting disconnect close the screen in finishCall
		// instead of re-initialising it.
		View.OnClickListener endCallClickListener = v -> {
		    isSecondCallWaiting = false;
			mCallHandler.onCallFinished();
		};

		btnDoorbellCallEndCall.setOnClickListener(endCallClickListener);
		btnDoorbellCallEndCallLandscape.setOnClickListener(endCallClickListener);

		//create proximity wake lock
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The proximity lock is created only when supported; otherwise mScreenWakeLock stays null
		// and the lifecycle methods skip it.
		if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			mScreenWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					DoorbellCallActivity.class.getSimpleName() + ":DoorbellCall");
		}

		initializeCallScreen();
	}

	/**
	 * Binds the screen to the handler for doorbellUniqueId and finishes at once if there is none.
	 * It is called from onCreate and again from finishCall when a second call was waiting, so it
	 * must leave every control in a state that fits a fresh call.
	 */
	private void initializeCallScreen() {
		mCallHandler = DoorbellCallsHolder.getInstance().getDoorbellCallHandler(doorbellUniqueId);

		if (mCallHandler == null) {
			finish();
			return;
		}

		// Capabilities and quick replies load only when the call info carries a doorbell id;
		// otherwise quickReplies keeps its previous contents.
		if (mCallHandler.getDoorbellCallInfo().getDoorbellUniqueId() != null) {
			String doorbellId = mCallHandler.getDoorbellCallInfo().getDoorbellUniqueId();
			DoorbellInfo doorbellInfo = DeviceUtils.getInstance()
					.getDeviceByUniqueId(doorbellId, DoorbellInfo.class);
			DatabaseModelController dbController = new DatabaseModelController();
			if (doorbellInfo != null) {
				mCapabilities = doorbellInfo.getDeviceCapabilities();
			}
			ArloSmartDeviceCacheModel doorbellCache = dbController.getArloSmartDeviceCacheModel(doorbellId);

			// When no exact cache entry exists, the lookup uses the text after the last
			// underscore, e.g. id "A_B_C" searches with "C"; an id with no underscore searches
			// with the whole id.
			if ((doorbellCache == null) && (doorbellId != null)) {
				//fall back to a cached model matching the last part of the unique id
				String[] partsSplit = doorbellId.split("_");
				doorbellCache = dbController.getSimilarArloSmartDeviceCacheModel(partsSplit[partsSplit.length - 1]);
			}
			// A missing cache entry or an empty language tag falls back to the default quick-reply
			// language preference.
			String languageTag = doorbellCache != null ? doorbellCache.getLanguageTag() : null;
			if (languageTag == null || languageTag.isEmpty())
				languageTag = VuezoneModel.getDefaultQRMLanguagePreference();
			quickReplies = dbController.getQRMAudioFiles(languageTag);
			// The database is closed only after both the cache and audio-file queries are done.
			dbController.CloseDatabase();
		}

		// Passes the handler's onPermissionsGranted and this activity's finish as the two outcomes
		// of the RECORD_AUDIO permission request.
		checkPermissionsAndRun(null, mCallHandler::onPermissionsGranted, this::finish, Manifest.permission.RECORD_AUDIO);

		tvDoorbellCallTitle.setText(mCallHandler.getDoorbellCallInfo().getDeviceName());

		// force is true because the fields start as false, so a portrait call without video would
		// otherwise match them and skip the initial layout.
		updateLayout(mCallHandler.getVideoWindow() != null, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, true);

		mCallHandler.setOnCallEventListener(this);

		// Saved preferences win; the capability call settings are used only as defaults for keys
		// never saved.
		if (mCapabilities != null) {
			DeviceCapabilities.CallSettings callSettings = mCapabilities.getCallSettings();
			SharedPreferences sharedPreferences = AppSingleton.getInstance()
					.getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
			//get last saved state on mute, speaker, liveFeed
			mCallHandler.setVideoEnabled(sharedPreferences
					.getBoolean(Constants.PREFERENCES_NAMES.callSettingsLiveFeed.name(),
							callSettings.isLiveFeed()));
			mCallHandler.setSpeakerOn(sharedPreferences
					.getBoolean(Constants.PREFERENCES_NAMES.callSettingsSpeaker.name(),
							callSettings.isSpeaker()));
			mCallHandler.setMute(sharedPreferences
					.getBoolean(Constants.PREFERENCES_NAMES.callSettingsMute.name(),
							callSettings.isMute()));
		}

		// Started only after the listener is set, so events from the start of the call reach this
		// activity.
		mCallHandler.onCallStarted();

		updateControls();
		// Dismisses any playback sheet left over from a previous call when the screen is
		// re-initialised.
		hidePlaybackBottomSheet();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Cleared first so an intent without the extra yields a null id rather than the old one.
		doorbellUniqueId = null;
		Bundle extras = intent.getExtras();
		if (extras!= null && extras.containsKey("com.torvilor.android.UNIQUE_ID")) {
			doorbellUniqueId = extras.getString("com.torvilor.android.UNIQUE_ID");
		}
		// Flag first, then end the current call; the disconnected status that follows makes
		// finishCall re-initialise with the new id.
		isSecondCallWaiting = true;
		mCallHandler.onCallFinished();
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateVideoWindow(isCallWithVideo());
		// Replays the current status so a call that disconnected while the activity was stopped
		// finishes now.
		onCallStatus(mCallHandler.getStatus());
	}

	@Override
	protected void onResume() {
		super.onResume();

		//acquire wake lock
		if (mScreenWakeLock != null) {
			mScreenWakeLock.acquire();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		//release wake lock
		if (mScreenWakeLock != null) {
			mScreenWakeLock.release();
		}
	}

	/**
	 * Item clicks in the sheet come back through onItemClicked.
	 */
	private void showListBottomSheet() {
		DoorbellCallListBottomSheetFragment bottomSheet =
				DoorbellCallListBottomSheetFragment.newInstance(quickReplies);

		bottomSheet.setListener(this);

		bottomSheet.show(getSupportFragmentManager(), DoorbellCallListBottomSheetFragment.class.getSimpleName());
	}

	private void showPlaybackBottomSheet(String title) {
		doorbellCallPlaybackFragment = DoorbellCallPlaybackBottomSheetFragment.newInstance(title);

		doorbellCallPlaybackFragment.show(getSupportFragmentManager(),
				DoorbellCallPlaybackBottomSheetFragment.class.getSimpleName());
	}

	private void hidePlaybackBottomSheet() {
		if (doorbellCallPlaybackFragment != null) {
			// Allows dismissal even after the activity state has been saved, since this can run
			// from call events at any time.
			doorbellCallPlaybackFragment.dismissAllowingStateLoss();
			doorbellCallPlaybackFragment = null;
		}
	}

	/**
	 * While a greeting is playing (the playing track id is non-null), the mute, message and
	 * end-call buttons are disabled. The message button also stays disabled when there are no
	 * quick replies.
	 */
	private void updateControls() {
		if(!doUIUpdates || mCallHandler == null) {
			return;
		}

		// The progress overlay shows until the handler reports a non-empty frame. After that it is
		// INVISIBLE, keeping its space, and it is GONE for calls without video.
		videoProgressView.setVisibility(isHasVideo ?
				(mCallHandler.isHadNonEmptyFrame() ? View.INVISIBLE : View.VISIBLE) : View.GONE);

		btnDoorbellCallSpeaker.setImageResource(mCallHandler.isSpeakerOn() ?
				R.drawable.btn_doorbell_speaker_on : R.drawable.btn_doorbell_speaker_off);

		String playingTrackId = mCallHandler.getPlayingTrackId();
		boolean isPlaying = playingTrackId != null;
		boolean enableQuickReply = !quickReplies.isEmpty() && !isPlaying;

		setButtonEnabled(btnDoorbellCallMute, !isPlaying);
		setButtonEnabled(btnDoorbellCallMessage, enableQuickReply);

		setEndCallEnabled(!isPlaying);

		if (!isPlaying) {
			hidePlaybackBottomSheet();
		} else {
			// Looks up the playing reply by id to get its title; the sheet opens only once per
			// playback because the field stays set until hidePlaybackBottomSheet clears it.
			AudioFileInfo audioFileInfo = Stream.of(quickReplies)
					.filter(e -> e.getId().equals(mCallHandler.getPlayingTrackId()))
					.findFirst().orElse(null);
			if (audioFileInfo != null && doorbellCallPlaybackFragment == null) showPlaybackBottomSheet(audioFileInfo.getTitle());
		}

		btnDoorbellCallMute.setImageResource(mCallHandler.isMuted() ?
				R.drawable.btn_doorbell_mute_on : R.drawable.btn_doorbell_mute_off);
	}

	private void setButtonEnabled(View btn, boolean enabled) {
		btn.setEnabled(enabled);
		btn.setAlpha(enabled ? ENABLED_BUTTON_ALPHA : DISABLED_BUTTON_ALPHA);
	}

	private void setEndCallEnabled(boolean isEnabled) {
		setButtonEnabled(btnDoorbellCallEndCallLandscape, isEnabled);
		setButtonEnabled(btnDoorbellCallEndCall, isEnabled);
	}

	/**
	 * With video, show attaches the surface to the native window and false detaches it by passing
	 * a null window. Without video, any existing handle is deleted.
	 */
	private void updateVideoWindow(boolean show) {
		if (!doUIUpdates) {
			return;
		}

		boolean hasVideo = isCallWithVideo();
		if (hasVideo) {
			Log.d(TAG, "updateVideoWindow: call with video");
			VideoWindow videoWindow = mCallHandler.getVideoWindow();
			if (videoWindowHandle == null) {
				videoWindowHandle = new VideoWindowHandle();
			}
			if (show) {
				Log.d(TAG, "updateVideoWindow: show video");
				videoWindowHandle.getHandle().setWindow(doorbellCallVideo.getHolder().getSurface());
			} else {
				videoWindowHandle.getHandle().setWindow(null);
			}
			// Errors from the native window call are logged rather than thrown, so surface
			// callbacks and UI-thread events continue.
			try {
				Log.d(TAG, "updateVideoWindow: before window set");
				videoWindow.setWindow(videoWindowHandle);
				Log.d(TAG, "updateVideoWindow: after window set");
			} catch (Exception e) {
				Log.e(TAG, "updateVideoWindow: error during set window", e);
			}
		} else {
			if (videoWindowHandle != null) {
				videoWindowHandle.delete();
				videoWindowHandle = null;
			}
		}
		// The surface is visible only when asked to show and the call actually has video.
		doorbellCallVideo.setVisibility(show && hasVideo ? View.VISIBLE : View.GONE);

		updateLayout(show && hasVideo, isInLandscape);
	}

	private void updateLayout(boolean isHasVideo, boolean isInLandscape) {
		updateLayout(isHasVideo, isInLandscape, false);
	}

	/**
	 * Updates the time, status and title visibility, the sizes, margins and biases, and the
	 * allowed orientation for the given video and orientation state. Without force, the method
	 * returns early when both values match the stored ones.
	 */
	private void updateLayout(boolean isHasVideo, boolean isInLandscape, boolean force) {
		if (!doUIUpdates) {
			return;
		}

		Log.d(TAG, "updateLayout: " + isHasVideo + " " + isInLandscape);

		if (!force && isHasVideo == this.isHasVideo && isInLandscape == this.isInLandscape) {
			return;
		}

		this.isHasVideo = isHasVideo;
		this.isInLandscape = isInLandscape;

		tvDoorbellCallTitle.setVisibility(this.isInLandscape ? View.GONE : View.VISIBLE);

		tvDoorbellCallTime.setVisibility(this.isInLandscape ? View.GONE : View.VISIBLE);
		// The time text is small at the top when there is video (14sp, bias 0) and large and lower
		// without it (30sp, bias 0.25).
		tvDoorbellCallTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.isHasVideo ? 14 : 30);
		ConstraintLayout.LayoutParams timeLp = (ConstraintLayout.LayoutParams) tvDoorbellCallTime.getLayoutParams();
		timeLp.verticalBias = this.isHasVideo ? 0f : 0.25f;
		tvDoorbellCallTime.setLayoutParams(timeLp);

		tvDoorbellCallStatus.setVisibility(this.isInLandscape ? View.GONE : View.VISIBLE);

		// In portrait the video gets 8dp side margins and a 16dp top margin; in landscape it fills
		// the edges with no margins.
		int marginTopLeftRight = PixelUtil.dpToPx(this, 8);
		ConstraintLayout.LayoutParams videoLp = (ConstraintLayout.LayoutParams) doorbellCallVideo.getLayoutParams();
		videoLp.topMargin = this.isInLandscape ? 0 : marginTopLeftRight * 2;
		videoLp.leftMargin = this.isInLandscape ? 0 : marginTopLeftRight;
		videoLp.rightMargin = this.isInLandscape ? 0 : marginTopLeftRight;
		doorbellCallVideo.setLayoutParams(videoLp);

		videoProgressView.setVisibility(this.isHasVideo ?
				(mCallHandler.isHadNonEmptyFrame() ? View.INVISIBLE : View.VISIBLE) : View.GONE);

		ConstraintLayout.LayoutParams messageLp = (ConstraintLayout.LayoutParams) btnDoorbellCallMessage.getLayoutParams();
		// The message button sits at the bottom when there is no video or in landscape, and at the
		// top for portrait video.
		messageLp.verticalBias = (!this.isHasVideo || this.isInLandscape) ? 1f : 0f;
		btnDoorbellCallMessage.setLayoutParams(messageLp);

		btnDoorbellCallEndCall.setVisibility(this.isInLandscape ? View.GONE : View.VISIBLE);
		btnDoorbellCallEndCallLandscape.setVisibility(this.isInLandscape ? View.VISIBLE : View.GONE);

		doorbellCallVideo.getParent().requestLayout();

		// Rotation is allowed only for video calls; otherwise the screen is held in user portrait.
		setRequestedOrientation(isHasVideo ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER :
				ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated: ");
		// Attaches video as soon as a surface exists if the handler already has a video window.
		updateVideoWindow(isCallWithVideo());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged: ");
		updateVideoWindow(isCallWithVideo());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed: ");
		// Detaches the native window before the surface goes away.
		updateVideoWindow(false);
	}

	private boolean isCallWithVideo() {
		// Returns false without a handler, so callers can run before or after binding.
		return mCallHandler != null ? (mCallHandler.getVideoWindow() != null) : false;
	}

	@Override
	public void onCallTimerTick(final long timeElapsedMillis) {
		if (!doUIUpdates) {
			return;
		}
		// runOnUiThread runs the update directly on the UI thread or posts it there from another
		// thread.
		runOnUiThread(() -> tvDoorbellCallTime.setText(formatCallDurationTime(timeElapsedMillis)));
	}

	@Override
	public void onVideoReceived(VideoWindow videoWindow) {
		if (!doUIUpdates) {
			return;
		}
		runOnUiThread(() -> updateVideoWindow(videoWindow != null));
	}

	@Override
	public void onCallStatus(PjSipCallStatus callStatus) {
		runOnUiThread(() -> {
			// Only the disconnected status acts here; other statuses are ignored.
			if (callStatus == PjSipCallStatus.disconnected) {
				finishCall();
			}
		});
	}

	@Override
	public void updateUI() {
		runOnUiThread(this::updateControls);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean isInLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Keeps the current video state and only applies the new orientation.
		updateLayout(isHasVideo, isInLandscape);
	}

	/**
	 * Ends or hands over the screen after a disconnect; it runs on the UI thread, from
	 * onCallStatus.
	 */
	private void finishCall() {
		if(isSecondCallWaiting){
			isSecondCallWaiting = false;
			// The waiting call reuses this activity; initializeCallScreen reads the id that
			// onNewIntent stored.
			runOnUiThread(this::initializeCallScreen);
		}
		else {
            //delete video window before we finish call
            updateVideoWindow(false);
            if (videoWindowHandle != null) {
                videoWindowHandle.delete();
                videoWindowHandle = null;
            }

            // Forced so the ended screen always uses the portrait, no-video layout whatever the
            // previous state was.
            updateLayout(false, false, true);

            btnDoorbellCallMute.setVisibility(View.GONE);
            btnDoorbellCallMessage.setVisibility(View.GONE);
            btnDoorbellCallSpeaker.setVisibility(View.GONE);
            btnDoorbellCallEndCallLandscape.setVisibility(View.GONE);
            btnDoorbellCallEndCall.setVisibility(View.GONE);
            tvDoorbellCallTime.setVisibility(View.GONE);
            tvDoorbellCallStatus.setVisibility(View.VISIBLE);
            tvDoorbellCallTitle.setVisibility(View.VISIBLE);

            tvDoorbellCallStatus.setText(R.string.db_call_screen_ended);

            int marginLeft = PixelUtil.dpToPx(this, 16);

            //left-align title and status, status below title
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tvDoorbellCallTitle.getLayoutParams();
            lp.horizontalBias = 0f;
            lp.leftMargin = marginLeft;
            tvDoorbellCallTitle.setLayoutParams(lp);

            lp = (ConstraintLayout.LayoutParams) tvDoorbellCallStatus.getLayoutParams();
            lp.horizontalBias = 0f;
            lp.leftMargin = marginLeft;
            lp.topToBottom = tvDoorbellCallTitle.getId();
            tvDoorbellCallStatus.setLayoutParams(lp);

            doorbellCallVideo.getParent().requestLayout();

            // Set after the ended layout is built, so later ticks and events cannot overwrite it.
            doUIUpdates = false;

            // The ended message stays visible for 3000 ms before the activity closes.
            tvDoorbellCallTitle.postDelayed(this::finish, 3000); // close this activity
        }
	}

	/**
	 * Minutes are not wrapped at 60, e.g. 3,725,000 ms gives 3725 s, shown as 62 minutes and 5
	 * seconds, "62:05".
	 */
	private String formatCallDurationTime(long timeElapsedMillis) {
		//for local call time (on device screen) we do not need to show hours
		long secondsElapsed = (timeElapsedMillis / 1000) % 60;

		return String.format("%02d:%02d", timeElapsedMillis / 60000, secondsElapsed);
	}

	@Override
	public void onItemClicked(AudioFileInfo item) {
		// Passes the chosen quick reply to the handler to play.
		mCallHandler.playGreeting(item);
	}
}
