/*
 * Widget that shows the add-device layout by inflating it into itself; every constructor,
 * including the one that takes a default style resource, runs the same setup.
 */
package com.torvilor.android.widget.device.add;

import android.content.Context;
import android.util.AttributeSet;

import com.torvilor.android.R;
import com.torvilor.android.widget.BaseDeviceWidget;

public class AddDeviceWidget extends BaseDeviceWidget {

    public AddDeviceWidget(Context context) {
        super(context);
        setup();
    }

    public AddDeviceWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AddDeviceWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public AddDeviceWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    private void setup() {
        // Passing this as the root attaches the inflated views directly as children of this
        // widget.
        inflate(getContext(), R.layout.widget_add_device, this);
    }
}
