package com.torvilor.android.utils;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryCheckGroup;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;

import java.util.ArrayList;

/**
 * List view that list many choices and set/get the active choice support
 */
public class ListViewChoice {

    /**
     * Holds the optional section header followed by the check items. When a section exists, list
     * positions are one higher than the choice index given to each EntryItemCheck.
     */
    ArrayList<Item> choices = new ArrayList<Item>();
    EntryAdapter    adapter;
    Context         context;
    ListView        listView;
    ISwitchClicked  listener;
    boolean         bSelectFirst;

    /**
     * Setup the listView widget with the choices given in input.
     * @param context the Context
     * @param v the parent view
     * @param choices the choices
     * @param optionalActiveChoice set the first active choice. If null, the first choice will be selected.
     * @param optionalSection a not selectable description text, used by styling.
     */
    public void setup(Context context, View v, ArrayList<String> choices, String optionalActiveChoice, String optionalSection)
    {
        // Same as the full setup with bSelectFirst true.
        setup(context,v,choices,optionalActiveChoice,optionalSection,true);
    }

    public void setup(final Context context, View v, ArrayList<String> choices, String optionalActiveChoice, String optionalSection, boolean bSelectFirst)
    {
        // Intended to be called once per instance: this.choices is never cleared, so a second call
        // appends another set of entries.
        this.bSelectFirst = bSelectFirst;

        this.context        = context;

        // Find the ListView resource.
        listView = (ListView) v.findViewById(R.id.listView_choices);

        if ( optionalSection != null ) {
            SectionItem section = new SectionItem(optionalSection);
            section.setBackgroundColor(AppSingleton.getInstance().getResources().getColor(R.color.ng_medium_gray));
            this.choices.add(section);
        }

        final int group = 0;
        adapter = new EntryAdapter(context,  this.choices);
        final EntryCheckGroup checkGroup = new EntryCheckGroup(group,adapter,null);

        String activeChoice = "";
        // With no given choice and bSelectFirst false, or an empty list, no item starts selected.
        if (optionalActiveChoice == null) {
            if (this.bSelectFirst && !choices.isEmpty()) {
                activeChoice = choices.get(0);
            }
        } else {
            activeChoice = optionalActiveChoice;
        }
        checkGroup.selectNone();

        for (int i=0;i<choices.size();i++)
        {
            final String choice = choices.get(i);
            final EntryItemCheck checkItem = new EntryItemCheck(choice, null, group, i);

            // Matching is by string equality. With duplicate choices, every equal entry is
            // selected and the last one becomes the group's current active item.
            if (choice.equals(activeChoice)) {
                checkItem.setSelected(true);
            } else {
                checkItem.setSelected(false);
            }

            checkItem.setClickable(true);
            checkItem.setDisplayGrayedEnabled(false);

            this.choices.add(checkItem);

            if (choice.equals(activeChoice))
                checkGroup.setCurrentActive(checkItem);
        }

        listView.setAdapter(adapter);

        adapter.addEntryCheckGroup(checkGroup);

        // Set the item listener for the list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clicks on the section header are ignored; only check items go to the group.
                Item item = (Item)parent.getAdapter().getItem( position );
                if ((item instanceof EntryItemCheck) == true)
                {
                    checkGroup.onCheck( (EntryItemCheck)parent.getAdapter().getItem( position ));
                }
            }
        });
    }

    /**
     * Get the current active choice.
     * @return the active choice as string
     */
    public String getActiveChoice()
    {
        // Returns the first selected title in list order, or null when nothing is selected.
        for (int i=0;i<choices.size();i++)
        {
            Item item = choices.get(i);
            if ((item instanceof EntryItemCheck) == false)
                continue;
            EntryItemCheck choice = (EntryItemCheck)choices.get(i);
            if (choice.isSelected() == true)
            {
                return choice.getTitle();
            }
        }

        return null;
    }
}
