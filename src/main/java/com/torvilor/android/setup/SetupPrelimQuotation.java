/*
 * Shows the subscription offers that the backend returns as an HTML page in a WebView, lets the
 * user validate a coupon, and passes the chosen plans on to the payment screens. onCreate reads
 * the intent flags, wires the buttons and calls callGetPrelimQuotion, whose callback loads the
 * returned HTML into the WebView. WebViewArloDVR then shows the coupon controls once the page
 * finishes loading, and it turns each link tap into a plan selection that is stored in
 * VuezoneModel. onContinue picks the next activity from that stored state. The two static task
 * fields are shared by every instance: onPause cancels them, and onResume requests the offers
 * again if that request was cancelled.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.logger.Log;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ServicePlanModel;
import com.torvilor.android.utils.StoragePlanModel;
import com.torvilor.android.utils.UserBillingInfoModel;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupPrelimQuotation extends SetupBase {
    boolean _bModifyPlan = false;
    boolean _bModifyFreeData = false;
    boolean _bIsStoragePlanDisplay  = false;
    /**
     * Set to true in onPause and reset to false in onCreate and onResume, so it is true only while
     * the activity is paused.
     */
    boolean m_bOnPauseCalled = false;
    boolean bReloadOffers = false;  // offers request was cancelled on pause and is requested again on resume
    /**
     * Read from the "NoChangesMadeYet" intent extra in onCreate, and consulted again in
     * shouldOverrideUrlLoading each time a plan link is tapped.
     */
    boolean bNoChangesYet = false;  // initial state. check for user chooses same plan as current plan, Continue will not be enabled
    private static final String LOG_TAG = SetupPrelimQuotation.class.getName();
    /**
     * Request code passed to every startActivityForResult call; onActivityResult acts on the
     * result code alone, so this value is never compared.
     */
    int _iResult = 0;
    int iUnitsChosen = 0;
    int iCurrentPlanPosition = -1;
    /**
     * Both lists are scanned by the lookup methods below, so they must be non-null before any of
     * those methods is called.
     */
    ArrayList<ServicePlanModel> servicePlanOffers;
    ArrayList<StoragePlanModel> storagePlanOffers;

    /**
     * A non-null value means a request is in flight; the request methods start a new one only
     * while the field is null. Each completion callback sets it back to null, so a later request
     * can start.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getQuotationsOfferTask = null;
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> applyCouponTask = null;


    ArloButton cancelButton;
    ArloButton continueButton;

    EditTextVerified couponEdit;
    ArloButton couponButton;
    ArloTextView couponLabel;
    ArloTextView couponStatic;
    ArloTextView couponStaticMessage;
    Button tinyGrayButton;
    Integer btnContinue = 0;
    Map<Integer, Class> mapNextScreen = new HashMap<>(3);
    WebView webViewOffers = null;

    /**
     * Cancels both requests and clears their static references so the null guards allow new
     * requests later. Only the offers request sets bReloadOffers, because the page it fills must
     * be reloaded on resume; an abandoned coupon check is simply dropped, and the user can tap
     * Apply again.
     */
    protected void onPause() {
        m_bOnPauseCalled = true;
        super.onPause();
        if(applyCouponTask!=null){
            applyCouponTask.cancel(true);
            applyCouponTask = null;
        }
        if(getQuotationsOfferTask!=null){
            getQuotationsOfferTask.cancel(true);
            getQuotationsOfferTask = null;
            // The wait dialog was started for the offers request, which is now abandoned, so it is
            // dismissed here rather than left on screen.
            AppSingleton.getInstance().stopWaitDialog();
            bReloadOffers = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not return from this method, so bEnd is checked again below to avoid
        // starting a reload on an activity that is closing.
        boolean bEnd = getIntent().getBooleanExtra("FinishMe",false);
        if(bEnd){
            finish();
        }

        m_bOnPauseCalled = false;
        // Only a request cancelled by onPause is repeated; an ordinary resume keeps the page that
        // is already loaded.
        if(bReloadOffers && !bEnd){
            bReloadOffers = false;
            callGetPrelimQuotion();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup shows its message in a toast and closes the screen, instead
        // of leaving a half-built screen open.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.setup_prelim_quotation);

            String sTitle = getString(R.string.label_current_subscription);
            setTitle(sTitle);

            ActionBar actionBar = getActionBar();

            setActionBarTitleCentered(actionBar, sTitle);

            AppSingleton.getInstance().sendViewGA("NewSystemSetup_GetOffers");
            m_bOnPauseCalled = false;

            Intent myIntent = getIntent();
            // ModifyPlan chooses between the first-time setup flow and the flow that changes an
            // existing subscription; it affects Cancel, onContinue and the offers request.
            _bModifyPlan = myIntent.getBooleanExtra("ModifyPlan", false);
            _bModifyFreeData = myIntent.getBooleanExtra("ModifyFreeData",false);
            _bIsStoragePlanDisplay = myIntent.getBooleanExtra("StoragePlanDisplay", false);
            bNoChangesYet = myIntent.getBooleanExtra("NoChangesMadeYet", false);

            couponLabel = (ArloTextView) findViewById(R.id.setup_prelim_quotation_label);
            couponEdit = (EditTextVerified) findViewById(R.id.setup_prelim_quotation_promotion_code);

            couponButton = (ArloButton) findViewById(R.id.setup_prelim_apply);



            couponStatic = (ArloTextView) findViewById(R.id.setup_prelim_quotation_promotion_code_static);
            couponStaticMessage = (ArloTextView) findViewById(R.id.setup_prelim_quotation_promotion_code_message);

            tinyGrayButton = (Button) findViewById(R.id.setup_prelim_quotation_tinyx);

            // These views show an accepted coupon, so they stay hidden until ValidateCoupon
            // succeeds.
            couponStatic.setVisibility(View.GONE);
            couponStaticMessage.setVisibility(View.GONE);
            tinyGrayButton.setVisibility(View.GONE);

            cancelButton = (ArloButton) findViewById(R.id.btn_cancel);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In first-time setup, Cancel sets the setup flags and opens MainActivity. In
                    // modify mode it returns FINISH_ME, so the caller closes as well.
                    if (!_bModifyPlan) {
                        VuezoneModel.setWasInSetup(true);

                        VuezoneModel.setShowSetupSharing(true);

                        Intent intent = new Intent(SetupPrelimQuotation.this, MainActivity.class);
                        startActivity(intent);

                    } else {

                        setResult(FINISH_ME);
                        finish();

                    }
                }
            });

            webViewOffers = (WebView) findViewById(R.id.webViewOffers);
            // The custom client handles page-finished events and intercepts link taps, which is
            // how plan choices reach this activity.
            webViewOffers.setWebViewClient(new WebViewArloDVR());

            // JavaScript is enabled for the offers page returned by the backend.
            webViewOffers.getSettings().setJavaScriptEnabled(true);



            continueButton = (ArloButton) findViewById(R.id.setup_4_btn_continue);

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onContinue(continueButton);
                }
            });

            // Continue stays disabled until shouldOverrideUrlLoading sees a selection that differs
            // from the current plan.
            if (bNoChangesYet) {
                continueButton.setEnabled(false);
            }

            // The request runs asynchronously, so setupHashMap runs before the offers arrive.
            callGetPrelimQuotion();
            setupHashMap();
        }catch(Exception e){
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Maps keys 1 and 2 to the payment options screen and key 3 to the sync instructions screen.
     */
    void setupHashMap(){
        mapNextScreen.put(1, Setup5PaymentOptions.class);
        mapNextScreen.put(2, Setup5PaymentOptions.class);
        mapNextScreen.put(3, Setup6SyncInstructions.class);
    }

    @Override
    public SetupScreen getSetupScreen() {
        // This activity is entry 1 in the shared SetupScreens table.
        return SetupScreens.screens[1];
    }


    @Override
    public void onContinue(View view) {

        // The stored promo code is cleared first, so a code left over from an earlier visit is not
        // carried forward; only non-empty text is stored again. For example, an empty field leaves
        // the promo code null.
        String sPromoCode = null;

        VuezoneModel.setpromoCode(null);
        EditTextVerified tPromo = (EditTextVerified) findViewById(R.id.setup_prelim_quotation_promotion_code);
        if(tPromo!=null){
            sPromoCode = tPromo.getText().toString();
        }

        if (sPromoCode!=null && sPromoCode.isEmpty()==false) {
            VuezoneModel.setpromoCode(sPromoCode);
        }

        Intent intent;
        // When a card number is already on file, the quotation is requested without showing the
        // payment form; a null billing model or an empty card number such as "" opens the full
        // payment screen instead.
        if(_bModifyPlan) {  // special case, Modify plus go to check current payment data exists
            UserBillingInfoModel ubm = VuezoneModel.getUserInfoBillingModel();
            if(ubm!= null && ubm.creditCard_Number != null && ubm.creditCard_Number.length() != 0){
                intent = new Intent(this, Setup5PaymentOptionsNoDisplay.class);
                intent.putExtra("SkipToGetQuotation", true);
            }else {
                intent = new Intent(this, Setup5PaymentOptions.class);
                intent.putExtra("MultiPlanSelectModify", true);
                intent.putExtra("SkipToGetQuotation", false);
            }
            intent.putExtra(("ModifyPlan"), true);
        }else {
            intent = new Intent(this, Setup5PaymentOptions.class);
        }


        startActivityForResult(intent, _iResult);
    }

    // prelim quotation should use following WS to display  which plans are available for modification

    public void callGetPrelimQuotion() {

            // One slot holds the base plan with one unit, and a second slot is added only when a
            // DVR plan id is set and is not "0". For example, a DVR id of "0" gives an array of
            // size 1.
            int iSize = 1;
            if(VuezoneModel.getselectedDVRPlanID()!=null && VuezoneModel.getselectedDVRPlanID().contentEquals("0")==false){
                iSize++;
            }

            VuezoneModel.PlanIDsWithUnits ServicePlans[] = new VuezoneModel.PlanIDsWithUnits[iSize];
            ServicePlans[0] = new VuezoneModel.PlanIDsWithUnits(VuezoneModel.getSelectedPlanID(), 1);
            if (VuezoneModel.getselectedDVRPlanID()!= null && VuezoneModel.getselectedDVRPlanID().contentEquals("0")==false) {
                ServicePlans[1] = new VuezoneModel.PlanIDsWithUnits(VuezoneModel.getselectedDVRPlanID(), VuezoneModel.getSelectedDVRUnits());
            }


            // While a request is in flight, another call does nothing and does not start a second
            // wait dialog.
            if(getQuotationsOfferTask==null) {
                AppSingleton.getInstance().startWaitDialog(this);

                getQuotationsOfferTask =
                        HttpApi.getInstance().GetQuotationsOffer(ServicePlans, this, _bModifyPlan, new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int id, String errMessage) {
                                // The field is cleared before anything else so that a later call,
                                // for example from onResume, can start a new request.
                                getQuotationsOfferTask = null;
                                AppSingleton.getInstance().stopWaitDialog();
                                if (success) {
                                    // On success, the third callback argument holds the HTML body
                                    // of the offers page, despite its name. It is loaded with no
                                    // base URL as UTF-8 HTML. On failure, the screen closes and
                                    // the message is reported.
                                    webViewOffers.loadDataWithBaseURL(null, errMessage, "text/html; charset=utf-8", "UTF-8", null);
                                } else {
                                    finish();
                                    VuezoneModel.reportUIError("", errMessage);
                                }
                            }
                        });
            }
    }


    /**
     * Returns null for -1 (the initial default) and when no offer has that group number; otherwise
     * it returns the first match. iGroup must not be null, because comparing it with -1 unboxes
     * it.
     */
    public ServicePlanModel ServicePlanGroupExistsInOurList(Integer iGroup){
        ServicePlanModel tPlan = null;
        if(iGroup == -1){   // initial default
            return tPlan;
        }
        int i;
        for (i = 0; i < servicePlanOffers.size(); i++) {
            if (servicePlanOffers.get(i).groupNumber == iGroup) {
                tPlan = servicePlanOffers.get(i);
                break;
            }
        }
        return tPlan;
    }
    /**
     * Returns the first offer whose planName equals the argument, or null if none does. Each
     * offer's planName must be non-null, since equals is called on it.
     */
    public ServicePlanModel ServicePlanNameExistsInOurList(String sPlanName){
        ServicePlanModel tPlan = null;
        int i;
        for(i=0;i<servicePlanOffers.size();i++){
            if (servicePlanOffers.get(i).planName.equals(sPlanName)) {
                tPlan = servicePlanOffers.get(i);
                break;
            }
        }
        return tPlan;
    }

    /**
     * Follows the same rules as the service plan group lookup, but scans storagePlanOffers.
     */
    public StoragePlanModel StoragePlanGroupExistsInOurList(Integer iGroup){
        StoragePlanModel tPlan = null;
        if(iGroup == -1){   // initial default
            return tPlan;
        }
        int i;
        for (i = 0; i < storagePlanOffers.size(); i++) {
            if (storagePlanOffers.get(i).groupNumber == iGroup) {
                tPlan = storagePlanOffers.get(i);
                break;
            }
        }
        return tPlan;
    }

    /**
     * Follows the same rules as the service plan name lookup, but scans storagePlanOffers.
     */
    public StoragePlanModel StoragePlanNameExistsInOurList(String sPlanName){
        StoragePlanModel tPlan = null;
        int i;
        for(i=0;i<storagePlanOffers.size();i++){
            if (storagePlanOffers.get(i).planName.equals(sPlanName)) {
                tPlan = storagePlanOffers.get(i);
                break;
            }
        }
        return tPlan;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // finish if downstream asks for it
        if (resultCode == FINISH_ME) {
            // Passing FINISH_ME on lets a request to close the flow travel back up through every
            // screen in the chain.
            setResult(FINISH_ME);
            finish();

        } else if (resultCode == RELAUNCH_ME) { // restart payment info
            // RELAUNCH_ME reopens the payment screen from the intent saved in VuezoneModel, with
            // SkipToGetQuotation false so the payment form is shown again. Any other result code
            // is ignored.
            Intent intent = VuezoneModel.getSavedActivityIntent();
            intent.setClass(this, Setup5PaymentOptions.class);
            intent.putExtra("SkipToGetQuotation", false);
            startActivityForResult(intent, _iResult);
        }
    }

    /**
     * Builds a body with an empty vatNumber and the basic plan id. If a JSONException is thrown,
     * the trace is printed and the partly filled object is returned.
     */
    private JSONObject formJSONObjectBasicAccount() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("vatNumber", "");

            obj.put("planId", VuezoneModel.getBasicPlanID());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }



    @Override
    public void onBack(View v) {
        // Delegates to the normal back behaviour, which closes this screen.
        onBackPressed();
    }


    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Receives the WebView's page events and link taps for the offers page.
     */
    private class WebViewArloDVR extends WebViewClient {

        /**
         * Called when a page is started to load
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(LOG_TAG, "onPageStarted:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(LOG_TAG, "onPageFinished:" + url);



            // The coupon controls appear only after the offers page has loaded, and the Apply
            // listener is set again on every page finish.
            couponLabel.setVisibility(View.VISIBLE);
            couponEdit.setVisibility(View.VISIBLE);

            couponButton.setVisibility(View.VISIBLE);

            couponButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The request body has the form {"coupon": <entered text>}.
                        JSONObject jsonCoupon = new JSONObject();
                        jsonCoupon.put("coupon", couponEdit.getText().toString());

                        // While a validation is in flight, further taps are ignored.
                        if(applyCouponTask==null) {
                            AppSingleton.getInstance().startWaitDialog(SetupPrelimQuotation.this);

                            applyCouponTask =
                                    HttpApi.getInstance().ValidateCoupon(SetupPrelimQuotation.this, jsonCoupon, new IAsyncResponseProcessor() {
                                        @Override
                                        public void onHttpFinished(boolean success, int id, String errMessage) {
                                            applyCouponTask = null;
                                            AppSingleton.getInstance().stopWaitDialog();

                                            if (success == true) {
                                                // On success, the entry controls are swapped for a
                                                // read-only display of the code. The code is read
                                                // back from couponEdit, which still holds the text
                                                // even though it is now hidden.
                                                hideSoftKeyboard(SetupPrelimQuotation.this);

                                                // hide label, edit and submit button, then show the applied coupon
                                                couponLabel.setVisibility(View.GONE);
                                                couponEdit.setVisibility(View.GONE);
                                                couponButton.setVisibility(View.GONE);

                                                couponStatic.setVisibility(View.VISIBLE);
                                                couponStatic.setText(couponEdit.getText().toString());

                                                couponStaticMessage.setVisibility(View.VISIBLE);


                                                tinyGrayButton.setVisibility(View.VISIBLE);
                                                // The small button undoes an applied coupon: it
                                                // clears both the entry field and the displayed code
                                                // and restores the entry controls.
                                                tinyGrayButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        couponLabel.setVisibility(View.VISIBLE);
                                                        couponEdit.setVisibility(View.VISIBLE);
                                                        couponEdit.setText("");
                                                        couponButton.setVisibility(View.VISIBLE);
                                                        couponStatic.setText("");

                                                        couponStatic.setVisibility(View.GONE);
                                                        couponStaticMessage.setVisibility(View.GONE);
                                                        tinyGrayButton.setVisibility(View.GONE);
                                                    }
                                                });
                                            } else {
                                                // A rejected coupon leaves the entry controls
                                                // visible so the user can edit the code and try
                                                // again.
                                                VuezoneModel.reportUIError("", errMessage);
                                            }
                                        }
                                    });
                        }

                    } catch (Throwable th) {
                        Log.e(LOG_TAG, th.getMessage().toString());
                    }
                }
            });

            // Runs once, one second after the page finishes, on the main thread, which gives the
            // layout time to settle. If the WebView can still scroll down, its content is taller
            // than the visible area, so the footer text is shrunk and both buttons are reduced to
            // 75 percent of their height. The compound assignment truncates the result: a height
            // of 121 becomes 90.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Extra adjustments, to remove extra scrolling to the case where Coupon code has empty space
                    // Scrolling issue, where arloButton moved below the bottom of Webview
                    if( webViewOffers.canScrollVertically(1) ) {
                        ArloTextView footer = (ArloTextView) findViewById(R.id.setup_prelim_quotation_promotion_code_message_footer);
                        footer.setTextSize(AppSingleton.getInstance().getSettingsSubtitleTextSize());

                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
                        lp.height *= 0.75;
                        cancelButton.setLayoutParams(lp);

                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) continueButton.getLayoutParams();
                        lp1.height *= 0.75;
                        continueButton.setLayoutParams(lp1);
                    }

                }
            };
            handler.postDelayed(r, 1000);
            return;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Log.d(LOG_TAG, "onPage shouldOverrideUrlLoading the url: " + url);
                // We're trying to find the plan which is clicked on.
                int lastPos = url.lastIndexOf("=");

                String sPlanName = url.substring(lastPos + 1);
                // Any URL that does not contain "arlo" is reported as a plan that could not be
                // found, and the stored selection is not changed.
                if (!url.contains("arlo")) {
                    VuezoneModel.reportUIError("", getResources().getString(R.string.service_selection_unable_to_find_plan));
                }else{
                    // the plan selection is passed in the planId, cvrPlanId and cvrUnits query parameters
                    Uri uri = Uri.parse(url);
                    if(uri.getQueryParameter("planId") != null){
                        // An empty planId is logged and the previous selection is kept; a missing
                        // planId also leaves it unchanged.
                        if (uri.getQueryParameter("planId").isEmpty()) { // backend error
                            Log.e(LOG_TAG, "Back end Error, Plan ID is empty in URL:"+url);
                        } else  {
                            VuezoneModel.setselectedPlanID(uri.getQueryParameter("planId"));
                        }
                    }
                    if(uri.getQueryParameter("cvrPlanId") != null){
                        VuezoneModel.setselectedDVRPlanID(uri.getQueryParameter("cvrPlanId"));
                    }
                    if(uri.getQueryParameter("cvrUnits") != null){
                        // A non-numeric cvrUnits value makes parseInt throw, and the catch block
                        // below turns that into an error report.
                        iUnitsChosen = Integer.parseInt(uri.getQueryParameter("cvrUnits"));
                        VuezoneModel.setSelectedDVRUnits(iUnitsChosen);
                    }

                    // Continue is enabled when the base plan differs from the current one.
                    // Otherwise it is enabled when a DVR plan is selected that differs from the
                    // first current DVR plan, or when there are no current DVR plans. With no DVR
                    // selection it is disabled. If the DVR selection matches the current plan, the
                    // button's state is left as it was. For example, with base plan "A" current
                    // and "A" selected, choosing a DVR plan "D2" while "D1" is current enables
                    // Continue.
                    if (bNoChangesYet) {
                        if(VuezoneModel.getSelectedPlanID() !=null  && VuezoneModel.getSelectedPlanID().contentEquals(VuezoneModel.getCurrentServicePlan().planId)==false ){
                            continueButton.setEnabled(true);//because you changed the basic plan
                        }else{
                            if (VuezoneModel.getselectedDVRPlanID()!= null) {
                                //Assuming only 1 dvrplanmode is registered with the vuezone model
                                if (VuezoneModel.getCurrentDVRPlans() == null || VuezoneModel.getCurrentDVRPlans()[0] == null ||VuezoneModel.getselectedDVRPlanID().contentEquals(VuezoneModel.getCurrentDVRPlans()[0].planId)==false ){
                                    continueButton.setEnabled(true);//because you changed the dvrplan
                                }
                            } else {
                                continueButton.setEnabled(false);
                            }
                        }

                    }
                }
            }catch(Throwable th){
                // A null message is not logged. The URL is logged to help trace the failure, and
                // the user sees the generic unable-to-find-plan error.
                if(th.getMessage()!= null) {
                    Log.e(LOG_TAG, th.getMessage());
                }
                if(url!=null) {
                    Log.e(LOG_TAG, "Exception Parsing URL from HTML page:" + url);
                }
                VuezoneModel.reportUIError("", getResources().getString(R.string.service_selection_unable_to_find_plan));
            }
            return true;
        }


    }
}
