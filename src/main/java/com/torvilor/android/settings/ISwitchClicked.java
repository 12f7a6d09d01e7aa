package com.torvilor.android.settings;

/**
 * A interface to pass the click event of a switch item.
 */
public interface ISwitchClicked {

    /**
     * Called with the switch item whose switch was clicked.
     */
    void onSwitchClick(EntryItemSwitch item);
}
