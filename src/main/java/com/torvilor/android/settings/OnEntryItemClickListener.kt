package com.torvilor.android.settings

/**
 * Classes inherit this interface in order to be notified when a list item get clicked.
 *
 */
interface OnEntryItemClickListener {
    /**
     * Method that will be called when an [EntryItem]  gets clicked.
     *
     * @param item Entry item.
     */
    fun onItemClick(item: EntryItem)
}
