package com.torvilor.android.modes;

/**
 * Notified when the mode wizard is done.
 */
public interface IModeWizardContainer {
    /**
     * Called when the mode wizard finished.
     */
    void onModeWizardFinished();
}
