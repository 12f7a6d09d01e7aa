package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.widget.ArloTextView;

import java.util.HashMap;

/**
 * Video control bar view, which include Brightness, Mute, PTT, Spotlight, Record, Screenshot options.
 *
 */
public class PlayerBottomBar extends RelativeLayout
{
    public static final String TAG = PlayerBottomBar.class.getCanonicalName();

    /**
     * Interface definition for a callback to be invoked when Brightness, Mute, PTT, Spotlight, Record, Screenshot options are used.
     */
    public interface ActionListener
    {
        /**
         * Run callback when a new brightness value is applied.
         */
        void onBrightnessChanged(PlayerBottomBar view, int brightness);

        /**
         * Run callback when the mute button is clicked.
         */
        void onMuteClicked(PlayerBottomBar view);

        /**
         * Run callback when the PTT (Push To Talk) button is clicked.
         */
        void onPTTClicked(PlayerBottomBar view);

        void onSpotlightClicked(PlayerBottomBar view);

        /**
         * Run callback when the record button is clicked.
         */
        void onRecordClicked(PlayerBottomBar view);

        /**
         * Run callback when the snapshot button is clicked.
         */
        void onSnapshotClicked(PlayerBottomBar view);

    }

    public interface OnInterceptTouchEventListener
    {
        void onInterceptTouchEvent(PlayerBottomBar view, MotionEvent event);
    }

    private Context mContext;
    private ActionListener mActionListener;
    private OnInterceptTouchEventListener mInterceptTouchListener;

    private RelativeLayout layoutControls;
    private BrightnessLayout layoutBrightness;

    /**
     * Image view for controlling Brightness value.
     */
    private ImageView imageBrightness;
    /**
     * Image view for controlling Mute feature.
     */
    private ImageView imageMute;
    /**
     * Image view for activating PTT feature.
     */
    private ImageView imageTalk;

    private ImageView imageSpotlight;
    /**
     * Image view for accessing Record feature.
     */
    private ImageView imageRecord;
    /**
     * Image view for accessing Snapshot feature.
     */
    private ImageView imageSnapshot;

    /**
     * Popup window used for showing messages.
     */
    private PopupWindow mPopupMessage;
    /**
     * Text view used for showing messages.
     */
    private ArloTextView tvMessage;
    /**
     * Pending task that hides the message popup.
     */
    private Runnable mHideMessageRunnable;

    /**
     * Holds the brightness value inside the popup.
     */
    private int mBrightness = 0;

    private int mSpotlightIntensity = 0;
    private boolean isRecording = false;
    private boolean isSpotlightRunning = false;

    /**
     * Index number of current view.
     */
    private int index;

    private HashMap<View, Integer> mapViewVisibilities = new HashMap<>(6);


    public PlayerBottomBar(Context context)
    {
        super(context);
        mContext = context;
        setup();
    }

    private void setup()
    {
        // The inflated layout is added as a child of this view. All the lookups below search that
        // child.
        this.addView(inflate(this.mContext, R.layout.bottom_bar, null));
        this.setGravity(Gravity.CENTER);

        layoutControls = this.findViewById(R.id.header_bar_layout_controls);
        layoutControls.setVisibility(View.VISIBLE);

        imageRecord = (ImageView) this.findViewById(R.id.bottom_bar_imageview_record);
        // Each control's layout visibility is stored in this map. setVisibility(VISIBLE) restores
        // controls from the map, so the set*Visible methods take effect there rather than
        // immediately.
        mapViewVisibilities.put(imageRecord, imageRecord.getVisibility());
        imageRecord.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mActionListener != null)
                {
                    mActionListener.onRecordClicked(PlayerBottomBar.this);
                }
            }
        });

        imageSnapshot = (ImageView) this.findViewById(R.id.bottom_bar_imageview_snapshot);
        mapViewVisibilities.put(imageSnapshot, imageSnapshot.getVisibility());
        imageSnapshot.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mActionListener != null)
                {
                    mActionListener.onSnapshotClicked(PlayerBottomBar.this);
                }
            }
        });

        imageBrightness = (ImageView) this.findViewById(R.id.bottom_bar_imageview_brightness);
        mapViewVisibilities.put(imageBrightness, imageBrightness.getVisibility());
        imageBrightness.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showBrightnessControls();
            }
        });

        imageSpotlight = (ImageView) this.findViewById(R.id.bottom_bar_imageview_spotlight);
        mapViewVisibilities.put(imageSpotlight, imageSpotlight.getVisibility());
        imageSpotlight.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mActionListener != null)
                {
                    mActionListener.onSpotlightClicked(PlayerBottomBar.this);
                }
            }
        });

        imageTalk = (ImageView) this.findViewById(R.id.bottom_bar_imageview_talk);
        mapViewVisibilities.put(imageTalk, imageTalk.getVisibility());
        imageTalk.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mActionListener != null)
                {
                    mActionListener.onPTTClicked(PlayerBottomBar.this);
                }
            }
        });

        imageMute = (ImageView) this.findViewById(R.id.bottom_bar_imageview_mute);
        mapViewVisibilities.put(imageMute, imageMute.getVisibility());
        imageMute.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mActionListener != null)
                {
                    mActionListener.onMuteClicked(PlayerBottomBar.this);
                }
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Created GONE and shown in place of layoutControls. Only one of the two is visible at a
        // time.
        layoutBrightness = new BrightnessLayout(this.getContext(), 1, false);
        layoutBrightness.setLayoutParams(params);
        this.addView(layoutBrightness);
        layoutBrightness.setVisibility(View.GONE);

        layoutBrightness.setOnApplyClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Apply only reports the value to the listener. It neither hides the panel nor
                // updates mBrightness; the owner does that via setBrightness and
                // hideBrightnessControls.
                handleBrightnessChange(layoutBrightness.getCurrentValue());
            }
        });
        layoutBrightness.setOnCancelClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideBrightnessControls();
            }
        });

        // Sets the initial record icon and sets isRecording to false, which setVisibility reads.
        setRecording(false);

        setupMessageWindow();
    }

    /**
     * Setup the style of record button.
     *
     * @param visible - true if Record option should be visible, false otherwise.
     */
    public void setRecordVisible(final boolean visible)
    {
        // Stores the value only. The button changes on the next setVisibility(VISIBLE).
        mapViewVisibilities.put(imageRecord, visible ? VISIBLE : GONE);
    }

    /**
     * Setup the style of record button.
     *
     * @param enabled - true if Record option should be enabled, false otherwise.
     */
    public void setRecordEnabled(final boolean enabled)
    {
        // Posted so it can be called from any thread. Disabled buttons are dimmed to 45% alpha,
        // and the same rule applies to the other set*Enabled methods.
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageRecord.setEnabled(enabled);
                imageRecord.setAlpha(enabled ? 1f : 0.45f);
            }
        });
    }

    /**
     * Setup the style of snapshot button.
     *
     * @param visible - true if Screenshot option should be visible, false otherwise.
     */
    public void setSnapshotVisible(final boolean visible)
    {
        mapViewVisibilities.put(imageSnapshot, visible ? VISIBLE : GONE);
    }

    /**
     * Setup the style of snapshot button.
     *
     * @param enabled - true if Screenshot option should be enabled, false otherwise.
     */
    public void setSnapshotEnabled(final boolean enabled)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageSnapshot.setEnabled(enabled);
                imageSnapshot.setAlpha(enabled ? 1f : 0.45f);
            }
        });
    }

    /**
     * Setup the format of mute button.
     *
     * @param mute - true if device speaker is muted, false otherwise.
     */
    public void setMuted(final boolean mute)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageMute.setImageResource(mute ? R.drawable.devices_sound_off_selector : R.drawable.devices_sound_on_selector);
            }
        });
    }


    private void setupMessageWindow()
    {
        RelativeLayout viewMessage = new RelativeLayout(mContext);
        viewMessage.setBackgroundColor(mContext.getResources().getColor(R.color.notificationWindowBlack));

        tvMessage = new ArloTextView(this.getContext());
        tvMessage.setTextColor(mContext.getResources().getColor(android.R.color.white));

        LayoutParams messageParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvMessage.setLayoutParams(messageParams);

        viewMessage.addView(tvMessage);

        mPopupMessage = new PopupWindow(viewMessage);
    }

    /**
     * Sends a message to be displayed in control bar.
     */
    public void showMessageWindow(final String message)
    {
        // Make the message view visible
        PlayerBottomBar.this.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Set custom message
                tvMessage.setText(message != null ? message : "");
                // Runs as a posted task, so the bar's current width and height are read on the UI
                // thread. The popup covers exactly one bar-sized area.
                mPopupMessage.setWidth(PlayerBottomBar.this.getWidth());
                mPopupMessage.setHeight(PlayerBottomBar.this.getHeight());
                // showAsDropDown places the popup below the anchor. Shifting up by two heights
                // puts it directly above the bar. For example, with height 100 the popup top is at
                // bar bottom minus 200, which is 100 above the bar top, and it ends at the bar
                // top.
                mPopupMessage.showAsDropDown(PlayerBottomBar.this, 0, -2 * PlayerBottomBar.this.getHeight());
            }
        });

        // Dismiss message after 3 seconds
        PlayerBottomBar.this.removeCallbacks(mHideMessageRunnable);
        mHideMessageRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                hideMessageWindow();
            }
        };
        PlayerBottomBar.this.postDelayed(mHideMessageRunnable, 3000);
    }

    /**
     * Hide the message popup.
     */
    public void hideMessageWindow()
    {
        try
        {
            // Any exception from dismiss is logged and not rethrown, so callers never see a
            // failure here.
            mPopupMessage.dismiss();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception when hiding message window: " + e.getMessage());
        }
    }

    /**
     * Make the Brightness panel visible.
     */
    public void showBrightnessControls()
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                layoutControls.setVisibility(View.GONE);
                // The panel is reset to the last value set through setBrightness, so edits that
                // were not applied are discarded when it reopens.
                layoutBrightness.setCurrentValue(mBrightness);
                layoutBrightness.updateView();
                layoutBrightness.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hide the Brightness panel.
     */
    public void hideBrightnessControls()
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                layoutBrightness.setVisibility(View.GONE);
                layoutControls.setVisibility(View.VISIBLE);
            }
        });
    }


    private void handleBrightnessChange(int value)
    {
        if (this.mActionListener != null)
        {
            mActionListener.onBrightnessChanged(PlayerBottomBar.this, value);
        }
    }

    /**
     * Set the updating state on Brightness update.
     *
     * @param updating boolean value indicating if Brightness update is in progress.
     */
    public void setBrightnessUpdating(final boolean updating)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                layoutBrightness.setUpdating(updating);
                layoutBrightness.updateView();
            }
        });
    }

    /**
     * Sets whether PTT was started on current video or not.
     *
     * @param pttRunning - true if feature is started, false otherwise.
     */
    public void setPTTRunning(final boolean pttRunning)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageTalk.setImageResource(pttRunning ? R.drawable.devices_ppt_active_selector : R.drawable.devices_ppt_normal_selector);
            }
        });
    }

    /**
     * Setup the style of PTT button.
     *
     * @param enabled true if Push To Talk option should be enabled, false otherwise.
     */
    public void setPTTEnabled(final boolean enabled)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageTalk.setEnabled(enabled);
                imageTalk.setAlpha(enabled ? 1f : 0.45f);
            }
        });
    }

    /**
     * Setup the style of PTT button.
     *
     * @param visible true if Push To Talk option should be visible, false otherwise.
     */
    public void setPTTVisible(final boolean visible)
    {
        mapViewVisibilities.put(imageTalk, visible ? VISIBLE : GONE);
    }

    public void setMuteEnabled(final boolean enabled)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageMute.setEnabled(enabled);
                imageMute.setAlpha(enabled ? 1f : 0.45f);
            }
        });
    }

    public void setMuteVisible(final boolean visible)
    {
        mapViewVisibilities.put(imageMute, visible ? VISIBLE : GONE);
    }

    public void setBrightnessEnabled(final boolean enabled)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageBrightness.setEnabled(enabled);
                imageBrightness.setAlpha(enabled ? 1f : 0.45f);
            }
        });
    }

    public void setBrightnessVisible(final boolean visible)
    {
        mapViewVisibilities.put(imageBrightness, visible ? VISIBLE : GONE);
    }

    public void setSpotlightVisible(final boolean visible)
    {
        mapViewVisibilities.put(imageSpotlight, visible ? VISIBLE : GONE);
    }

    /**
     * Setup the style of spotlight button.
     *
     * @param enabled - true if Spotlight option should be enabled, false otherwise.
     */
    public void setSpotlightEnabled(final boolean enabled)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageSpotlight.setEnabled(enabled);
                imageSpotlight.setAlpha(enabled ? 1f : 0.45f);
            }
        });
    }

    /**
     * Setup the style of spotlight button.
     *
     * @param visible - true if spotlight is running, false otherwise.
     */
    public void setSpotlightRunning(final boolean running)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is written on the UI thread when the task runs. isSpotlightRunning()
                // and setVisibility may see the old value until then.
                isSpotlightRunning = running;
                imageSpotlight.setImageResource(isSpotlightRunning ? R.drawable.devices_spotlight_selector : R.drawable.devices_spotlight_off_selector);
            }
        });
    }

    public boolean isSpotlightRunning()
    {
        return isSpotlightRunning;
    }


    public void setRecording(final boolean active)
    {
        // Set before posting so setVisibility sees the new state immediately. The posted task
        // reads the field when it runs, so with rapid calls the last value wins.
        isRecording = active;
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isRecording)
                {
                    // While recording, the stored visibility becomes VISIBLE, so restoring the bar
                    // always shows the record button. The stored value is not reset when recording
                    // stops.
                    setRecordVisible(true);
                    imageRecord.setImageResource(R.drawable.devices_record_active_selector);
                }
                else
                {
                    imageRecord.setImageResource(R.drawable.devices_record_normal_selector);
                }
            }
        });
    }

    public View getPTTAnchor()
    {
        return imageTalk;
    }

    public void setBrightness(final int brightness)
    {
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                mBrightness = brightness;

                // layoutBrightness is assigned in the constructor, so it is already set by the
                // time this posted task runs.
                if (layoutBrightness != null)
                {
                    layoutBrightness.setCurrentValue(mBrightness);
                }
            }
        });
    }

    public boolean isBrightnessControlVisible()
    {
        // True while the brightness panel replaces the normal controls.
        return layoutBrightness.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (mInterceptTouchListener != null)
        {
            // The listener sees every event dispatched through the bar, including those headed for
            // child buttons. Interception itself is left to the default behaviour.
            mInterceptTouchListener.onInterceptTouchEvent(PlayerBottomBar.this, event);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consumes all touches that reach the bar, so they never fall through to views behind it.
        return true;
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Restore the stored visibility of each control
        if (visibility == View.VISIBLE)
        {
            // Does not call super, so the bar keeps its own visibility. Only the controls are
            // changed, taking the values stored in mapViewVisibilities.
            Stream.of(mapViewVisibilities.entrySet()).forEach(pair -> pair.getKey().setVisibility(pair.getValue()));
        }
        else
        {
            // Snapshot and talk become INVISIBLE and keep their space. Brightness and mute become
            // GONE. The stored map values are not changed.
            imageSnapshot.setVisibility(View.INVISIBLE);

            imageTalk.setVisibility(View.INVISIBLE);

            imageBrightness.setVisibility(View.GONE);

            imageMute.setVisibility(View.GONE);

            // An active recording or running spotlight keeps its button on screen while the rest
            // of the bar is hidden.
            if (!isRecording)
            {
                imageRecord.setVisibility(View.INVISIBLE);
            }

            if (!isSpotlightRunning)
            {
                imageSpotlight.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getVisibility()
    {
        // Reports the lowest child visibility: VISIBLE (0) is below INVISIBLE (4), which is below
        // GONE (8). The bar counts as VISIBLE if any control is. The map always holds six entries
        // after setup, so get() has a value.
        return Stream.of(mapViewVisibilities.keySet()).map(key -> key.getVisibility()).min(Integer::compareTo).get();
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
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
