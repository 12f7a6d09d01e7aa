package com.torvilor.android.widget;

import android.view.MotionEvent;

/**
 * Implementers receive raw touch events and track the slide gesture themselves.
 */
public interface SlideButtonListener {

    /**
     * Handles a slide motion event.
     *
     * @param event the motion event to handle
     */
    void handleSlide(MotionEvent event);
}
