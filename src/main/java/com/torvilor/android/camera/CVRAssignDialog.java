/*
 * Shows a dialog that lists provisioned cameras as checkable rows, with the cameras that already
 * have CVR enabled pre-checked, and lets the user pick exactly as many cameras as there are CVR
 * units. onCreate builds the rows and counts the pre-checked ones in iChosen. onCreateView wires
 * up the title, the list and the buttons, and every toggle goes through onCheckClick, which keeps
 * iChosen up to date and enables Done only on an exact match. Done hands the chosen cameras to the
 * model and the host activity, and onStop sets the filter mode according to whether the dialog was
 * left through Done. setINumberCVRUnits must be called before the view is created.
 */
package com.torvilor.android.camera;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.torvilor.android.R;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setup.SetupDVROffers;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.ServicePlanModel;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class CVRAssignDialog extends DialogFragment implements IActionClick, ISwitchClicked,ICheckClickedListener {

    /**
     * A check row that carries its camera, so Done can map the selected rows back to CameraInfo
     * objects.
     */
    public class CameraEntryItemCheck extends EntryItemCheck {
    	public CameraInfo camera;
        public CameraEntryItemCheck(String titleStr, String desc, CameraInfo camera) {
			super(titleStr, desc);
			this.camera = camera;
		}
	}
    
    public interface CVRAssignDialogListener {
        void onFinishDialog();
    }
    
    public static final String TAG = "CVRAssignDialog";
    public static final String LOG_TAG = CVRAssignDialog.class.getName();
    ArrayList<Item> items = new ArrayList<>();
    EntryAdapter adapter;
    ListView listview = null;
    RadioGroup radioGroup = null;
    Button bCancel = null;
    Button bDone = null;
    int MAX_LIST_HEIGHT_DP = 280;
    ArloTextView title;
    protected ThreeActionsBar bar = new ThreeActionsBar();
    /**
     * Stays true unless Done is used, so Cancel, a back press or a tap outside the dialog all
     * count as a cancel in onStop.
     */
    boolean cancelled = true;
    
    /**
     * The number of cameras the user must select; it fills the title text and is the exact count
     * that enables Done.
     */
    private int iNumberCVRUnits = 0;
    
    public void setINumberCVRUnits(int n) { iNumberCVRUnits = n; }
    
    /**
     * True when fewer units are assigned than the first current DVR plan supports. For example, 2
     * units against a plan for 5 cameras is a downgrade. With no plans the total stays 0, so no
     * non-negative count is a downgrade.
     */
    public boolean isDowngrading() {
    	int iCVRTotal = 0;
    	ServicePlanModel[] cvrPlans = VuezoneModel.getCurrentDVRPlans();
		if (cvrPlans != null && cvrPlans.length != 0) {
			iCVRTotal = cvrPlans[0].numCamerasSupported;
		}
    	return iNumberCVRUnits < iCVRTotal ? true : false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        Set<CameraInfo> setCameras = VuezoneModel.getProvisionedandSyncedArloQCamerasWithoutFriends();

    	// Each camera that already has CVR enabled starts checked and adds one to iChosen, so with
    	// 3 enabled cameras and 3 units, Done starts enabled.
    	for(CameraInfo camera : setCameras) {
    		String name = camera.getDeviceName();
            CameraEntryItemCheck cameraCheck = new CameraEntryItemCheck(name, null, camera);
            cameraCheck.setClickable(true);
            cameraCheck.setTitleTextColorId(R.color.arlo_green);
            items.add(cameraCheck);
            if(camera.getCVREnabled()) {
            	cameraCheck.setSelected(true);
            	iChosen++;
            }
            else
            	cameraCheck.setSelected(false);
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
    	
    	View v = super.onCreateView(inflator, container, savedInstanceState);
    	// When the integrity check fails, the superclass view is returned and none of the views,
    	// adapters or listeners below are set up.
    	if(!VuezoneModel.CheckDataModelIntegrity(null))
    		return v;
        v = inflator.inflate(R.layout.cvr_assign_dlg, null);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        title = v.findViewById(R.id.lib_edit_group_title);
      	title.setTypeface(OpenSans.BOLD);
      	// The title string resource holds a format placeholder that receives the unit count.
      	title.setText(String.format(title.getText().toString(), iNumberCVRUnits));

        if(isDowngrading())
        	title.setText(title.getText().toString() + getString(R.string.camera_state_label_downgrade_your_device));
        
        // listview
        listview = v.findViewById(R.id.listView_lib_edit_dlg);
        adapter = new EntryAdapter(getActivity(), items);
        adapter.setOnCheckClickedListener(this);
        listview.setAdapter(adapter);
    
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        		// The cast holds because onCreate adds only CameraEntryItemCheck rows. The row is
        		// flipped here first, and onCheckClick then counts from the new selection.
        		CameraEntryItemCheck item =  (CameraEntryItemCheck) adapter.getItem(position);
        		boolean state = item.isSelected();
        		item.setSelected(!state);
        		onCheckClick(item);
        	}
        });
        
        bCancel = (Button)v.findViewById(R.id.lib_edit_btn_cancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCmdCancel();
			}
		});  
        bDone = (Button)v.findViewById(R.id.lib_edit_btn_done);
        bDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCmdDone();
			}
		});
        //	done button is only enabled when exactly as many cameras as CVR units are chosen
        bDone.setEnabled(iChosen == iNumberCVRUnits);

        // listview height
        if(items.size() > 4 ) {
        	// Lists with more than four rows get a fixed height of 280 dp before the shared helper
        	// sizes the list from its children.
        	ViewGroup.LayoutParams lp = listview.getLayoutParams();
        	lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_LIST_HEIGHT_DP, getResources().getDisplayMetrics());
        	listview.setLayoutParams(lp);
        }
        AppSingleton.setListViewHeightBasedOnChildren(listview);
        
        return v;
    }

    /////////////////////////////
    // interactions
    @Override
    public void onSwitchClick(EntryItemSwitch aSwitch) {
        Log.d(LOG_TAG, "onSwitchClicked - " + aSwitch.getTitle() + " - " + aSwitch.isSwitchOn());
    }

    // IActionClick
    @Override
    public void onTextCmdClick(String title) {
        // Compares the action title with the localized Cancel and Done strings; any other title is
        // ignored.
        if (getResources().getString(R.string.activity_cancel).equals(title))
            onCmdCancel();
        else if (getResources().getString(R.string.activity_done).equals(title))
            onCmdDone();
    }

    void onCmdCancel(){
  	  cancelled = true;
      dismiss();
    }
    
    void onCmdDone(){
	  cancelled = false;
      //we are done with the dialog but we need to match
      //the offer with the assigned cameras
      //generate a set and apply
	  Set<CameraInfo> cSet = new TreeSet<>();

      // Every row is a CameraEntryItemCheck. The TreeSet has no comparator, so CameraInfo must be
      // Comparable, and cameras that compare as equal end up as one entry.
      for(int i=0;i< items.size();i++) {
    	  CameraEntryItemCheck cameraCheck = (CameraEntryItemCheck) items.get(i);
    	  if(cameraCheck.isSelected())
    		  cSet.add(cameraCheck.camera);
      }

      // Only a non-empty selection is passed on, and then the host activity must be a
      // SetupDVROffers for the cast to succeed; an empty selection just closes the dialog.
      if(cSet.size() > 0) {
    	  VuezoneModel.setUniqueCVRCamerasSelected( cSet);
      	((SetupDVROffers)getActivity()).onFinishDialog();
      }
      dismiss();
    }
    void goBackToRecordings(){
        dismiss();
    }

    /**
     * Closes the filter for any dismissal other than Done, and activates it only after Done.
     */
    @Override
    public void onStop() {
        super.onStop();
        //Close or activate the filter depending on how the dialog was left
        
        if(cancelled)
        	AppSingleton.getInstance().setFilterMode(AppSingleton.FILTER_MODE.CLOSED);
        else
        	AppSingleton.getInstance().setFilterMode(AppSingleton.FILTER_MODE.ACTIVE);
    }


    ////////////////////////
     //ICheckClickedListener

    private int iChosen = 0;

	/**
	 * The caller must already have flipped the check's selection. state is the negation of the new
	 * selection, so a row that was just checked adds one to iChosen and a row that was just
	 * cleared subtracts one. The selection is then set back to that same new value and the list is
	 * redrawn. For example, with 2 units and iChosen at 1, checking a row makes iChosen 2 and
	 * enables Done.
	 */
	@Override
	public void onCheckClick(EntryItemCheck aCheck) {
		
		boolean state = !aCheck.isSelected();
		
		if(state)
			iChosen--;
		else
			iChosen++;
		bDone.setEnabled(iChosen == iNumberCVRUnits);
		aCheck.setSelected(!state);
		adapter.notifyDataSetChanged();
	}

}
