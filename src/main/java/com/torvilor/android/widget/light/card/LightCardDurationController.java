package com.torvilor.android.widget.light.card;

import android.support.annotation.NonNull;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.card.DeviceCardWidgetController;

import java.util.List;

/**
 * Class representing controller of duration widget. It serves as setup decorator for duration widget.
 */
public class LightCardDurationController extends DeviceCardWidgetController<LightCardDurationWidget, LightInfo> implements LightCardDurationWidget.OnDurationChangedListener {
    private List<Integer> mValues;

    /**
     * Callback for duration changes.
     */
    public interface OnDurationChangedListener {
        /**
         * Method that is called when new duration is selected in UI.
         *
         * @param controller Controller instance on which callback has occured.
         * @param value      New selected duration value
         */
        void onDurationChanged(LightCardDurationController controller, int value);
    }

    private OnDurationChangedListener mListener;

    /**
     * Creates instance of controller for provided widget and device.
     *
     * @param widget Widget that will be controlled by this class.
     * @param device Device whose data will be used to control widget.
     */
    public LightCardDurationController(@NonNull LightCardDurationWidget widget, @NonNull LightInfo device) {
        super(widget, device);
        widget.setOnDurationChangedListener(this);
    }

    @Override
    public void refresh() {
        // With no capabilities the widget gets null values and shows its disabled, empty state.
        DeviceCapabilities deviceCapabilities = getDevice().getDeviceCapabilities();

        if (deviceCapabilities == null) {
            mValues = null;
            getWidget().setValues(null);
            return;
        }

        mValues = deviceCapabilities.getLightSetting().getDuration().getValues();
        getWidget().setValues(
                Stream.of(mValues)
                        .map(value -> {
                            // Values are divided by 60 and 3600, so they are taken as seconds. 0
                            // shows "always on"; anything under 3600 shows whole minutes (900
                            // gives 15); larger values show whole hours, truncated (5400 gives 1).
                            if (value == 0)//always on
                                return AppSingleton.getInstance().getString(R.string.system_settings_qs_label_always_on);
                            else if (value < 3600) {
                                return AppSingleton.getInstance().getString(R.string.cw_num_Minutes, value / 60);
                            } else {
                                return AppSingleton.getInstance().getString(R.string.cw_num_hour, value / 3600);
                            }
                        }).toList()
        );

        getWidget().setSelectedIndex(calculateSelectedIndex());
    }

    /**
     * Returns 0 for null or empty values and for a device duration that is not in the list.
     */
    private int calculateSelectedIndex() {
        if (mValues == null || mValues.isEmpty()) {
            return 0;
        }

        // A device duration of 0 selects the last slot only when 0 is not one of mValues.
        if (getDevice().getDuration() == 0 && !mValues.contains(0)){
            return mValues.size() - 1;
        }

        int index = mValues.indexOf(getDevice().getDuration());
        return index != -1 ? index : 0;
    }

    /**
     * Sets callback for when duration changes.
     *
     * @param listener New duration changes callback, or null to remove.
     */
    public void setOnDurationChangedListener(OnDurationChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onDurationChanged(LightCardDurationWidget widget, int index) {
        if (mListener != null) {
            // The widget's index maps back to the raw value because its labels were built from
            // mValues in the same order.
            mListener.onDurationChanged(this, mValues.get(index));
        }
    }
}
