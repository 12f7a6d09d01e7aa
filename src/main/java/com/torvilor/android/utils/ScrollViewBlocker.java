package com.torvilor.android.utils;

/**
 * Implemented by a screen with a scroll view that a child view may stop from scrolling while the
 * user drags inside that child. The name tells who asks.
 */
public interface ScrollViewBlocker {
    void requestScrollViewBlock(String name);

    void releaseScrollViewBlock(String name);
}
