package com.torvilor.android.modes;

/**
 * Interface for click on a basestation.
 */

public interface IBasestationItemClicked {
    /**
     * Called when a basestation is clicked
     */
    void onBasestationClicked(String deviceID);
}
