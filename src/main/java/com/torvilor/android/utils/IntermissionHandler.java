package com.torvilor.android.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted work on the main thread at most once per intermission: the first post runs at once,
 * posts during the intermission that follows replace each other, and only the last of them runs
 * when it ends.
 */
public class IntermissionHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long intermissionMillis;
    private boolean inIntermission;
    private Runnable pending;

    private final Runnable endOfIntermission = new Runnable() {
        @Override
        public void run() {
            inIntermission = false;
            if (pending != null) {
                Runnable runnable = pending;
                pending = null;
                post(runnable);
            }
        }
    };

    /**
     * @param intermissionSeconds length of the pause after each run
     */
    public IntermissionHandler(int intermissionSeconds) {
        this.intermissionMillis = intermissionSeconds * 1000L;
    }

    public void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (inIntermission) {
                    pending = runnable;
                    return;
                }
                inIntermission = true;
                runnable.run();
                handler.postDelayed(endOfIntermission, intermissionMillis);
            }
        });
    }

    /**
     * Drops waiting work and ends the intermission.
     */
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        pending = null;
        inIntermission = false;
    }
}
