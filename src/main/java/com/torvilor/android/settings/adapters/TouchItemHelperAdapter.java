package com.torvilor.android.settings.adapters;

/**
 * Simple interface to implement what to do when the recycler view item is moved/swiped
 */

public interface TouchItemHelperAdapter {
    /**
     * Source and target are adapter positions. SimpleItemTouchHelperCallback ignores the returned
     * value.
     */
    boolean onItemMove(int source, int target);
    void onItemDismiss(int position);
}
