/*
 * Optional recording-plan (CVR) setup step: it fetches an offers page as HTML, shows it in a
 * WebView and treats each tapped link as a plan choice. onCreate starts the request, and the
 * callback loads the HTML. WebViewArloDVR intercepts the taps, parses cvrUnits and cvrPlanId into
 * VuezoneModel and then asks to confirm removal, checks camera counts through
 * ProcessSelectedCVRPlans, or opens the quotation screen. The Continue button goes through
 * onContinue instead. The static CVROffersTask is shared between pause and resume: onPause cancels
 * it and onResume fetches again, while onActivityResult passes FINISH_ME up the chain and reopens
 * payment options on RELAUNCH_ME.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.CVRAssignDialog;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ServicePlanModel;
import com.torvilor.android.utils.StoragePlanModel;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupDVROffers extends SetupBase implements CVRAssignDialog.CVRAssignDialogListener
{
	private static final String								LOG_TAG					= SetupDVROffers.class.getName();
	/**
	 * Static, so one offers request at a time across instances; null means none in flight. onPause
	 * cancels it, and onResume starts a cancelled one again.
	 */
	public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse>							CVROffersTask			= null;
	ArrayList<ServicePlanModel>								servicePlanOffers;
	ArrayList<StoragePlanModel>								storagePlanOffers;
	/**
	 * Read from the "ModifyPlan" extra; it changes the Continue label, the offers request and
	 * where each choice leads.
	 */
	boolean													_bModifyPlan			= false;
	boolean													_bModifyFreeData		= false;
	/**
	 * When set, tapping the Continue button opens the quotation with NoChangesMadeYet.
	 */
	boolean													_bSkippedPlanSelection	= false;
	// Determine what the user selected, is it storage plan or self storage
	// plan?
	boolean													_bIsStoragePlanDisplay	= false;
	// Indicates whether onPause has been called
	boolean													m_bOnPauseCalled		= false;
	// offers request was cancelled on pause and is requested again on resume
	boolean													bReloadOffers			= false;


	/**
	 * Request code for every child activity; onActivityResult looks only at resultCode, never at
	 * this value.
	 */
	int														_iResult				= 0;
	/**
	 * Units parsed from the tapped link; ProcessSelectedCVRPlans compares camera counts against
	 * this field rather than its own parameter.
	 */
	int														iUnitsChosen			= 0;

	int														iCurrentPlanPosition	= -1;

	Integer													btnContinue				= 0;
	/**
	 * Keys 1 to 3 map to next-screen classes; setupHashMap fills it.
	 */
	Map<Integer, Class>										mapNextScreen			= new HashMap<Integer, Class>(3);
	WebView webViewOffers = null;
	
	/**
	 * Kept so onResume can tell whether the assignment dialog is still up, for example after a
	 * rotation.
	 */
	public CVRAssignDialog dialog;

	@Override
	protected void onPause()
	{
		m_bOnPauseCalled = true;
		super.onPause();

		/* Stop the WaitDialog */
		if (CVROffersTask != null)
		{
			AppSingleton.getInstance().stopWaitDialog();
			CVROffersTask.cancel(true);
			CVROffersTask = null;
			bReloadOffers = true;
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		/*
		 * Finish ourselves if asked to during an onResume state (i.e. re-entrant)
		 */
		boolean bEnd = this.getIntent().getBooleanExtra("FinishMe", false);
		// finish() does not stop this method, so bEnd also blocks the reload below.
		if (bEnd)
		{
			finish();
		}
		
		//don't clear the select CVR camera in the CVRAssignDialog is still visible, a.k.a. device is rotated
		if(dialog == null || !dialog.isVisible())
		{
			VuezoneModel.setUniqueCVRCamerasSelected(null);
		}
		
		m_bOnPauseCalled = false;
		if (bReloadOffers && !bEnd)
		{
			bReloadOffers = false;
			callGetDVROffersHTML();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any failure during setup shows its message as a toast and closes the screen.
		try
		{
			super.onCreate(savedInstanceState);

			String sTitle = getString(R.string.subscription_title_optional_plan);
			setTitle(sTitle);
			ActionBar actionBar = getActionBar();
			setActionBarTitleCentered(actionBar, sTitle);
			// Google Analytics
			AppSingleton.getInstance().sendViewGA("NewSystemSetup_GetOffers");

			// reset onPause indicator
			m_bOnPauseCalled = false;

			Intent myIntent = getIntent();
			// modify plan?
			_bModifyPlan = myIntent.getBooleanExtra("ModifyPlan", false);
			// modify free plan?
			_bModifyFreeData = myIntent.getBooleanExtra("ModifyFreeData", false);
			// are we displaying a storage plan screen?
			_bIsStoragePlanDisplay = myIntent.getBooleanExtra("StoragePlanDisplay", false);
			_bSkippedPlanSelection = myIntent.getBooleanExtra("SkippedPlanSelection", false);

			setContentView(R.layout.setup_4_service);
			webViewOffers = (WebView) findViewById(R.id.webViewOffers);
			webViewOffers.setWebViewClient(new WebViewArloDVR());
			webViewOffers.getSettings().setJavaScriptEnabled(true);
			final ArloButton viewContinue = (ArloButton) findViewById(R.id.setup_4_btn_continue);
			viewContinue.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View arg0)
				{
					onContinue(viewContinue);
				}
			});
			// Starts as a skip label; modify mode replaces it below.
			viewContinue.setText(getString(R.string.system_setup_label_skip_optional_plan));
			// The response arrives later on the callback, so the steps below run before the page
			// loads.
			callGetDVROffersHTML();

			setupHashMap();
			
			if (_bModifyPlan)
			{
				viewContinue.setVisibility(View.VISIBLE);
				viewContinue.setText(getString(R.string.system_setup_activity_no_change_cont));
			}

		}
		catch (Exception e)
		{
			Toast.makeText(SetupDVROffers.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	void setupHashMap()
	{
		mapNextScreen.put(1, Setup5PaymentOptions.class);
		mapNextScreen.put(2, Setup5PaymentOptions.class);
		mapNextScreen.put(3, Setup6SyncInstructions.class);

	}

	@Override
	public SetupScreen getSetupScreen()
	{
		return SetupScreens.screens[1];
	}

	@Override
	public void onContinue(View view)
	{
		// Clears any earlier CVR choice, so the routing below treats it as no units and no plan.
		iUnitsChosen = 0;
		VuezoneModel.setSelectedDVRUnits(iUnitsChosen);
		VuezoneModel.setselectedDVRPlanID(null);

		// Is the selected plan the basic plan?
		boolean bIsBasic = false;
		if (VuezoneModel.getBasicPlanID() != null)
		{
			String sTest = VuezoneModel.getBasicPlanID();
			// True only when both IDs are non-null and equal.
			bIsBasic = VuezoneModel.getSelectedPlanID() != null && VuezoneModel.getSelectedPlanID().contentEquals(sTest);
		}

		if (_bModifyPlan)
		{

			boolean bAnyChanges = true;

			// Only the button passes a view; the removal dialog passes null, so its call keeps the
			// change.
			if (_bSkippedPlanSelection == true)
			{
				if (view != null)
				{
					bAnyChanges = false;
				}
			}

			if (iUnitsChosen != 0)
			{
				ProcessSelectedCVRPlans(iUnitsChosen, VuezoneModel.getselectedDVRPlanID());
			}
			else
			{
				// Display quotation page
				if (view != null)
				{
					if (VuezoneModel.getCurrentDVRPlans() != null)
					{
						VuezoneModel.setSelectedDVRUnits(VuezoneModel.getCurrentDVRPlans()[0].numCamerasSupported);
						VuezoneModel.setselectedDVRPlanID(String.valueOf(VuezoneModel.getCurrentDVRPlans()[0].planId));
							
					}
				}

				Intent intent = new Intent(SetupDVROffers.this, SetupPrelimQuotation.class);
				if (!bAnyChanges)
				{
					intent.putExtra("NoChangesMadeYet", true);

				}
				intent.putExtra("ModifyPlan", true);
				startActivityForResult(intent, _iResult);
			}
		}
		else
		{

			// No paid plan selected: go straight to sync instructions, otherwise display quotation page
			if ((iUnitsChosen == 0) &&
					((VuezoneModel.getSelectedPlanID() == null) ||
					(VuezoneModel.getSelectedPlanID().contentEquals("0")) ||
					bIsBasic))
			{
				Intent intent = new Intent(SetupDVROffers.this, Setup6SyncInstructions.class);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(SetupDVROffers.this, SetupPrelimQuotation.class);
				startActivityForResult(intent, _iResult);
			}

		}

	}


	public void callGetDVROffersHTML()
	{

		// One request at a time across instances, because the task field is static.
		if (CVROffersTask == null)
		{
			// Stopped in both callback branches and in onPause.
			AppSingleton.getInstance().startWaitDialog(this);
			CVROffersTask = HttpApi.getInstance().getServiceOffersHTML(this, 2, true, _bModifyPlan, new IAsyncResponseProcessor()
			{

				@Override
				public void onHttpFinished(boolean success, int id, String errMessage)
				{
					if (success)
					{
						AppSingleton.getInstance().stopWaitDialog();
						CVROffersTask = null;

						// On success the message argument carries the HTML body, which is loaded
						// as UTF-8 with no base URL.
						webViewOffers.loadDataWithBaseURL(null, errMessage, "text/html; charset=utf-8", "UTF-8", null);
					}
					else
					{
						AppSingleton.getInstance().stopWaitDialog();
						CVROffersTask = null;
						VuezoneModel.reportUIError("", errMessage);
					}
					return;

				}
			});
		}

	}

	/**
	 * Logs page events and intercepts every navigation: each link in the offers page is read as a
	 * plan choice and is never loaded.
	 */
	private class WebViewArloDVR extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Log.d(LOG_TAG, "onPageStarted:" + url);
        }


        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.d(LOG_TAG, "onPageFinished:" + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Intent intent;
            try
            {
                Log.d(LOG_TAG, "onPage shouldOverrideUrlLoading the url: " + url);

                int iIndex = url.lastIndexOf("=");
                String sValue = url.substring(iIndex + 1);
                // Only URLs containing "arlo" are parsed; any other link is reported as malformed.
                // Example: "…?cvrUnits=2&cvrPlanId=15" sets 2 units and plan "15".
                if (url.contains("arlo"))
                {
                    Uri uri = Uri.parse(url);
					// A missing or non-numeric cvrUnits throws NumberFormatException, which the
					// catch below reports as plan not found.
					iUnitsChosen = Integer.parseInt(uri.getQueryParameter("cvrUnits"));
					VuezoneModel.setSelectedDVRUnits(iUnitsChosen);
					String sID = uri.getQueryParameter("cvrPlanId");
					VuezoneModel.setselectedDVRPlanID(sID);
					Integer iPlanID = null;
					if (sID != null)
					{
						iPlanID = Integer.parseInt(uri.getQueryParameter("cvrPlanId"));
					}

					// Zero units with plan "0" means removing CVR, so ask first; OK runs
					// onContinue(null). A missing cvrPlanId with zero units throws here and also
					// ends in the catch.
					if ((iUnitsChosen == 0) &&
							(sID.contentEquals("0")))
					{

						
						// Put up a warning dialog before removing CVR
						String sMessage = String.format(getString(R.string.camera_state_warn_removing_cvr),"");
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SetupDVROffers.this);
						// set dialog message
						alertDialogBuilder.setMessage(sMessage)
								.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										// if this button is clicked, just	close
										dialog.cancel();
										dialog.dismiss();
									}
								});

						alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								onContinue(null);
							}
						});

							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
							// Applied after show(), once the dialog exists.
							VuezoneModel.setArloTheme(alertDialog);
							
					}
					else
					{

						// Modify mode checks the cameras against the units; a new setup goes
						// straight to the quotation.
						if (_bModifyPlan)
						{

						    ProcessSelectedCVRPlans(iUnitsChosen, sID);
						}
						else
						{

							intent = new Intent(SetupDVROffers.this, SetupPrelimQuotation.class);
							startActivityForResult(intent, _iResult);
						}
					}

                }
                else
                {
                    VuezoneModel.reportUIError("", SetupDVROffers.this.getResources().getString(R.string.system_setup_powered_cam_label_malformedHREF));
                    Log.e(LOG_TAG, "Malformed HREF:" + url);
                }
            }
            catch (Throwable ex)
            {
                if (ex.getMessage() != null)
                {
                    Log.e(LOG_TAG, ex.getMessage());
                }
                if (url != null)
                {
                    Log.e(LOG_TAG, "Exception Parsing URL from HTML page:" + url);
                }
                VuezoneModel.reportUIError("", getResources().getString(R.string.service_selection_unable_to_find_plan));
            }

            // The WebView never follows a link itself, in both the handled and the error cases.
            return true;

        }
    }

	/**
	 * Gets a matching arraylist ServicePlan
	 * 
	 * @param iGroup
	 * @return ServicePlanModel Object if found, otherwise null
	 */
	public ServicePlanModel ServicePlanGroupExistsInOurList(Integer iGroup)
	{

		// -1 means no group and returns null without scanning; otherwise the first match in list
		// order is returned.
		if (iGroup != -1)
		{
			for (int i = 0; i < servicePlanOffers.size(); i++)
			{
				if (servicePlanOffers.get(i).groupNumber == iGroup)
				{
					return servicePlanOffers.get(i);
				}
			}
		}

		return null;
	}

	/**
	 * Gets a matching arraylist ServicePlan
	 * 
	 * @param sPlanName
	 * @return ServicePlanModel Object if found, otherwise null
	 */
	public ServicePlanModel ServicePlanNameExistsInOurList(String sPlanName)
	{
		// First plan whose name matches, in list order.
		for (int i = 0; i < servicePlanOffers.size(); i++)
		{
			if (servicePlanOffers.get(i).planName.equals(sPlanName))
			{
				return servicePlanOffers.get(i);
			}
		}

		return null;
	}

	/**
	 * Gets a matching arraylist StoragePlan
	 * 
	 * @param iGroup
	 * @return StoragePlanModel Object if found, otherwise null
	 */
	public StoragePlanModel StoragePlanGroupExistsInOurList(Integer iGroup)
	{

		// Same rule as the service lookup: -1 returns null, otherwise the first match wins.
		if (iGroup != -1)
		{
			for (int i = 0; i < storagePlanOffers.size(); i++)
			{
				if (storagePlanOffers.get(i).groupNumber == iGroup)
				{
					return storagePlanOffers.get(i);
				}
			}
		}

		return null;
	}

	/**
	 * Gets a matching arraylist StoragePlan
	 * 
	 * @param sPlanName
	 * @return StoragePlanModel Object if found, otherwise null
	 */
	public StoragePlanModel StoragePlanNameExistsInOurList(String sPlanName)
	{
		// First storage plan whose name matches, in list order.
		for (int i = 0; i < storagePlanOffers.size(); i++)
		{
			if (storagePlanOffers.get(i).planName.equals(sPlanName))
			{
				return storagePlanOffers.get(i);
			}
		}

		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check if we are being asked to finish
		if (resultCode == FINISH_ME)
		{
			setResult(FINISH_ME);
			finish();
		}
		else
		// Modify service
		if (resultCode == RELAUNCH_ME)
		{
			// RELAUNCH_ME comes from Setup5PaymentOptionsNoDisplay, which saved its intent first;
			// it is pointed at the visible screen with SkipToGetQuotation off.
			Intent intent = VuezoneModel.getSavedActivityIntent();
			intent.setClass(this, Setup5PaymentOptions.class);
			intent.putExtra("SkipToGetQuotation", false);
			startActivityForResult(intent, _iResult);
		}
	}


	/**
	 * JSON errors are only printed, so the caller can get an object with some keys missing.
	 */
	private JSONObject formJSONObjectBasicAccount()
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("vatNumber", "");
			obj.put("planId", VuezoneModel.getBasicPlanID());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public void onBack(View v)
	{
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The link handler sets iUnitsChosen to iUnits before calling, so both hold the same number
	 * here.
	 */
	public void ProcessSelectedCVRPlans(int iUnits, String sPlanID)
	{

		VuezoneModel.setSelectedDVRUnits(iUnits);
		VuezoneModel.setselectedDVRPlanID(sPlanID);


        // More own cameras than units, for example 3 cameras and 2 units, means the user must pick
        // which cameras get CVR; onFinishDialog carries on after the dialog.
        if (VuezoneModel.getProvisionedandSyncedArloQCamerasCountWithoutFriends() > iUnitsChosen)
		{

			// The user has not selected the same number of devices as CVR
			// assignments. Put up a dialog
			Log.d(LOG_TAG, "Warning : CVR Assigned Cameras does not match current units");

			VuezoneModel.setUniqueCVRCamerasSelected(null);

			dialog = new CVRAssignDialog();
		    dialog.setINumberCVRUnits(iUnits);
			dialog.show(getFragmentManager(), "CVRAssignDialog");
		}
        //if more cvr's are presented than what is available then throw an error
        else if (iUnitsChosen > VuezoneModel.getProvisionedandSyncedArloQCamerasCountWithoutFriends() && _bModifyPlan)
        {
            VuezoneModel.reportUIError("", getString(R.string.camera_state_label_too_many_cvr_presented_by_backend));
        }
		else
		{
            // The TreeSet orders cameras by CameraInfo's natural ordering. Cameras with CVR
            // already on are always kept; the others are kept only when the counts match exactly,
            // so 2 cameras with 2 units keeps both.
            Set<CameraInfo> cSet = new TreeSet<CameraInfo>();
            /* Get the set of assigned cameras */
            Set<CameraInfo> setCameras = VuezoneModel.getProvisionedandSyncedArloQCamerasWithoutFriends();
            for (CameraInfo cam: setCameras){
                if (!cam.getCVREnabled()){
                    if (VuezoneModel.getProvisionedandSyncedArloQCamerasCountWithoutFriends() == iUnitsChosen){
                        cSet.add(cam);
                    }
                }else{
                    cSet.add(cam);
                }
            }

            // An empty set is not stored, so the earlier selection stays.
            if (cSet.size() > 0){
                VuezoneModel.setUniqueCVRCamerasSelected(cSet);
            }

			Intent intent = new Intent(SetupDVROffers.this, SetupPrelimQuotation.class);
			intent.putExtra("ModifyPlan", true);
			startActivityForResult(intent, _iResult);
		}

	}

    /**
     * Listener callback from CVRAssignDialog; it moves on only if the dialog stored a selection,
     * and a null selection keeps this screen.
     */
    @Override
    public void onFinishDialog() {
        //get the list of cameras from CVRAssignDialog
        if (VuezoneModel.getUniqueCVRCamerasSelected() != null) {
            Intent intent = new Intent(SetupDVROffers.this, SetupPrelimQuotation.class);
            if (_bModifyPlan) {
                intent.putExtra("ModifyPlan", true);
            }
            startActivityForResult(intent, _iResult);
        }
    }

}
