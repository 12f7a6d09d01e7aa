package com.torvilor.android.soundplayer;

import java.util.HashSet;

/**
 * Holds the selected categories. An empty selection matches every sound.
 */
public class SoundPlayerCloudLibraryFilter {

    private HashSet<String> mCategories = new HashSet<>();

    /**
     * Add a filter option.
     * @param option The filter option.
     */
    public void addFilterOption(String option) {
        mCategories.add(option);
    }

    /**
     * Remove a filter option.
     * @param option The filter option.
     */
    public void removeFilterOption(String option) {
        mCategories.remove(option);
    }

    /**
     * Check if a filter option is currently selected.
     * @param option The filter option.
     * @return True if contained within the set.
     */
    public boolean hasFilterOption(String option) {
        return mCategories.contains(option);
    }

    /**
     * Check if an associated sound passes the filter.
     */
    public boolean check(CloudSound sound) {
        // A sound whose category is null passes only while no category is selected.
        return mCategories.isEmpty() || mCategories.contains(sound.getCategory());
    }

    /**
     * Reset the filter.
     */
    public void reset() {
        mCategories.clear();
    }
}
