/*
 * A setup-flow activity that shows subscription plans in a WebView and leaves setup when the page
 * signals it is done or the user backs out. onCreate reads the flow type from the intent. The
 * serviceSetup flow skips the page and goes straight to the exit check, while every other flow
 * loads the URL built by setupWebView. WebViewAccountClient watches loaded URLs: a
 * "LaunchInExternalBrowser" suffix opens a browser, and "returnToApp" or "closeClient" runs
 * checkE911SetupNeededAndExitSubscription. That method uses shouldDisplayE911Setup and a
 * service-plan request to choose between SetupE911LocationActivity and exitSetup.
 */
package com.torvilor.android.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.VuezoneModel;

import java.util.HashMap;
import java.util.Map;

public class Setup4Service extends SetupBase {
	private final static String LOG_TAG = Setup4Service.class.getCanonicalName();

	/**
	 * Set in onPause and cleared in onCreate and onResume. No code in this class reads it.
	 */
	boolean m_bOnPauseCalled = false;
	/**
	 * When true, the next onResume reloads the plans page and then resets the flag.
	 */
	private boolean wasSwitchedToSync = false;
	/**
	 * Together with trialPlanId, this adds a planId parameter only in the newMobileFlow and
	 * default URL, and only when trialPlanId is non-null.
	 */
	private boolean isTryTrial = false;
  private String trialPlanId;


	@Override
	protected void onPause() {
		m_bOnPauseCalled = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The serviceSetup flow returns here, so the FinishMe extra and any reload are ignored for
		// it.
		if (mPaymentFlowType==PAYMENT_FLOW_TYPE.serviceSetup) {

			return;
		}

		// finish does not return, so the lines below still run for this pass.
		if (this.getIntent().getBooleanExtra("FinishMe", false)) {
			finish();
		}

		m_bOnPauseCalled = false;
		if (wasSwitchedToSync) {
			setupWebView();
			wasSwitchedToSync = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only FINISH_ME is handled. It is passed back to this activity's own caller, so a chain
		// of setup screens closes one by one.
		if (resultCode == FINISH_ME) {
			setResult(FINISH_ME);
			finish();
		}
	}

	/**
	 * The request code used when opening the external browser.
	 */
	int _iResult = 0;

	WebView webViewOffers = null;

	public enum PAYMENT_FLOW_TYPE {
		defaultFlow,
		addMobileFlow,
		addNonAMFlow,
		newMobileFlow,
		serviceSetup
	}

	private PAYMENT_FLOW_TYPE mPaymentFlowType = PAYMENT_FLOW_TYPE.defaultFlow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			String title = getString(R.string.system_setup_quotation_title_prelim_your_subscription);
			setTitle(title);
			ActionBar actionBar = getSupportActionBar();
			setActionBarTitleCentered(actionBar, title);
			AppSingleton.getInstance().sendViewGA("NewSystemSetup_GetOffers");
			this.m_bOnPauseCalled = false;

			// check if payment flow type received in intent
			Intent intent = getIntent();
			// Without this extra the flow stays defaultFlow.
			if (intent.hasExtra("com.torvilor.android.PAYMENT_FLOW_TYPE")) {
				mPaymentFlowType = (PAYMENT_FLOW_TYPE) getIntent().getSerializableExtra(
					"com.torvilor.android.PAYMENT_FLOW_TYPE");
			}

			setContentView(R.layout.setup_4_service);
			webViewOffers = (WebView) findViewById(R.id.webViewOffers);
			// The client must be set before any load so that URL overrides and finish handling
			// apply to the first page.
			webViewOffers.setWebViewClient(new WebViewAccountClient());

			if (actionBar != null) {
				actionBar.hide();
			}

			this.webViewOffers.getSettings().setJavaScriptEnabled(true);
			this.webViewOffers.getSettings().setDomStorageEnabled(true);

			// The page drives navigation, so the native continue button is hidden.
			findViewById(R.id.setup_4_btn_continue).setVisibility(View.GONE);


      if (mPaymentFlowType == PAYMENT_FLOW_TYPE.serviceSetup) {
        checkE911SetupNeededAndExitSubscription();
      } else {
        setupWebView();
      }
		} catch (Exception e) {
			// Any failure during creation shows its message and closes the screen.
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void setupWebView() {
		if (webViewOffers != null) {
			// Clearing history, form data and cache means back navigation and cached pages from an
			// earlier load are not reused.
			webViewOffers.clearHistory();
			webViewOffers.clearFormData();
			webViewOffers.clearCache(true);
			getString(R.string.account_client_subscription_entrypoint);
			String subscriptionUrl = AppSingleton.getInstance().getVuezoneUrl();
			// Every occurrence of "hmsweb" in the base URL becomes "account".
			subscriptionUrl = subscriptionUrl.replace("hmsweb", "account");

			String url = null;
			// addMobileFlow opens subscription/mobileplans and addNonAMFlow opens
			// subscription/plans, both with flow=addingDevice. Every other flow, including
			// newMobileFlow, defaultFlow and serviceSetup, opens plans/mobile with flow=setup.
			switch (mPaymentFlowType) {
				case addMobileFlow:
					url = subscriptionUrl + "/v3/#/subscription/mobileplans?token=" + VuezoneModel.getToken() + "&paymentId=" + VuezoneModel.getPaymentID() + "&countryCode=" + VuezoneModel.getUserCountry()
						+ "&flow=addingDevice";
					break;

				case addNonAMFlow:
					url = subscriptionUrl + "/v3/#/subscription/plans?token=" + VuezoneModel.getToken() + "&paymentId=" + VuezoneModel.getPaymentID() + "&countryCode=" + VuezoneModel.getUserCountry()
						+ "&flow=addingDevice";
					break;

				case newMobileFlow:
				default:
					url = subscriptionUrl + "/v3/#/plans/mobile?token=" + VuezoneModel.getToken() + "&paymentId=" + VuezoneModel.getPaymentID() + "&countryCode=" + VuezoneModel.getUserCountry()
            + "&flow=setup"
            + (isTryTrial && trialPlanId != null ? "&planId="+trialPlanId : "");
					break;
			}

			if (FeatureAvailability.isPaymentLoggingEnabled()) {
				// the session token is masked before logging
				Log.d("AccountClient", "URL: " + url.replaceAll("token=[^&]*", "token=***"));
			}

			if (url != null) {
				Map<String, String> requestHeader = new HashMap<>();
				requestHeader.put("Accept-Language", LocaleChangeReceiver.getLanguage());
				// The token is sent both in the query string and as the Authorization header.
				requestHeader.put("Authorization", VuezoneModel.getToken());
				webViewOffers.loadUrl(url, requestHeader);
			}

			// load console if user prefers to see debug console
			SharedPreferences preferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
			// An opt-in flag in the "Phoenix" preferences, false by default. When it is set, page
			// console messages are written to the app log.
			boolean consoleDebug = preferences
				.getBoolean(Constants.PREFERENCES_NAMES.consoleDebug.name(), false);
			if (consoleDebug) {
				webViewOffers.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onConsoleMessage(ConsoleMessage cm) {
						com.torvilor.android.logger.Log.d("AccountClient", "Console: " + cm.message() + " -- From line "
							+ cm.lineNumber() + " of "
							+ cm.sourceId());
						return true;
					}
				});
			}
		}
	}

	@Override
	public void onContinue(View v) {
	}

	private class WebViewAccountClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;

			// Matching is on the suffix only. Returning true stops the WebView from loading that
			// URL itself.
			if (url.endsWith("LaunchInExternalBrowser")) {
				com.torvilor.android.logger.Log.d(LOG_TAG, "Override Launching external browser for:" + url);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivityForResult(browserIntent, _iResult);
				result = true;
			}
			return result;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The wait dialog is dismissed first. The message then depends on whether the device
			// has any connectivity.
			AppSingleton.getInstance().stopWaitDialog();
			if (AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()) {
				VuezoneModel.reportUIError(null,
					getString(R.string.error_no_internet_connection));

			} else
				VuezoneModel.reportUIError(null, getString(R.string.login_server_problem_no_data));
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				// Runs on every finished load, including error pages, so the spinner is always
				// removed once a load ends.
				webViewOffers.setVisibility(View.VISIBLE);
				final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (url.endsWith("LaunchInExternalBrowser")) {
					com.torvilor.android.logger.Log.d(LOG_TAG, "Page Finish Launching External browser for:" + url);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivityForResult(browserIntent, _iResult);
				} else if (url.endsWith("returnToApp") || url.endsWith("closeClient")) {
					checkE911SetupNeededAndExitSubscription();
				}
			} catch (Throwable e) {
				if (e.getMessage() != null)
					Log.d("Error Loading Web Page", e.getMessage());
			}
		}

	}

	@Override
	public SetupScreen getSetupScreen() {
		// Describes this screen with the continue button id, the title and the layout. The other
		// slots are null.
		return (new SetupScreen(null,
				R.id.setup_4_btn_continue,
				null,
				R.string.service_selection_label_title,
				R.layout.setup_4_service,
				null,
				null

		));
	}

	@Override
	public void onBack(View view) {
		onBackPressed();

	}

	@Override
	public void onBackPressed() {
		// Back first walks the page's own history and only leaves the step once the WebView has no
		// history left, the same way the page's exit signals do.
		if (webViewOffers != null && webViewOffers.canGoBack()) {
			webViewOffers.goBack();
		} else {
			checkE911SetupNeededAndExitSubscription();
		}
	}

	private void checkE911SetupNeededAndExitSubscription() {

		if (!shouldDisplayE911Setup()) {
			exitSetup(this, true);
			return;
		}

		AppSingleton.getInstance().startWaitDialog(this);

		// The plan is fetched fresh. The E911 screen opens only if the request succeeds and the
		// plan reports isE911, and every other outcome exits setup. This activity is not finished
		// when the E911 screen starts.
		HttpApi.getInstance().getCurrentServicePlanLevel((success, errorCode, errReason) -> {
			AppSingleton.getInstance().stopWaitDialog();
			if (success && VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isE911()) {
				this.startActivity(new Intent(this, SetupE911LocationActivity.class));
			} else {
				exitSetup(this, true);
			}
		});
	}

	private boolean shouldDisplayE911Setup() {
    // defaultFlow always qualifies. addNonAMFlow and serviceSetup qualify only when no emergency
    // locations are stored. addMobileFlow and newMobileFlow never qualify.
    return mPaymentFlowType == PAYMENT_FLOW_TYPE.defaultFlow || ((mPaymentFlowType == PAYMENT_FLOW_TYPE.addNonAMFlow || mPaymentFlowType == PAYMENT_FLOW_TYPE.serviceSetup) && E911LocationStorage.getInstance().getOwnedEmergencyLocations().isEmpty());
  }

}
