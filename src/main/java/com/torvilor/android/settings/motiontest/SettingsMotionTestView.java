/*
 * Contract the motion-test presenter uses to fill the screen and to register for sensitivity
 * changes made by the user; the fragment implements it.
 */
package com.torvilor.android.settings.motiontest;

import com.torvilor.android.settings.base.view.SettingsView;

/**
 * View template for displaying motion test info.
 */
public interface SettingsMotionTestView extends SettingsView {

    public void setOnSensitivityChangedListener(SettingsMotionTestFragment.OnSensitivityChangedListener listener);

    public void setSensitivity(int sensitivity);

    public void setTitle(String s);

    public void setDescription(String s);

    public void setAnimationSource(SettingsMotionTestFragment.AnimationSource source);
}
