package com.torvilor.android.settings;

import android.graphics.Rect;

import java.util.EnumMap;

/**
 * The values a settings screen has changed but not yet sent, one per {@link CACHED_SETTING}
 * key. A value put again under the same key replaces the earlier one.
 */
public class CachedSettings {

    private final EnumMap<CACHED_SETTING, Object> settings = new EnumMap<>(CACHED_SETTING.class);

    public void putSetting(CACHED_SETTING key, Object value) {
        settings.put(key, value);
    }

    public void remove(CACHED_SETTING key) {
        settings.remove(key);
    }

    public void clear() {
        settings.clear();
    }

    public boolean isEmpty() {
        return settings.isEmpty();
    }

    public boolean containsString(CACHED_SETTING key) {
        return settings.get(key) instanceof String;
    }

    public boolean containsBoolean(CACHED_SETTING key) {
        return settings.get(key) instanceof Boolean;
    }

    public boolean containsInteger(CACHED_SETTING key) {
        return settings.get(key) instanceof Integer;
    }

    public boolean containsRect(CACHED_SETTING key) {
        return settings.get(key) instanceof Rect;
    }

    /**
     * @return the string under key, or null when there is none
     */
    public String getString(CACHED_SETTING key) {
        return containsString(key) ? (String) settings.get(key) : null;
    }

    /**
     * @return the flag under key, or false when there is none
     */
    public boolean getBoolean(CACHED_SETTING key) {
        return containsBoolean(key) && (Boolean) settings.get(key);
    }

    /**
     * @return the number under key, or 0 when there is none
     */
    public int getInteger(CACHED_SETTING key) {
        return containsInteger(key) ? (Integer) settings.get(key) : 0;
    }

    /**
     * @return the area under key, or null when there is none
     */
    public Rect getRect(CACHED_SETTING key) {
        return containsRect(key) ? (Rect) settings.get(key) : null;
    }
}
