package com.torvilor.android.settings;

import android.text.Spannable;

/**
 * A row of the settings menu that opens a sub-screen; the row of the screen shown is selected
 * and drawn in bold.
 */
public class EntryItemSubmenu extends EntryItem {

	private boolean isSelected = false;

	public EntryItemSubmenu(String title, String subtitle) {
		super(title, subtitle);
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean isSubmenu() {
		return true;
	}

	/**
	 * @return the styled title set through setTitleSpannable, or null to show the plain title
	 */
	public Spannable getSpannableTitle() {
		return getTitleSpannable();
	}
}
