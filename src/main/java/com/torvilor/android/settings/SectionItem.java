/*
 * Section header row for the settings list: getType returns section, and every type predicate
 * (toggle, switch, check, and so on) returns false. It holds only presentation data (title,
 * background color, alpha and minimized flags, centering, a layout resource and a typeface) plus
 * an optional extra object, all set through plain setters. It starts enabled and has no group.
 */
package com.torvilor.android.settings;

import android.graphics.Typeface;
import android.support.annotation.LayoutRes;

/**
 * Item to display as a section title on settings list.
 */
public class SectionItem implements Item {

	/**
	 * May be null; SettingsAboutFragment adds a SectionItem with a null title as an untitled
	 * divider between its version rows and its legal links.
	 */
	private String title;
	/**
	 * Boxed so that null can mean no color was set, as opposed to a real color value.
	 */
	private Integer backgroundColor;
    public Object itemObject;
	private boolean useAlphaAllowed = false;
	private boolean useMinimized = false;
	private boolean isEnabled = true;
	private boolean isCentered = false;
	/**
	 * Defaults to 0, which is not a valid Android resource id.
	 */
	@LayoutRes private int layoutResource = 0;
	private Typeface typeface;


	public SectionItem(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public ITEM_TYPE getType() {
		return ITEM_TYPE.section;
	}

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public Object getItemObject() {
        return itemObject;
    }

    public void setItemObject(Object itemObject) {
        this.itemObject = itemObject;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

	/**
	 * Does nothing, so an enabled flag changed with setEnabled stays as set; SeparatorItem's
	 * resetStyle, by contrast, re-enables it.
	 */
	@Override
	public void resetStyle() {

	}

	public boolean isUseAlphaAllowed() {
		return useAlphaAllowed;
	}

	public void setUseAlphaAllowed(boolean useAlphaAllowed) {
		this.useAlphaAllowed = useAlphaAllowed;
	}

	public boolean isUseMinimized() {
		return useMinimized;
	}

	public void setUseMinimized(boolean useMinimized) {
		this.useMinimized = useMinimized;
	}

    /**
     * Sections belong to no group, so both group and group position are null.
     */
    @Override
    public Integer getGroup() {
        return null;
    }

    @Override
    public Integer getGroupPosition() {
        return null;
    }

    /**
     * All type predicates return false; a section is recognised only by getType returning section.
     */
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

	public boolean isCentered() {
		return isCentered;
	}

	public void setCentered(boolean centered) {
		isCentered = centered;
	}

	public int getLayoutResource() {
		return layoutResource;
	}

	public void setLayoutResource(int layoutResource) {
		this.layoutResource = layoutResource;
	}

	public Typeface getTypeface() {	return typeface; }
	public void setTypeface(Typeface typeface) { this.typeface = typeface;}
}
