/*
 * Edits the alert email recipients of a single camera and sends each add or remove to the server
 * right away. The constructor hands the base class a copy of the camera's overridden rule, and
 * getRule() returns that copy from then on. getEmails turns the rule's temporary email set into
 * view items. Each change callback rebuilds that set and then calls saveChanges, which shows
 * loading until the HTTP callback comes back.
 */
package com.torvilor.android.modes.emails;

import com.annimon.stream.Stream;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RuleOverridden;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.util.HashSet;
import java.util.List;

/**
 * Presenter for update notification email recipients for camera alerts.
 *
 */
public class AlertSettingsEmailsPresenter extends ModeWizardEmailsPresenter {

    private CameraInfo camera;

    /**
     * Constructor with parameters
     *
     * @param location - location object
     * @param camera - camera
     */
    public AlertSettingsEmailsPresenter(BaseLocation location, CameraInfo camera) {

        // Passing false as the override flag and a copied overridden rule makes getRule() return
        // this copy; saveChanges later casts it back to RuleOverridden.
        super(location, false,
                camera.getPropertiesData().getOverriddenRule().createCopy());
        this.camera = camera;
    }

    @Override
    public void bind(ModeWizardEmailsView view) {
        super.bind(view);
    }

    @Override
    protected List<ModeWizardEmailsView.EmailItem> getEmails() {
        return Stream.of(getRule().getTempEmails())
                .map(email -> {
                    // The placeholder entry keeps its key but is shown as the signed-in user's
                    // email when this user owns the camera, and as the owner's first name
                    // otherwise; a non-owner sees the owner's first name instead of the
                    // placeholder text.
                    if (email.equalsIgnoreCase("__OWNER_EMAIL__")) {
                        String userString = camera.getUserRole() == USER_ROLE.OWNER
                                ? VuezoneModel.getUserEmail()
                                : camera.getOwnerPerson().getFirstName();
                        return new ModeWizardEmailsView.EmailItem(email, userString);
                    } else {
                        return new ModeWizardEmailsView.EmailItem(email);
                    }
                }).toList();
    }

    @Override
    public void onEmailAdded(ModeWizardEmailsView.EmailItem emailItem) {
        // Copying into a HashSet means adding a key that is already present leaves the set
        // unchanged, yet saveChanges still runs and sends it.
        HashSet<String> emails = new HashSet<>(getRule().getTempEmails());
        emails.add(emailItem.getKey());
        getRule().setTempEmails(emails);
        saveChanges();
    }

    @Override
    public void onEmailRemoved(int position, ModeWizardEmailsView.EmailItem emailItem) {
        HashSet<String> emails = new HashSet<>(getRule().getTempEmails());
        emails.remove(emailItem.getKey());
        getRule().setTempEmails(emails);
        saveChanges();
    }

    public void saveChanges() {
        getView().startLoading();
        // The camera comes from the rule's trigger device rather than the field, and the rule must
        // really be a RuleOverridden, or the cast fails.
        HttpApi.getInstance().setCameraOverriddenAlertSettings((CameraInfo)getRule().getTriggerDevice(),
                (RuleOverridden) getRule(),
                (carlCommandSuccessful, resultMsg, errMsg) -> {
                    // Show error message on failure.
                    getView().stopLoading();
                    // On failure only an error is shown; the change made to the local rule copy
                    // stays in place.
                    if (!carlCommandSuccessful) {
                        getView().displayError(errMsg);
                    }
                });
    }
}
