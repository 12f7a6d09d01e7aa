/*
 * Radio-style settings row that, like the check row, keeps its own selection flag, id,
 * selected-state colors and grayed or clickable flags. It reports isRadio true and keeps isCheck
 * false. Its constructors cover grouped and ungrouped rows, with or without switch texts.
 */
package com.torvilor.android.settings;

import com.torvilor.android.R;

public class EntryItemRadio extends EntryItem{
	boolean isSelected = false, isDisplayGrayedEnabled = true, isClickable = false;
	private String id;
	private Integer textColorIdOnSelected = R.color.arlo_green;
	private Integer backgroundResourceIdSelected = null;
	private boolean isBlackTick = false;
	public boolean bHideCustomEdit = false;


	/**
	 * The Integer groupPosition is unboxed to reach EntryItem's int constructor, so passing null
	 * throws NullPointerException; group is boxed into the final field.
	 */
	public EntryItemRadio(String title, String subtitle, String textOn, String textOff,
			int group, boolean isSelected, Integer groupPosition) {
		super(title, subtitle, textOn, textOff, group, groupPosition);
		this.isSelected = isSelected;
	}

	public EntryItemRadio(String title, String subtitle) {
		super(title, subtitle);
	}


	/**
	 * Reorders the arguments to match EntryItem's (groupPosition, group, title, subtitle)
	 * constructor, where both Integers may be null.
	 */
	public EntryItemRadio(String title, String subtitle, Integer group, Integer groupPosition) {
		super(groupPosition, group, title, subtitle);
	}

	public EntryItemRadio(String title, String subtitle, String textOn, String textOff) {
		super(title, subtitle, textOn, textOff);
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean isRadio() {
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

	/**
	 * Uses this class's own id field, so EntryItem's private id stays null for radio rows.
	 */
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
	
	public boolean isBlackTick() {
		return isBlackTick;
	}
	public void setBlackTick(boolean isBlackTick) {
		this.isBlackTick = isBlackTick;
	}
	public Integer getBackgroundResourceIdSelected() {
		return backgroundResourceIdSelected;
	}
	public void setBackgroundResourceIdSelected(
			Integer backgroundResourceIdSelected) {
		this.backgroundResourceIdSelected = backgroundResourceIdSelected;
	}
	/**
	 * Flips only this row's own flag.
	 */
	public void doSwitch() {
		isSelected = !isSelected;		
	}

	/**
	 * Returns the same false as EntryItem, so a radio row never counts as a check row.
	 */
	@Override
	public boolean isCheck() {
		return false;
	}
	
}
