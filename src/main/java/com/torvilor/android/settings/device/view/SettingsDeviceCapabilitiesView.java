/*
 * Contract the presenter uses to drive the device capabilities screen: it sets the status, the
 * action buttons and the activate button's visibility, and asks for battery and network item
 * views. ButtonModel carries a label, an enabled flag and a click action;
 * OnActivateButtonClickListener reports activate taps.
 */
package com.torvilor.android.settings.device.view;

import android.view.View;

import com.torvilor.android.devices.state.NetworkState;
import com.torvilor.android.devices.state.PowerState;
import com.torvilor.android.settings.base.view.SettingsListView;

import java.util.List;

/**
 * View for handling device capabilities
 */
public interface SettingsDeviceCapabilitiesView extends SettingsListView {

    void setActivateButtonVisible(boolean visible);


    void setButtons(List<ButtonModel> models);

    void setStatus(String status);

    /**
     * The fragment's implementation returns null when it has no activity.
     */
    View createViewForBatteryItem(PowerState psuState);

    View createViewForNetworkItem(NetworkState networkState);

    void setOnActivateButtonClickListener(OnActivateButtonClickListener listener);

    /**
     * The click action must be non-null, because onClick runs it directly.
     */
    class ButtonModel {

        private String text;
        private boolean isEnabled;
        private Runnable onClickListener;

        public ButtonModel(String text, boolean isEnabled, Runnable onClickListener) {
            this.text = text;
            this.isEnabled = isEnabled;
            this.onClickListener = onClickListener;
        }

        public String getText() {
            return text;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public void onClick() {
            onClickListener.run();
        }
    }

    interface OnActivateButtonClickListener {
        void onActivateButtonClick();
    }
}
