/*
 * Holds the mode-wizard state shared by settings presenters: location, wizard flag, rule and
 * action device id. It writes that state into Bundles so the next screen can rebuild it. All three
 * constructors delegate to the first, which falls back to the rule's own action device id when
 * none is given.
 */
package com.torvilor.android.modes;

import android.os.Bundle;

import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.SettingsView;

public abstract class ModeWizardPresenter<V extends SettingsView> extends SettingsPresenter<V> {

    private BaseLocation location;
    private boolean isModeWizard = false;
    private BaseRule rule;
    private String actionDeviceId = null;

    public ModeWizardPresenter(BaseLocation location, boolean isModeWizard, BaseRule rule, String actionDeviceId) {
        this.location = location;
        this.isModeWizard = isModeWizard;
        this.rule = rule;
        this.actionDeviceId = actionDeviceId;
        // With no explicit id the rule supplies one, so the rule must be non-null here or
        // construction throws.
        if (this.actionDeviceId == null) {
            this.actionDeviceId = rule.getActionDeviceId();
        }
    }

    public ModeWizardPresenter(ModeWizardArguments modeWizardArguments) {
        this(modeWizardArguments.getLocation(), modeWizardArguments.isModeWizard(), modeWizardArguments.getRule(), modeWizardArguments.getActionDeviceId());
    }

    public ModeWizardPresenter(BaseLocation location, boolean isModeWizard, BaseRule rule) {
        this(location, isModeWizard, rule, null);
    }

    protected BaseLocation getLocation() {
        return location;
    }
    protected boolean isModeWizard() {
        return isModeWizard;
    }
    protected BaseRule getRule() {
        return rule;
    }
    protected String getActionDeviceId() {
        return actionDeviceId;
    }
    /**
     * Returns null only when no id was given and the rule supplied none either.
     */
    protected ArloSmartDevice getActionDevice() {
        if (actionDeviceId != null) {
            return rule.getActionDevice(actionDeviceId);
        }
        return null;
    }


    protected Bundle getDefaultBundle() {
        Bundle bundle = new Bundle();
        putDefaultWizardArgs(bundle);
        return bundle;
    }

    /**
     * Base-station locations are stored under BASESTATION by gateway id. Any other non-null
     * location is cast to ArloLocation and stored by location id, so another location type would
     * throw ClassCastException. A null location adds neither key.
     */
    protected void putDefaultWizardArgs(Bundle bundle){
        if (location != null) {
            if (location instanceof BaseStation) {
                bundle.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
            } else {
                ArloLocation arloLocation = (ArloLocation) location;
                bundle.putString("com.torvilor.android.ARLO_LOCATION", arloLocation.getLocationInfo().getLocationId());
            }
        }
        if (actionDeviceId != null){
            bundle.putString("com.torvilor.android.ACTION_DEVICE_ID", actionDeviceId);
        }
        // The wizard flag is always written, while the action device id is added only when known.
        bundle.putBoolean("com.torvilor.android.MODE_WIZARD", isModeWizard);
    }
}
