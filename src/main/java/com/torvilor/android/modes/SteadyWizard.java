package com.torvilor.android.modes;

/**
 * Implemented by a mode wizard fragment that may keep the wizard history when returned to.
 */
public interface SteadyWizard {

    /**
     * This property determines if the wizard should reset the fragments history or stay intact.
     */
    boolean shouldKeepWizardOnReturn();
}
