package com.torvilor.android.widget.device.status;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.devices.enums.TriggerState;

/**
 * Status panel for device widgets that uses its own layout and, unlike the base panel, also shows
 * a motion or audio icon in the disabled style when the state is disarmed. It reaches the icons
 * through the base class's protected getters, because the fields are private.
 */
public class DeviceWidgetStatusPanel extends DeviceStatusPanel {

    public DeviceWidgetStatusPanel(Context context) {
        super(context);
    }

    public DeviceWidgetStatusPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceWidgetStatusPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setMotionState(TriggerState state) {

        if (state == null) {
            getImageMotion().setVisibility(View.GONE);
            return;
        }

        switch (state) {
            case triggered:
                getImageMotion().setImageResource(R.drawable.ic_devices_motiondetection_active);
                getImageMotion().setVisibility(View.VISIBLE);
                break;
            case armed:
                getImageMotion().setImageResource(R.drawable.ic_devices_motiondetection_enabled);
                getImageMotion().setVisibility(View.VISIBLE);
                break;
            // This case is the only change from the base method: a disarmed state gets the
            // disabled icon instead of hiding the icon.
            case disarmed:
                getImageMotion().setImageResource(R.drawable.ic_devices_motiondetection_disabled);
                getImageMotion().setVisibility(View.VISIBLE);
                break;
            default:
                getImageMotion().setVisibility(View.GONE);
        }

    }

    @Override
    public void setAudioState(TriggerState state) {

        if (state == null) {
            getImageAudio().setVisibility(View.GONE);
            return;
        }

        switch (state) {
            case triggered:
                getImageAudio().setImageResource(R.drawable.ic_devices_audiodetection_active);
                getImageAudio().setVisibility(View.VISIBLE);
                break;
            case armed:
                getImageAudio().setImageResource(R.drawable.ic_devices_audiodetection_enabled);
                getImageAudio().setVisibility(View.VISIBLE);
                break;
            // A disarmed state shows the disabled audio icon, where the base panel would hide the
            // icon.
            case disarmed:
                getImageAudio().setImageResource(R.drawable.ic_devices_audiodetection_disabled);
                getImageAudio().setVisibility(View.VISIBLE);
                break;
            default:
                getImageAudio().setVisibility(View.GONE);
        }

    }

    @Override
    protected int getLayoutResource() {
        // This layout must provide all five icon ids that the base class looks up.
        return R.layout.view_device_widget_status_panel;
    }
}
