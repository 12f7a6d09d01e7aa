/*
 * Guards the gateway-detected setup page so the user can move on only while the selected base
 * station reports online connectivity. onCreate resolves the base station from the flow's selected
 * device id. onStart registers for server-sent notifications and data-model events and checks the
 * status at once; onStop unregisters both. Events about the station re-run the check on the UI
 * thread, and the check shows an offline alert only when none is already showing.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.flow.BaseSelectionSetupFlow;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertCreator;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.EventObject;

public class SetupGatewayDetectedFragment extends SetupInformationalFragment implements INotificationListener, DataModelEventClassListener {

    private BaseStation mBaseStation;
    /**
     * True from the moment the alert is shown until it is dismissed, so a burst of status events
     * cannot stack several dialogs.
     */
    private boolean mIsAlertShown;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The station is resolved only for a BaseSelectionSetupFlow on a gatewayDetected page;
        // otherwise it stays null, the listeners return early and every check passes.
        if (getSetupFlow() instanceof BaseSelectionSetupFlow && setupPageModel.getSetupPageType() == SetupPageType.gatewayDetected) {
            mBaseStation = DeviceUtils.getInstance().getDeviceByDeviceId(((BaseSelectionSetupFlow) getSetupFlow()).getSelectedDeviceId(), BaseStation.class);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SseUtils.addSSEListener(this);
        VuezoneModel.addDataModelListener(this);
        // Checking on start means a station that is already offline raises the alert without
        // waiting for an event.
        checkBaseStationStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        SseUtils.removeSSEListener(this);
        VuezoneModel.removeDataModelListener(this);
    }

    @Override
    public void onNotification(IBSNotification notification) {
        // Events are ignored when there is no station or the fragment is detached, since the check
        // needs resources and an activity.
        if (mBaseStation == null || !isAdded()) {
            return;
        }
        // A match is the gateway's own id, or a smart device whose id or parent id equals the
        // station id, so for example a camera whose parent is this station also triggers a
        // re-check.
        if (((notification.getGatewayDevice() != null && mBaseStation.getDeviceId().equals(notification.getGatewayDevice().getDeviceId())) ||
                (notification.getSmartDevice() != null && (mBaseStation.getDeviceId().equals(notification.getSmartDevice().getDeviceId())
                        || mBaseStation.getDeviceId().equals(notification.getSmartDevice().getParentId())))) &&
                getActivity() != null) {
            // The check runs on the UI thread because it may build and show a dialog.
            getActivity().runOnUiThread(() -> {
                checkBaseStationStatus();
            });
        }
    }

    @Override
    public void handleDataModelChange(EventObject eventObject) {
        if (mBaseStation == null || !isAdded()) {
            return;
        }
        DataModelEventClass dmec = (DataModelEventClass) eventObject;
        if (dmec.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE && dmec.getDeviceID() != null && dmec.getDeviceID().equals(mBaseStation.getDeviceId())) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    checkBaseStationStatus();
                });
            }
        }
    }

    @Override
    protected void onNextClick() {
        // Next advances through the flow handler only while the station is online; otherwise the
        // user gets the alert, unless one is already showing.
        if (checkBaseStationStatus()) {
            setupFlow.getFlowHandler().onNext();
        }
    }

    private boolean checkBaseStationStatus() {
        // Any connectivity status other than online counts as not ready.
        if (mBaseStation != null && mBaseStation.getConnectivityStatus() != GatewayArloSmartDevice.ConnectivityStatus.online) {
            if (!mIsAlertShown) {
                AlertModel alertModel = new AlertModel();
                alertModel.setTitle(getString(R.string.camera_state_device_offline_due_to_bs_offline_header));
                alertModel.setMessage(getString(R.string.camera_state_device_offline_due_to_bs_offline_text));
                alertModel.setPositiveButton(new AlertButton(getString(R.string.activity_ok), null));
                // The flag is reset on dismissal so a later check can show the alert again.
                alertModel.setOnDismissListener(dialogInterface -> {
                    mIsAlertShown = false;
                });
                new AlertCreator(alertModel).createAndShowAlert(getActivity());
                mIsAlertShown = true;
            }
            return false;
        }
        return true;
    }
}
