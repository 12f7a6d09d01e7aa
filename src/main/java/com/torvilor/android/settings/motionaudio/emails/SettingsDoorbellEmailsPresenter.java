/*
 * Doorbell version of the email list: it keeps a local copy of the rule's email keys, turns them
 * into view items, and after each add or remove submits a rule carrying the whole list. The list
 * is filled once in the constructor, changed in place by the listener callbacks, and read again by
 * saveChanges.
 */
package com.torvilor.android.settings.motionaudio.emails;

import com.annimon.stream.Stream;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.modes.emails.ModeWizardEmailsView;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SettingsDoorbellEmailsPresenter extends SettingsDeviceEmailsPresenter<DoorbellInfo> {

    /**
     * Working list of email keys; it starts from the rule's emails and is never reloaded, so it
     * keeps local edits even if a submit fails.
     */
    private List<String> emails = new ArrayList<>();

    public SettingsDoorbellEmailsPresenter(DoorbellInfo device) {
        super(device);
        if (getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            emails.addAll(getDevice().getStates().getRule().getEmails());
        }
    }

    @Override
    public void bind(ModeWizardEmailsView view) {
        super.bind(view);
    }

    @Override
    protected List<ModeWizardEmailsView.EmailItem> getEmails() {
        if (getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            return Stream.of(emails)
                    .map(email -> {
                        // The placeholder key stands for the owner's address: an owner sees their
                        // own email as the title, other users see the owner's first name, and the
                        // key itself is kept unchanged in the item.
                        if (email.equalsIgnoreCase("__OWNER_EMAIL__")) {
                            String ownerTitle = getDevice().getUserRole() == USER_ROLE.OWNER ? VuezoneModel.getUserEmail() : getDevice().getOwnerPerson().getFirstName();
                            return new ModeWizardEmailsView.EmailItem(email, ownerTitle);
                        } else {
                            return new ModeWizardEmailsView.EmailItem(email);
                        }
                    })
                    .toList();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public void onEmailAdded(ModeWizardEmailsView.EmailItem email) {
        emails.add(email.getKey());
        saveChanges();
    }

    @Override
    public void onEmailRemoved(int index, ModeWizardEmailsView.EmailItem email) {
        // Removes by key rather than by index, so if a key appears twice only the first match is
        // removed.
        emails.remove(email.getKey());
        saveChanges();
    }

    public void saveChanges() {
        // Without a rule nothing is submitted, although the local list has already been changed by
        // the caller.
        if (getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            getView().startLoading();

            final ArloRule rule = createTempRule();
            // A set is passed, so duplicate keys in the local list are sent only once.
            rule.setEmails(new HashSet<>(emails));

            submitTempRule(rule, (success, code, error) -> {
                getView().stopLoading();
                if (!success) {
                    getView().displayError(error);
                }
            });
        }
    }
}
