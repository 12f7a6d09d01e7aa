package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.pushtotalk.IPushToTalkSession;
import com.torvilor.android.pushtotalk.OnPTTConnectionListener;
import com.torvilor.android.pushtotalk.PushToTalkSessionFactory;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;

@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements
        OnDeviceCapabilitiesReadyListener,
        SoundPlayerActionListener,
        HeaderBar.OnHeaderBarButtonClickedListener,
        OnPopupMenuCheckChangeListener,
        IjkPlayerSession.OnPlayerSessionChangeListener,
        VideoView.PinchToZoomActionListener,
        VideoView.OnVideoViewSurfaceChangedListener,
        PlayerBottomBar.ActionListener,
        PlayerBottomBar.OnInterceptTouchEventListener,
        PlayerHeaderBar.ActionListener,
        PlayerHeaderBar.OnInterceptTouchEventListener,
        SessionSurfaceView {


    private BasePlayerSession mPlayerSession;




    /**
     * Two-way talk toggle. It outlives individual talk views and is reset to false on a retry.
     */
    boolean isTwoWayTalkOn = false;




    /**
     * Hides the media controls when the countdown ends, but only in fullscreen. Ticks are ignored.
     */
    private class HideBarTimer extends CountDownTimer {


        public HideBarTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            try {
                if (isFullscreen) {
                    setMediaControlsVisible(false);
                }
            } catch (Exception e) {
                Log.e("VideoViewLayout", "Exception when hiding bars: " + e.getMessage());
            }
        }
    }

    private class HidePlayButtonTimer extends CountDownTimer {


        public HidePlayButtonTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (btnPlay != null) {
                btnPlay.setVisibility(GONE);
            }
            // Cleared even when btnPlay is null, so the flag reflects that the hide timer has run.
            isPlayPauseButtonVisible = false;
        }
    }

    private abstract class BaseTalkView extends RelativeLayout implements OnPTTConnectionListener {
        boolean isFullscreen;
        ArloTextView okBtn;
        ArloTextView tvMessage;
        ImageView imageTalk;
        LinearLayout alertLayout;
        ArloTextView alertMessage;
        ArloTextView deviceSettings;

        protected abstract void init();

        public BaseTalkView(Context context, boolean isFullscreen) {
            super(context);
            this.isFullscreen = isFullscreen;
            inflate(getContext(), isFullscreen ? R.layout.two_way_talk_fullscreen_layout : R.layout.two_way_talk_layout, this);

            alertLayout = findViewById(R.id.two_way_talk_alert_layout);
            alertMessage = findViewById(R.id.two_way_talk_alert_message);
            deviceSettings = findViewById(R.id.two_way_talk_device_settings);
            deviceSettings.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the popup before opening settings. The camera id and the audio
                    // flag let the settings screen open straight on this camera's audio settings.
                    checkAndHidePopupView();
                    Intent intent = new Intent(getContext(), SettingsFragmentsActivity.class);
                    intent.putExtra("com.torvilor.android.CAMERA_ID", cameraId);
                    intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_AUDIO_SETTINGS", true);
                    getContext().startActivity(intent);
                }
            });

            if (isFullscreen) {
                // The OK button exists only in the fullscreen layout, so okBtn stays null in the
                // inline view.
                okBtn = findViewById(R.id.two_way_talk_got_it);
                okBtn.setOnClickListener(view -> {
                    checkAndHidePopupView();
                    alertLayout.setVisibility(GONE);
                });
            }

            // Hidden until a connection change finds the speaker or microphone muted.
            alertLayout.setVisibility(GONE);

            tvMessage = findViewById(R.id.two_way_talk_message_textview);

            ImageView closeImageView = findViewById(R.id.two_way_talk_close_imageview);
            // Not every talk layout has a close icon.
            if (closeImageView != null) {
                closeImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing is routed through onPTTChange(false) on the outer layout rather
                        // than handled here.
                        onPTTChange(false);
                    }
                });
            }

            imageTalk = findViewById(R.id.two_way_talk_imageview);
            imageTalk.setClickable(true);

            // init() runs inside the base constructor, before the subclass's own field
            // initializers. Fields set in init() must have no initializer, or that initializer
            // would overwrite them after this returns.
            init();
        }

        protected boolean shouldShowAlert() {
            // Properties not yet loaded count as not muted, so no alert is shown.
            return camera.getPropertiesData() != null && (camera.getPropertiesData().isSpeakerMute() || camera.getPropertiesData().isMicMute());
        }

        /**
         * Length of the status text currently shown, 0 when it is empty.
         */
        public int getMessageLength() {
            return tvMessage.getText().length();
        }
    }

    class PushToTalkView extends BaseTalkView {

        public PushToTalkView(Context context, boolean isFullscreen) {
            super(context, isFullscreen);
        }

        @Override
        protected void init() {
            imageTalk.setBackground(AppSingleton.getInstance().getResources().getDrawable(R.drawable.selector_button_talk));

            // audio is sent only while the button is held down
            imageTalk.setOnTouchListener(new OnTouchListener() {
                boolean isTouched = false;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any event other than UP or DOWN keeps the last value, so moves while held
                    // re-send the same audio state.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        isTouched = false;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTouched = true;
                    }

                    if (pttSession != null) {
                        pttSession.setAudioEnabled(isTouched);
                    }

                    // Not consuming the event lets the view's own touch handling run, which keeps
                    // the pressed state of the background selector working.
                    return false;
                }
            });

            // Applies the session's current state right away instead of waiting for the next
            // change. With no session the view keeps its inflated defaults.
            if (pttSession != null) {
                onConnectionChange(pttSession.getConnectionState());
            }

        }


        @Override
        public void onConnectionChange(IPushToTalkSession.PTT_CONNECTION_STATE state) {
            // The state may be reported off the UI thread. Posting to imageTalk keeps every view
            // change on the thread that owns the views.
            imageTalk.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        imageTalk.setVisibility(View.VISIBLE);
                        // A muted speaker or microphone overrides any connection state: the talk
                        // button and message are hidden and only the alert shows.
                        if (shouldShowAlert()) {
                            alertLayout.setVisibility(View.VISIBLE);
                            // shouldShowAlert() guarantees at least one mute flag here, so the
                            // final branch means the microphone alone is muted.
                            if (camera.getPropertiesData().isSpeakerMute() && camera.getPropertiesData().isMicMute()) {
                                alertMessage.setText(getResources().getString(R.string.a0c4540b35584dd2ed3344e15226a693c));
                            } else if (camera.getPropertiesData().isSpeakerMute()) {
                                alertMessage.setText(getResources().getString(R.string.a8a7c17ff449ee41769cf1649f3333f2d));
                            } else {
                                alertMessage.setText(getResources().getString(R.string.a5780b62413218e9cf229d65cea098c70));
                            }

                            imageTalk.setVisibility(View.GONE);
                            imageTalk.setEnabled(false);
                            tvMessage.setClickable(false);
                            tvMessage.setVisibility(View.INVISIBLE);
                        } else {
                            if (state == IPushToTalkSession.PTT_CONNECTION_STATE.connecting) {
                                imageTalk.setEnabled(false);
                                tvMessage.setText(getResources().getString(R.string.status_label_please_wait));
                                tvMessage.setClickable(false);
                            } else if (state == IPushToTalkSession.PTT_CONNECTION_STATE.connected) {
                                imageTalk.setEnabled(true);
                                tvMessage.setText(getResources().getString(R.string.camera_label_ptt_hold_button_to_speak));
                                tvMessage.setClickable(false);
                            } else if (state == IPushToTalkSession.PTT_CONNECTION_STATE.failed) {
                                imageTalk.setEnabled(false);
                                tvMessage.setText(getResources().getString(R.string.camera_label_ptt_connection_failed_retry));
                                // tapping the message restarts the push-to-talk session
                                tvMessage.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        pttSession.endSession();

                                        // The replacement session is bound to the same player
                                        // session and reports back to this view. The player is
                                        // then marked busy with push-to-talk again.
                                        pttSession = PushToTalkSessionFactory.createPushToTalkSessionForStreamSession(mContext, camera, mPlayerSession);
                                        pttSession.setConnectionListener(PushToTalkView.this);
                                        pttSession.startSession();
                                        StreamUtils.getInstance().onPlayerBusyStateChanged(camera.getDeviceId(), StreamUtils.UserPlayerAction.PTT, true);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    class TwoWayTalkView extends BaseTalkView {
        /**
         * Assigned in init() during the base constructor. An initializer here, even "= null",
         * would run afterwards and wipe it.
         */
        ProgressBar progressBar;

        public TwoWayTalkView(Context context, boolean isFullscreen) {
            super(context, isFullscreen);
        }

        @Override
        protected void init() {
            progressBar = findViewById(R.id.two_way_talk_progress_bar);

            imageTalk.setBackground(AppSingleton.getInstance().getResources().getDrawable(R.drawable.selector_button_talk_2way));

            imageTalk.setOnClickListener(view -> {
                // The flag lives on the outer layout, not on this view. A recreated talk view,
                // such as after a fullscreen switch, keeps the user's choice.
                isTwoWayTalkOn = !isTwoWayTalkOn;
                if (isTwoWayTalkOn) {
                    imageTalk.setSelected(true);
                    tvMessage.setText(getResources().getString(R.string.ab6e2b9e6bcd0933c448df541207cc88e));
                } else {
                    imageTalk.setSelected(false);
                    tvMessage.setText(getResources().getString(R.string.aa4b01a78e9d395dc75a21da3718096ef));
                }

                // Without a session only the flag and button change. The connected branch below
                // applies the flag to the session once it connects.
                if (pttSession != null) {
                    pttSession.setAudioEnabled(isTwoWayTalkOn);
                }
            });

            if (pttSession != null) {
                onConnectionChange(pttSession.getConnectionState());
            }
        }

        @Override
        public void onConnectionChange(IPushToTalkSession.PTT_CONNECTION_STATE state) {
            imageTalk.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        imageTalk.setVisibility(View.VISIBLE);
                        if (shouldShowAlert()) {
                            alertLayout.setVisibility(View.VISIBLE);

                            if (camera.getPropertiesData().isSpeakerMute() && camera.getPropertiesData().isMicMute()) {
                                alertMessage.setText(getResources().getString(R.string.a855b43e1ab13628aea146698ba1747ce));
                            } else if (camera.getPropertiesData().isSpeakerMute()) {
                                alertMessage.setText(getResources().getString(R.string.adffa14647769d1ac4cb2ddf30539de13));
                            } else {
                                alertMessage.setText(getResources().getString(R.string.aaea0adaf804ce88a9275c57263ec590d));
                            }

                            imageTalk.setEnabled(false);
                            imageTalk.setVisibility(View.INVISIBLE);
                            tvMessage.setClickable(false);
                            tvMessage.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(GONE);
                        } else {
                            if (state == IPushToTalkSession.PTT_CONNECTION_STATE.connecting) {
                                imageTalk.setEnabled(false);
                                tvMessage.setText(getResources().getString(R.string.cw_Connecting));
                                progressBar.setVisibility(View.VISIBLE);
                                imageTalk.setVisibility(View.VISIBLE);
                                tvMessage.setClickable(false);
                            } else if (state == IPushToTalkSession.PTT_CONNECTION_STATE.connected) {
                                progressBar.setVisibility(View.GONE);
                                // Reapplies the stored toggle, because audio may have been
                                // switched while the session was still connecting.
                                pttSession.setAudioEnabled(isTwoWayTalkOn);
                                imageTalk.setBackground(AppSingleton.getInstance().getResources().getDrawable(R.drawable.selector_button_talk_2way));
                                imageTalk.setEnabled(true);
                                imageTalk.setSelected(isTwoWayTalkOn);
                                imageTalk.setVisibility(View.VISIBLE);
                                if (isTwoWayTalkOn) {
                                    tvMessage.setText(getResources().getString(R.string.ab6e2b9e6bcd0933c448df541207cc88e));
                                } else {
                                    tvMessage.setText(getResources().getString(R.string.aa4b01a78e9d395dc75a21da3718096ef));
                                }

                                tvMessage.setClickable(false);

                            } else if (state == IPushToTalkSession.PTT_CONNECTION_STATE.failed) {
                                progressBar.setVisibility(View.GONE);
                                imageTalk.setVisibility(View.VISIBLE);
                                imageTalk.setSelected(false);

                                tvMessage.setText(getResources().getString(R.string.camera_label_ptt_connection_failed_retry));
                                // tapping the message restarts the two-way talk session
                                tvMessage.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        pttSession.endSession();
                                        isTwoWayTalkOn = false;
                                        pttSession = PushToTalkSessionFactory.createPushToTalkSessionForStreamSession(mContext, camera, mPlayerSession);
                                        pttSession.setConnectionListener(TwoWayTalkView.this);
                                        pttSession.startSession();
                                        StreamUtils.getInstance().onPlayerBusyStateChanged(camera.getDeviceId(), StreamUtils.UserPlayerAction.PTT, true);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

    }

    /**
     * Has no constants, so values() is empty. Any constant added must implement both abstract
     * methods.
     */
    private enum ModalNotificationScenario {
        ;

        abstract boolean shouldDisplay(VideoViewLayout vvl);

        abstract ModalNotification getModalNotification(VideoViewLayout vvl);

    }

    /**
     * Text for a modal notice with up to two actions. Action text and runnables stay null when the
     * constructor used does not take them.
     */
    private static class ModalNotification {
        private Spanned text;
        private Spanned actionText;
        private Runnable actionRunnable;
        private Spanned secondaryActionText;
        private Runnable secondaryActionRunnable;
        private Type type;

        public ModalNotification(Type type, Spanned text) {
            this.text = text;
            this.type = type;
        }

        /**
         * Plain strings are wrapped in SpannableString so getters always return Spanned.
         */
        public ModalNotification(Type type, String text) {
            this.text = new SpannableString(text);
            this.type = type;
        }

        public ModalNotification(Type type, String text, String actionText, Runnable actionRunnable) {
            setText(text);
            setActionText(actionText);
            this.actionRunnable = actionRunnable;
            this.type = type;
        }

        public ModalNotification(Type type, String text, String actionText, Runnable actionRunnable, String secondaryActionText, Runnable secondaryActionRunnable) {
            setText(text);
            setActionText(actionText);
            setSecondaryActionText(secondaryActionText);
            this.actionRunnable = actionRunnable;
            this.secondaryActionRunnable = secondaryActionRunnable;
            this.type = type;
        }

        public ModalNotification(Type type, Spanned text, Spanned actionText, Runnable actionRunnable) {
            this.text = text;
            this.actionText = actionText;
            this.actionRunnable = actionRunnable;
            this.type = type;
        }

        public ModalNotification(Type type, Spanned text, Spanned actionText, Runnable actionRunnable, Spanned secondaryActionText, Runnable secondaryActionRunnable) {
            this.text = text;
            this.actionText = actionText;
            this.actionRunnable = actionRunnable;
            this.secondaryActionText = secondaryActionText;
            this.secondaryActionRunnable = secondaryActionRunnable;
            this.type = type;
        }

        public Spanned getText() {
            return text;
        }

        public void setText(String text) {
            this.text = new SpannableString(text);
        }

        public void setText(Spanned text) {
            this.text = text;
        }

        public Spanned getActionText() {
            return actionText;
        }

        public Runnable getActionRunnable() {
            return actionRunnable;
        }

        public Spanned getSecondaryActionText() {
            return secondaryActionText;
        }

        public Runnable getSecondaryActionRunnable() {
            return secondaryActionRunnable;
        }

        public void setActionText(String actionText) {
            this.actionText = new SpannableString(actionText);
        }

        public void setActionText(Spanned actionText) {
            this.actionText = actionText;
        }

        public void setActionRunnable(Runnable actionRunnable) {
            this.actionRunnable = actionRunnable;
        }

        public void setSecondaryActionText(String actionText) {
            this.secondaryActionText = new SpannableString(actionText);
        }

        public void setSecondaryActionText(Spanned actionText) {
            this.secondaryActionText = actionText;
        }

        public void setSecondaryActionRunnable(Runnable secondaryActionRunnable) {
            this.secondaryActionRunnable = secondaryActionRunnable;
        }

        public void setType(Type type) {
            this.type = type;
        }

        enum Type {
            ALERT, INFO
        }
    }

    public enum PLAYBACK_MODE {
        live,
        cvr
    }

    RelativeLayout view;
    View btnPlay;
    private boolean isFullscreen;
    private Context mContext;
    private boolean isPlayPauseButtonVisible = true;

    private String cameraId;
    private CameraInfo camera;

    /**
     * Current talk session. The retry handlers replace it after ending the old one.
     */
    IPushToTalkSession pttSession;

    public interface OnCVRButtonClickListener {
        void onCVRButtonClicked(VideoViewLayout videoViewLayout);
    }

    public interface OnBtnNumRecordingsClickListener {
        void onBtnNumRecordingsClicked();
    }

    public interface OnSpotlightSeekbarListener {
        void onSpotlightSeekbarTouch(VideoViewLayout videoViewLayout, boolean beginTrackingTouch);
    }

    public interface OnMediaControlsVisibilityChangeListener {
        void onMediaControlsVisibilityChangeRequested();
    }

    public interface OnVideoViewActionButtonClickListener {
        void onVideoViewActionButtonClicked(VideoViewLayout videoViewLayout, Action action);
    }

    public enum Action {
        RMA,
        INACTIVE_CAMERA_UPGRADE_PLAN,
        INACTIVE_CAMERA_ACTIVATE,
        ARLO_MOBILE,
        UPDATE_BASESTATION,
        UPDATE_CAMERA
    }
}
