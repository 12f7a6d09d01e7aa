/*
 * Shows a help screen with two link rows, support and community, and opens the tapped link in an
 * external viewer through an ACTION_VIEW intent. onCreate builds the adapter over the shared items
 * list, and onCreateView attaches it to the list view and refills the list. onItemClick reads the
 * URL back from the tapped entry's subtitle, adds a locale or country query parameter, makes sure
 * it has a scheme, and launches it. The header bar's back label calls onBack.
 */
package com.torvilor.android.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.LocaleChangeReceiver;

import java.util.ArrayList;

/**
 * "Help" Fragment
 * GUI + descriptor
 */

public class SettingsHelpFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener{
    public static final String LOG_TAG = SettingsHelpFragment.class.getName();
    /**
     * Shared by the adapter and onItemClick; the click position indexes this list, so the order of
     * the adds in onCreateView decides which row is which.
     */
    ArrayList<Item> items=new ArrayList<Item>();
    EntryAdapter adapter;
    ListView listview=null;
    
    /** 
     * Defines UI
     * @return setup screen
     * */
    @Override
    public SetupScreen getSetupScreen() {
        // Only the title and the settings_about layout are set; the empty field array means this
        // screen has no editable setup fields.
        return new SetupScreen(null,
                null,
                null,
                R.string.help_settings,
                R.layout.settings_about, null, new SetupField[]{});
    }

    
    /** Header bar*/
    @Override
    public void setupHeader(View view) {
        View header=view.findViewById(R.id.settings_bar_fragment_about_list);
        if (header==null) return;
        
        // Three header slots: back label, title, and an empty third slot with no action.
        String[] buttons=new String[]{getBackString(), 
                getResourceString(R.string.help_settings),""};

        this.bar.setup(header, buttons, null, this);
    }
    
    /** Click events for header bar*/
    @Override
    public void onTextCmdClick(String button) {
        
        // Only the back label is handled; the title and the empty slot are ignored.
        if (button.equals(getBackString())) {
            onBack();
        }
            
    }

    /** On create*/  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSingleton.getInstance().sendViewGA("Settings_Help");
        // Created once per fragment instance, before onCreateView, so the adapter already exists
        // when the list view is given it.
        adapter=new EntryAdapter(getActivity(), items);
  
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view=super.onCreateView(inflater, container, savedInstanceState);

        listview=(ListView) view.findViewById(R.id.listView_setting_about_list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        //Fill the list of options
        items.clear();
        // The list was cleared just above, so a recreated view does not duplicate rows. The
        // language "en" becomes "en-us", and any other code is lowercased and used as is ("DE"
        // gives "de"). The result fills the format placeholder in support_url.
        String link; 

        //Support URL
        if(LocaleChangeReceiver.getLanguage().toLowerCase().compareTo("en")== 0)
        	link = "en-us"; 
        else 
            link = LocaleChangeReceiver.getLanguage().toLowerCase(); 
        // The URL is kept as the entry's subtitle, and onItemClick reads it back from there.
        EntryItem tHelpSupport = new EntryItem(getResourceString(R.string.help_label_support), String.format(getResourceString(R.string.support_url), link));
        tHelpSupport.setCustomLayoutResource(R.layout.list_item_entry_right_justified_links);
        tHelpSupport.setCustomLayout(true);
        items.add(tHelpSupport);
        
        //Community URL
        EntryItem tCommunity=new EntryItem(getResourceString(R.string.help_label_community), getResourceString(R.string.community_url));
        tCommunity.setCustomLayoutResource(R.layout.list_item_entry_right_justified_links);
        tCommunity.setCustomLayout(true);
        items.add(tCommunity);
        return view;
    }

    /** On Click*/  
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
            long id) {

        // Rows that are not entry items are ignored, so the cast below is only reached for
        // EntryItem rows.
        Item item=items.get(position);
        if (item.getType()!=ITEM_TYPE.entryItem)
            return;
            
        String entryLink=((EntryItem) items.get(position)).getSubtitle();
       
        // "?" starts a new query string. If the link already holds "utm_source", a query is
        // assumed to exist and "&" is used, e.g. "x.com/c?utm_source=app" becomes
        // "x.com/c?utm_source=app&locale=de".
        String separator = "?";
        
        // "community" is tested first, so a URL containing both words gets only the locale
        // parameter; a URL with neither word gets no parameter.
        if(entryLink.contains("community")){
        	AppSingleton.getInstance().sendEventGA("Settings_Help","community",null);
        	if(entryLink.contains("utm_source")) separator = "&";
            entryLink += separator +  "locale=" + LocaleChangeReceiver.getLanguage();
        } else if(entryLink.contains("support")){
        	AppSingleton.getInstance().sendEventGA("Settings_Help","support",null);
        	if(entryLink.contains("utm_source")) separator = "&";
            entryLink += separator +  "cc=" + LocaleChangeReceiver.getLocale().getCountry();
        }
        
        if(!entryLink.contains("http://") && !entryLink.contains("https://"))
            entryLink="http://"+ entryLink;
        
        // Any Throwable from building or starting the intent, such as no app handling the URI, is
        // caught and logged only when it has a message.
        try{
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(entryLink));
            getActivity().startActivity(i);  
        }catch(Throwable e){
            if(e.getMessage()!=null)
                Log.e(TAG_LOG, e.getMessage());
        }
    }
}
