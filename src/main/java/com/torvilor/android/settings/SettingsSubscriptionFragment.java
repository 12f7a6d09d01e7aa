/*
 * Shows the account subscription web pages inside a WebView and returns to the settings flow when
 * those pages finish. onCreateView reads the flow type from the arguments, swaps the native scroll
 * view for the web container, shows a wait dialog and calls LoadWebControl. LoadWebControl builds
 * a start URL for that flow type and loads it with language and authorization headers. The
 * WebViewClient hides the wait dialog when a page finishes, sends URLs ending in
 * LaunchInExternalBrowser to another activity, and leaves the screen on closeClient. A FINISH_ME
 * activity result refreshes the plan level and then the device list before leaving, and the
 * pending HTTP tasks sit in static fields that onPause cancels.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.VuezoneModel;

import java.util.HashMap;
import java.util.Map;

public class SettingsSubscriptionFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Used by the URL-launch log lines; the other log lines use the base class's TAG_LOG.
     */
    private static final String TAG = SettingsSubscriptionFragment.class.getSimpleName();
    private View mLoadingView;
    private View mainView;
    /**
     * False after onCreate and onResume, true after onPause.
     */
    private boolean onPaused = false;
    private WebView webView;
    /**
     * Reset to false each time the WebView starts loading a page.
     */
    private boolean loadingFinished = false;
    /**
     * Request code for the external-browser activity; it stays 0.
     */
    private int _iResult = 0;
    /**
     * Set once a FINISH_ME result arrives. After that, neither the back label nor closeClient
     * calls onBack, so only UpdateDeviceList's callback leaves the screen.
     */
    private boolean bIsFinishing = false;
    /**
     * Chooses the start URL in LoadWebControl. onCreateView may overwrite it from the arguments,
     * and the value can end up null.
     */
    private SUBSCRIPTION_FLOW_TYPE mSubscriptionFlowType = SUBSCRIPTION_FLOW_TYPE.defaultFlow;

    /**
     * These handles are static, so every instance shares them. Each completion callback clears its
     * own handle, and onPause cancels and clears any handle that is still set.
     * openCameraScreenTask also acts as the guard that lets only one device refresh run at a time.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getServicePlanLevelTask, recycleAllUnlockedFilesTask, locateDeviceTask, billingTask, updateAutoRenewFlagTask, getServiceOffersTask, openCameraScreenTask, getDeviceSupport, getArloSmartTask;
    /**
     * Once cleared just before onBack, isWebViewCanGoBack always returns false, so later back
     * presses skip the web history.
     */
    private boolean isWebViewBackEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPaused = false;
        if (!VuezoneModel.CheckDataModelIntegrity(null)) {
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onPaused = false;
        if (!VuezoneModel.CheckDataModelIntegrity(null)) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // When the integrity check fails, the base view is returned without a WebView, and webView
        // stays null. isWebViewCanGoBack checks for that null.
        if (!VuezoneModel.CheckDataModelIntegrity(null)) {
            return view;
        }

        // If the arguments exist but lack this key, getSerializable returns null. LoadWebControl
        // then matches none of the named cases and loads the default settings URL.
        if (getArguments() != null) {
            mSubscriptionFlowType = (SUBSCRIPTION_FLOW_TYPE) getArguments().getSerializable("com.torvilor.android.SUBSCRIPTION_FLOW_TYPE");
        }
        AppSingleton.getInstance().sendViewGA("Subscription");

        // setupHeader hides the native header bar, so the web pages are the only navigation shown.
        setupHeader(view);
        ((ScrollView) view.findViewById(R.id.settings_subscription_scrollview)).setVisibility(View.GONE);
        RelativeLayout webContainer = view.findViewById(R.id.settings_subscription_webview);
        webContainer.setVisibility(View.VISIBLE);
        webView = webContainer.findViewById(R.id.webView);
        // Stays hidden behind the wait dialog until onPageFinished makes it visible.
        webView.setVisibility(View.GONE);
        AppSingleton.getInstance().startWaitDialog(getActivity());
        // Must run after webView is assigned above, because LoadWebControl configures it at once.
        LoadWebControl();
        mainView = view;
        return view;
    }

    @Override
    public void onTextCmdClick(String labelPressed) {
        // Ignored once finishing has begun. Otherwise web history is walked first, and the screen
        // is left only when no history remains.
        if (labelPressed.equals(getBackString()) && !bIsFinishing)  {
            if (isWebViewCanGoBack()) {
                webView.goBack();
            }
            else {
                isWebViewBackEnabled = false;
                onBack();
            }
        }
    }

    /**
     * True only while web back is enabled, the WebView exists and it has history. onPageFinished
     * clears the history on the subscription settings page, so back from there leaves the screen.
     */
    public boolean isWebViewCanGoBack() {
        return isWebViewBackEnabled && webView != null && webView.canGoBack();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press; false lets the host handle it.
        if (isWebViewCanGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Supplies the subscription title string and the settings_subscription layout; the other
        // arguments are null.
        return new SetupScreen(null, null, null, R.string.account_settings_label_subscription, R.layout.settings_subscription, null, null);
    }

    @Override
    public void setupHeader(View view) {
        View barHeader = view.findViewById(R.id.settings_bar_fragment_subscription);
        // Layouts without this bar return early.
        if (barHeader == null)
            return;
        String[] rightArray = {getBackString(), getResourceString(R.string.account_settings_label_subscription), null};
        barHeader.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only FINISH_ME triggers the refresh; other result codes, such as returning from the
        // external browser, are ignored. The request code is not checked.
        if (resultCode == SetupBase.FINISH_ME) {
            // Set before the requests start, so back presses and closeClient cannot call onBack
            // while the refresh runs.
            bIsFinishing = true;

            // Runs alongside the plan-level request; its callback only clears the handle and does
            // not affect leaving the screen.
            getArloSmartTask = HttpApi.getInstance().getArloSmartFeatures(new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bSuccess, int statusCode, String incomingMessage) {
                    getArloSmartTask = null;
                }
            });
            // Invoking getCurrentServicePlanLevel() API to report upto date
            // services Plan level
            getServicePlanLevelTask = HttpApi.getInstance().getCurrentServicePlanLevel(new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bSuccess, int statusCode, String incomingMessage) {
                    // Cleared first so that a later onPause does not cancel a task that has
                    // already completed.
                    getServicePlanLevelTask = null;

                    // Both outcomes go on to the device refresh. The failure branch also logs and
                    // dismisses the wait dialog itself.
                    if (bSuccess) {
                        UpdateDeviceList();
                    } else {
                        Log.e(TAG_LOG, "Error getting service plan after change plan");
                        AppSingleton.getInstance().stopWaitDialog();
                        UpdateDeviceList();
                    }
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onPaused = true;

        // Cancelling billing also dismisses the wait dialog, which would otherwise stay up with no
        // callback to close it.
        if (billingTask != null) {
            billingTask.cancel(true);
            Log.d(TAG_LOG, "Stopped Billing Process in onPause");
            AppSingleton.getInstance().stopWaitDialog();
            billingTask = null;
        }

        if (recycleAllUnlockedFilesTask != null) {
            recycleAllUnlockedFilesTask.cancel(true);
            recycleAllUnlockedFilesTask = null;
        }

        if (locateDeviceTask != null) {
            locateDeviceTask.cancel(true);
            locateDeviceTask = null;
        }

        if (getServicePlanLevelTask != null) {
            getServicePlanLevelTask.cancel(true);
            getServicePlanLevelTask = null;
        }

        if (updateAutoRenewFlagTask != null){
            updateAutoRenewFlagTask.cancel(true);
            updateAutoRenewFlagTask = null;
        }

        if (getServiceOffersTask != null){
            getServiceOffersTask.cancel(true);
            getServiceOffersTask = null;
        }

        if (openCameraScreenTask != null){
            openCameraScreenTask.cancel(true);
            openCameraScreenTask = null;
        }

        // Cancelling this task also dismisses the wait dialog.
        if (getDeviceSupport != null) {
            getDeviceSupport.cancel(true);
            getDeviceSupport = null;
            AppSingleton.getInstance().stopWaitDialog();
        }

        if (getArloSmartTask != null) {
            getArloSmartTask.cancel(true);
            getArloSmartTask = null;
        }

        // Runs on every pause, whether or not any task was pending.
        AppSingleton.getInstance().setDevicesChanged(true);
    }

    /**
     * A second call while a fetch is pending does nothing, so onBack and the refresh event fire
     * once per fetch. The callback clears the handle, logs a failure, leaves the screen regardless
     * of the result, then raises REFRESH_SELECTION.
     */
    private void UpdateDeviceList(){
        if (openCameraScreenTask == null) {

            openCameraScreenTask = HttpApi.getInstance().getDevices(getActivity(), true, (bSuccess, statusCode, message) -> {
                openCameraScreenTask = null;
                if (!bSuccess) {
                    Log.e(TAG_LOG, "Error Getting New Device List after Service Change");
                }
                onBack();
                VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.REFRESH_SELECTION);
            });

        }
    }

    private void LoadWebControl(){

        webView.setWebViewClient(new WebViewClient()
        {

                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                         // Returning true stops the WebView from loading the URL
                                         // itself; any other URL loads in place.
                                         boolean bBreakExecution = false;

                                         // Hands the URL to an external activity through
                                         // ACTION_VIEW instead of opening it in the WebView.
                                         if (url.endsWith("LaunchInExternalBrowser")) {
                                             Log.d(TAG, "Override Launching external browser for:" + url);
                                             Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                             startActivityForResult(intent, _iResult);
                                             bBreakExecution = true;
                                         }

                                         return bBreakExecution;
                                     }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl)
            {
                // The wait dialog is dismissed before the check below, so it closes even if the
                // fragment has detached.
                AppSingleton.getInstance().stopWaitDialog();

                ConnectionStatus status = AppSingleton.getInstance()
                        .getConnectionStatus();
                // getString needs an attached fragment, so no error is reported after the fragment
                // detaches. The message depends on connectivity: no connection versus a server
                // problem.
                if(getActivity() != null)
                {

                    if(status.isNoConnectivity())
                    {
                        VuezoneModel.reportUIError(null,
                                getString(R.string.error_no_internet_connection));
                    }
                    else
                    {
                        VuezoneModel.reportUIError(null,
                                getString(R.string.login_server_problem_no_data));
                    }
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished = false;
            }

            @Override
                     public void onPageFinished(WebView view, String url) {
                try
                {
                    // Clearing history here makes the subscription settings page the root, so back
                    // from it leaves the screen rather than returning to earlier pages.
                    if ( url.contains("/settings/subscription")){

                        webView.clearHistory();
                    }

                    AppSingleton.getInstance().stopWaitDialog();
                    webView.setVisibility(View.VISIBLE);

                    // Catches such URLs reached by a page load, since WebView does not call
                    // shouldOverrideUrlLoading for loadUrl.
                    if (url.endsWith("LaunchInExternalBrowser")) {
                        Log.d(TAG, "onPageFinished Launching external browser for:" + url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivityForResult(intent, _iResult);
                    }
                    else if (url.endsWith("closeClient")) {
                        Log.d(SettingsBaseFragment.TAG_LOG, "exiting closeClient clicked");
                        if (!bIsFinishing) {
                            isWebViewBackEnabled = false;
                            // Posted to the main looper so onBack runs after this WebView callback
                            // returns.
                            new Handler(Looper.getMainLooper()).post(SettingsSubscriptionFragment.this::onBack);
                        }
                    }
                }
                catch(Throwable t)
                {
                    // Any throwable is swallowed here; it is logged only when it carries a
                    // message.
                    if(t.getMessage() !=null)
                    {
                        Log.d("Error Loading Web Page", t.getMessage());
                    }
                }
            }
        });
        SharedPreferences settings = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        // Console forwarding is installed only when the consoleDebug preference is true; it
        // defaults to false.
        if(settings.getBoolean(Constants.PREFERENCES_NAMES.consoleDebug.name(), false))
        {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d("AccountClient", "Console: " + consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    // Returning true marks each console message as handled.
                    return true;
                }
            });
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Hardware layer on KITKAT (API 19) and above, software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // History, form data and the cache, including disk files because the argument is true, are
        // cleared so each opening starts with no earlier pages.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        String subscriptionEntryPoint = getString(R.string.account_client_subscription_entrypoint);
        String intialPath;
        // Every branch replaces "hmsweb" with "account" in the base URL, then appends a hash route
        // with the token, payment id, country code and flow. For example, changePlanOptions gives
        // base + "/v3/#/subscription/cvrplans?token=…&flow=plan".
        if ( mSubscriptionFlowType == SUBSCRIPTION_FLOW_TYPE.changePlan) {
            intialPath = AppSingleton.getInstance().getVuezoneUrl().replace("hmsweb", "account")
                    + "/v3/#/subscription/mobileplans?token=" + VuezoneModel.getToken() + "&paymentId=" + VuezoneModel.getPaymentID()
                    + "&countryCode=" + VuezoneModel.getCountryCode() + "&flow=" + "plan";
        }
        else if ( mSubscriptionFlowType == SUBSCRIPTION_FLOW_TYPE.changePlanOptions) {
            intialPath = AppSingleton.getInstance().getVuezoneUrl().replace("hmsweb", "account")
                    + "/v3/#/subscription/cvrplans?token=" + VuezoneModel.getToken() + "&paymentId=" + VuezoneModel.getPaymentID()
                    + "&countryCode=" + VuezoneModel.getCountryCode() + "&flow=" + "plan";
        }
        else if ( mSubscriptionFlowType ==  SUBSCRIPTION_FLOW_TYPE.subscriptionPrequote) {
            // The flow type can only be subscriptionPrequote when it was read from the arguments,
            // so getArguments is non-null here. A missing plan id or coupon becomes an empty
            // parameter.
            intialPath = AppSingleton.getInstance().getVuezoneUrl().replace("hmsweb", "account")
                    + "/v3/#/plantype?token=" + VuezoneModel.getToken() + "&paymentId=" + VuezoneModel.getPaymentID()
                    + "&countryCode=" + VuezoneModel.getCountryCode() + "&flow=" + "planUpgrade"
                    + "&planId=" + getArguments().getString("com.torvilor.android.PLAN_ID", "")
                    + "&couponCode=" + getArguments().getString("com.torvilor.android.COUPON_CODE", "");
        }
        else if ( mSubscriptionFlowType == SUBSCRIPTION_FLOW_TYPE.changeMobilePlan) {
            // Builds the same mobileplans URL as changePlan.
            intialPath = AppSingleton.getInstance().getVuezoneUrl().replace("hmsweb", "account")
                    + "/v3/#/subscription/mobileplans?token=" + VuezoneModel.getToken() + "&paymentId=" + VuezoneModel.getPaymentID()
                    + "&countryCode=" + VuezoneModel.getCountryCode() + "&flow=" + "plan";
        }
        else{
            // Used for defaultFlow, and also when the flow type is null.
            intialPath = AppSingleton.getInstance().getVuezoneUrl().replace("hmsweb", "account")
                    + "/v3/#/settings/subscription?token=" + VuezoneModel.getToken() + "&paymentId=" + VuezoneModel.getPaymentID()
                    + "&countryCode=" + VuezoneModel.getCountryCode() + "&flow=" + "setting";
        }
        // Replaces the literal "token=" plus the current token with "token=***" before logging.
        if (FeatureAvailability.isPaymentLoggingEnabled()) {
            // the session token is masked before logging
            Log.d("URL for Payment:", intialPath.replace("token=" + VuezoneModel.getToken(), "token=***"));
        }

        if (intialPath != null) {
            String langparameter = "Accept-Language";
            String language = LocaleChangeReceiver.getLanguage();
            String authorization = "Authorization";
            String tokenValue = VuezoneModel.getToken();

            // Accept-Language carries the current locale's language; Authorization carries the raw
            // token value with no prefix.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put(langparameter, language);
            extraHeaders.put(authorization, tokenValue);
            webView.loadUrl(intialPath, extraHeaders);

            if ( "prod".equalsIgnoreCase("dev")){
                Log.d("AccountClient", "URL: " + intialPath);
            }
        }

    }

    /**
     * Passed through the arguments as a Serializable under the SUBSCRIPTION_FLOW_TYPE key. It
     * picks the start route in LoadWebControl.
     */
    public enum SUBSCRIPTION_FLOW_TYPE {
        defaultFlow,
        changePlan,
        changePlanOptions,
        changeMobilePlan,
        subscriptionPrequote,
    }
}
