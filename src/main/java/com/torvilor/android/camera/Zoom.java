/*
 * Holds a rectangle as four integer corner coordinates and converts it to and from an Android Rect
 * and a JSON payload. getJSONObject wraps the four values under a "zoom" key.
 * parseJsonResponseObject reads them from a flat object without that wrapper, so a built request
 * and a parsed response differ in shape. The only state is these four mutable fields.
 */
package com.torvilor.android.camera;

import android.graphics.Rect;

import com.torvilor.android.communication.ISErverRequestResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zoom implements ISErverRequestResponse {
    public  static final int VAL_LOW = 0;
    private int topleftx;
    private int toplefty;
    private int bottomrightx;
    private int bottomrighty;

    /**
     * The default rectangle spans from 0,0 to 1280,720, so toRect on a fresh instance gives left
     * 0, top 0, right 1280, bottom 720.
     */
    public Zoom() {
        this.topleftx = 0;
        this.toplefty = 0;
        this.bottomrightx = 1280;
        this.bottomrighty = 720;
    }

    /**
     * Copies the Rect's four int edges, so later changes to that Rect don't affect this instance.
     */
    public Zoom(Rect rect) {
        this.topleftx = rect.left;
        this.toplefty = rect.top;
        this.bottomrightx = rect.right;
        this.bottomrighty = rect.bottom;
    }

    /**
     * Builds a new Rect on each call, so callers can change the result without touching this Zoom.
     */
    public Rect toRect() {
        final Rect rect = new Rect();
        rect.left = this.topleftx;
        rect.top = this.toplefty;
        rect.right = this.bottomrightx;
        rect.bottom = this.bottomrighty;
        return rect;
    }

    public int getTopleftx() {
        return this.topleftx;
    }

    public void setTopleftx(final int topleftx) {
        this.topleftx = topleftx;
    }

    public int getToplefty() {
        return this.toplefty;
    }

    public void setToplefty(final int toplefty) {
        this.toplefty = toplefty;
    }

    public int getBottomrightx() {
        return this.bottomrightx;
    }

    public void setBottomrightx(final int bottomrightx) {
        this.bottomrightx = bottomrightx;
    }

    public int getBottomrighty() {
        return this.bottomrighty;
    }

    public void setBottomrighty(final int bottomrighty) {
        this.bottomrighty = bottomrighty;
    }

    public void parseJsonResponseArray(final JSONArray json) {
        // Array input is not handled; calling this always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Each key is read in its own try block, so a missing or non-integer value leaves only that
     * field at its previous value while the other fields still update.
     */
    public void parseJsonResponseObject(final JSONObject json) {
        try {
            this.topleftx = json.getInt("topleftx");
        } catch (Throwable t) {
        }
        try {
            this.toplefty = json.getInt("toplefty");
        } catch (Throwable t2) {
        }
        try {
            this.bottomrightx = json.getInt("bottomrightx");
        } catch (Throwable t3) {
        }
        try {
            this.bottomrighty = json.getInt("bottomrighty");
        } catch (Throwable t4) {
        }
    }

    public JSONObject getJSONObject() throws JSONException {
        final JSONObject callObject = new JSONObject();
        callObject.put("topleftx", this.topleftx);
        callObject.put("toplefty", this.toplefty);
        callObject.put("bottomrightx", this.bottomrightx);
        callObject.put("bottomrighty", this.bottomrighty);
        final JSONObject parentCallObject = new JSONObject();
        parentCallObject.put("zoom", callObject);
        return parentCallObject;
    }

    public String toString() {
        return "topleftx =" + this.topleftx + "toplefty =" + this.toplefty + "bottomrightx =" + this.bottomrightx + "bottomrighty =" + this.bottomrighty;
    }
}
