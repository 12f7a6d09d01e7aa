package com.torvilor.android.widget.light.card;

import android.support.annotation.NonNull;

import com.annimon.stream.Stream;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.widget.card.DeviceCardWidgetController;

import java.util.List;

/**
 * Class representing controller of flash widget. It serves as setup decorator for widget.
 */
public class LightCardFlashController extends DeviceCardWidgetController<LightCardFlashWidget, LightInfo> implements LightCardFlashWidget.OnFlashChangedListener {
    private List<LightInfo.Flash> mValues;

    /**
     * Callback for flash changes.
     */
    public interface OnFlashChangedListener {
        /**
         * Method that is called when new flash is selected in UI.
         *
         * @param controller Controller instance on which callback has occured.
         * @param flash      New selected flash
         */
        void onFlashChanged(LightCardFlashController controller, LightInfo.Flash flash);
    }

    private OnFlashChangedListener mListener;

    /**
     * Creates instance of controller for provided widget and device.
     *
     * @param widget Widget that will be controlled by this class.
     * @param device Device whose data will be used to control widget.
     */
    public LightCardFlashController(@NonNull LightCardFlashWidget widget, @NonNull LightInfo device) {
        super(widget, device);
        widget.setOnFlashChangedListener(this);
    }

    @Override
    public void refresh() {
        DeviceCapabilities deviceCapabilities = getDevice().getDeviceCapabilities();

        // A device without a current flash is treated the same as one without capabilities.
        if (deviceCapabilities == null || getDevice().getFlash() == null) {
            mValues = null;
            getWidget().setValues(null);
            return;
        }

        // The order of the capability values sets the order of the seekbar positions and labels.
        mValues = Stream.of(deviceCapabilities.getLightSetting().getFlash().getValues())
                .map(LightInfo.Flash::valueOf)
                .toList();

        getWidget().setValues(mValues);
        getWidget().setSelectedIndex(calculateSelectedIndex());
    }

    private int calculateSelectedIndex() {
        // Returns 0 for null or empty values, a null device flash, or a flash not in the list.
        if (mValues == null || mValues.isEmpty() || getDevice().getFlash() == null) {
            return 0;
        }

        int index = mValues.indexOf(getDevice().getFlash());
        return index != -1 ? index : 0;
    }

    /**
     * Sets callback for when flash changes.
     *
     * @param listener New flash changes callback, or null to remove.
     */
    public void setOnFlashChangedListener(OnFlashChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onFlashChanged(LightCardFlashWidget widget, int index) {
        if (mListener != null) {
            // Maps the widget's index back to the Flash at that position in mValues.
            mListener.onFlashChanged(this, mValues.get(index));
        }
    }
}
