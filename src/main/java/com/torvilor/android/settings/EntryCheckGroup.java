/*
 * Keeps one EntryItemCheck selected at a time among items that share a group number. activate
 * attaches a click listener to a row's image when the item belongs to this group. A click runs
 * onCheck, which unselects the previous item, selects the new one, tells the listener and
 * refreshes the adapter. The noEdit flag makes clicks do nothing.
 */
package com.torvilor.android.settings;

import android.view.View;
import android.widget.ImageView;

public class EntryCheckGroup {

	private final Integer group;
	private final EntryAdapter adapter;
	private final ICheckClickedListener checkClickedListener;

	private EntryItemCheck currentItem;
    private boolean noEdit = false;

	public EntryCheckGroup(Integer group, EntryAdapter adapter, ICheckClickedListener checkClickedListener) {
		this.group = group;
		this.adapter = adapter;
		this.checkClickedListener = checkClickedListener;
	}

    public Integer getGroup() {
        return group;
    }

    /**
     * Activates the group for items
     */
	public boolean activate(ImageView image, EntryItemCheck entryItemCheck, boolean select) {
		// Compares int values, so two different Integer objects holding the same number still
		// match; an item with a null group is never activated.
		if ((entryItemCheck != null) && (entryItemCheck.getGroup() != null) && (entryItemCheck.getGroup().intValue() == group.intValue())) {
			// activate
			image.setOnClickListener(new MyChangeListener(entryItemCheck));
			// Lets the caller mark the item that starts out selected without changing its flag or
			// refreshing the adapter.
			if (select){ currentItem = entryItemCheck; }
			return true;
		}
		return false;
	}

    /**
     * Only drops the reference; the item's own selected flag is left as it was.
     */
    public void selectNone(){
        currentItem =  null;
    }

    /**
     * Change the fact of checking
     */
	public void onCheck(EntryItemCheck entryItemCheck) {
        // Parsed as (same item and already selected) or noEdit, so either case returns early; a
        // null argument throws at equals.
        if (entryItemCheck.equals(currentItem) && currentItem.isSelected || noEdit) return;
		if (currentItem != null) { currentItem.setSelected(false); }
		currentItem = entryItemCheck;
		currentItem.setSelected(true);
		if (checkClickedListener != null) { checkClickedListener.onCheckClick(entryItemCheck); }
		adapter.notifyDataSetChanged();
	}


    public EntryItemCheck getCurrentActive(){
        return currentItem;
    }

    /**
     * Unlike onCheck, this ignores noEdit and does not notify the listener; a null argument
     * throws.
     */
    public void setCurrentActive(EntryItemCheck items){

        if (currentItem != null){currentItem.setSelected(false);}
        currentItem =  items;
        currentItem.setSelected(true);
        adapter.notifyDataSetChanged();
    }

    
	/**
	 * An inner class, so each click calls onCheck on the group that created it.
	 */
	class MyChangeListener implements View.OnClickListener {

        EntryItemCheck itemCheck;

		public MyChangeListener(EntryItemCheck itemCheck) {
            this.itemCheck = itemCheck;
		}

		@Override
		public void onClick(View v) {
			onCheck(itemCheck);
		}
	}

    public boolean isNoEdit() {
        return noEdit;
    }

    public void setNoEdit(boolean noEdit) {
        this.noEdit = noEdit;
    }

}
