package com.torvilor.android.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted work on the main thread once no new post has come for the delay: each post replaces
 * the one still waiting.
 */
public class Debouncer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delayMillis;
    private Runnable pending;

    public Debouncer(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void post(Runnable runnable) {
        cancel();
        pending = runnable;
        handler.postDelayed(runnable, delayMillis);
    }

    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
