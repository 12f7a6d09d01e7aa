/*
 * Abstract binder that pushes the option list into a beam-width view and then the current
 * selection, with subclasses supplying both values.
 */
package com.torvilor.android.settings.lights.beamwidth;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.utils.mvp.Binder;

import java.util.List;

public abstract class SettingsLightBeamWidthBinder extends Binder<SettingsLightBeamWidthView> {

  @Override
  public void refresh() {
    getView().setOptions(getOptions());
    getView().setBeamWidth(getBeamWidth());
  }

  protected abstract List<LightInfo.Pattern> getOptions();

  protected abstract LightInfo.Pattern getBeamWidth();
}
