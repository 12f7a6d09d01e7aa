/*
 * Checkable settings row that adds a selection flag, which setSelected sets and doSwitch flips,
 * and reports isCheck true to mark its kind. It also holds options for drawing the selected state:
 * a text color resource defaulting to R.color.arlo_green, an optional selected background and tick
 * or circle icon flags. Grouped rows go through EntryItem's six-argument constructor, and
 * ungrouped ones go through the two-string form.
 */
package com.torvilor.android.settings;

import com.torvilor.android.R;

public class EntryItemCheck extends EntryItem{
	/**
	 * Selection starts off, grayed display on and clickable off; package-private, so classes in
	 * this package can read them directly.
	 */
	boolean isSelected = false, isDisplayGrayedEnabled = true, isClickable = false;
	/**
	 * Shadows EntryItem's private id; getId and setId are overridden to use this field, so both
	 * calls agree for check rows.
	 */
	private String id;

	private Integer textColorIdOnSelected = R.color.arlo_green;
	private Integer backgroundResourceIdSelected = null;
	public boolean bHideCustomEdit = false;
	
	public boolean isCircleIcon = false;
	
	private boolean isTickIcon = false;
	private boolean hideTickIfNotSelected = false;


	public EntryItemCheck(String title, String subtitle) {
		super(title, subtitle);
	}

	public EntryItemCheck(String title, String subtitle, boolean isSelected) {
		super(title, subtitle);
		this.isSelected = isSelected;
	}

	/**
	 * Passes null switch texts, so textOn and textOff stay null while group and position are boxed
	 * into the final fields.
	 */
	public EntryItemCheck(String title, String subtitle, int group, int groupPosition) {
		super(title, subtitle, null, null, group, groupPosition);
	}

	public boolean isHideTickIfNotSelected() {
		return hideTickIfNotSelected;
	}

	public void setHideTickIfNotSelected(boolean hideTickIfNotSelected) {
		this.hideTickIfNotSelected = hideTickIfNotSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean isCheck() {
		return true;
	}

	public boolean isDisplayGrayedEnabled() {
		return isDisplayGrayedEnabled;
	}

	public void setDisplayGrayedEnabled(boolean isDisplayGrayedEnabled) {
		this.isDisplayGrayedEnabled = isDisplayGrayedEnabled;
	}

	public boolean isClickable() {
		return isClickable;
	}

	public void setClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public Integer getTextColorIdOnSelected() {
		return textColorIdOnSelected;
	}
	public void setTextColorIdOnSelected(Integer textColorIdOnSelected) {
		this.textColorIdOnSelected = textColorIdOnSelected;
	}

	public Integer getBackgroundResourceIdSelected() {
		return backgroundResourceIdSelected;
	}

	public void setBackgroundResourceIdSelected(
			Integer backgroundResourceIdSelected) {
		this.backgroundResourceIdSelected = backgroundResourceIdSelected;
	}

	/**
	 * Inverts the current selection, so two calls restore the original state.
	 */
	public void doSwitch() {
		isSelected = !isSelected;
	}

	public boolean isCircleIcon() {
		return isCircleIcon;
	}

	public void setCircleIcon(boolean isCircleIcon) {
		this.isCircleIcon = isCircleIcon;
	}

	public boolean isTickIcon() {
		return isTickIcon;
	}

	public void setTickIcon(boolean isTickIcon) {
		this.isTickIcon = isTickIcon;
	}
}
