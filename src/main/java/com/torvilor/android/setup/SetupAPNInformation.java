/*
 * Collects APN settings for an LTE camera and turns them into a connection QR code. onResume calls
 * LoadItems, which builds four editable rows (APN, user name, password and authentication type)
 * into the shared items list shown by the adapter, while mFields records which rows are required.
 * Tapping a row opens an InputDialog whose callback writes the value back to both the row and the
 * matching field, refreshes the row colours and whether the authentication row is enabled, and
 * re-validates, so Save turns on only when every row passes. Save or onContinue copies the row
 * values into the fields, builds a JSON payload and asks QRCodeGenerator for bitmaps, which are
 * stored in VuezoneModel before SetupInformational opens.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.SettingsEntryAdapter;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.QRCodeGenerator;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.InputDialog;
import com.torvilor.android.widget.InputDialogCallback;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupAPNInformation extends SetupBase implements AdapterView.OnItemClickListener, OnSettingEditClickListener{

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getQRCodeForQWiFiTask  = null;
    
    /**
     * Maps each editing row to true when it must hold a value; updateEntryItem reads this to
     * choose its placeholder label, and updateContinueButton walks it to decide whether Save is
     * enabled.
     */
    private HashMap<EntryItem,Boolean> mFields;
    /**
     * Starts true, so the first LoadItems builds the four editing rows; when false, LoadItems
     * shows only the single example row tItem, and tapping that row sets this back to true.
     */
    private boolean bIsEditing = true;
    /**
     * These hold the last confirmed values; authenticationMethod holds the upper-case token such
     * as PAP, while the authentication row itself holds the display label.
     */
    private String apn;
    private String userName;
    private String password;
    private String authenticationMethod;
    private String serialNumber;
    
    /**
     * Single row shown outside editing mode; clicking it or its edit control switches to the
     * editing rows.
     */
    private EntryItem tItem;
    private EntryItem tApn;
    SettingsEntryAdapter adapter;
    private EditTextVerified lastEdited = null;
    private ArloTextView lastTextView = null;
    private EntryItem tUserName;
    private EntryItem tPassword;
    private EntryItem tAuthenticationMethod;
    private Spinner spinnerAuthenticationType = null;
    
	private final int ITEM_NAME                  = 0;
	private final int ITEM_APN                   = 1;
	private final int ITEM_USERNAME              = 2;
	private final int ITEM_PASSWORD              = 3;
	private final int ITEM_AUTHENTICATION_TYPE   = 4;

    private boolean bSkipChecks = false;
    private int iSkipItem = -1;
    ArrayList<Item> items = new ArrayList<>();
	ListView listview = null;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(MainScreenActivity.class,
                        R.id.setup_informational_btn_continue ,null, R.string.getting_started_label_title, R.layout.setup_apnsetup,
                        null, new SetupField[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar mActionBar = getActionBar();
        // Save reads the current row values rather than the fields, converts the authentication
        // label back to its token, then requests the QR code with credentials included.
        setActionBarTitleCentered(mActionBar, this.getString(R.string.system_setup_title_apn_setup), this.getString(R.string.activity_save), new Runnable(){
            @Override
            public void run() {
        		apn = (String)tApn.getItemObject();
        		userName = (String)tUserName.getItemObject();
        		password = (String)tPassword.getItemObject();
        		authenticationMethod = convertAuthenticationTypeFromInternal((String)tAuthenticationMethod.getItemObject());

        		RetrieveQRCodeLTE(false);
            }});
        // Save stays disabled until updateContinueButton finds every row valid after an edit.
        setActionBarButtonEnabled(mActionBar, false);
        
        adapter = new SettingsEntryAdapter(this, items);
        listview = (ListView)findViewById(R.id.listview_setup_apnfields);
        adapter.setOnEditClickListener(this);
        // Lets rows hold focusable children while the list itself takes focus first.
        listview.setItemsCanFocus(true);
        listview.setOnItemClickListener(this);
        // The empty view shows while items is empty, which is the case until the first onResume
        // fills it.
        listview.setEmptyView(findViewById(R.id.emptyElement));
        listview.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
        listview.setAdapter(adapter);

    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// cancel(true) may interrupt a running task, and the wait dialog is dismissed so it does
    	// not stay up over the paused screen.
    	if(getQRCodeForQWiFiTask != null){
	        getQRCodeForQWiFiTask.cancel(true);
	        AppSingleton.getInstance().stopWaitDialog();
    	}
    }



    /**
     * Registers the row in mFields before calling updateEntryItem, because that method looks up
     * the required flag to choose between the not-set and optional labels. A non-null subtitle
     * then overrides that label, and the row is appended to items, so calls must run in display
     * order.
     */
    private EntryItem CreateAndAddEntryItem(String sTitle, String subtitle, boolean required)
    {
        EntryItem entryItem = new EntryItem(sTitle, subtitle);

        mFields.put(entryItem, required);

        entryItem.setEnabled(true);

        updateEntryItem(entryItem);

        if(subtitle != null)    entryItem.setSubtitle(subtitle);

        items.add(entryItem);
        return entryItem;
    }
    
    /**
     * A row without a value gets a grey placeholder: the not-set label when marked required, the
     * optional label otherwise, including rows absent from mFields. A row with a value keeps its
     * subtitle and only changes colour.
     */
    private void updateEntryItem(EntryItem entryItem )
    {
    	if (entryItem.getItemObject() == null)
        {
            entryItem.setSubtitleTextColorId(R.color.arlo_gray);
            if(mFields.get(entryItem) != null && mFields.get(entryItem) == true){
            	entryItem.setSubtitle(getString(R.string.system_settings_lte_camera_apn_settings_label_not_set));
            }else{
            	entryItem.setSubtitle(getString(R.string.label_optional));
            }
        }
        else
        {
            entryItem.setSubtitleTextColorId(R.color.arlo_gray_section_name);
        }
    }
    
    private void LoadItems(boolean bIsEditing){
    	
    	// Returns early when the rows for the requested mode already exist: four rows in editing
    	// mode, one in example mode. Moving from example mode (1 row) to editing mode rebuilds the
    	// list because the count is not 4.
    	if (bIsEditing && (items.size() == 4))    return;
    	if (!bIsEditing && (items.size() == 1))   return;
    	
        items.clear();

        if(bIsEditing){
        	if(mFields == null)
            mFields = new HashMap<>();
        	else
        		mFields.clear();
        	
        	// When apn is null the example host becomes the subtitle, but setItemObject(null)
        	// followed by updateEntryItem replaces it with the not-set label; the same re-run
        	// gives empty user name and password rows the optional label.
        	tApn = CreateAndAddEntryItem(getString(R.string.system_setup_prompt_apn_apn), apn == null ? "wap.example.com" : apn, true);
            tApn.setItemObject(apn);
            updateEntryItem(tApn);
            
            tUserName = CreateAndAddEntryItem(getString(R.string.system_setup_prompt_apn_username), userName, false);
            tUserName.setItemObject(userName);
            updateEntryItem(tUserName);
            
            tPassword = CreateAndAddEntryItem(getString(R.string.system_setup_prompt_apn_password), password, false);
            tPassword.setItemObject(password);
            updateEntryItem(tPassword);

            // The row value falls back to the None label, so this required row is never empty when
            // first built; a stored token such as PAP is shown as its label.
            tAuthenticationMethod = CreateAndAddEntryItem(getString(R.string.system_setup_prompt_apn_authenticationtype), authenticationMethod == null ? getString(R.string.system_settings_lte_camera_apn_settings_label_none) : convertAuthenticationTypeToInternal(authenticationMethod), true);
            tAuthenticationMethod.setItemObject(authenticationMethod == null ? getString(R.string.system_settings_lte_camera_apn_settings_label_none) : convertAuthenticationTypeToInternal(authenticationMethod));
            updateEntryItem(tAuthenticationMethod);
            

            // Must come after the user name and password rows exist, since it reads both.
            updateAuthenticationType();

        }
        else{
        	// A single grey example row with no subtitle.
        	tItem = new EntryItem(getString(R.string.system_setup_prompt_apn_example),null);
        	tItem.setTitleTextColorId(R.color.arlo_gray);
        	tItem.setEnabled(true);
        	tItem.setEditable(true);
            items.add(tItem);
        }
        
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Rows that already exist are kept, so values entered before a
        // pause stay.
        LoadItems(bIsEditing);
    }

    @Override
    public void onContinue(View v)
    {
		// Reads values from the rows, as the Save button does, so whatever the rows hold is what
		// is sent.
		apn = (String)tApn.getItemObject();
		userName = (String)tUserName.getItemObject();
		password = (String)tPassword.getItemObject();
		authenticationMethod = convertAuthenticationTypeFromInternal((String)tAuthenticationMethod.getItemObject());
        RetrieveQRCodeLTE(false);
    }

    /**
     * Always includes version "1", and adds a 16-character random hex value under A only when the
     * setup flow is for an LTE camera. When skipping, the credentials are left out. org.json
     * removes a key whose value is null, so an unset user name or password is omitted rather than
     * sent as null. A JSONException is only printed, and the object built so far is returned.
     */
    private JSONObject generateLTEJSONObject(boolean bIsSkipping)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("v", "1");
            if (SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera)
                json.put("A", getRandomHexNum(16));
            if (!bIsSkipping)
            {
                json.put("APN", apn);
                json.put("UN", userName);
                json.put("PWD", password);
                json.put("AU", authenticationMethod);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Integer.toHexString yields one to eight digits with no leading zeros, so chunks are appended
     * until at least len characters exist and then cut to len. For len 16: chunks 1a2b3c4d and
     * 5e6f give 12 characters, a third chunk pushes past 16, setLength trims to 16, and the result
     * is upper-cased.
     */
    private String getRandomHexNum(int len)
    {
        Random randomService = new SecureRandom();
        StringBuilder randStr = new StringBuilder();
        while(randStr.length() < len)
            randStr.append(Integer.toHexString(randomService.nextInt()));

        randStr.setLength(len);
        return randStr.toString().toUpperCase();
    }

    void RetrieveQRCodeLTE(boolean bIsSkipping)
    {
        // Started here and stopped in the array onSuccess or in onFail.
        AppSingleton.getInstance().startWaitDialog(SetupAPNInformation.this);

        // This flow acts on the bitmap array; the single-bitmap callback is left empty.
        QRCodeGenerator.generateLTEConnectionQRCodeArray(generateLTEJSONObject(bIsSkipping), new QRCodeGenerator.QRCodeGeneratorCallback() {
            @Override
            public void onSuccess(Bitmap qrBitmap)
            {
            }
            @Override
            public void onSuccess(Bitmap[] qrBitmapArray)
            {
                AppSingleton.getInstance().stopWaitDialog();
                // The bitmaps travel through VuezoneModel rather than the intent;
                // SetupInformational opens on the LTE how-to page with request code 0.
                VuezoneModel.setQRCodeBitmapArray(qrBitmapArray);
                Intent intent = new Intent(SetupAPNInformation.this, SetupInformational.class);
                intent.putExtra("currentPageType", SetupInformational.SetupType.lteCamera);
                intent.putExtra("currentPage", SetupInformational.SetupPages.lte_how_to);
                SetupAPNInformation.this.startActivityForResult(intent, 0);
            }
            @Override
            public void onFail(){
                AppSingleton.getInstance().stopWaitDialog();
                VuezoneModel.reportUIError("", getString(R.string.error_internal_title));
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    	// The position indexes straight into items, the same list the adapter displays.
    	final Item item = items.get(position);
    	// Tapping the example row in example mode rebuilds the list in editing mode instead of
    	// opening a dialog.
    	if(item == tItem && !bIsEditing)
    	{
            bIsEditing = true;
            LoadItems(bIsEditing);
    	}
         else if(item instanceof EntryItem){
         	final EntryItem entryItem = (EntryItem) item;
            InputDialog inputDialog;

         	// The authentication row offers a fixed list from resources with the current label
         	// preselected; other rows get free text, masked for the password, validated by the
         	// pattern looked up from the row title.
         	if (entryItem == tAuthenticationMethod)
             inputDialog  = InputDialog.newInstance(entryItem.getTitle(), entryItem.getTitle(), InputDialog.INPUT_TYPE.list,null,(String)entryItem.getItemObject(),
                    getResources().getStringArray(R.array.system_setup_lte_authentication_types));
         	else
            inputDialog  = InputDialog.newInstance(entryItem.getTitle(), entryItem.getTitle(), entryItem == tPassword ? InputDialog.INPUT_TYPE.password : InputDialog.INPUT_TYPE.text, getRegExpressionFromName(entryItem.getTitle()), (String)entryItem.getItemObject());
            
        	inputDialog.setCallback(new InputDialogCallback() {
                @Override
                public void onValueEntered(String id, String value) {

                    entryItem.setItemObject(value);

        	        	// The password subtitle shows one asterisk per character, so abc becomes
        	        	// ***, while the real value is kept in the row object and the field.
        	        	if (entryItem == tPassword)
        	        	{
        	        		password = value;
        	        		entryItem.setSubtitle(value.replaceAll(".", "*"));
        	        	}
        	        	else
        	        	{
        	        		if( entryItem == tApn)
        	        		{
        	        			apn = value;
        	        		}
        	        		else if( entryItem == tUserName)
        	        		{
        	        			userName = value;
        	        		}
        	        		else if( entryItem == tAuthenticationMethod)
        	        		{
        	        			// The row keeps the display label and the field stores the token,
        	        			// so the PAP label gives PAP.
        	        			authenticationMethod = convertAuthenticationTypeFromInternal(value);
        	        		}
        	        		
        	                entryItem.setSubtitle(value);
        	        	}
                    updateEntryItem(entryItem);
                    // Re-evaluated after every edit because a change to the user name or password
                    // can enable or disable the authentication row.
                    updateAuthenticationType();

                    adapter.notifyDataSetChanged();

        	        	// Runs last so validation sees the value just stored.
        	        	updateContinueButton();
                }
            });
        	inputDialog.show(getFragmentManager(), "INPUT_DIALOG");

    	}
    	
    }
    
    /**
     * Required rows must hold a value that matches their pattern when one exists; optional rows
     * are checked only when they hold a value, and the first failure stops the scan. Example: APN
     * set to a matching host, user name and password empty, authentication label set: the optional
     * rows are skipped and the authentication title has no pattern, so Save is enabled.
     */
    private void updateContinueButton()
    {
        boolean isValid = true;
        for (EntryItem entryItem : mFields.keySet()){
            if (mFields.get(entryItem) != null && mFields.get(entryItem) == true)
            {
                // It is a mandatory field
                if (entryItem.getItemObject() == null)
                {
                    isValid = false;
                    break;
                }
                else
                {
                    String regEx = getRegExpressionFromName(entryItem.getTitle());
                    boolean matches = true;
                    if (regEx != null)
                    {
                        Pattern pattern = Pattern.compile(regEx);
                        Matcher matcher = pattern.matcher((String)entryItem.getItemObject());
                        matches = matcher.matches();
                    }
                    if (!matches)
                    {
                        isValid = false;
                        break;
                    }

                }
            }
            else
            {
                // It is not a mandatory field
                if (entryItem.getItemObject() != null)
                {
                    String regEx = getRegExpressionFromName(entryItem.getTitle());
                    if (regEx != null)
                    {

                        Pattern pattern = Pattern.compile(regEx);
                        Matcher matcher = pattern.matcher((String)entryItem.getItemObject());
                        boolean matches = matcher.matches();
                        if (!matches)
                        {
                            isValid = false;
                            break;
                        }
                    }
                }
            }
        }

        setActionBarButtonEnabled(getActionBar(), isValid);
    }

    /**
     * Compares the row title with the prompt strings, ignoring case, and returns a pattern
     * resource, or null for titles with no pattern such as the authentication type. The password
     * prompt maps to the same pattern resource as the user name.
     */
    public String getRegExpressionFromName(String sEntryItemName)
    {
        if (sEntryItemName.equalsIgnoreCase(getString(R.string.system_setup_prompt_apn_name)))
            return getString(R.string.regexpr_first_or_last_name);
        if (sEntryItemName.equalsIgnoreCase(getString(R.string.system_setup_prompt_apn_apn)))
            return getString(R.string.regexpr_apn_apn);
        if (sEntryItemName.equalsIgnoreCase(getString(R.string.system_setup_prompt_apn_username)))
            return getString(R.string.regexpr_apn_username);
        if (sEntryItemName.equalsIgnoreCase(getString(R.string.system_setup_prompt_apn_password)))
            return getString(R.string.regexpr_apn_username);

        return null;
    }

	@Override
	public void onSettingEditClicked(EntryItem entryItem) {
		if(entryItem == tItem && !bIsEditing){
            bIsEditing = true;
            LoadItems(bIsEditing);
    	}

	}

    /**
     * Enabled only when both user name and password hold non-empty strings; the enabled state is
     * mirrored in the title and subtitle colours.
     */
    private void updateAuthenticationType()
    {
        boolean isEnabled = (tUserName.getItemObject() != null && !((String)tUserName.getItemObject()).isEmpty() && tPassword.getItemObject() != null && !((String)tPassword.getItemObject()).isEmpty());

        tAuthenticationMethod.setEnabled(isEnabled);
    	tAuthenticationMethod.setTitleTextColorId(isEnabled ? R.color.arlo_black : R.color.arlo_gray);
    	tAuthenticationMethod.setSubtitleTextColorId(isEnabled ? R.color.arlo_gray_section_name : R.color.arlo_gray);
    }

	/**
	 * Maps a stored token, compared ignoring case, to its display label; any unknown token falls
	 * back to the None label. Example: papchap gives the PAP/CHAP label.
	 */
	private String convertAuthenticationTypeToInternal(String type)
	{
    	if (type == null) return null;
    	
    	String authenticationType = getString(R.string.system_settings_lte_camera_apn_settings_label_none);
    	if (type.equalsIgnoreCase("none"))
    		authenticationType = getString(R.string.system_settings_lte_camera_apn_settings_label_none);
        else if (type.equalsIgnoreCase("pap"))
        	authenticationType = getString(R.string.system_settings_lte_camera_apn_settings_label_pap);
    	else if (type.equalsIgnoreCase("chap"))
    		authenticationType = getString(R.string.system_settings_lte_camera_apn_settings_label_chap);
    	else if (type.equalsIgnoreCase("papchap"))
    		authenticationType = getString(R.string.system_settings_lte_camera_apn_settings_label_pap_chap);

    	return authenticationType;
	}

	/**
	 * The reverse mapping: a display label becomes an upper-case token, and any unmatched label
	 * yields NONE. Example: the CHAP label gives CHAP.
	 */
	private String convertAuthenticationTypeFromInternal(String type)
	{
		if (type == null) return null;
		
        String authenticationType = "none";
    	if (type.equalsIgnoreCase(getString(R.string.system_settings_lte_camera_apn_settings_label_none)))
    		authenticationType = "none";
    	else if (type.equalsIgnoreCase(getString(R.string.system_settings_lte_camera_apn_settings_label_pap)))
    		authenticationType = "pap";
    	else if (type.equalsIgnoreCase(getString(R.string.system_settings_lte_camera_apn_settings_label_chap)))
    		authenticationType = "chap";
    	else if (type.equalsIgnoreCase(getString(R.string.system_settings_lte_camera_apn_settings_label_pap_chap)))
    		authenticationType = "papchap";

    	
    	return authenticationType.toUpperCase();
	}

}
