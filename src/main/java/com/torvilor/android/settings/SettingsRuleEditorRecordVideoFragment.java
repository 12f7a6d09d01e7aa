/*
 * Edits how long a rule records video, using a slider of seconds shown under a header naming the
 * action camera. onCreate takes the saved rule from the base station when a rule name argument is
 * given, and otherwise uses the shared temp rule, reporting an error and finishing when that is
 * missing. onCreateView builds a two-row header list and then wires the slider. Only user moves on
 * the slider write the timeout into the rule and mark it edited, so the back paths have nothing
 * left to save.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.RuleSimple;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

public class SettingsRuleEditorRecordVideoFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener
 {
	
	 
     /**
      * Root view returned by onCreateView. The header list and the slider views are looked up
      * inside it.
      */
     View vAll;
	 
	 BaseStation bs;
	 String id;
	 String modeId;
	 RuleSimple rule;

	 SettingsEntryAdapter adapterIf;
	 SeekBar mSeekBarStartThreshold;
	 TextView mStartThresholdValue;
	 
	 ArrayList<Item> itemsIf = new ArrayList<Item>();

	 ListView listviewIf = null;

	@Override
	public SetupScreen getSetupScreen() {
		return SetupScreens.screens[37];
	}
	
	@Override
	public void setupHeader(View view) {
		View f = view.findViewById(R.id.bar_record_video);
		if (f != null) {
			String[] text = { getBackString(),getResourceString(R.string.mode_rule_label_record_video), null };
			bar.setup(f, text, null, this);
		}
	}

	@Override
	public void onTextCmdClick(String text) {
		// The back text only navigates; any timeout change is already stored in the rule.
		if (text.equals(getBackString())) {
			if (activity != null) {
				activity.onBackPressed();
			} else {
				activityMain.onBackPressed();
			}
		}
	}

	@Override
	public void onBack(View view) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));		
		
		id = getArguments().getString("com.torvilor.android.MODE_RULE_NAME");
	    modeId =  getArguments().getString("com.torvilor.android.MODE_ID");
		
	    // A rule name means an existing rule taken from the station; no name means the rule being
	    // built, taken from the app-wide temp rule.
	    if (id != null) {
	        
	        rule =  bs.getRule(id);
	    } else {
	    	
	    	rule = AppSingleton.getInstance().getTempRule();
	        if (rule == null) {
	            String cErrorTitle = getResourceString(R.string.status_label_error);
	            String cErrorContent = getResourceString(R.string.error_adding_rule_no_provisioned_camera);
	            VuezoneModel.reportUIError(cErrorTitle,cErrorContent);
	            finish();
	        }
	    }
	      
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vAll = super.onCreateView(inflater, container, savedInstanceState);
		 hideSoftKeyboard(getActivity());
		 adapterIf = new SettingsEntryAdapter(getActivity(), itemsIf);

		 itemsIf.clear();
		 
		 SectionItem section = new SectionItem(getResourceString(R.string.mode_rule_label_record_video_title));
         section.setBackgroundColor(getResourceColor(R.color.arlo_light_gray_section));
		 itemsIf.add(section);

		// When the rule has no action camera, the subtitle ends with a bare space and no device
		// name.
		String sSubtitle = getString(R.string.mode_rule_label_record_video_subtitle) + " " + (rule.getCameraInfoAction() == null ? "" : rule.getCameraInfoAction().getDeviceName());
		
         EntryItem eSub = new EntryItem(sSubtitle, null);
         eSub.setBackgroundColor(getResourceColor(R.color.arlo_light_gray_section));
		 itemsIf.add(eSub);
		
	
      
		 listviewIf = (ListView) vAll.findViewById(R.id.listView_setting_rules_editor);
		 listviewIf.setAdapter(adapterIf);
		 listviewIf.setOnItemClickListener(this);
		 AppSingleton.setListViewHeightBasedOnChildren(listviewIf);

		 setupRecordVideoStartThreshold(vAll);
		 
		 return vAll;
		
	}

	 
	 @Override
	 public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					
	 }
	 

     /**
      * The slider runs from 0 to 120, but values below 10 are clamped to 10 for both the label and
      * the stored timeout, so the effective range is 10–120 seconds.
      */
     private void setupRecordVideoStartThreshold( View view) 
     {

		mStartThresholdValue = (ArloTextView) view.findViewById(R.id.rule_start_trigger_sensitivity);
		mSeekBarStartThreshold = (SeekBar) view.findViewById(R.id.rule_select_sensitivity_start);

		    mSeekBarStartThreshold.setMax(120);
			mSeekBarStartThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) 
				{
					 // Raising to at least 10 and then capping at the slider's own maximum of 120
					 // keeps every result between 10 and 120. For example, progress 75 passes
					 // through unchanged.
					 int progress_value = Math.min(Math.max(10, progress), 120);
					 setStartTriggerSensitivity(progress_value);
					 // Only a user move that changes the clamped value updates the timeout.
					 // Example: progress 4 stores timeout 10.
					 if (fromUser && progress_value != rule.getVideoTimeout())
					 {
	                     rule.setVideoTimeout(progress_value);
	                     rule.SetRuleWasEdited(true);
					 }
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

	  		   	 
	  		     
	  		    // The listener is already registered, so setting a saved timeout that differs from
	  		    // the current progress runs onProgressChanged. That updates the label; only user
	  		    // moves write back to the rule.
	  		    if(rule != null){
	    			mSeekBarStartThreshold.setProgress(rule.getVideoTimeout());
	  		    }
	  		 
	  	         // The end labels of the slider are replaced with the recording start and end
	  	         // strings instead of sensitivity captions.
	  	         ArloTextView textMin = (ArloTextView) view.findViewById(R.id.rule_start_sensitivity_min);
	  	         textMin.setText(getResourceString(R.string.mode_rule_label_video_start));
	  		 
	  	         ArloTextView textMax = (ArloTextView) view.findViewById(R.id.rule_start_sensitivity_max);
	  	         textMax.setText(getResourceString(R.string.mode_rule_label_video_end));
	  	 
	}

	void setStartTriggerSensitivity(int sensitivity) {
		
		// The number is inserted into the seconds-unit format string, so 30 is shown in that
		// string's seconds wording.
		mStartThresholdValue.setText(String.format(getString(R.string.rule_label_recording_time_unit_seconds), sensitivity));
	}

	 
}
