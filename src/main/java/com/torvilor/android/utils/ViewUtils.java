/*
 * Provides two-finger pinch geometry from pointers 0 and 1 of a MotionEvent.
 */
package com.torvilor.android.utils;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

public class ViewUtils {


    public final static String TAG = "ViewUtils";

	/** Determine the space between the first two fingers */
	public static float spacing(MotionEvent event) {
        // Returns -1 with fewer than two pointers or on error. For example, fingers at (0,0) and
        // (3,4) give 5.
        float ret = -1;
        try {
            if (event.getPointerCount() >= 2) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                ret = (float) Math.sqrt(x * x + y * y);
            }
        }catch (Throwable e){
            Log.d(TAG, "Error in Spacing Call");
            e.printStackTrace();
        }


        return ret;
	}

	/** Calculate the mid point of the first two fingers */
	public static void midPoint(PointF point, MotionEvent event) {
        try {
            // With fewer than two pointers the point is left unchanged. For example, (0,0) and
            // (4,2) set it to (2,1).
            if (event.getPointerCount() >= 2) {
                float x = event.getX(0) + event.getX(1);
                float y = event.getY(0) + event.getY(1);
                point.set(x / 2, y / 2);
            }
        }catch (Throwable e){
            Log.d(TAG, "Error in Midpoint Call");
            e.printStackTrace();
        }
	}

}
