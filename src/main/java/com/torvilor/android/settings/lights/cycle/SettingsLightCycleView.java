/*
 * Contract for the cycle screen: the presenter supplies the options and the selected cycle, and
 * the view reports the user's choice through OnCycleChangeListener.
 */
package com.torvilor.android.settings.lights.cycle;

import com.torvilor.android.settings.base.view.SettingsView;

import java.util.List;

public interface SettingsLightCycleView extends SettingsView {
    void setOptions(List<Integer> options);
    void setCycle(int cycle);
    void setOnCycleChangeListener(OnCycleChangeListener listener);
    interface OnCycleChangeListener {
        void onCycleChanged(int cycle);
    }
}
