package com.torvilor.android.settings;

/**
 * A interface to pass the click event of a check box item.
 */
public interface ICheckClickedListener {

    /**
     * Called with the check box item that was clicked.
     */
    void onCheckClick(EntryItemCheck item);
}
