/*
 * Edits the motion trigger of a rule: a sensitivity slider and a checklist of the start camera's
 * activity zones, with an "Everywhere" entry that stands for no zone selected. onCreate resolves
 * the base station, mode and shared temp rule from the fragment arguments and calls finish() when
 * the station or rule is missing. onCreateView then builds the header list, the zone list and the
 * slider. onCheckClick keeps "Everywhere" and the zones mutually exclusive, and
 * SetRuleFromCheckedZones copies the checked zone ids into the rule on either back path.
 * Sensitivity changes go into the rule as soon as the slider moves.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.camera.RuleSimple;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SettingsRuleEditorMotionDetectionFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener,ICheckClickedListener
 {
	
	 
     private View vAll;
	 
	 private BaseStation bs;
	 private String id;
	 private String modeId;
	 private RuleSimple rule;

	 private SettingsEntryAdapter adapterIf;
	 private SeekBar mSeekBarStartThreshold;
	 private TextView mStartThresholdValue;
	 
	 private ArrayList<Item> itemsIf = new ArrayList<Item>();
	 
	 private ListView listViewActivityZones;
	 private SettingsEntryAdapter adapterActivityZones;
	 private ArrayList<Item> itemsActivityZones;
	 /**
	  * One check entry per activity zone, in the map's values() order. It is allocated only when
	  * the zone map is non-empty, so it stays null otherwise. Zone list row p (p ≥ 2) maps to
	  * itemZone[p-2], because row 0 is the title and row 1 is "Everywhere".
	  */
	 private EntryItemCheck[] itemZone;
	 /**
	  * Kept selected exactly when no entry in itemZone is selected. Both the initial build and
	  * onCheckClick keep this rule.
	  */
	 private EntryItemCheck specialZoneEverywhere;
	 
	 private ListView listviewIf = null;
	 private Mode mode;
	 /**
	  * True when the start camera is an arloq or arloqs device. It switches the slider to values
	  * 1–9 shown without a percent sign, instead of 1–100 shown as a percentage.
	  */
	 private boolean isArloq=false;

	@Override
	public SetupScreen getSetupScreen() {
		return SetupScreens.screens[35];
	}
	
	@Override
	public void setupHeader(View view) {
		View f = view.findViewById(R.id.bar_motion_detetction);
		if (f != null) {
			String[] text = { getBackString(),getResourceString(R.string.mode_rule_label_motion_detection_settings), null };
			bar.setup(f, text, null, this);
		}
	}

	@Override
	public void onTextCmdClick(String text) {
		// Even though the event is logged as "Cancel", the checked zones are still written into
		// the rule before going back. The activity field is used when set, with activityMain as
		// the fallback.
		if (text.equals(getBackString())) {
			AppSingleton.getInstance().sendEventGA("Rule_Motion","Cancel", mode!=null?mode.getModeID():null);
			SetRuleFromCheckedZones();
			if (activity != null) {
				activity.onBackPressed();
			} else {
				activityMain.onBackPressed();
			}
		}
	}

	@Override
	public void onBack(View view) {
		// Also used by the other back path, so leaving either way keeps the checkbox state in the
		// rule.
		SetRuleFromCheckedZones();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSingleton.getInstance().sendViewGA("Rule_Motion");
		// If no station matches the argument, the fragment finishes here and rule, mode and id all
		// stay null. onCreateView checks for that.
		bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        if (bs == null)
        {
    		    Log.e(TAG_LOG, "Error BS is null from getBaseStation-----");
		        finish();
        }
        else
        {
            id = getArguments().getString("com.torvilor.android.MODE_RULE_NAME");
            modeId =  getArguments().getString("com.torvilor.android.MODE_ID");
            // mode can be null when modeId is not in the station's map, which is why every
            // analytics call tests mode!=null.
            mode =  bs.getModes().get(modeId);

            // All edits on this screen change the rule object returned by getTempRule. isArloq is
            // only computed when that rule has a start camera.
            rule = AppSingleton.getInstance().getTempRule();
            if (rule == null) {
                String cErrorTitle = getResourceString(R.string.status_label_error);
                String cErrorContent = getResourceString(R.string.error_adding_rule_no_provisioned_camera);
                VuezoneModel.reportUIError(cErrorTitle,cErrorContent);
                finish();
            } else if(rule.getCameraInfoStart()!=null){
            	isArloq = rule.getCameraInfoStart().getDeviceType()==CameraInfo.CAMERA_DEVICE_TYPE.arloq || rule.getCameraInfoStart().getDeviceType()==CameraInfo.CAMERA_DEVICE_TYPE.arloqs;
            	
            }
        }
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vAll = super.onCreateView(inflater, container, savedInstanceState);
		// onCreate may already have called finish(); the bare view is returned so nothing below
		// dereferences a missing station or rule.
		if (bs == null || rule == null)
		{
				Log.e(TAG_LOG, "Error BS is null from getBaseStation-----");
				finish();
				return vAll;
		}
				 
		 hideSoftKeyboard(getActivity());
		 
		 adapterIf = new SettingsEntryAdapter(getActivity(), itemsIf);
		 adapterIf.setOnCheckClickedListener(this);
		 itemsIf.clear();
		
		 // The subtitle inserts the start camera's device name, so this code expects
		 // getCameraInfoStart() to be non-null once the rule exists.
		 String sSubtitle= String.format(getString(R.string.mode_rule_trigger_label_motion_subtitle), rule.getCameraInfoStart().getDeviceName());
         EntryItem eSub = new EntryItem(getResourceString(R.string.camera_settings_label_motion_sensitivity), sSubtitle);
         eSub.setBackgroundColor(getResourceColor(R.color.arlo_light_gray_section));
		 itemsIf.add(eSub);
	      
		
        listViewActivityZones = (ListView) vAll.findViewById(R.id.listView_settings_activity_zones);
 	    itemsActivityZones = new ArrayList<Item>();
 	    
 		// The zone section is built only when the start camera has property data with a non-empty
 		// zone map. Otherwise the zone ListView gets no adapter and itemZone stays null.
 		if (rule.getCameraInfoStart()!=null && rule.getCameraInfoStart().getPropertiesData() != null) 
 		{
 			HashMap<String, ActivityZone> mapActivityZones = rule.getCameraInfoStart().getPropertiesData().getMapActivityZones();
 			if (mapActivityZones != null && !mapActivityZones.isEmpty())
 			{
 				// Row layout of the zone list: index 0 is this title, index 1 is "Everywhere", and
 				// indices 2 to n+1 are the n zones.
 				itemsActivityZones.add(new EntryItem(getResourceString(R.string.mode_rule_label_motion_detection_zones_title),getString(R.string.mode_rule_label_motion_detection_zones_subtitle)));
 				itemZone=new EntryItemCheck[mapActivityZones.size()];
 				
 				specialZoneEverywhere = new EntryItemCheck( getString(R.string.mode_rule_zone_everywhere), null);
 				specialZoneEverywhere.setDrawable(SettingsActivityZoneEditFragment.getCircleDrawable(getResourceColor(R.color.arlo_yellow)));
 				specialZoneEverywhere.setClickable(true);
			    specialZoneEverywhere.setCustomLayout(true);
		        specialZoneEverywhere.bHideCustomEdit=true;
			    specialZoneEverywhere.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
 				itemsActivityZones.add(specialZoneEverywhere);
 				
 				boolean bSetAny = false;
				int i = 0;
				for (ActivityZone zone: mapActivityZones.values())
				{

                    itemZone[i]= new EntryItemCheck(zone.getName(), null);
                    itemZone[i].setDrawable(SettingsActivityZoneEditFragment.getCircleDrawable(zone.getColor()));
                    itemZone[i].setClickable(true);
	                itemZone[i].setCustomLayout(true);
				    itemZone[i].bHideCustomEdit=true;
	                itemZone[i].setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
                    itemZone[i].setItemObject(zone);
  					
					// A zone starts checked when its id appears in the rule's zone id list.
					// bSetAny records whether any saved id matched a zone in the map.
					ArrayList<String> myZones = rule.getItemsActivityZones();
                    if (myZones != null)
                    {
                        Iterator<String> it = myZones.iterator();
                        while (it.hasNext())
                        {
                            String zoneId = it.next();
                            if (zoneId.contentEquals(zone.getId()))
                            {
                                itemZone[i].setSelected(true);
                                bSetAny=true;
                            }
                        }

                    }

					itemsActivityZones.add(itemZone[i]);
					i++;
					  
				}
				specialZoneEverywhere.setSelected(false);
				// "Everywhere" starts checked only when nothing matched. For example, a null zone
				// list, or saved ids that are no longer in the map, give "Everywhere" checked and
				// every zone unchecked.
				if (!bSetAny)
				{
					specialZoneEverywhere.setSelected(true);
				}
				
			    adapterActivityZones = new SettingsEntryAdapter(getActivity(), itemsActivityZones);
			    adapterActivityZones.setOnCheckClickedListener(this);
				listViewActivityZones.setAdapter(adapterActivityZones);

				listViewActivityZones.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		    	{
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		            {
		            	try{
		            		
		            		HashMap<String, ActivityZone> mapActivityZones = rule.getCameraInfoStart().getPropertiesData().getMapActivityZones();
		    				if (mapActivityZones!= null)
		    				{
		    					// Clicking "Everywhere" while it is unchecked clears every zone
		    					// and then lets onCheckClick select it. Clicking it while already
		    					// checked does nothing. A zone row is toggled first and then
		    					// passed to onCheckClick; for example, position 3 toggles
		    					// itemZone[1].
		    					if (position == 1 && !specialZoneEverywhere.isSelected())
		    					{
		    						// if we are here set all to false and toggle the everywhere option. 
		    						for(int i=0;i<mapActivityZones.size();i++)
		    						{
		    						 itemZone[i].setSelected(false);
		    						}
		    						onCheckClick(specialZoneEverywhere);
		    					}
		    					else if (position > 1)
		    					{
		    						boolean isSelected = itemZone[position-2].isSelected();
		    						itemZone[position-2].setSelected(isSelected ? false : true);
		    						onCheckClick(itemZone[position-2]);
		    					}
		    				}
		    				
             		    } catch (Exception e) {
             		    	// Any exception from the lookup chain or the array indexing is logged
             		    	// and the click is ignored.
             		    	Log.e(TAG_LOG, "Exception when handling click on activity zones listView item. Message: " + e.getMessage());
            	    	}
		    	    }
		        });
				AppSingleton.setListViewHeightBasedOnChildren(listViewActivityZones);
 			}
 	
 		}
         listviewIf = (ListView) vAll.findViewById(R.id.listView_setting_rules_editor);
		 listviewIf.setAdapter(adapterIf);
		 listviewIf.setOnItemClickListener(this);
		 AppSingleton.setListViewHeightBasedOnChildren(listviewIf);

		 setupStartThreshold(vAll);
		 
		 ArloTextView vAnalyticTitle = (ArloTextView) vAll.findViewById(R.id.analytics_title);
		 ArloTextView vAnalyticSubTitle = (ArloTextView) vAll.findViewById(R.id.analytics_subtitle);
		 // For arloq and arloqs devices the subtitle gets HTML text and a link handler, but both
		 // analytics views are set to GONE in either branch.
		 boolean bShow = rule.getCameraInfoStart().getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloq || rule.getCameraInfoStart().getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloqs;
		 if (bShow)
		 {
			 vAnalyticTitle.setVisibility(View.GONE);
			 vAnalyticSubTitle.setVisibility(View.GONE);
             vAnalyticSubTitle.setClickable(true);
             vAnalyticSubTitle.setMovementMethod(LinkMovementMethod.getInstance());
             String text = "\n" + getText(R.string.mode_rule_label_analytics_subtitle).toString();
             vAnalyticSubTitle.setText(Html.fromHtml(text));
             vAnalyticSubTitle.setOnClickListener(new View.OnClickListener() {

				 @Override
				 public void onClick(View v) {
					// extract the url from the string resources
					String sURL = getString(R.string.online_camera_retailers_uri);
					if (sURL == null) {
						return;
					}
					// Adds the country code as a cc query parameter. It uses "&" when the URL
					// already contains "utm_source" and "?" otherwise, so a URL containing
					// utm_source ends with "&cc=" followed by the code.
					sURL += (sURL.contains("utm_source")) ? "&cc=" : "?cc=";
					sURL += VuezoneModel.getCountryCode();

					// No browser is opened while ActivityManager reports an automated monkey test.
					if (ActivityManager.isUserAMonkey()) {
						return;
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(sURL));
					int requestCode = 0;
					getActivity().startActivityForResult(i, requestCode);
				 }
			 });
		 }
		 else
		 {

			 vAnalyticTitle.setVisibility(View.GONE);
			 vAnalyticSubTitle.setVisibility(View.GONE);
		 }

		 return vAll;
		
	}

	 
	 @Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					
	 }
	 
     /**
      * The rule's zone list is cleared and then rebuilt from the checked items. It stays null when
      * no zone is checked, which is the stored form of "Everywhere". Each id is taken from the
      * ActivityZone attached to the item and looked up again in the current map.
      */
     private void SetRuleFromCheckedZones()
     {
	    	//First clean up the rule  	
	 		rule.setItemsActivityZones(null);
 	        ArrayList<String> newZones = new ArrayList<String>();        
	  	    
	 		if (rule.getCameraInfoStart()!=null && rule.getCameraInfoStart().getPropertiesData() != null) {
						HashMap<String, ActivityZone> mapActivityZones = rule.getCameraInfoStart().getPropertiesData().getMapActivityZones();
						if (mapActivityZones != null && mapActivityZones.size() != 0 ) {
									for(int i=0;i<mapActivityZones.size();i++)
									{
											if (itemZone[i].isSelected())	
											{
												// This event is sent once per checked zone, not once
												// per save.
												AppSingleton.getInstance().sendEventGA("Rule_Motion","ZoneSet", mode!=null?mode.getModeID():null);
												ActivityZone zone = mapActivityZones.get(((ActivityZone)itemZone[i].getItemObject()).getId());
												newZones.add(zone.getId());
										    }
									
									
									}
									
									if(newZones!=null && newZones.size() > 0)
	   	                            {
	   		                        	rule.setItemsActivityZones(newZones);
	   	                            }
	   
							   
						}
			}
     }

     /**
      * Any check change marks the rule as edited. When "Everywhere" has just become checked, every
      * zone is cleared. For any other change, "Everywhere" is checked only if no zone remains
      * checked, so unchecking the last zone checks "Everywhere" again.
      */
     @Override
     public void onCheckClick(EntryItemCheck myCheck) {
		 rule.SetRuleWasEdited(true);
         HashMap<String, ActivityZone> mapActivityZones = rule.getCameraInfoStart().getPropertiesData().getMapActivityZones();
		 if (mapActivityZones != null) {
		 
          if (myCheck == specialZoneEverywhere && specialZoneEverywhere.isSelected())
          {
        	  
        	  for (int i = 0; i < mapActivityZones.size(); i++)
        	  {
        		  itemZone[i].setSelected(false);
        	  }
          }
          else
          {
        	  boolean bFound = false;
        	  for (int i = 0; i < mapActivityZones.size(); i++)
        	  {
        		  if ( itemZone[i].isSelected())
        	      {
        		   bFound = true;
        		   break;
        	      }	   
        	  }
        	  specialZoneEverywhere.setSelected(bFound ? false : true);
          }
     	
          // The adapter is refreshed so that rows whose selection changed indirectly are redrawn
          // too.
          adapterActivityZones.notifyDataSetChanged();
		 }
  
     }


	 /**
	  * The slider's progress is the stored sensitivity minus one. With max 8 that covers 1–9 for
	  * arloq, and with max 99 it covers 1–100 otherwise. For example, a stored 50 gives progress
	  * 49 and the label "50%".
	  */
	 private void setupStartThreshold(View view) {
		mStartThresholdValue = (ArloTextView) view.findViewById(R.id.rule_start_trigger_sensitivity);
		mSeekBarStartThreshold = (SeekBar) view.findViewById(R.id.rule_select_sensitivity_start);

		if(isArloq){
			mSeekBarStartThreshold.setMax(8);
		}else {
			mSeekBarStartThreshold.setMax(99);
		}

		int sensitivityStart = rule.getSensitivityStart();
		// setProgress runs before the listener is attached, so this call does not change the rule,
		// and the label is set explicitly on the next line.
		mSeekBarStartThreshold.setProgress(sensitivityStart-1);

		setStartTriggerSensitivity(rule.getSensitivityStart());

		mSeekBarStartThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar,
										  int progress, boolean fromUser) {
				try{
					 AppSingleton.getInstance().sendEventGA("Rule_Motion","Sensitivity",mode!=null?mode.getModeID():null);
					// Both branches store progress+1, but only the arloq branch also marks the
					// rule as edited.
					if(isArloq){
						int progress_value = progress + 1;
						setStartTriggerSensitivity(progress_value);
						rule.setSensitivityStart(progress_value);
						rule.SetRuleWasEdited(true);
					}else {
						int progress_value = progress + 1;
						setStartTriggerSensitivity(progress_value);
						rule.setSensitivityStart(progress_value);
					}

				}catch (Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	/**
	 * Shows the value as-is on arloq devices and with a "%" suffix on all others.
	 */
	void setStartTriggerSensitivity(int sensitivity) {
		mStartThresholdValue.setText(Integer.toString(sensitivity)+ (isArloq?"":"%"));
	}


	 
}
