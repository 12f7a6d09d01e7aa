/*
 * Keeps a list of listeners and, when onAccountAction is called, calls each registered listener in
 * the order it was added. Every access to the list locks on the list itself, so listeners can be
 * added, removed or cleared from other threads.
 */
package com.torvilor.android.shareutils;

import java.util.ArrayList;

public class FacebookAccountActionHandler {
    private ArrayList<IFacebookAccountActionListener> mListeners = new ArrayList<>();


    interface IFacebookAccountActionListener {
        void onAccountAction();
    }

    public void addListener(IFacebookAccountActionListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(IFacebookAccountActionListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    public void onAccountAction() {
        // Callbacks run while the lock is held, so another thread adding or removing a listener
        // waits until every callback has returned. A listener added twice is called twice, and a
        // single remove drops only one of its entries.
        synchronized (mListeners) {
            for (IFacebookAccountActionListener listener : mListeners) {
                listener.onAccountAction();
            }
        }
    }
}
