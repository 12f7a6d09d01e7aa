/*
 * Keeps a doorbell card's silent-mode switch in step with the doorbell's silent-mode flag and
 * caches that value. Unlike the chime controller, its constructor does not call refresh, so the
 * widget stays unset until refresh is called. The listener setter forwards to the widget, while
 * setSilentModeEnabled and isSilentModeEnabled touch only the cached flag.
 */
package com.torvilor.android.widget.doorbell.card;

import android.support.annotation.NonNull;

import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.doorbell.card.DoorbellCardCustomizeFragment;
import com.torvilor.android.widget.card.DeviceCardWidgetController;

public class DoorbellCardSilentModeController extends DeviceCardWidgetController<DoorbellCardSilentModeWidget, DoorbellInfo> {

    private boolean mSilentModeEnabled;

    public DoorbellCardSilentModeController(@NonNull DoorbellCardSilentModeWidget widget, @NonNull DoorbellInfo doorbell) {
        super(widget, doorbell);
    }

    @Override
    public void refresh() {
        DoorbellInfo.SilentMode silentMode = getDevice().getSilentMode();
        // With no silent-mode data, both the cache and the switch keep their current values.
        if(silentMode != null){
            mSilentModeEnabled = silentMode.isActive();
            getWidget().setSilent(mSilentModeEnabled);
        }
    }

    public void setOnSilentModeChangedListener(DoorbellCardCustomizeFragment.OnSilentModeChangedListener listener){
        getWidget().setOnSilentModeChangedListener(listener);
    }

    /**
     * Cache only; the switch is not moved.
     */
    public void setSilentModeEnabled(boolean enabled){
        mSilentModeEnabled = enabled;
    }

    public boolean isSilentModeEnabled() {
        return mSilentModeEnabled;
    }
}
