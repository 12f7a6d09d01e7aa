package com.torvilor.android.setupnew.flow;

/**
 * Hooks called as a loading screen is shown and hidden.
 */
public interface ILoadingFlow {

    /**
     *  Called when loading screen opens.
     */
    void onLoadingScreenOpened();

    /**
     *  Called when loading screen closes
     */
    void onLoadingScreenClosed();
}
