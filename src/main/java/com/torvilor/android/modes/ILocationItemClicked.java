package com.torvilor.android.modes;

/**
 * Receives clicks on location items.
 */
public interface ILocationItemClicked {
    /**
     * Called when clicked on the location item
     * @param location - location tied to the item
     */
    void onLocationClicked(BaseLocation location);
}
