/*
 * Kinds of row an Item reports through getType, e.g. section or separator.
 */
package com.torvilor.android.settings;

public enum ITEM_TYPE {
    separator,
    section,
    entryItem,
    description,
}
