package com.torvilor.android.settings;

/**
 * An interface to pass the value changed event of a seek bar item.
 */
public interface ISeekBarChangedListener {

    /**
     * Called with the seek bar item after its value changes.
     */
    void onSeekBarChanged(EntryItemSeekBar item);
}
