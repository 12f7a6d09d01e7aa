package com.torvilor.android.modes.emails;

import com.torvilor.android.settings.base.view.SettingsView;

import java.util.List;

/**
 * View for mode and rules wizard recipients.
 */
public interface ModeWizardEmailsView extends SettingsView {

    /**
     * Listener for email changing
     */
    interface OnEmailsChangedListener{
        /**
         * Called when email is added
         * @param emailItem email item
         */
        void onEmailAdded(EmailItem emailItem);

        /**
         * Called when email is removed
         * @param position removed item position
         * @param emailItem email item
         */
        void onEmailRemoved(int position, EmailItem emailItem);
    }

    /**
     * Model for email item.
     */
    class EmailItem {
        /**
         * The key is what gets stored in the rule's temp emails. The displayed name is what the
         * labels show and what the fragment matches for duplicates and removal.
         */
        private String key;
        private String displayedName;

        /**
         * Consructor with parameters.
         * @param key key
         * @param displayedName displayed name
         */
        public EmailItem(String key, String displayedName) {
            this.key = key;
            this.displayedName = displayedName;
        }

        public EmailItem(String key) {
            this.key = key;
            this.displayedName = key;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayedName() {
            return displayedName;
        }
    }

    /**
     * Set's email changing listener.
     */
    void setOnEmailsChangedListener(OnEmailsChangedListener listener);

    /**
     * Set's emails to screen.
     * @param emails emails to display
     */
    void setEmails(List<EmailItem> emails);
}
