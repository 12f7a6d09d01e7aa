/*
 * Base for the recipient presenters. On bind it registers itself as the view's add and remove
 * listener, then pushes the subclass's email list to the view. A subclass supplies getEmails and
 * the two change callbacks.
 */
package com.torvilor.android.modes.emails;

import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;

import java.util.List;

/**
 * Presenter for mode wizard email recipients
 *
 */
public abstract class ModeWizardEmailsPresenter extends ModeWizardPresenter<ModeWizardEmailsView> implements ModeWizardEmailsView.OnEmailsChangedListener {

    public ModeWizardEmailsPresenter(ModeWizardArguments wizardArgs) {
        super(wizardArgs);
    }

    public ModeWizardEmailsPresenter(BaseLocation location, boolean isOverride, BaseRule rule) {
        super(location, isOverride, rule);
    }

    @Override
    public void bind(ModeWizardEmailsView view) {
        super.bind(view);

        // The listener is set before setEmails, so it is already registered when the list is first
        // shown.
        view.setOnEmailsChangedListener(this);
        view.setEmails(getEmails());
    }

    /**
     * Returns the list of emails
     */
    protected abstract List<ModeWizardEmailsView.EmailItem> getEmails();

}
