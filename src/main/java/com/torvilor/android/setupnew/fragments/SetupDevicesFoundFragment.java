/*
 * Lists devices during setup, taking them from a source picked by the page type in the page model.
 * A multipleCameras page shows discovered cameras and a gatewaySelection page shows owned,
 * provisioned gateways. A multipleBaseStations page shows discovered stations of the flow's kind,
 * and any other page shows every discovered device. For camera flows, discovery runs while the
 * page is resumed, and each finished camera sync rebuilds the list. Item clicks go to the flow's
 * selection handler or advance the flow. Next claims devices behind a wait dialog and advances
 * only when the claim reports success.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.adapters.DevicesFoundAdapter;
import com.torvilor.android.setupnew.discovery.CameraSyncCallback;
import com.torvilor.android.setupnew.discovery.DeviceClaimCallback;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.flow.BaseSelectionSetupFlow;
import com.torvilor.android.setupnew.flow.CameraSetupFlow;
import com.torvilor.android.setupnew.flow.DeviceDiscoverySetupFlow;
import com.torvilor.android.setupnew.flow.IDeviceSelectionFlow;
import com.torvilor.android.setupnew.flow.M1SetupFlow;
import com.torvilor.android.setupnew.flow.OrbiSetupFlow;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.widget.ArloButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as list click listener, claim callback and camera sync callback; it works on
 * the inherited setupFlow.
 */
public class SetupDevicesFoundFragment extends SetupSimpleFragment implements DevicesFoundAdapter.OnDeviceClickedListener, DeviceClaimCallback, CameraSyncCallback {

    private static final String TAG = "com.torvilor.android.setupnew.fragments.SetupDevicesFoundFragment";
    private RecyclerView recyclerView;
    private ArloButton btnContinue;
    private DevicesFoundAdapter adapter;
    /**
     * Set only for camera flows; onResume, onPause and onBackClick use it to decide whether to run
     * or stop discovery.
     */
    private CameraSetupFlow cameraDiscoveryFlow = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (setupFlow instanceof CameraSetupFlow) {
            cameraDiscoveryFlow = (CameraSetupFlow) setupFlow;
        }
        btnContinue = (ArloButton) view.findViewById(R.id.setup_fragment_button_continue);
        View contentView = inflater.inflate(R.layout.setup_devices_found_fragment, null);
        if (setupFlow instanceof CameraSetupFlow) {
            BaseStation bs = DeviceUtils.getInstance().getBaseStation(((CameraSetupFlow) setupFlow).getSelectedDeviceId());
            TextView nameText = (TextView) contentView.findViewById(R.id.setup_devices_found_location_name);
            // Shows the selected base station's name, or an empty label when DeviceUtils knows no
            // station with that id.
            nameText.setText(bs != null ? bs.getName() : "");
        }

        recyclerView = (RecyclerView) contentView.findViewById(R.id.setup_devices_found_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // This branch casts setupFlow to CameraSetupFlow without checking, so a multipleCameras
        // page needs a camera flow.
        if (getSetupPageModel().getSetupPageType() == SetupPageType.multipleCameras) {
            // The cameras are copied out of the discovered HashMap's values, so list order follows
            // the map's iteration order.
            adapter = new DevicesFoundAdapter(new ArrayList<>(((CameraSetupFlow) setupFlow).getDiscoveredCameras().values()), setupFlow.getProductType());
            adapter.setCanDisplayItemsAsEditable(true);
            ((CameraSetupFlow) setupFlow).setCameraNamesForPreviousCamerasInAccount();
            // Next is shown only once the flow reports that every camera's properties are set.
            setNextButtonVisible(((CameraSetupFlow) setupFlow).hasSetAllCamerasProperties());

            // The continue action is chosen once, at view creation: if an eligible camera is
            // already discovered, it opens the product introduction page; otherwise it exits the
            // flow.
            if (needToShowUltraProductTour()) {
                btnContinue.setOnClickListener(v ->
                setupFlow.getFlowHandler().startPage(
                        new SetupPageModel.Builder(SetupPageType.productIntroduction, SetupUltraProductIntroFragment.class)
                        .setButtonText(getString(R.string.activity_continue))
                        .create()));
            } else {
                btnContinue.setOnClickListener(v -> setupFlow.getFlowHandler().exitFlow());
            }

        } else if (getSetupPageModel().getSetupPageType() == SetupPageType.gatewaySelection) {
            // Gateways come from the selection flow when available, otherwise from every known
            // BaseStation. Both paths keep only provisioned devices the user owns that are a base
            // station, an M1 router or an Orbi.
            if (getSetupFlow() != null && getSetupFlow() instanceof BaseSelectionSetupFlow) {
                BaseSelectionSetupFlow flow = (BaseSelectionSetupFlow) getSetupFlow();
                adapter = new DevicesFoundAdapter(new ArrayList<>(Stream.of(flow.getGatewayDevices())
                        .filter(station -> station.isOwnerRole() && station.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                        .filter(station -> station.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.basestation ||
                                station.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.routerM1 ||
                                station.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.orbi)
                        .toList()), ProductType.notSelected);
            } else {
                adapter = new DevicesFoundAdapter(new ArrayList<>(Stream.of(DeviceUtils.getInstance().getDevices(BaseStation.class))
                        .filter(station -> station.isOwnerRole() && station.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                        .filter(station -> station.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.basestation ||
                                station.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.routerM1 ||
                                station.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.orbi)
                        .toList()), ProductType.notSelected);
            }
            // Next is hidden because a gateway is chosen by tapping it.
            setNextButtonVisible(false);
        } else if (getSetupPageModel().getSetupPageType() == SetupPageType.multipleBaseStations) {
            // The device type kept follows the flow: M1 routers for M1SetupFlow, Orbi devices for
            // OrbiSetupFlow, base stations otherwise. Each branch casts the flow to
            // DeviceDiscoverySetupFlow.
            if (setupFlow instanceof M1SetupFlow) {
                adapter = new DevicesFoundAdapter(new ArrayList<>(Stream.of(((DeviceDiscoverySetupFlow) setupFlow).getDiscoveredDevices())
                        .filter(d -> d.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.routerM1)
                        .toList()), setupFlow.getProductType());
            } else if (setupFlow instanceof OrbiSetupFlow) {
                adapter = new DevicesFoundAdapter(new ArrayList<>(Stream.of(((DeviceDiscoverySetupFlow) setupFlow).getDiscoveredDevices())
                        .filter(d -> d.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.orbi)
                        .toList()), setupFlow.getProductType());
            } else {
                adapter = new DevicesFoundAdapter(new ArrayList<>(Stream.of(((DeviceDiscoverySetupFlow) setupFlow).getDiscoveredDevices())
                        .filter(d -> d.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.basestation)
                        .toList()), setupFlow.getProductType());
            }
            setNextButtonVisible(false);
        } else {
            // Any other page type lists all discovered devices unfiltered and leaves next
            // visibility as the base set it.
            adapter = new DevicesFoundAdapter(new ArrayList<>(((DeviceDiscoverySetupFlow) setupFlow).getDiscoveredDevices()), setupFlow.getProductType());
        }
        adapter.setOnDeviceClickedListener(this);
        recyclerView.setAdapter(adapter);
        setMainContentView(contentView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraDiscoveryFlow != null) {
            // Discovery restarts with the long timeout on every resume and is stopped in onPause.
            // Leaving the page halts it, and returning starts it again.
            cameraDiscoveryFlow.setLongTimeout(true);
            cameraDiscoveryFlow.setCameraSyncCallback(this);
            cameraDiscoveryFlow.startDiscovery(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraDiscoveryFlow != null) {
            cameraDiscoveryFlow.stopDiscovery(null);
            cameraDiscoveryFlow.setCameraSyncCallback(null);
        }
    }

    @Override
    public void onDeviceClicked(ArloSmartDevice device) {
        // Flows that handle selection get the tapped device; other flows just advance, whichever
        // device was tapped.
        if (setupFlow instanceof IDeviceSelectionFlow) {
            ((IDeviceSelectionFlow) setupFlow).onDeviceSelected(device);
        } else {
            setupFlow.getFlowHandler().onNext();
        }
    }

    @Override
    protected void onNextClick() {
        // Only discovery flows react to next; the wait dialog started here is closed in
        // onDeviceClaimFinished.
        if (setupFlow instanceof DeviceDiscoverySetupFlow) {
            AppSingleton.getInstance().startWaitDialog(getActivity());
            ((DeviceDiscoverySetupFlow) setupFlow).claimDevices(this);
        }
    }

    @Override
    protected void onBackClick() {
        if (cameraDiscoveryFlow != null) {
            // Discovery is stopped before the base back handling runs.
            cameraDiscoveryFlow.stopDiscovery(null);
        }
        super.onBackClick();
    }

    @Override
    public void onDeviceClaimFinished(boolean success) {
        AppSingleton.getInstance().stopWaitDialog();
        // On failure, the dialog is closed and the page stays where it is.
        if (success) {
            setupFlow.getFlowHandler().onNext();
        }
    }

    @Override
    protected void onSecondaryActionClick() {
        super.onSecondaryActionClick();
    }

    @Override
    public void onCameraSyncFinished(String deviceId, boolean success) {
        // The update is moved to the UI thread, where the adapter gets a fresh snapshot of the
        // flow's discovered cameras.
        getActivity().runOnUiThread(() -> {
            adapter.setDiscoveredDevices(new ArrayList<>(((CameraSetupFlow) setupFlow).getDiscoveredCameras().values()));
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Returns true only when some discovered camera has model id "VMC5040" and the shownUltraIntro
     * preference in the "Phoenix" preferences is not set. The loop stops at the first match.
     */
    private boolean needToShowUltraProductTour() {
        HashMap<String, CameraInfo> discoveredCameras = ((CameraSetupFlow) setupFlow).getDiscoveredCameras();
        boolean shouldShowUltraTour = false;

        for (String discoveredCameraId : discoveredCameras.keySet()) {
            if (discoveredCameras.get(discoveredCameraId).getModelId().equals("VMC5040")) {
                shouldShowUltraTour = true;
                break;
            }
        }
        SharedPreferences currentPrefs = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        // A missing preference counts as not shown, so a first run shows the tour.
        boolean shownUltraIntro = currentPrefs.getBoolean(Constants.PREFERENCES_NAMES.shownUltraIntro.name(), false);
        return shouldShowUltraTour && !shownUltraIntro;
    }

}
