/*
 * Presenter for editing a camera's overridden alert motion settings outside the wizard. It edits a
 * temporary copy of the camera's overridden rule. Saving sends that copy to the server, and the
 * screen closes only on success; on failure the error is shown and the edits stay.
 */
package com.torvilor.android.modes.motion;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RuleOverridden;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.settings.activityzones.view.SettingsActivityZonesFragment;

public class AlertSettingsMotionPresenter extends ModeWizardMotionPresenter {

    public AlertSettingsMotionPresenter(BaseLocation location, CameraInfo camera) {
        // Passing false marks this as not the mode wizard, so the parent's setup keeps the copied
        // rule's sensitivity instead of resetting it to the default.
        super(location, false, camera.getPropertiesData().getOverriddenRule().createTempCopy());
    }

    @Override
    public void bind(ModeWizardMotionView view) {
        super.bind(view);
        getView().setBarActionText(getString(R.string.activity_save));
    }

    @Override
    public void onAction() {
        getView().startLoading();
        // The casts rely on the rule and its trigger device being of these types.
        HttpApi.getInstance().setCameraOverriddenAlertSettings((CameraInfo) getRule().getTriggerDevice(), (RuleOverridden) getRule(), (success, statusCode, error) -> {
            getView().stopLoading();
            if (success) {
                getView().onBack();
            } else {
                getView().displayError(error);
            }
        });
    }

    @Override
    public void onActivityZoneEditClicked() {
        getView().getNavigator().startFragment(SettingsActivityZonesFragment.bundleForDevice(getTriggerDevice()));
    }
}
