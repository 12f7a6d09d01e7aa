/*
 * Wires the siren widget's off-switch clicks to the siren switcher and keeps the widget's contents
 * and visibility in step with which sirens are on. A click switches that siren off and then reruns
 * refresh, which rebuilds the widget's list and hides the widget when no siren is on.
 */
package com.torvilor.android.widget.siren;

import android.view.View;

import com.annimon.stream.Stream;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.siren.SirenSwitcher;

/**
 * This class connects click events and data for SirenActiveToggleWidget.
 *
 */

public class SirenActiveToggleController implements SirenActiveToggleWidget.OnSirenOffClickListener {

    private SirenActiveToggleWidget widget;

    public SirenActiveToggleController(SirenActiveToggleWidget widget) {
        this.widget = widget;
        this.widget.setOnSirenOffClickListener(this);
    }

    public void refresh() {
        // Posted to the widget's queue so the list rebuild and the visibility change run on the UI
        // thread.
        widget.post(() -> {
            widget.refresh();
            widget.setVisibility(getSirens().anyMatch(SirenInfo::isOn) ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void onSirenOffClicked(SirenActiveToggleWidget w, SirenInfo info) {
        // Refresh follows immediately, without waiting for any outcome of the switch call.
        turnSirenOff(info);
        refresh();
    }

    private void turnSirenOff(SirenInfo sirenInfo) {
        // The third argument is passed as null.
        SirenSwitcher.switchState(sirenInfo, false, null);
    }

    private Stream<SirenInfo> getSirens() {
        return DeviceUtils.getInstance().getSirensForGatewayAndCameras();
    }
}
