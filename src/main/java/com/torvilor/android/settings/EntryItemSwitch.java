package com.torvilor.android.settings;

import android.text.SpannableString;

/**
 * Used to display a switch item.
 */
public class EntryItemSwitch extends EntryItem {

    boolean isOn = false;
    boolean isClickable = false;
    private SpannableString  spannableTitle;
    private String id;
    private boolean isHideDescriptionOnToggle = false;

    public EntryItemSwitch(String title, String description) {
        super(title, description);
    }

    public EntryItemSwitch(String title, String description, String value, String hint) {
        super(title, description, value, hint);
    }

    /**
     * id must not be null, since it is unboxed for the superclass. Only this constructor sets the
     * switch state; the others leave it off.
     */
    public EntryItemSwitch(String title, String description, String value, String hint, int settingType, boolean on, Integer id) {
        super(title, description, value, hint, settingType, id.intValue());
        isOn = on;
    }

    /**
     * Returns if this switches is on or off.
     * @return True if switch is on, false otherwise.
     */
    public boolean isSwitchOn(){
        return isOn;
    }

    /**
     * Sets the state of the switch.
     * @param isOn_ True to turn it on, false to turn it off.
     */
    public void setSwitchOn(boolean isOn_){
        isOn = isOn_;
    }

    /**
     * Returns if this switch is clickable.
     * @return True if switch is clickable, false otherwise.
     */
    public boolean isClickable(){
        return isClickable;
    }

    /**
     * Sets the flag to make the switch clickable
     * @param isClickable_ True to make it clickable, false to make it not clickable.
     */
    public void setClickable(boolean isClickable_){
        isClickable = isClickable_;
    }

    /**
     * Returns this class's own String id, which only setId sets and which is null until then. It
     * is separate from the int id given to the superclass.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public void setSpannableTitle(SpannableString spannableTitle) {
        this.spannableTitle = spannableTitle;
    }

    public SpannableString getSpannableTitle() {
        return spannableTitle;
    }
    public boolean isHideDescriptionOnToggle() {
        return isHideDescriptionOnToggle;
    }

    public void setHideDescriptionOnToggle(boolean hideDescriptionOnToggle) {
        isHideDescriptionOnToggle = hideDescriptionOnToggle;
    }

    /**
     * Always true, so list code treats this item as a switch row.
     */
    @Override
    public boolean isSwitch(){
        return true;
    }
}
