/*
 * Shows the light's beam pattern as an image with a label, and flips it when the image is tapped.
 * The pattern starts as flood. setPattern changes it from outside without notifying anyone, while
 * a tap toggles between flood and spot, redraws the view and then reports the new pattern to the
 * single listener. display maps the pattern to a drawable and to its text from LightTextUtils.
 */
package com.torvilor.android.widget.light.card;

import android.content.Context;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

public class LightCardColorBeamView extends RelativeLayout {
    // State
    private LightInfo.Pattern mPattern = LightInfo.Pattern.flood;

    // Layout
    private AppCompatImageView mImageView;
    private ArloTextView mSelectedTextView;

    // Listener
    private OnColorBeamWidthChangedListener mListener;

    static {
        // Runs once when the class loads and turns on AppCompat's support for vector drawables in
        // resources. It is a process-wide setting, applied before any instance inflates its
        // layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public LightCardColorBeamView(Context context) {
        super(context);
        setup();
    }

    public LightCardColorBeamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LightCardColorBeamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LightCardColorBeamView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_light_card_beam, this, true);
        mImageView = findViewById(R.id.beam_widget_imageview);
        mImageView.setOnClickListener(v -> onSwitch());
        mSelectedTextView = findViewById(R.id.beam_widget_selected_textview);
        mSelectedTextView.setTypeface(AppTypeface.BOLD);

        // Until setPattern is called, the view shows the default flood pattern.
        display(mPattern);
    }

    private void display(LightInfo.Pattern pattern) {
        mImageView.setImageResource(getBeamDrawable(pattern));
        mSelectedTextView.setText(LightTextUtils.getPatternString(getContext(), pattern));
    }

    private @DrawableRes int getBeamDrawable(LightInfo.Pattern pattern) {
        // Every pattern except flood, null included, gets the spot drawable.
        return (pattern == LightInfo.Pattern.flood) ? R.drawable.light_beam_flood : R.drawable.light_beam_spot;
    }

    /**
     * Does not call the listener, so a state pushed in from outside is not echoed back as a user
     * change.
     */
    public void setPattern(LightInfo.Pattern pattern) {
        mPattern = pattern;
        display(mPattern);
    }

    private void onSwitch() {
        switchPattern();
        display(mPattern);
        if (mListener != null) {
            mListener.onColorBeamWidthChanged(this, mPattern);
        }
    }

    /**
     * A two-state toggle: flood becomes spot, and any other value, null included, becomes flood.
     */
    private void switchPattern() {
        if (mPattern == LightInfo.Pattern.flood) {
            mPattern = LightInfo.Pattern.spot;
        } else {
            mPattern = LightInfo.Pattern.flood;
        }
    }

    public void setOnBeamWidthChangedListener(OnColorBeamWidthChangedListener onBeamWidthChangedListener) {
        mListener = onBeamWidthChangedListener;
    }


    public interface OnColorBeamWidthChangedListener {
        void onColorBeamWidthChanged(LightCardColorBeamView view, LightInfo.Pattern pattern);
    }
}
