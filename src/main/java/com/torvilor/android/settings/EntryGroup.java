package com.torvilor.android.settings;

import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;

import com.torvilor.android.utils.CustomSwitch;

/**
 * Keeps exactly one switch on among the switches of this group.
 */
public class EntryGroup {

	private  final Integer group;
	private  EntryItemSwitch currentItem;
	private final EntryAdapter adapter;
	private ISwitchClicked switchClickListener;
	
	public EntryGroup(Integer group, EntryAdapter adapter) {
		this.group = group;
		this.adapter = adapter;
	}
	
	public EntryGroup(Integer group, EntryAdapter adapter, ISwitchClicked switchClickListener) {
		this.group = group;
		this.adapter = adapter;
		this.switchClickListener = switchClickListener;
	}
	
	/**
	 * Return the group 
	 * @return the group
	 */
	public Integer getGroup() {
		return group;
	}

	/**
	 * Return the adapter 
	 * @return adapter
	 */
	public EntryAdapter getAdapter() {
		return adapter;
	}
	
	/** 
	 * Activates the group for items
	 * @param switchView
	 * @param item
	 */
	public void activate(CustomSwitch switchView, EntryItemSwitch item , boolean select) {
		// Matching uses the switch view's group, not the item's.
		if ((switchView != null) && (switchView.getGroup() != null) && (switchView.getGroup().intValue() == group.intValue())) {
			// activate
			switchView.setOnCheckedChangeListener(new MyChangeListener(item));
			if (select) {currentItem = item;}
		}
	}
	
	/**
	 * OnToggle for subclasses.
	 * @param item
	 */
	public void onToggle(EntryItemSwitch item, boolean isChecked) {
		// Turning a switch on moves the selection to it. Turning the current one off turns it back
		// on, so the group never ends up with none on. currentItem must already be set through
		// activate(..., true), or this throws NullPointerException.
		if (isChecked) {
			currentItem.setSwitchOn(false);
			currentItem = item;
			currentItem.setSwitchOn(true);
		}
		else
		{
			currentItem.setSwitchOn(true);
		}
		// The listener is told about every toggle, including one that was reverted.
		if (switchClickListener != null){
			switchClickListener.onSwitchClick(item);
		}
		delayedToggle();
	}
	
	/**
	 * Modification of group inside onToggle for subclasses.
	 * Posted to the main looper so the adapter refresh happens after the check change.
	 */
	void delayedToggle(){
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
					
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					};
		// A delay of 0 still queues the refresh behind the change being dispatched now.
		handler.postDelayed(r, 0);
	}
	
	/**
	 * Return the current item activated 
	 * @return the current item
	 */
	public EntryItemSwitch getCurrentActive(){
		return currentItem;
	}
	
	class MyChangeListener implements CompoundButton.OnCheckedChangeListener {
		EntryItemSwitch itemSwitch;
		public MyChangeListener(EntryItemSwitch item) {
			itemSwitch = item;
		}
				
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onToggle(itemSwitch, isChecked);
		}
	}
}
