/*
 * Callback that receives a tracker's bitmap once it is ready.
 */
package com.torvilor.android.tracker;

import android.graphics.Bitmap;

public interface OnTrackerBitmapReadyListener {
    void onTrackerBitmapReady(Bitmap bitmap);
}
