/*
 * Contract between beam-width presenters and the fragment: the presenter pushes the options and
 * the current selection in, and the view reports the user's choice through the nested listener.
 */
package com.torvilor.android.settings.lights.beamwidth;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.view.SettingsView;

import java.util.List;

public interface SettingsLightBeamWidthView extends SettingsView {
  void setOnBeamWidthChangeListener(OnBeamWidthChangeListener changeListener);

  void setOptions(List<LightInfo.Pattern> options);

  void setBeamWidth(LightInfo.Pattern selectedBeamWidth);

  interface OnBeamWidthChangeListener {
    void onBeamWidthChanged(LightInfo.Pattern newValue);
  }
}
