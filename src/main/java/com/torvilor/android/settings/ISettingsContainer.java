/*
 * Settings host contract: refresh items, get/set current selection, flag modifications.
 */
package com.torvilor.android.settings;

public interface ISettingsContainer {
    void refreshSettingsItems();
    Integer getCurrentSelection();
    void setCurrentSelection(Integer currentSelection);
    void setModifiedFlag(boolean modified);
}
