package com.torvilor.android.settings;

/**
 * Item to be displayed on settings screens.
 * It can be section, entry item, separator and possibilities.
 */
public interface Item {
    ITEM_TYPE getType();

    /**
     * Objects for extra information
     * @return object with extra information
     */
    Object getItemObject();

    boolean isEnabled();
    void setEnabled (boolean isEnabled);

    void resetStyle();

    /**
     * May be null: section and separator items return null for both group and position.
     */
    Integer getGroup();

    Integer getGroupPosition();

    boolean isToggle();

    boolean isSwitch();

    boolean isCameraItem();

    boolean isCheck();

    boolean isSeekBar();

    boolean isRadio();

    boolean isSubmenu();

}
