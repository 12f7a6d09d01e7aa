package com.torvilor.android.settings;

/**
 * A interface to pass the click event of a radio item.
 */
public interface IRadioClickedListener {

    /**
     * Called with the radio item that was clicked.
     */
    void onRadioClick(EntryItemRadio item);
}
