/*
 * Keeps recipient edits for a mode wizard rule in the rule's temporary email set and makes no
 * server call. The owner placeholder is shown as the signed-in user's email. Each add or remove
 * copies the set into a HashSet, changes it and stores it back.
 */
package com.torvilor.android.modes.emails;

import com.annimon.stream.Stream;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.utils.VuezoneModel;

import java.util.HashSet;
import java.util.List;

/**
 * Presenter for rule wizard recipients.
 *
 */
public class ModeWizardEmailsRulePresenter extends ModeWizardEmailsPresenter {

    /**
     * Constructor with parameters
     *
     * @param wizardArgs - wizard arguments
     */
    public ModeWizardEmailsRulePresenter(ModeWizardArguments wizardArgs) {
        super(wizardArgs);
    }

    @Override
    protected List<ModeWizardEmailsView.EmailItem> getEmails() {
        return Stream.of(getRule().getTempEmails())
                .map(email -> {
                   // The placeholder match ignores case, and the item keeps the placeholder as its
                   // key, so removing that item removes the placeholder from the set.
                   if (email.equalsIgnoreCase("__OWNER_EMAIL__")) {
                       return new ModeWizardEmailsView.EmailItem(email, VuezoneModel.getUserEmail());
                   } else {
                       return new ModeWizardEmailsView.EmailItem(email);
                   }
                }).toList();
    }

    @Override
    public void onEmailAdded(ModeWizardEmailsView.EmailItem emailItem) {
        // Because this is a HashSet, a duplicate add or the removal of a missing key leaves the
        // set unchanged without error.
        HashSet<String> emails = new HashSet<>(getRule().getTempEmails());
        emails.add(emailItem.getKey());
        getRule().setTempEmails(emails);
    }

    @Override
    public void onEmailRemoved(int position, ModeWizardEmailsView.EmailItem emailItem) {
        HashSet<String> emails = new HashSet<>(getRule().getTempEmails());
        emails.remove(emailItem.getKey());
        getRule().setTempEmails(emails);
    }

}
