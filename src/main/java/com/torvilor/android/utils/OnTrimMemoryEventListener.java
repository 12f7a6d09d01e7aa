/*
 * Callback for the trim-memory event sent when the UI becomes hidden.
 */
package com.torvilor.android.utils;

public interface OnTrimMemoryEventListener {
    void onTrimMemoryUIHidden();
}
