package com.torvilor.android.educational;

/**
 * Interface to be called when user clicks on educational layer
 */

public interface IEducationalLayerClickListener {
    /**
     * Callback to be invoked when educational layer is clicked
     * @param item educational layer item clicked
     * @param dontShowAgain don't show again switch state
     */
    void onEducationalLayerClickListener(EducationalLayerItem item, boolean dontShowAgain);
}
