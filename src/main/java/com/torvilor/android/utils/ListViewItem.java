package com.torvilor.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;

import java.util.ArrayList;

/**
 * List view that renders a single item
 */
public class ListViewItem extends ListView {

    /**
     * Shows exactly one Item through an EntryAdapter.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    EntryAdapter    adapter;

    public ListViewItem(Context context)
    {
        super(context);
    }

    public ListViewItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListViewItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    /**
     * Setup the listView widget with the item given in input.
     * @param item the item to be rendered
     */
    public void setup(Item item)
    {
        // The adapter wraps this same list, so clearing it and adding afterwards still sets what
        // is shown. Each setup replaces the previous item.
        adapter = new EntryAdapter(getContext(),  this.items);

        items.clear();
        items.add(item);
        setAdapter(adapter);
    }

    /**
     * Setup the listView widget with the switch item given in input.
     * @param item the item to be rendered
     * @param switchClicked listener notified when the switch is clicked
     */
    public void setup(EntryItemSwitch item, ISwitchClicked switchClicked)
    {
        adapter = new EntryAdapter(getContext(),  this.items);

        items.clear();
        items.add(item);
        // The switch listener is set on the adapter before it is attached to the list.
        adapter.setOnSwitchClickedListener(switchClicked);
        setAdapter(adapter);
    }
}
