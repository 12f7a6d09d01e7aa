/*
 * Lists the rules of one base station and opens the rule editor for a chosen or new rule. The base
 * station comes from the fragment arguments in onCreate. setItems rebuilds the rows from its rule
 * map and enables the add button only once the rules have been parsed. A rules notification
 * refreshes the list on the UI thread. Between onResume and onStop, a data model listener clears
 * the back stack if the base station goes offline. The row click and the add command both hand the
 * editor the same two argument keys: the rule id and the base station device id.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.RuleSimple;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

public class SettingsRulesListFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener, DataModelEventClassListener {

    public static final String TAG = SettingsRulesListFragment.class.getName();

    BaseStation bs;
    EntryAdapter adapter;

    ProgressBar loadingSpinner;

    /**
     * These are the rows shown by adapter; setItems refills this same list, so the adapter built
     * in onCreate stays bound to it.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    ListView listview = null;

    @Override
    public SetupScreen getSetupScreen() {
        return SetupScreens.screens[21];
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar_fragment_rules_list);
        if (view != null) {

            // The right command has empty text and only an icon, which is why onTextCmdClick
            // treats an empty string as the add request.
            String[] text = {getBackString(), getResourceString(R.string.base_station_settings_label_rules), ""};
            Integer[] images = {null, null, R.drawable.ic_action_new};

            bar.setup(view, text, images, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        if (text.equals(getBackString())) {
            activity.onBackPressed();
        } else if (text.isEmpty()) {
            onAddNewRule();
        }
    }

    void onAddNewRule() {

        // A null default rule means the error is reported and the screen is finished instead of
        // opening the editor.
        RuleSimple r = RuleSimple.getDefaultRule(bs);
        if (r == null) {
            String cErrorTitle = getResourceString(R.string.status_label_error);
            String cErrorContent = getResourceString(R.string.error_adding_rule_no_provisioned_camera);
            VuezoneModel.reportUIError(cErrorTitle, cErrorContent);
            delayedFinish();
        }
        else {

            Bundle args = new Bundle();
            // Uses the same keys as onItemClick, so the editor is opened the same way for new and
            // existing rules.
            args.putString("com.torvilor.android.MODE_RULE_NAME", r.getId());
            args.putString("com.torvilor.android.BASESTATION", bs.getDeviceId());
            SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsRuleEditorFragment.class);
            activity.nextFragment(klassBundle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        // Created once, before any view exists, and reused if the view is rebuilt; onCreateView
        // only attaches it to the list.
        adapter = new EntryAdapter(getActivity(), items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        AppSingleton.getInstance().sendViewGA("BaseStationRules");

        listview = (ListView) v.findViewById(R.id.listView_setting_rules_list);
        loadingSpinner = (ProgressBar)v.findViewById(R.id.settings_rules_list_progress_bar);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        // Runs after super.onCreateView and after loadingSpinner is found, because setItems
        // changes both the bar and the spinner.
        setItems();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume but removed in onStop rather than onPause, so base station
        // changes are still handled while the fragment is paused.
        VuezoneModel.addDataModelListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VuezoneModel.removeDataModelListener(this);
    }

    private void setItems() {
        items.clear();
        RuleSimple r;
        EntryItem item;
        // Row order follows the key iteration order of the base station's rule map.
        Map<String, RuleSimple> mapRules = bs.getRules();
        String ruleIdIf;
        Iterator<String> it = mapRules.keySet().iterator();
        while (it.hasNext()) {
            ruleIdIf = it.next();
            r = mapRules.get(ruleIdIf);
            item = new EntryItem(r.getDisplayedRuleName(), null);
            // The rule is stored on its row so onItemClick can read its id back from the row's
            // position.
            item.setItemObject(r);
            items.add(item);
        }
        // Until the base station reports its rules parsed, the add icon is shown disabled and the
        // spinner is left as laid out. Once parsed, the icon is enabled and the spinner hidden.
        // Each rules notification reruns this check.
        if(bs.getRulesParsed()){
            bar.changeWidget(ThreeActionsBar.COMMAND.RIGHT, "" , R.drawable.ic_action_new);
            bar.setRightEnabled(true);
            loadingSpinner.setVisibility(View.GONE);
        }else{
            bar.changeWidget(ThreeActionsBar.COMMAND.RIGHT, "" , R.drawable.ic_action_new_disabled);
            bar.setRightEnabled(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Every row is an EntryItem holding a RuleSimple, as setItems builds them, so these casts
        // hold for any clicked position.
        String ruleId = ((RuleSimple)((EntryItem)items.get(position)).getItemObject()).getId();

        Bundle args = new Bundle();
        args.putString("com.torvilor.android.MODE_RULE_NAME", ruleId);
        args.putString("com.torvilor.android.BASESTATION", bs.getDeviceId());
        SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsRuleEditorFragment.class);
        activity.nextFragment(klassBundle);
    }



    @Override
    public void onNotification(IBSNotification notification) {
        super.onNotification(notification);
        // Only rules notifications rebuild the list; other notification types go only to the base
        // class.
        if (notification.getResourceType() == HttpApi.BS_RESOURCE.rules){
            // The rebuild and notifyDataSetChanged are posted to the UI thread because the list
            // and the bar are views.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Exceptions are logged rather than rethrown, so a failed refresh does not
                    // crash the UI thread.
                    try{
                        setItems();
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG_LOG, "Exception caught when updating rules list: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void handleDataModelChange(EventObject e) {
        DataModelEventClass change = (DataModelEventClass) e;
        // Any base station change event is handled while this station is offline, and it clears
        // the whole fragment back stack, not only this screen.
        if (change.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE) {
            if (!bs.isOnline()) {
                activity.clearFragmentsBackStack();
            }
        }
    }
}
