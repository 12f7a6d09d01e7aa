/*
 * Serializable counts of saved and favorite recordings for one day, filled from JSON and then
 * adjusted as recordings change. numSaved is the total including favorites: JSON gives favorites
 * and non-favorites, and their sum becomes numSaved. The inc and dec methods never push
 * numFavorite below zero or above numSaved.
 */
package com.torvilor.android.camera;

import java.io.Serializable;

import org.json.JSONObject;

public class LibraryItem implements Serializable {

    private int numSaved;
    private int numFavorite;
    private String dayOfMonth;
    private String serial;

    public int getNumSaved() {
        return numSaved;
    }

    public void setNumSaved(int numSaved) {
        this.numSaved = numSaved;
    }

    public int getNumFavorite() {
        return numFavorite;
    }

    public void setNumFavorite(int numFavorite) {
        this.numFavorite = numFavorite;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Each key is read on its own, and a missing or mistyped key leaves that field unchanged. The
     * total uses whatever numFavorite holds at that moment, so favorite 3 and nonFavorite 5 give
     * numSaved 8. The serial is never read from the JSON.
     */
    public void parseJSONObject(JSONObject item) {
        try {
            numFavorite = item.getInt("favorite");
        } catch (Throwable th) {
        }
        try {
            int countNotFavorites = item.getInt("nonFavorite");
            numSaved = numFavorite + countNotFavorites;
        } catch (Throwable th) {
        }
        try {
            dayOfMonth = item.getString("day");
        } catch (Throwable th) {
        }
    }

    /**
     * Marks an already-saved recording as a favorite, so the total stays the same; it is ignored
     * once every saved recording is already a favorite.
     */
    public void incFavorites() {
        if (numFavorite < numSaved) {
            numFavorite++;
        }
    }

    public void decFavorites() {
        if (numFavorite > 0) {
            numFavorite--;
        }
    }

    public void incNonFavorites() {
        numSaved++;
    }

    /**
     * Removes one non-favorite from the total, but never lets the total fall below the favorite
     * count.
     */
    public void decNonFavorites() {
        if (numSaved > numFavorite) {
            numSaved--;
        }
    }

}
