/*
 * Holds the data for one tutorial page as a Serializable, so a list of these can travel in the
 * dialog fragment's argument bundle. Besides titles, image and layout IDs, button labels and dot
 * visibility, it can store an anchor view's screen position and size. The anchor fields keep
 * -10000 until setMeasurementsForAnchor overwrites them. A null anchor only logs an error.
 */
package com.torvilor.android.educational;

import android.view.View;

import com.torvilor.android.logger.Log;

import java.io.Serializable;

public class BabyCamTutorialItem implements Serializable {

    public String title;
    public String description;
    public int imageResourceId;
    public int layoutId;
    public String buttonTitle1;
    public String buttonTitle2;
    public boolean canShowNavigationDot;

    public EducationalLayerItem.EducationalLayerItemType type;

    public int anchorX = -10000;
    public int anchorY = -10000;
    public int anchorWidth = -10000;
    public int anchorHeight = -10000;

    public BabyCamTutorialItem() {
        canShowNavigationDot = true;
    }

    public void setMeasurementsForAnchor(View anchorView)
    {
        if (anchorView == null) {
            Log.e("BabyCamTutorialItem", "Anchor view is null");
            return;
        }

        // Anchor view location on the screen and its size.
        int[] backgroundAnchorPos = new int[2];
        // getLocationOnScreen fills the array with the view's x and y in screen coordinates.
        // Before the view is laid out, getWidth and getHeight return 0.
        anchorView.getLocationOnScreen(backgroundAnchorPos);
        anchorX = backgroundAnchorPos[0];
        anchorY = backgroundAnchorPos[1];
        Log.d("BabyCamTutorialItem", "APD BabyCamTour  anchorX: " + anchorX + " anchorY: " + anchorY);
        anchorWidth = anchorView.getWidth();
        anchorHeight = anchorView.getHeight();
    }
}
