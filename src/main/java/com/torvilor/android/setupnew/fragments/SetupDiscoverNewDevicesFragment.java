/*
 * Decides, as its view is created, whether to skip itself or run a short discovery behind a wait
 * dialog. The skip path and the sync-finished path both end the same way: they pop this page off
 * the back stack and ask the flow handler for the next page. The sync result is stored on the flow
 * as whether to continue to claiming.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.setupnew.discovery.CameraSyncCallback;
import com.torvilor.android.setupnew.flow.CameraSetupFlow;
import com.torvilor.android.utils.AppSingleton;

/**
 * Discovers new devices during camera setup on a base station which supports the new device API.
 * If the selected base station doesn't support it, the fragment is skipped and the flow moves on.
 */
public class SetupDiscoverNewDevicesFragment extends SetupSimpleFragment implements CameraSyncCallback {

    private String TAG_LOG = getClass().getSimpleName();
    private View view;
    private CameraSetupFlow cameraDiscoveryFlow;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Throws ClassCastException when the flow is not a CameraSetupFlow.
        cameraDiscoveryFlow = (CameraSetupFlow) setupFlow;
        if (cameraDiscoveryFlow == null || cameraDiscoveryFlow.getSelectedBaseStation() == null || cameraDiscoveryFlow.getSelectedBaseStation().getDeviceCapabilities() == null
                || !cameraDiscoveryFlow.getSelectedBaseStation().getDeviceCapabilities().isSupportsNewDeviceAPI()) {
            // Deferred to the main looper, so the pop and advance run after this view creation has
            // returned.
            final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(() -> {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                setupFlow.getFlowHandler().onNext();
            });
        } else {
            AppSingleton.getInstance().startWaitDialog(getActivity());
            // A short timeout here, unlike the long one the devices-found page uses.
            cameraDiscoveryFlow.setLongTimeout(false);
            cameraDiscoveryFlow.startDiscovery(null);
            cameraDiscoveryFlow.setCameraSyncCallback(this);
        }

        // The base view is built in both branches, even when the page is about to be popped.
        view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
    }

    @Override
    public void onCameraSyncFinished(String deviceId, boolean success) {
        ((CameraSetupFlow) getSetupFlow()).setShouldContinueToClaimDevice(success);
        if (cameraDiscoveryFlow != null) {
            cameraDiscoveryFlow.stopDiscovery(null);
            cameraDiscoveryFlow.setCameraSyncCallback(null);
        }
        // The wait dialog started in onCreateView is closed before leaving the page.
        AppSingleton.getInstance().stopWaitDialog();
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(() -> {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            setupFlow.getFlowHandler().onNext();
        });
    }
}
