/*
 * Contract for a settings screen that edits motion sensitivity and activity zones. A presenter
 * pushes the sensitivity range, the current value and its label formatter, the zone list, the
 * selected zone ids and visibility flags through the setters. It hears user input back through the
 * four nested listener interfaces, each registered by its own setter.
 */
package com.torvilor.android.modes.motion;

import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.settings.base.view.SettingsView;
import com.torvilor.android.utils.Stringifier;

import java.util.Collection;
import java.util.List;

public interface ModeWizardMotionView extends SettingsView {

    void setOnMotionSensitivityChangeListener(OnMotionSensitivityChangeListener listener);

    void setOnActivityZoneEditClickListener(OnActivityZoneEditClickListener listener);

    void setOnActivityZoneCheckListener(OnActivityZoneCheckListener listener);

    void setOnRestoreDefaultsClickListener(OnRestoreDefaultsClickListener listener);

    void setMotionSensitivityRange(int min, int max);

    void setMotionSensitivity(int motionSensitivity);

    void setMotionSensitivityStringifier(Stringifier<Integer> stringifier);

    void setActivityZones(List<ActivityZone> activityZones);

    void setSelectedActivityZoneIds(Collection<String> subset);

    void setActivityZonesVisible(boolean visible);

    void setActivityZonesHint(String hint);

    void setActivityZonesEditVisible(boolean visible);

    void setRestoreDefaultsButtonVisible(boolean visible);

    interface OnMotionSensitivityChangeListener {
        void onMotionSensitivityChanged(int value);
    }

    interface OnActivityZoneEditClickListener {
        void onActivityZoneEditClicked();
    }

    /**
     * Toggling a single zone reports that zone and its new checked state; picking the all-area
     * choice comes through the separate no-argument callback instead.
     */
    interface OnActivityZoneCheckListener {
        void onActivityZoneChecked(ActivityZone activityZone, boolean checked);
        void onActivityZoneEverywhereChecked();
    }

    interface OnRestoreDefaultsClickListener {
        void onRestoreDefaultsClick();
    }
}
