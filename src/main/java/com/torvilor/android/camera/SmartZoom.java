/*
 * Holds a zoom rectangle as four integer pixel corners, top-left and bottom-right. It converts the
 * rectangle to and from a JSON object with the lowercase keys topleftx, toplefty, bottomrightx and
 * bottomrighty. Corners are stored as given, with no ordering or range checks. createByRect scales
 * a rectangle given as fractions of a surface into pixel corners, and sameAs compares two zooms by
 * value.
 */
package com.torvilor.android.camera;

import android.graphics.RectF;
import android.util.Log;

import com.torvilor.android.utils.FeatureAvailability;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartZoom {


    private static final String TAG = SmartZoom.class.getSimpleName();

    /**
     * Every corner starts at 0, so a zoom that is never set is an empty rectangle at the origin.
     */
    private int topLeftX = 0, topLeftY = 0, bottomRightX = 0, bottomRightY = 0;

    public SmartZoom(){
    }

    public SmartZoom(int topLeftX, int topLeftY, int bottomRightX, int bottomRightY){
        this.setZoom(topLeftX,topLeftY,bottomRightX,bottomRightY);

    }

    public int getTopLeftX() {
        return topLeftX;
    }

    public void setTopLeftX(int topLeftX) {
        this.topLeftX = topLeftX;
    }

    public int getTopLeftY() {
        return topLeftY;
    }

    public void setTopLeftY(int topLeftY) {
        this.topLeftY = topLeftY;
    }

    public int getBottomRightX() {
        return bottomRightX;
    }

    public void setBottomRightX(int bottomRightX) {
        this.bottomRightX = bottomRightX;
    }

    public int getBottomRightY() {
        return bottomRightY;
    }

    public void setBottomRightY(int bottomRightY) {
        this.bottomRightY = bottomRightY;
    }

    public void setZoom(int topLeftX, int topLeftY, int bottomRightX, int bottomRightY) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
    }

    public void parseSmartZoomJson(JSONObject json) {
        if (json == null) {
            // The null case is logged only when logging is enabled, and the corners stay
            // unchanged.
            if (FeatureAvailability.isLoggingEnabled()) {
                Log.e(TAG, "parseSmartZoomJson: null json passed");
            }
            return;
        }

        // Each optInt falls back to the current value, so partial JSON updates only the keys
        // present. Example: {"topleftx": 10} changes only topLeftX.
        topLeftX = json.optInt("topleftx", topLeftX);
        topLeftY = json.optInt("toplefty", topLeftY);
        bottomRightX = json.optInt("bottomrightx", bottomRightX);
        bottomRightY = json.optInt("bottomrighty", bottomRightY);
    }

    public JSONObject getSmartZoomJson() {
        // Writes the same keys parseSmartZoomJson reads, so its output parses back to equal
        // corners.
        JSONObject json = new JSONObject();
        try {
            json.put("topleftx", topLeftX);
            json.put("toplefty", topLeftY);
            json.put("bottomrightx", bottomRightX);
            json.put("bottomrighty", bottomRightY);
        } catch (JSONException e) {
            Log.e(TAG, "getSmartZoomJson: ", e);
        }
        return json;
    }

    public boolean sameAs(SmartZoom smartZoom) {
        // null is never the same; otherwise all four corners must match exactly.
        return smartZoom != null &&
                smartZoom.getTopLeftX() == this.topLeftX &&
                smartZoom.getTopLeftY() == this.topLeftY &&
                smartZoom.getBottomRightX() == this.bottomRightX &&
                smartZoom.getBottomRightY() == this.bottomRightY;
    }

    public static SmartZoom createByRect(RectF selectedRectangle, int surfaceWidth, int surfaceHeight){
        // Rectangle edges are treated as fractions of the surface. Example: left 0.25 on width
        // 1920 gives 480; the cast truncates toward zero.
        int topLeftX = (int) (selectedRectangle.left * surfaceWidth);
        int topLeftY = (int)(selectedRectangle.top * surfaceHeight);
        int bottomRightX = (int)(selectedRectangle.right * surfaceWidth);
        int bottomRightY = (int)(selectedRectangle.bottom * surfaceHeight);
        return new SmartZoom(topLeftX,topLeftY,bottomRightX,bottomRightY);
    }
}
