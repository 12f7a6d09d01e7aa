/*
 * Starts device configuration on the setup flow when the screen starts and cancels it when the
 * screen stops, so configuration runs only while the fragment is started. Failures are shown as a
 * UI error carrying the flow's message. On success nothing happens here, and the next step is left
 * to the flow.
 */
package com.torvilor.android.setupnew.fragments;

import com.torvilor.android.setupnew.flow.IDeviceConfigurationFlow;
import com.torvilor.android.setupnew.flow.OperationCallback;
import com.torvilor.android.utils.VuezoneModel;

public class SetupDeviceConfigurationFragment extends SetupInformationalFragment {

    @Override
    public void onStart() {
        super.onStart();

        if(setupFlow instanceof IDeviceConfigurationFlow) {
            ((IDeviceConfigurationFlow) setupFlow).startDeviceConfiguration(new OperationCallback() {
                @Override
                public void onComplete(boolean result, String errorMessage) {
                    if(!result) {
                        VuezoneModel.reportUIError(null, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(setupFlow instanceof IDeviceConfigurationFlow) {
            ((IDeviceConfigurationFlow) setupFlow).cancelDeviceConfiguration(null);
        }
    }
}
