/*
 * Operations the activity zones screen exposes to whatever drives it. The fragment implements them
 * by forwarding to its adapter, image view and widgets; selectActivityZone takes -1 to clear the
 * selection.
 */
package com.torvilor.android.settings.activityzones.view;

import android.graphics.drawable.Drawable;

import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.settings.base.view.SettingsView;
import com.torvilor.android.widget.ActivityZoneImageView;

import java.util.List;

public interface SettingsActivityZonesView extends SettingsView {
    void setActivityZones(List<ActivityZone> activityZones);
    void setLastImage(Drawable lastImage);
    void setAddButtonVisible(boolean visible);
    void setZoneHintVisible(boolean visible);
    void setActivityZoneEditMode(@ActivityZoneImageView.ActivityZoneEditMode int mode);
    void selectActivityZone(int selectedIndex);
    void refreshActivityZones();
}
