/*
 * Spacer row placed between section items and entry items: getType returns separator,
 * getItemObject returns null and every type predicate returns false. It carries a height and a
 * color, both 0 until set, and an enabled flag that starts true. resetStyle restores only that
 * flag, since height and color are not treated as style.
 */
package com.torvilor.android.settings;

/**
 * Separator is used to visually separate section items from entry items.
 */
public class SeparatorItem implements Item {
    private boolean isEnabled = true;
    /**
     * Height stays 0 until setHeightSeparator is called.
     */
    private int mHeightSeparator = 0;
    private int sectionColor = 0;

    public int getHeightSeparator() {
        return mHeightSeparator;
    }

    public void setHeightSeparator(int heightSeparator) {
        mHeightSeparator = heightSeparator;
    }

    @Override
    public ITEM_TYPE getType() {
        return ITEM_TYPE.separator;
    }

    @Override
    public Object getItemObject() {
        // A separator carries no extra object, and no setter is provided for one.
        return null;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @Override
    public void resetStyle() {
        // Re-enabling is the whole reset: height and section color keep the values they were
        // given.
        isEnabled = true;
    }

    /**
     * Like sections, separators have no group or group position.
     */
    @Override
    public Integer getGroup() {
        return null;
    }

    @Override
    public Integer getGroupPosition() {
        return null;
    }

    @Override
    public boolean isToggle() {
        return false;
    }

    @Override
    public boolean isSwitch() {
        return false;
    }

    @Override
    public boolean isCameraItem() {
        return false;
    }

    @Override
    public boolean isCheck() {
        return false;
    }

    @Override
    public boolean isSeekBar() {
        return false;
    }

    @Override
    public boolean isRadio() {
        return false;
    }

    @Override
    public boolean isSubmenu() {
        return false;
    }

    public int getSectionColor() {
        return sectionColor;
    }

    public void setSectionColor(int sectionColor) {
        this.sectionColor = sectionColor;
    }
}
