/*
 * Header bar of the video player: it inflates a layout with a fullscreen toggle, a smart-actions
 * button, a latest-activity timestamp and a streaming status bar, and passes clicks and
 * intercepted touches to registered listeners. Setters store the timestamp and status-bar
 * visibility in fields, and setVisibility applies them later. While recording, the status bar
 * hides its features and a self-restarting timer writes the elapsed time into the activity text
 * every second. Attaching to and detaching from the window restart and stop that timer.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.utils.DateTimeUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

/**
 * Video control bar view, which include fullscreen and smart actions options.
 *
 */
public class PlayerHeaderBar extends RelativeLayout
{
    public static final String TAG = PlayerHeaderBar.class.getCanonicalName();

    /**
     * Interface definition for a callback to be invoked when fullscreen or smart actions option is hit.
     */
    public interface ActionListener
    {
        /**
         * Run callback when the fullscreen button is hit.
         */
        void onFullscreenClicked(PlayerHeaderBar view);

        /**
         * Callback to trigger smart actions panel visibility.
         */
        void onSmartActionsClicked();
    }

    public interface OnInterceptTouchEventListener
    {
        void onInterceptTouchEvent(PlayerHeaderBar view, MotionEvent event);
    }

    /**
     * Milliseconds. UpdateIconTimer uses this as both its total time and its tick interval, so
     * each run lasts one interval and onFinish fires about once per second.
     */
    public static final int UPDATE_ICON_INTERVAL = 1000;
    private Context mContext;
    private ActionListener mActionListener;

    /**
     * Image for accessing Fullscreen feature.
     */
    private ImageView imageFullscreen;

    /**
     * Smart actions button.
     */
    private ImageView ivSmartActionsButton;

    /**
     * Text view that shows most recent activity time.
     */
    private ArloTextView mTextLatestActivityTime;

    /**
     * Streaming status bar
     */
    private StreamingStatusBar streamingStatusBar;

    private OnInterceptTouchEventListener mInterceptTouchListener;

    /**
     * Index number of current view.
     */
    private int index;

    /**
     * These three visibilities are only stored by their setters and take effect when setVisibility
     * is called. Defaulting to GONE keeps the views hidden until a caller opts in.
     */
    private int mLatestActivityTimeVisibility = View.GONE;
    private int mSplitViewVisibility = View.GONE;
    private int mStreamingStatusVisibility = View.GONE;
    private UpdateIconTimer recordTimer;
    /**
     * setRecording writes this on the calling thread before posting. The posted runnable reads it
     * when it runs, so it sees the latest value rather than the value at the time of posting.
     */
    private boolean isRecording = false;
    private boolean is4K = false;
    /**
     * This is read only inside the runnable that setFullscreen posts. It must be set before that
     * runnable runs, or it has no effect on the smart-actions button.
     */
    private boolean isTimeline = false;

    public PlayerHeaderBar(Context context)
    {
        super(context);
        mContext = context;
        setup();

    }

    private void setup()
    {
        this.addView(inflate(this.mContext, R.layout.player_header_bar, null));
        this.setGravity(Gravity.CENTER);

        imageFullscreen = findViewById(R.id.player_header_bar_imageview_fullscreen);
        imageFullscreen.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mActionListener != null)
                {
                    mActionListener.onFullscreenClicked(PlayerHeaderBar.this);
                }
            }
        });


        ivSmartActionsButton = findViewById(R.id.ivSmartActionsButton);
        // The button starts hidden. Only setFullscreen can make it visible again.
        ivSmartActionsButton.setVisibility(View.GONE);
        ivSmartActionsButton.setOnClickListener(view ->
        {
            if (mActionListener != null)
            {
                mActionListener.onSmartActionsClicked();
            }
        });

        mTextLatestActivityTime = findViewById(R.id.player_header_bar_textview_timestamp);
        streamingStatusBar = findViewById(R.id.player_header_bar_streaming_status);
    }

    /**
     * Set the style of fullscreen toggle option.
     *
     * @param isFullscreen - true if current display mode is fullscreen, false otherwise.
     */
    public void setFullscreen(final boolean isFullscreen)
    {
        imageFullscreen.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageFullscreen.setImageResource(isFullscreen ? R.drawable.devices_fullscreen_exit_selector : R.drawable.devices_fullscreen_selector);

                // Example: fullscreen true and timeline false gives VISIBLE. Fullscreen false, or
                // timeline true, gives GONE.
                ivSmartActionsButton.setVisibility(isFullscreen && !isTimeline ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Modifies visibility state for latest activity view.
     *
     * @param visible
     */
    public void setLatestActivityViewVisible(boolean visible)
    {
        mLatestActivityTimeVisibility = visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Updates latest activity view with the latest text.
     *
     * @param text - text that should be shown inside latest activity view.
     */
    public void updateLatestActivityView(String text)
    {
        mTextLatestActivityTime.post(() -> mTextLatestActivityTime.setText(text));
    }

    /**
     * Shows/hides streaming status view.
     *
     * @param visible flag indicating if streaming status view should be visible
     */
    public void setStreamingStatusVisible(boolean visible)
    {
        mStreamingStatusVisibility = visible ? View.VISIBLE : View.GONE;

        // While recording, the activity text shows the elapsed time, so the live label is not
        // written here to avoid replacing the counter.
        if (visible && !isRecording)
        {
            //Show default live streaming information
            streamingStatusBar.setActivityText(getStreamingStatusText());
        }
    }

    private CharSequence getStreamingStatusText()
    {
        return VuezoneModel.capitalizeFirstChar(getResources().getString(R.string.app_tv_label_live).toLowerCase());
    }

    /**
     * Sets local mode status
     *
     * @param isLocalMode true if we should show local mode icon
     */
    public void setIsLocalMode(boolean isLocalMode)
    {
        streamingStatusBar.setLocalModeVisibleWhenFeaturesAreVisible(isLocalMode);
    }

    /**
     * Only the fullscreen icon follows the requested visibility. super.setVisibility is not
     * called, so the bar keeps its own visibility.
     */
    @Override
    public void setVisibility(int visibility)
    {
        if (visibility == View.VISIBLE)
        {
            imageFullscreen.setVisibility(View.VISIBLE);

        }
        else
        {
            imageFullscreen.setVisibility(View.GONE);
        }

        // Both views take their stored values whatever visibility was requested.
        streamingStatusBar.setVisibility(mStreamingStatusVisibility);
        mTextLatestActivityTime.setVisibility(mLatestActivityTimeVisibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true consumes every touch that reaches the bar, so it does not fall through to
        // the views beneath.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // The listener sees each intercepted event but cannot claim it, because the return value
        // still comes from the superclass.
        if (mInterceptTouchListener != null)
        {
            mInterceptTouchListener.onInterceptTouchEvent(PlayerHeaderBar.this, event);
        }
        return super.onInterceptTouchEvent(event);
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * Shows/hides 4K icon
     *
     * @param visible
     */
    public void setDisplay4K(boolean visible)
    {
        streamingStatusBar.set4KVisibleWhenFeaturesAreVisible(visible);
    }

    public void set4KDimmed(boolean dimmed)
    {
        streamingStatusBar.set4KDimmed(dimmed);
    }

    /**
     * Sets visibility state for record view.
     *
     * @param visible
     */
    public void setRecordViewVisible(boolean visible)
    {
        // This acts only while recording with an existing timer. It clears the flag and stops
        // counting synchronously, without posting, and shows the status bar features again.
        if (!visible && isRecording && recordTimer != null)
        {
            isRecording = false;
            recordTimer.cancel();
            streamingStatusBar.setFeaturesVisible(true);
        }
    }

    /**
     * Lets header bar know that recording has started/stopped
     *
     * @param active flag indicating if recording has started or stopped
     */
    public void setRecording(final boolean active)
    {
        // Ignoring repeated calls keeps a running timer from being replaced, which would reset the
        // elapsed time to zero.
        if (isRecording == active)
        {
            return;
        }

        isRecording = active;
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isRecording)
                {
                    streamingStatusBar.setFeaturesVisible(false);
                    // The old timer is cancelled before it is replaced, so two timers never write
                    // the activity text at the same time.
                    if (recordTimer != null)
                    {
                        recordTimer.cancel();
                    }
                    recordTimer = new UpdateIconTimer(UPDATE_ICON_INTERVAL, UPDATE_ICON_INTERVAL);
                    // Shows zero elapsed time at once, before the first one-second finish.
                    streamingStatusBar.setActivityText(DateTimeUtils.generateTime(0, false));
                    recordTimer.start();
                }
                else
                {
                    streamingStatusBar.setFeaturesVisible(true);
                    streamingStatusBar.setActivityText(getStreamingStatusText());
                    if (recordTimer != null)
                    {
                        recordTimer.cancel();
                    }
                }
            }
        });
    }

    public void setIsTimeline(boolean isTimeline)
    {
        this.isTimeline = isTimeline;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restarts the countdown of the existing timer when the view is reattached during a
        // recording. msecs is kept, so the count continues from its value at detach and leaves out
        // the time spent detached.
        if (isRecording && recordTimer != null)
        {
            recordTimer.cancel();
            recordTimer.start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the timer so it does not keep updating the status bar while the view is off the
        // window.
        if (recordTimer != null)
        {
            recordTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Counts recording time by chaining one-interval countdowns. Each finish adds one interval and
     * starts again, so it runs until cancelled. Example: after three finishes msecs is 3000, which
     * is passed to DateTimeUtils.generateTime.
     */
    class UpdateIconTimer extends CountDownTimer
    {
        /**
         * Elapsed milliseconds. It is set to zero only in the constructor, so a new timer is
         * needed to restart the count.
         */
        long msecs;

        public UpdateIconTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
            msecs = 0;
        }

        /**
         * Left empty because the interval equals the total time; the counting happens in onFinish.
         */
        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            msecs += UPDATE_ICON_INTERVAL;
            streamingStatusBar.setActivityText(DateTimeUtils.generateTime(msecs, false));
            start();
        }
    }

    public void setActionListener(ActionListener listener)
    {
        mActionListener = listener;
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener)
    {
        mInterceptTouchListener = listener;
    }
}
