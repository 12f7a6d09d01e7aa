package com.torvilor.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Switch of a settings row that knows the entry group it belongs to and its place in it, so an
 * EntryGroup can keep one switch of the group on.
 */
public class CustomSwitch extends Switch {

    private Integer group;
    private Integer groupPosition;

    public CustomSwitch(Context context) {
        super(context);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Integer getGroup() {
        return group;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

    public void setGroupPosition(Integer groupPosition) {
        this.groupPosition = groupPosition;
    }
}
