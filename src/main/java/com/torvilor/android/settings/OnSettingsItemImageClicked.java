/*
 * Callback passing the EntryItem whose image was clicked to a listener.
 */
package com.torvilor.android.settings;

public interface OnSettingsItemImageClicked {
    void imageClicked(EntryItem item);
}
