/*
 * A DeviceStatusPanel that differs only in the layout it inflates, the device card variant. The
 * three constructors pass straight to the parent, so the panel can be built in code or inflated
 * from XML as the card layout does.
 */
package com.torvilor.android.settings.card;

import android.content.Context;
import android.util.AttributeSet;

import com.torvilor.android.R;
import com.torvilor.android.widget.device.status.DeviceStatusPanel;

public class DeviceCardStatusPanel extends DeviceStatusPanel {
    public DeviceCardStatusPanel(Context context) {
        super(context);
    }

    public DeviceCardStatusPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceCardStatusPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.view_device_card_status_panel;
    }
}
