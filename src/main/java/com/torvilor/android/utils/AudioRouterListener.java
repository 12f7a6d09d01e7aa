package com.torvilor.android.utils;

/**
 * Notified after start() applies the routing and after each headset broadcast the router receives.
 */
public interface AudioRouterListener {
    /**
     * Method to update UI elements of the app
     */
    void updateUI();
}
