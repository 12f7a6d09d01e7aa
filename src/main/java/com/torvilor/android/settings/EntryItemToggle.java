/*
 * Settings row that acts as a toggle button, shown with a title, a status text and an optional
 * icon given either as a resource id or as a ready Drawable.
 */
package com.torvilor.android.settings;

import android.graphics.drawable.Drawable;

/**
 * Used to display a settings item that works as a toggle button.
 */
public class EntryItemToggle extends EntryItem {
    /**
     * Set only by the Integer constructor; stays null otherwise, as does drawable when this one is
     * used.
     */
    Integer drawableId;
    Drawable drawable;

    public EntryItemToggle(String title, String description) {
        super(title, description);
    }

    public EntryItemToggle(String name, String status, Integer drawableId) {
        super(name,status);
        this.drawableId = drawableId;
    }

    public EntryItemToggle(String name, String status, Drawable drawable_) {
        super(name, status);
        drawable = drawable_;
    }

    /**
     * Answering true here marks this row as a toggle for code that branches on Item's type
     * predicates.
     */
    @Override
    public boolean isToggle(){return true;}
}
