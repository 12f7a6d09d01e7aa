/*
 * Steps the user through a device's sync instructions as a series of web pages, one activity
 * instance per page. The page index is a static field shared by all instances: each instance reads
 * it in onCreate, loads the matching sync URL into a WebView, and Continue either raises it and
 * starts a new instance or, on the last page, leaves setup or opens the service screen. The
 * subscription flag is read from the starting intent and passed to every following instance. The
 * WebView client turns URL fragments on finished pages into troubleshooting screens or a data
 * usage dialog and reports load errors. Back navigation is disabled.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloAlertDialog;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

public class Setup6SyncInstructions extends SetupBase {
    public String LOG_TAG = "Setup6Instructions";
    private boolean bAddDevice;
    WebView webView;
    /**
     * Intent extra key for the subscription flag; onContinue and the footer restart both put it
     * back on the next intent so it survives each new instance.
     */
    public static final String SHOULD_GO_TO_SUBSCRIPTION = "SHOULD_GO_TO_SUBSCRIPTION";
    boolean shouldGoToSubscription = false;

    //WEBVIEW the next batch of methods allow us to loop through all pages of synch instructions
    public static int iSynchPage = 0;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(MainScreenActivity.class, R.id.setup_6_btn_continue, null, R.string.sync_cameras_label_title, R.layout.setup_6_sync_instructions, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the starting intent lacks the extra.
        shouldGoToSubscription = getIntent().getBooleanExtra(SHOULD_GO_TO_SUBSCRIPTION, false);
        ActionBar actionBar = getActionBar();
      // The title depends on the setup type: LTE cameras get the setup-complete title, routerM1
      // the how-to-sync title, all others the sync title.
      if( SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera ) {
            setActionBarTitleCentered(actionBar, getString(R.string.system_setup_lte_title_setup_complete));
      }else if( SetupInformational.currentPageType == SetupInformational.SetupType.routerM1 ){
            setActionBarTitleCentered(actionBar, getString(R.string.setup_title_how_to_sync));

        } else {
            setActionBarTitleCentered(actionBar, getString(R.string.sync_cameras_label_title));
        }
        // Paired with the empty onBackPressed below, so the user can only leave this flow through
        // Continue or the footer link.
        hideBackButton(actionBar);

        // We skip the sync provisioning pages for Arlo cameras
        if( SetupInformational.currentPageType == SetupInformational.SetupType.arloq
         || SetupInformational.currentPageType == SetupInformational.SetupType.arloqs
         || SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby ) {

            // These types show no pages: onContinue either finishes the flow or raises the page
            // index and starts a new instance, which calls onContinue again. For example, with
            // three sync URLs at page 0, instances run at pages 1 and 2, and page 2 counts as
            // last. The WebView setup below is skipped on this path.
            onContinue(null);
        }else {

            // GA View
            if (iSynchPage == 0) {
                AppSingleton.getInstance().sendViewGA("Setup_sync1");
            } else if (iSynchPage == 1) {
                AppSingleton.getInstance().sendViewGA("Setup_sync2");
            } else if (iSynchPage == 2) {
                if (SetupInformational.currentPageType == SetupInformational.SetupType.basestation) {
                    AppSingleton.getInstance().sendViewGA("Setup_sync3");
                } else {
                    AppSingleton.getInstance().sendViewGA("Setup_syncComplete");
                }
            } else {
                AppSingleton.getInstance().sendViewGA("Setup_syncComplete");
            }

            //WEBVIEW
            webView = (WebView) findViewById(R.id.webviewInformational);
            webView.setVisibility(View.VISIBLE);

            /*************** WEBVIEW ***************/
            WebViewSync webViewClient = new WebViewSync();
            // Set before loadUrl below so the fragment handling and error reporting cover the
            // first page loaded.
            webView.setWebViewClient(webViewClient);

            ArloButton bContinue = (ArloButton) findViewById(R.id.setup_6_btn_continue);
            if (bContinue != null) {
                // Default label; the last page replaces it with the finish text.
                bContinue.setText(getString(R.string.activity_continue));
            }

            ArloTextView tFooter = (ArloTextView) findViewById(R.id.footer);
            if (tFooter != null) {
                // The footer stays hidden unless this is the last page for an LTE camera, base
                // station or router, where it becomes the add-more-devices link.
                tFooter.setVisibility(View.GONE);
            }

            ArloTextView informationTextView = (ArloTextView) findViewById(R.id.setup_6_information_textview);
            informationTextView.setVisibility(View.GONE);

            // Reads the same static page index that picks the URL, so the button text and footer
            // always match the page shown.
            if (isLastInstruction()) {

                if (bContinue != null) {
                    bContinue.setText(getString(R.string.system_setup_lte_title_finish));
                }

                if( SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera
                    || SetupInformational.currentPageType == SetupInformational.SetupType.basestation
                        || SetupInformational.currentPageType == SetupInformational.SetupType.router) {

                    // Offer to add more devices from the last page
                    if (tFooter != null) {
                        tFooter.setVisibility(View.VISIBLE);
                        tFooter.setText(getString(R.string.system_setup_prompt_add_more_cameras));
                        tFooter.setTextColor(AppSingleton.getInstance().getResources().getColor(R.color.arlo_green));
                        tFooter.setClickable(true);
                        tFooter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // LTE cameras restart at the LTE setup page through
                                // SetupStubActivity with CLEAR_TOP. When logged in, the device
                                // list is fetched first behind a wait dialog, and the next screen
                                // starts in the callback whatever bValue or iCode report.
                                if(SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera) {
                                    Intent intent = new Intent(Setup6SyncInstructions.this, SetupStubActivity.class);
                                    Bundle args = new Bundle();
                                    args.putSerializable("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupInformational.SetupType.lteCamera );
                                    args.putSerializable("com.torvilor.android.SETUP_CURRENT_PAGE", SetupInformational.SetupPages.lte_setup);
                                    intent.putExtras(args);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    if( VuezoneModel.isLoggedIn() ) {
                                        AppSingleton.getInstance().startWaitDialog(Setup6SyncInstructions.this);
                                        HttpApi.getInstance().getDevices(Setup6SyncInstructions.this, true, new IAsyncResponseProcessor() {
                                            @Override
                                            public void onHttpFinished(boolean bValue, int iCode, String sMessage) {
                                                AppSingleton mConfiguration = AppSingleton.getInstance();
                                                mConfiguration.stopWaitDialog();

                                                // Flags the device list as changed and pings base
                                                // stations before moving on to the next setup
                                                // screen.
                                                mConfiguration.setDevicesChanged( true );
                                                mConfiguration.pingBasestations(true);
                                                startActivity(intent);
                                            }
                                        });

                                    } else {
                                        startActivity(intent);
                                    }

                                } else if(SetupInformational.currentPageType == SetupInformational.SetupType.router
                                        || SetupInformational.currentPageType == SetupInformational.SetupType.basestation) {

                                    // Restart the sync instructions from the first page
                                    Setup6SyncInstructions.iSynchPage = 0;
                                    // The page index was reset to 0 just above because the new
                                    // instance reads the static field in its onCreate.
                                    Intent intent = new Intent(Setup6SyncInstructions.this, Setup6SyncInstructions.class);

                                    // The original value that we got at the front of the synch flow
                                    intent.putExtra(SHOULD_GO_TO_SUBSCRIPTION, shouldGoToSubscription);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }
            }
            String sURL = GetSyncURLForDevice(SetupInformational.currentPageType.toString(), iSynchPage);

            // Null when the device type is unknown or has no URL for this page index; setup is
            // then left with an error instead of showing an empty page.
            if (sURL != null) {
                Log.d(LOG_TAG, "Loading Sync Page:" + sURL);
                webView.loadUrl(sURL);
            } else {
                Log.d(LOG_TAG, "Sync page not provided by back end, but device selection page exists");
                VuezoneModel.reportUIError("", getString(R.string.error_no_sync_page_provided));
                exitSetup(this, true);
            }
        }
        // Read on both paths of onCreate, including the one where onContinue has already started
        // another activity.
        bAddDevice = getIntent().getBooleanExtra("AddDevice", true);
    }

    /**
     * True when the device type is unknown or the index has reached the last sync URL. With three
     * URLs, pages 0 and 1 are not last and page 2 is; with an empty list, size minus one is -1, so
     * page 0 is already last.
     */
    private boolean isLastInstruction() {
        DeviceSupport.Device device = DeviceSupport.getInstance().getDeviceByDeviceType(SetupInformational.currentPageType.name());
        return device == null ||  iSynchPage >= device.getSyncUrls().size() - 1;
    }

    @Override
    public void onContinue(View v){

        // Only the last page ends the flow; earlier pages step forward.
        if( isLastInstruction() ){
            // The service screen is offered only when the starting intent asked for it and the
            // type is Arlo Q, Arlo Q Plus, Arlo Baby or an LTE camera; base stations and routers
            // always leave setup.
            if( shouldGoToSubscription &&
                    (SetupInformational.currentPageType == SetupInformational.SetupType.arloq
                    || SetupInformational.currentPageType == SetupInformational.SetupType.arloqs
                    || SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby
                    || SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera)) {
                VuezoneModel.setWasInSetup(true);
                Intent intent = new Intent( this, Setup4Service.class );
                // The payment flow type passed to Setup4Service depends on whether
                // isArloMobileCamera holds for bsDiscovered.
                if( isArloMobileCamera(bsDiscovered)){
                    intent.putExtra( "com.torvilor.android.PAYMENT_FLOW_TYPE", Setup4Service.PAYMENT_FLOW_TYPE.addMobileFlow );
                }else {
                    intent.putExtra( "com.torvilor.android.PAYMENT_FLOW_TYPE", Setup4Service.PAYMENT_FLOW_TYPE.addNonAMFlow );
                }
                startActivity(intent);
            }else {
                VuezoneModel.setWasInSetup(true);
                exitSetup(this, true);
            }
        } else {
            // Raised before the new instance starts so that its onCreate loads the next URL; this
            // instance is not finished here.
            Setup6SyncInstructions.iSynchPage++;
            Intent intent = new Intent(Setup6SyncInstructions.this, Setup6SyncInstructions.class);
            // The original value that we got at the front of the synch flow
            intent.putExtra(SHOULD_GO_TO_SUBSCRIPTION, shouldGoToSubscription);
            startActivity(intent);
        }
    }

    @Override
    public void onBack(View v){
        // Delegates to onBackPressed, which does nothing, so the on-screen back action is disabled
        // as well.
        onBackPressed();
    }

    /**
     * Not calling super keeps the system back key from leaving the sync flow.
     */
    @Override
    public void onBackPressed() {
    }

    //WEBVIEW get sync page URL
    public String GetSyncURLForDevice(String sDevice, int iPageNumber){

        // Builds the absolute page URL by joining the DeviceSupport base URL with the device's
        // relative sync URL for the given page, and returns null if the device or that page's URL
        // is missing.
        DeviceSupport.Device device = DeviceSupport.getInstance().getDeviceByDeviceType(sDevice);
        if( device != null){
            if( device.getSyncUrl(iPageNumber) != null ) {
                return DeviceSupport.getInstance().getBaseUrl() + device.getSyncUrl(iPageNumber);
            }
        }
        return null;
    }

    /**
     * Opened from a loaded page through the "/lteDataUsage" fragment; it shows a message with a
     * single acknowledge button and does not change the page index or navigation.
     */
    private void showLteUsageDialog() {
        ArloAlertDialog alertDialog = ArloAlertDialog.newInstance(
                getString(R.string.setup_lte_mvno_dialog_title_data_usage),
                getString(R.string.setup_lte_mvno_dialog_text));
        alertDialog.setOKButtonText( getString(R.string.activity_ok_got_it) );
        alertDialog.show(getFragmentManager(), "ALERT_DIALOG");
    }

    // **********************************
    // INNER CLASS FOR WEBVIEW
    // **********************************
    private class WebViewSync extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(LOG_TAG, "onPageStarted:" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Clears any wait dialog before reporting, so the error is not hidden behind it.
            AppSingleton.getInstance().stopWaitDialog();

            ConnectionStatus connectionStatus = AppSingleton.getInstance().getConnectionStatus();
            // The message depends on connectivity: no connection gets the no-internet text,
            // anything else a server-problem text.
            if (connectionStatus.isNoConnectivity()) {
                VuezoneModel.reportUIError(null, getString(R.string.error_no_internet_connection));
            } else {
                VuezoneModel.reportUIError(null, getString(R.string.login_server_problem_no_data));
            }
        }

        // Handles actions encoded in the URL fragment of the loaded page
        @Override
        public void onPageFinished(WebView view, String url){
            // Stops the wait dialog on every finished load, whether or not the URL has a fragment.
            AppSingleton.getInstance().stopWaitDialog();

            // Receive click requests at the end of HTML
            if( url.contains("#")) {

                // Divert to Setup webview page
                Intent intent = null;
                // The fragment names the action, for example a URL ending in "#/troubleshootLte"
                // yields "/troubleshootLte" and opens the LTE troubleshooting page. Matching is
                // exact, so any other fragment does nothing.
                Uri relUrl = Uri.parse(url);
                String sFrag = relUrl.getFragment();

                if (sFrag.contentEquals("/troubleshootLte")) {
                    try {
                        intent = new Intent(Setup6SyncInstructions.this, SetupInformational.class);
                        intent.putExtra("currentPage", SetupInformational.SetupPages.lte_troubleshoot);
                    }catch (Throwable e) {
                        if( e.getMessage() != null ) {
                            Log.e(LOG_TAG, e.getMessage() );
                        }
                    }
                } else if (sFrag.contentEquals("/troubleshootBasestation")) {
                    try {
                        intent = new Intent(Setup6SyncInstructions.this, SetupInformational.class);
                        intent.putExtra("currentPage", SetupInformational.SetupPages.bs_troubleshoot);
                    }catch (Throwable e) {
                        if( e.getMessage() != null ) {
                            Log.e(LOG_TAG, e.getMessage() );
                        }
                    }
                } else if (sFrag.contentEquals("/troubleshootRouter") || sFrag.contentEquals("/troubleshootCameraRouter")) {
                   try {
                       intent = new Intent(Setup6SyncInstructions.this, SetupInformational.class);
                       intent.putExtra("currentPage", SetupInformational.SetupPages.router_troubleshoot);
                   }catch (Throwable e) {
                       if( e.getMessage() != null ) {
                           Log.e(LOG_TAG, e.getMessage() );
                       }
                   }
                } else if (sFrag.contentEquals("/lteDataUsage")) {
                    // The dialog leaves intent null, so no activity is started for this fragment.
                    showLteUsageDialog();
               }

                // The setup type is passed along so the troubleshooting screen knows which device
                // it is for.
                if( intent != null ) {
                    intent.putExtra("currentPageType", SetupInformational.currentPageType);
                    startActivity(intent);
                }
            }
        }

        // Keeps link navigation inside this webview
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {
                Log.d(LOG_TAG, "onPage shouldOverrideUrlLoading the url: " + url );
                // Null or empty URLs are ignored, and any other link is loaded into this screen's
                // WebView instead of an external browser.
                if( url != null && !url.equals("")) {
                    webView.loadUrl(url);
                }
            } catch (Throwable e) {
                if( e.getMessage() != null ) {
                    Log.e(LOG_TAG, e.getMessage() );
                }
                if( url != null ) {
                    Log.e(LOG_TAG, "Exception Parsing URL from HTML page:" + url);
                }

                // Any failure while loading the link shows this error instead of ending the
                // activity.
                VuezoneModel.reportUIError( "", getResources().getString(R.string.service_selection_unable_to_find_plan) );


            }
            // Returning true tells the WebView the app handled the URL; the loadUrl call above
            // does the navigation.
            return true;
        }
    }
}
