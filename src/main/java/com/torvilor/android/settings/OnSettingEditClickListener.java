package com.torvilor.android.settings;

/**
 * Interface to send events to SettingsActivity that pencil icon was clicked
 */
public interface OnSettingEditClickListener {
    /**
     * The argument is the row's entry item, not a separate screen object.
     */
    void onSettingEditClicked(EntryItem settingsScreen);
}
