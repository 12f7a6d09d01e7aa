/*
 * Presents the beam-width screen for one light. It reads the allowed patterns from the device
 * capabilities and the current pattern from the device, and writes a chosen pattern back over
 * HttpApi. bind registers the presenter as the view's change listener, then creates an anonymous
 * binder that supplies options and selection and binds it to the view. A change is applied to the
 * device first, then sent, and undone if the request fails; in both cases the binder refreshes the
 * view afterwards.
 */
package com.torvilor.android.settings.lights.beamwidth;

import com.annimon.stream.Stream;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.presenter.SettingsDevicePresenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightBeamWidthPresenter
    extends SettingsDevicePresenter<LightInfo, SettingsLightBeamWidthView>
    implements SettingsLightBeamWidthView.OnBeamWidthChangeListener {

  /**
   * Created in bind. onBeamWidthChanged uses it for the refresh after a request, so bind must run
   * first.
   */
  private SettingsLightBeamWidthBinder binder;

  public SettingsLightBeamWidthPresenter(LightInfo device) {
    super(device);
  }

  @Override
  public void bind(SettingsLightBeamWidthView view) {
    super.bind(view);
    view.setOnBeamWidthChangeListener(this);
    binder = new SettingsLightBeamWidthBinder() {
      @Override
      protected List<LightInfo.Pattern> getOptions() {
        // Any missing link in the capability chain yields an empty option list. A capability value
        // that names no Pattern constant is skipped.
        DeviceCapabilities capabilities = SettingsLightBeamWidthPresenter.this.getCapabilities();
        if (capabilities != null &&
            capabilities.getLightSetting() != null &&
            capabilities.getLightSetting().getColor() != null &&
            capabilities.getLightSetting().getColor().getWhite() != null &&
            capabilities.getLightSetting().getColor().getWhite().getPattern() != null) {
          return Stream.of(capabilities.getLightSetting().getColor().getWhite().getPattern().getValues())
              .filter(SettingsLightBeamWidthPresenter::isKnownPattern)
              .map(LightInfo.Pattern::valueOf)
              .toList();
        }
        return new ArrayList<>();
      }

      @Override
      protected LightInfo.Pattern getBeamWidth() {
        return SettingsLightBeamWidthPresenter.this.getDevice().getPattern();
      }
    };
    binder.bind(view);
  }

  @Override
  public void onBeamWidthChanged(LightInfo.Pattern beamWidth) {
    // The old pattern is kept so that a failed request can restore it on the device.
    final LightInfo.Pattern oldBeamWidth = getDevice().getPattern();
    getDevice().setPattern(beamWidth);
    JSONObject lightSettings = new JSONObject();
    try {
      // Sends the pattern together with the light's current duration and white color mode.
      lightSettings.put("pattern", beamWidth.name());
      lightSettings.put("duration", getDevice().getDuration());
      lightSettings.put("colorMode", LightInfo.ColorMode.white.name());
      getView().startLoading();
      HttpApi.getInstance().setLight(lightSettings, getDevice(), true, (success, statusCode, response) -> {
        if (!success) {
          getDevice().setPattern(oldBeamWidth);
        }
        getView().stopLoading();
        // The refresh reads the device pattern again, so the view shows the new value on success
        // and the restored one on failure.
        getView().post(binder::refresh);
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Matches enum constant names exactly, case included. Filtering with it first keeps
   * Pattern.valueOf from throwing IllegalArgumentException on capability values that name no
   * constant.
   */
  private static boolean isKnownPattern(String value) {
    for (LightInfo.Pattern pattern : LightInfo.Pattern.values()) {
      if (pattern.name().equals(value)) {
        return true;
      }
    }
    return false;
  }
}
