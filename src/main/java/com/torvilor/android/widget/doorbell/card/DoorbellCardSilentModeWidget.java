/*
 * Card view with a single silent-mode switch plus title and subtitle text. createView inflates the
 * layout and binds the views that the other methods use. setSilent moves the switch in code
 * without calling the listener, which fires only for changes made while the guard flag is clear.
 */
package com.torvilor.android.widget.doorbell.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;

import com.torvilor.android.R;
import com.torvilor.android.settings.doorbell.card.DoorbellCardCustomizeFragment;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.card.DeviceCardWidget;

public class DoorbellCardSilentModeWidget extends DeviceCardWidget {

    private ArloTextView mSilentModeSubtitleTextView;
    private ArloTextView mSilentModeTitleTextView;
    private Switch mSilentModeSwitch;
    /**
     * Set only inside setSilent, so that its setChecked call does not reach the listener.
     */
    private boolean mBlockClickEvents = false;

    public DoorbellCardSilentModeWidget(Context context) {
        super(context);
    }

    public DoorbellCardSilentModeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoorbellCardSilentModeWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_doorbell_card_silent_mode, null);
        mSilentModeSwitch = v.findViewById(R.id.silent_mode_widget_switch);
        mSilentModeSubtitleTextView = v.findViewById(R.id.silent_mode_widget_subtitle_textview);
        mSilentModeTitleTextView = v.findViewById(R.id.silent_mode_widget_title_textview);
        mSilentModeTitleTextView.setTypeface(AppTypeface.BOLD);
        return v;
    }

    /**
     * The wrapper calls the listener without a null check, so a non-null listener is needed once
     * the switch can change. Each call replaces the earlier listener.
     */
    public void setOnSilentModeChangedListener(DoorbellCardCustomizeFragment.OnSilentModeChangedListener listener){
        mSilentModeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(!mBlockClickEvents) {
                listener.onSilentModeChanged(DoorbellCardSilentModeWidget.this,b);
            }
        });
    }

    public void setSilent(boolean state){
        // Same guard as the chime widget: otherwise setChecked would report this change made in
        // code as a user toggle.
        mBlockClickEvents = true;
        mSilentModeSwitch.setChecked(state);
        mBlockClickEvents = false;
        if(mSilentModeSwitch.isChecked()) {
            mSilentModeSubtitleTextView.setText(getResources().getString(R.string.chime_settings_label_info_silent_mode));
        } else {
            mSilentModeSubtitleTextView.setText(getResources().getString(R.string.chime_settings_label_info_silent_mode));
        }
    }
}
