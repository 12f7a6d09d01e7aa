/*
 * Contract between the multi-color screen and its presenter: colors for slots 1 to 3 and the cycle
 * flow into the screen, and taps flow out through two click listeners.
 */
package com.torvilor.android.settings.lights.multicolor;

import com.torvilor.android.settings.base.view.SettingsView;

public interface SettingsLightMultiColorView extends SettingsView {
    void setOnMultiColorClickListener(OnMultiColorClickListener colorClickListener);
    void setOnCycleClickListener(OnCycleClickListener cycleClickListener);
    void setMultiColor(int index, int color);
    void setCycle(int cycle);

    interface OnMultiColorClickListener {
        void onMultiColorClicked(int index);
    }

    interface OnCycleClickListener {
        void onCycleClicked();
    }
}
