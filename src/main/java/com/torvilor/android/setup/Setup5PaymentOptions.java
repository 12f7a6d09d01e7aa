/*
 * Collects billing address and credit card details for a subscription, validates them, and drives
 * a chain of asynchronous HTTP calls that save billing data, post the card, fetch a price
 * quotation and create or cancel plans. onCreate shows a wait dialog and defers form setup by 250
 * ms. Intent extras choose between first-time setup, editing stored billing data, skipping
 * straight to the quotation, and multi-plan change or cancel flows. Continue runs
 * checkAllInputData; modifyBillingInformation then hands its result to DoCreditCardPost, which may
 * post the card and call CreateQuotationForPlanType. The createPlan callback shows the quotation
 * HTML in a dialog whose purchase button sends the plan request, handled by finishHere or
 * gotoSynchDevices. The four task fields hold pending requests so onPause can cancel them, and the
 * inner callback classes share the activity's context, flags and dialog fields.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.torvilor.android.R;
import com.torvilor.android.asyncbitmaps.Utils;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.logger.Log;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.ServicePlanModel;
import com.torvilor.android.utils.UserBillingInfoModel;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setup5PaymentOptions extends SetupBase
{
	private static final String TAG_LOG = Setup5PaymentOptions.class.getName();

	//Information needed for registration
	private EditTextVerified	company_name;
	private EditTextVerified	vat_number;

	private EditTextVerified	first_name;
	private EditTextVerified	last_name;
	private EditTextVerified	street_address_1;
	private EditTextVerified	street_address_2;
	private EditTextVerified	AppartmentOrSuiteNumber;
	private EditTextVerified	City;
	private EditTextVerified	state;
	private Spinner				stateSpinner;
	private EditTextVerified	zip;
	private EditTextVerified	phone_number;
	private Spinner				country;
	private CheckBox			automatic_renew;
	private ImageView			setup_5_credit_card_images;
	private EditTextVerified	cardnumber;
	private EditTextVerified	security_code;
	private Spinner				spinnerYear;
	private Spinner				spinnerMonth;
	Button						bContinue;
	AppSingleton				singleton;
	Intent						myIntent;
	/**
	 * Set to this activity in onDelayedCreateForWaitDialog and reassigned by the constructor of
	 * each callback class except DoCreditCardPost; it is the context handed to HttpApi calls and
	 * to new callbacks.
	 */
	private Context				context;
	/**
	 * Set from the ModifyData extra: the form is prefilled from the stored billing model, the
	 * continue button reads Save, and card fields start masked.
	 */
	boolean						_bModifyData							= false;
	/**
	 * True when card number and security code must be validated and posted; in edit mode
	 * checkAllInputData recomputes it by comparing the card fields with their original masked
	 * values.
	 */
	boolean						_bModifyCCInfo							= false;
	/**
	 * When true, setup requests the quotation at once and leaves the wait dialog for the quotation
	 * callback to close; it is forced false when no stored billing model exists.
	 */
	boolean						_bSkipToGetQuotation					= false;
	boolean						_bModifyQuotation						= false;
	UserBillingInfoModel		ubm										= null;
	boolean						_bModifyPlan							= false;
	/**
	 * Latches to true on the first edit of a masked card field in edit mode; until then the card
	 * and security code watchers skip validity colouring.
	 */
	boolean						bCCTextChanged							= false;

	String						VATRegExpr								= "";
	boolean						_bMultiPlanSelectModify					= false;
	boolean						_bMultiPlanCancel						= false;
	String						_ChosenPlansJSON						= "";

	/**
	 * Masked card text and placeholder security code shown in edit mode, compared on continue to
	 * tell whether the user changed the card.
	 */
	String						_sOrigCCString							= "";
	String						_sOrigCVVString							= "";
	/**
	 * Adapter positions of the stored expiry, not month or year values; -1 when the stored value
	 * is not in the spinner.
	 */
	int							_iOrigMonth								= 0;
	int							_iOrigYear								= 0;
	/**
	 * True when the state is typed into the text field, false when it is picked from stateSpinner;
	 * SetStateFromCountry sets it, and validation and the JSON builders read it.
	 */
	boolean						bStateIsFreeForm						= true;
	/**
	 * Set by onPause and cleared by onResume; the card post callback checks it to close the screen
	 * when the user left while the request was running.
	 */
	boolean						m_bOnPauseCalled						= false;

	/**
	 * Quotation dialog built by createPlan; the purchase callbacks dismiss it once the plan
	 * request ends.
	 */
	Dialog						quotationDialog							= null;
	TextWatcher					twCC, twSC;
	/**
	 * Positions set from the stored expiry in edit mode, used by the spinner listeners to ignore
	 * selection events that only report the prefilled value.
	 */
	int							initialYearPosition						= -1;
	int							initialMonthPosition					= -1;

	/**
	 * Pending requests are kept so onPause can cancel them; each callback nulls its own field when
	 * it completes.
	 */
	AsyncTask<VuezoneHttpRequest, Void, IHttpResponse>	getBillingQuotationTask		= null;
	AsyncTask<VuezoneHttpRequest, Void, IHttpResponse>	getBillingInformationTask	= null;
	AsyncTask<VuezoneHttpRequest, Void, IHttpResponse>	createPlanTask				= null;
	AsyncTask<VuezoneHttpRequest, Void, IHttpResponse>	modifyBillingInformationTask= null;

	/**
	 * Starts the wait dialog first, then posts the remaining setup with a 250 ms delay, so the
	 * dialog gets a chance to appear before the long view and lookup setup runs on the main
	 * thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_bOnPauseCalled = false;
		myIntent = getIntent();
		singleton = AppSingleton.getInstance();
		singleton.startWaitDialog(this);
		phone_number = (EditTextVerified) findViewById(R.id.setup_5_phone);
		// The phone field is hidden, and both billing JSON builders always send an empty phone.
		phone_number.setVisibility(View.GONE);

		Integer btnContinue = setupScreen.nextButtonId;
		bContinue = (Button) findViewById(btnContinue);

		// Permits every operation on this thread under StrictMode, so blocking calls made here are
		// not reported as violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedCreateForWaitDialog();
			}
		}, 250);

	}

	/**
	 * Reads the flow flags from the intent, binds and prefills the form, wires validation
	 * listeners and, in skip mode, starts the quotation request. Any throwable logs which lookup
	 * tables are missing and ends the activity. The finally block stops the wait dialog unless
	 * skip mode is set, in which case the quotation callback stops it.
	 */
	private void onDelayedCreateForWaitDialog()
	{
		try
		{
			_bMultiPlanSelectModify = myIntent.getBooleanExtra("MultiPlanSelectModify", false);
			_bMultiPlanCancel = myIntent.getBooleanExtra("MultiPlanCancel", false);
			if (_bMultiPlanSelectModify || _bMultiPlanCancel)
			{
				// The chosen plans JSON is read only for the multi-plan flows, which later send it
				// as a request body.
				_ChosenPlansJSON = myIntent.getStringExtra("ChosenPlansJSON");
			}
			_bModifyData = myIntent.getBooleanExtra("ModifyData", false);
			_bSkipToGetQuotation = myIntent.getBooleanExtra("SkipToGetQuotation", false);
			_bModifyQuotation = myIntent.getBooleanExtra("ModifyQuotation", false);
			_bModifyPlan = myIntent.getBooleanExtra("ModifyPlan", false);

			setup_5_credit_card_images = (ImageView) findViewById(R.id.setup_5_credit_card_images);
			cardnumber = (EditTextVerified) findViewById(R.id.setup_5_card_number);
			security_code = (EditTextVerified) findViewById(R.id.setup_5_security_code);
			security_code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			security_code.setLines(2);

			first_name = (EditTextVerified) findViewById(R.id.setup_5_first_name);
			last_name = (EditTextVerified) findViewById(R.id.setup_5_last_name);
			company_name = (EditTextVerified) findViewById(R.id.setup_5_company_name);
			street_address_1 = (EditTextVerified) findViewById(R.id.setup_5_street_address_1);
			street_address_2 = (EditTextVerified) findViewById(R.id.setup_5_street_address_2);
			AppartmentOrSuiteNumber = (EditTextVerified) findViewById(R.id.setup_5_apt);
			City = (EditTextVerified) findViewById(R.id.setup_5_town);
			state = (EditTextVerified) findViewById(R.id.setup_5_state);
			stateSpinner = (Spinner) findViewById(R.id.setup_5_state_spinner);
			zip = (EditTextVerified) findViewById(R.id.setup_5_zip);
			vat_number = (EditTextVerified) findViewById(R.id.setup_5_vat);

			country = (Spinner) findViewById(R.id.setup_5_country);
			country.setAdapter(new SpinnerAdapter(this, R.layout.custom_spinner_item, VuezoneModel.jsonCountries));
			// A country already stored for the user is selected and the spinner locked. Otherwise
			// the device locale's country name is looked up in the country list. When neither is
			// found, the spinner keeps its first entry and stays enabled.
			String sPreselectedCountry = VuezoneModel.getUserCountry();
			if (sPreselectedCountry == null)
			{
				String sCountry = Locale.getDefault().getDisplayCountry();
				int iCPos = findJSONSpinnerItem(VuezoneModel.jsonCountriesCachedFile, sCountry);
				if (iCPos >= 0)
				{
					country.setSelection(iCPos);
				}
			} else
			{
				int iCPos = findJSONSpinnerItem(VuezoneModel.jsonCountriesCachedFile, sPreselectedCountry);
				if (iCPos >= 0)
				{
					country.setSelection(iCPos);
					country.setEnabled(false);
				}
			}

			// Each country change reconfigures VAT visibility, state input, zip pattern and card
			// pattern, because all of them depend on the selected country.
			country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					if (IsVATCountry())
					{
						vat_number.setVisibility(View.VISIBLE);
						// Shortens the company name hint once a VAT number is typed and colours
						// the VAT field: empty text counts as valid, otherwise the text must match
						// the pattern IsVATCountry just stored in vat_number.
						TextWatcher vat_watch = new TextWatcher()
						{
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after)
							{
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count)
							{
							}

							@Override
							public void afterTextChanged(Editable s)
							{
								if (s != null && s.length() > 0)
									company_name.setSmallHint(getString(R.string.payment_method_label_billing_company_name_short));
								else
									company_name.setSmallHint(getString(R.string.payment_method_label_billing_company_name));

								if (s.length() == 0)
								{
									vat_number.setWidgetColors(true); // allow empty
								}
								else
								{
									if (vat_number.getRegExp() != null)
									{
										boolean bIsValid = AppSingleton.getInstance().isValidString(s.toString(), vat_number.getRegExp());
										vat_number.setWidgetColors(bIsValid);
									}
								}
							}
						};
						vat_number.addTextChangedListener(vat_watch);
					}
					else
					{
						vat_number.setVisibility(View.GONE);
						company_name.setSmallHint(getString(R.string.payment_method_label_billing_company_name));
					}
					try
					{

						SetStateFromCountry();

						SetZipRegExprFromCountry();

						// The international card pattern and image are the default; only the code
						// US switches both to the US variants.
						String sCountryCode = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();
						cardnumber.setRegExp(getString(R.string.regexpr_creditcardinternational));
						setup_5_credit_card_images.setImageResource(R.drawable.cardimagesinternational);
						if (sCountryCode.contentEquals("US"))
						{
							cardnumber.setRegExp(getString(R.string.regexpr_creditcardus));
							setup_5_credit_card_images.setImageResource(R.drawable.cardimagesus);
						}
					}
					catch (Throwable e)
					{
						// When the country table is null the failure is logged and the lookup
						// tables are rebuilt; other failures in this block are ignored.
						if (VuezoneModel.jsonCountries == null)
						{
							Log.e(TAG_LOG, "Countries lookup table failed to load");
							VuezoneModel.CreateLookups();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					vat_number.setVisibility(View.GONE);
					company_name.setSmallHint(getString(R.string.payment_method_label_billing_company_name));
				}
			});

			automatic_renew = (CheckBox) findViewById(R.id.setup_5_automatic_renew);
			// Auto-renew defaults to on; edit mode overwrites it with the stored value further
			// down.
			automatic_renew.setChecked(true);

			// Names start from the user profile and are replaced by the billing model's names in
			// edit mode.
			first_name.setText(VuezoneModel.getUserFirstName());
			last_name.setText(VuezoneModel.getUserLastName());

			context = this;

			spinnerMonth = (Spinner) findViewById(R.id.spinner_month);
			spinnerYear = (Spinner) findViewById(R.id.spinner_year);
			// Without a stored billing model, skip mode is turned off, so the form is shown and
			// filled instead.
			ubm = VuezoneModel.getUserInfoBillingModel();
			if (ubm == null)
			{
				_bSkipToGetQuotation = false;
			}
			ArrayAdapter yearAdapter = (ArrayAdapter) spinnerYear.getAdapter();
			if (_bModifyData == true)
			{
				Integer btnContinue = setupScreen.nextButtonId;
				if (btnContinue != null)
				{
					Button viewContinue = (Button) findViewById(btnContinue);
					viewContinue.setText(getResources().getString(R.string.activity_save));
				}
				if (ubm != null)
				{
					// An empty stored card number means no card on file: the user must enter one,
					// so card data counts as modified and skip mode is cancelled.
					if (ubm.creditCard_Number == null || ubm.creditCard_Number.length() == 0)
					{

						_bSkipToGetQuotation = false;
						_bModifyCCInfo = true;
						_bModifyData = true;
					}
					else
					{

						// The stored card value is shown behind a masked prefix, and this exact
						// text is kept so a later edit can be detected.
						cardnumber.setText("xxxx-xxxx-xxxx-" + ubm.creditCard_Number);
						_sOrigCCString = new String(cardnumber.getText().toString());

						int iPosCC = yearAdapter.getPosition(String.valueOf(ubm.creditCard_Year));

						_iOrigYear = iPosCC;
						if (iPosCC >= 0)
						{
							initialYearPosition = iPosCC;
							spinnerYear.setSelection(iPosCC);
						}

						ArrayAdapter monthAdapter = (ArrayAdapter) spinnerMonth.getAdapter();
						// Months are matched as two-digit text, so a stored month of 3 looks up
						// "03" in the adapter.
						String sMonth = String.format("%02d", ubm.creditCard_Month);
						iPosCC = monthAdapter.getPosition(sMonth);

						_iOrigMonth = iPosCC;
						if (iPosCC >= 0)
						{
							initialMonthPosition = iPosCC;
							spinnerMonth.setSelection(iPosCC);
						}

						// A placeholder of three stars stands in for the security code, which
						// UpdateModifyCardNumberFields recognises by its star characters.
						if (security_code.getText().toString().length() == 0)
						{
							security_code.setText("***");
						}
						_sOrigCVVString = security_code.getText().toString();

						// The masked values are marked valid here; real validation starts only
						// after the first edit.
						cardnumber.setWidgetColors(true); // allow modification
						twCC = new TextWatcher()
						{
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after)
							{
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count)
							{
							}

							@Override
							public void afterTextChanged(Editable s)
							{
								// In edit mode the first keystroke clears both masked fields via
								// UpdateModifyCardNumberFields. This watcher is detached during
								// that call, because setting the field text would otherwise
								// re-enter it. Clearing the other field still fires that field's
								// watcher, but the bCCTextChanged latch makes the second call
								// return at once.
								if (_bModifyData)
								{
									cardnumber.removeTextChangedListener(twCC);

									UpdateModifyCardNumberFields();

									cardnumber.addTextChangedListener(twCC);
								}

								// Validity colours apply to new entries, or in edit mode only once
								// the masked values have been replaced.
								if (cardnumber.regExp != null)
								{
									if (bCCTextChanged || !_bModifyData)
									{
										boolean bIsValid = AppSingleton.getInstance().isValidString(s.toString(), cardnumber.regExp);
										cardnumber.setWidgetColors(bIsValid);
									}
								}

							}
						};

						cardnumber.addTextChangedListener(twCC);

						security_code.setWidgetColors(true); // allow modification
						twSC = new TextWatcher()
						{
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after)
							{
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count)
							{
							}

							@Override
							public void afterTextChanged(Editable s)
							{
								// Mirrors the card number watcher: the first edit of the
								// placeholder clears both card fields while this watcher is
								// detached.
								if (_bModifyData)
								{
									security_code.removeTextChangedListener(twSC);

									UpdateModifyCardNumberFields();
									security_code.addTextChangedListener(twSC);
								}

								if (security_code.regExp != null)
								{
									if (bCCTextChanged || !_bModifyData)
									{
										boolean bIsValid = AppSingleton.getInstance().isValidString(s.toString(), security_code.regExp);
										security_code.setWidgetColors(bIsValid);
									}
								}

							}
						};
						security_code.addTextChangedListener(twSC);
						spinnerMonth.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
							{
								// A changed expiry also counts as a card edit. Comparing with the
								// prefilled position keeps the selection event for the prefilled
								// month from clearing the fields.
								if (_bModifyData && initialMonthPosition != position)
									UpdateModifyCardNumberFields();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
						spinnerYear.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
							{
								if (_bModifyData && initialYearPosition != position)
									UpdateModifyCardNumberFields();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					}

					first_name.setText(ubm.firstName);
					last_name.setText(ubm.lastName);
					company_name.setText(ubm.companyName);
					street_address_1.setText(ubm.address1);
					street_address_2.setText(ubm.address2);
					if (ubm.suite != null)
					{
						AppartmentOrSuiteNumber.setText(ubm.suite);
					}

					City.setText(ubm.city);
					// bStateIsFreeForm holds whatever the latest SetStateFromCountry call left, or
					// its default of true if none has run.
					if (bStateIsFreeForm)
					{
						state.setText(ubm.state);

						String sCountry = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();
						SetStateHintFromCountry(sCountry);
					}
					else
					{
						// Only the US and GB lists are searched here; for other countries with a
						// list, getStatesForCountry preselects the stored state itself.
						int iPos = -1;
						String sCountryCode = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();
						if (sCountryCode.contentEquals("US"))
							iPos = findJSONSpinnerItem(VuezoneModel.jsonStatesUSCachedFile, ubm.state);
						else if (sCountryCode.contentEquals("GB"))
							iPos = findJSONSpinnerItem(VuezoneModel.jsonStatesUKCachedFile, ubm.state);
						if (iPos >= 0)
						{
							stateSpinner.setSelection(iPos);
						}
					}
					zip.setText(ubm.postalCode);
					vat_number.setText(ubm.vatNumber);

					country = (Spinner) findViewById(R.id.setup_5_country);
					ArrayAdapter adapter = (ArrayAdapter) country.getAdapter();
					// The stored country code overrides the earlier preselection from profile or
					// locale.
					int iPos = findJSONSpinnerItem(VuezoneModel.jsonCountriesCachedFile, ubm.countryCode);
					if (iPos >= 0)
					{
						country.setSelection(iPos);
					}

					automatic_renew.setChecked(ubm.bisAutorenew);
				}
				else
				{
					// Edit mode without stored billing data behaves like a new entry, so card data
					// is required.
					_bModifyCCInfo = true;
				}
			}
			else
			{
				// New entries always send card data.
				_bModifyCCInfo = true;
			}

			// VAT visibility is recomputed from the current selection; IsVATCountry also loads the
			// VAT pattern as a side effect.
			vat_number.setVisibility(View.GONE);
			company_name.setSmallHint(getString(R.string.payment_method_label_billing_company_name));
			if (IsVATCountry())
			{
				vat_number.setVisibility(View.VISIBLE);
			}

			String sTitle = getString(R.string.payment_method_label_title);
			setTitle(sTitle);
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
				setActionBarTitleCentered(actionBar, sTitle);

			if (_bSkipToGetQuotation)
			{
				CreateQuotationForPlanType();
			}

		} catch (Throwable th)
		{
			// Builds an error text naming each lookup table that is null, reports it when isDebug
			// is set, and rebuilds the tables before the screen closes.
			boolean bLookupError = false;
			String sError = getString(R.string.error_http_502);
			if (VuezoneModel.jsonCountries == null)
			{
				sError += " jsonCountries";
				bLookupError = true;
			}
			if (VuezoneModel.jsonStatesUS == null)
			{
				sError += " jsonStatesUS";
				bLookupError = true;
			}
			if (VuezoneModel.jsonStatesUK == null)
			{
				sError += " jsonStatesUK";
				bLookupError = true;
			}
			if (bLookupError)
			{
				Log.e(TAG_LOG, sError);
				if (VuezoneModel.isDebug()) VuezoneModel.reportUIError("", sError);
				VuezoneModel.CreateLookups();
			}
			if (th.getLocalizedMessage() != null)
			{
				Log.e(TAG_LOG, th.getLocalizedMessage());
			}
			th.printStackTrace();
			finish();
		}
		finally
		{
			// In skip mode the wait dialog stays up until the quotation page finishes loading or
			// the quotation request fails.
			if (singleton != null && !_bSkipToGetQuotation)
				singleton.stopWaitDialog();
		}
	}

	/**
	 * Runs its body once per screen, on the first change to a card field in edit mode. It marks
	 * both card fields invalid and empties any field that still holds the masked number or starred
	 * code, so the full card must be typed again. For example "xxxx-xxxx-xxxx-1234" upper-cased
	 * contains XXXX and is cleared.
	 */
	public void UpdateModifyCardNumberFields()
	{
		if (!bCCTextChanged)
		{
			bCCTextChanged = true;
			security_code.setWidgetColors(false);
			cardnumber.setWidgetColors(false);

			if (cardnumber.getText().toString().toUpperCase().contains("XXXX"))
			{
				cardnumber.setText("");
			}
			if (security_code.getText().toString().contains("*"))
			{
				security_code.setText("");
			}
		}
	}

	/**
	 * Sets the state field's small hint: plain when a state is required for the stored billing
	 * country, with the optional mark otherwise. A label from the country's lstate field replaces
	 * the generic one when present, and lookup failures keep the generic hint. The required check
	 * reads ubm.countryCode while the label uses sCountry, so ubm must be non-null, which both
	 * callers ensure.
	 */
	public void SetStateHintFromCountry(String sCountry)
	{
		if (statesRequiredForCountry(ubm.countryCode))
		{
			state.setSmallHint(getString(R.string.payment_method_label_billing_state));
		}
		else
		{
			state.setSmallHint(getString(R.string.payment_method_label_billing_state) + " " + getString(R.string.label_optional_mark));
		}
		try
		{
			String sState = findJSONSpinnerItemGetStringField(VuezoneModel.jsonCountriesCachedFile, "lstate", sCountry);
			if (sState != null && sState.length() > 0)
			{
				if (!statesRequiredForCountry(ubm.countryCode))
				{
					sState +=  " "  + getString(R.string.label_optional_mark) ;
				}
				state.setSmallHint(sState);
			}
		}
		catch (Throwable e)
		{
		}

	}
	/**
	 * Chooses how the state is entered for the selected country. US and GB use bundled spinner
	 * lists, other countries use a spinner when hasStatesForCountry names a list file, and the
	 * rest keep the free-text field. It then swaps visibility between spinner and text field and,
	 * in edit mode, restores the stored state into whichever one is shown.
	 */
	public void SetStateFromCountry()
	{
		String sCountry = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();
		bStateIsFreeForm = true;
		if (sCountry.contentEquals("US"))
		{
			stateSpinner.setAdapter(new SpinnerAdapter(this, R.layout.custom_spinner_item, VuezoneModel.jsonStatesUS));
			stateSpinner.setSelection(0);
			bStateIsFreeForm = false;
		}
		else if (sCountry.contentEquals("GB"))
		{
			stateSpinner.setAdapter(new SpinnerAdapter(this, R.layout.custom_spinner_item, VuezoneModel.jsonStatesUK));
			stateSpinner.setSelection(0);
			bStateIsFreeForm = false;
		}
		else
		{
			String sStatesFile = hasStatesForCountry(sCountry);
			if (sStatesFile != null)
			{
				bStateIsFreeForm = false;
				String sState = "";
				if (ubm != null && ubm.state != null)
				{
					sState = ubm.state;
				}
				// Fills the spinner from the named list and preselects sState, which is empty when
				// nothing is stored.
				getStatesForCountry(sStatesFile, this, stateSpinner, sState);
			}
		}
		if (bStateIsFreeForm == false)
		{
			stateSpinner.setVisibility(View.VISIBLE);
			state.setVisibility(View.GONE);
			if (ubm != null && _bModifyData)
			{
				int iPos = -1;
				String sCountryCode = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();
				if (sCountryCode.contentEquals("US"))
					iPos = findJSONSpinnerItem(VuezoneModel.jsonStatesUSCachedFile, ubm.state);
				else if (sCountryCode.contentEquals("GB"))
					iPos = findJSONSpinnerItem(VuezoneModel.jsonStatesUKCachedFile, ubm.state);
				if (iPos >= 0)
				{
					stateSpinner.setSelection(iPos);
				}
			}
		}
		else
		{
			stateSpinner.setVisibility(View.GONE);
			state.setVisibility(View.VISIBLE);
			if (ubm != null )
			{
				if (_bModifyData)
					state.setText(ubm.state);
				SetStateHintFromCountry(sCountry);
			}
		}

	}

	/**
	 * Requests a billing quotation whose result goes to createPlan, which shows the quotation
	 * dialog. Multi-plan changes send the chosen plans through formJSONObjectModifyPlan.
	 * Cancellation sends the chosen plans JSON unchanged with the cancel type, and every other
	 * case builds the body from the selected plan. On a JSON parse error nothing is sent and
	 * getBillingQuotationTask keeps its previous value.
	 */
	public void CreateQuotationForPlanType()
	{
		createPlan createPlan = new createPlan(context);

		if (_bMultiPlanSelectModify)
		{
			try
			{

				if (_ChosenPlansJSON != null && !_ChosenPlansJSON.isEmpty())
					getBillingQuotationTask = HttpApi.getInstance().getBillingQuotation(context, formJSONObjectModifyPlan(new JSONObject(_ChosenPlansJSON), false, true),
							createPlan, "change_arloq");
				else
					getBillingQuotationTask = HttpApi.getInstance().getBillingQuotation(context, formJSONObjectModifyPlan(null, false, true), createPlan,
							"change_arloq");

			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		else if (_bMultiPlanCancel)
		{
			try
			{

				getBillingQuotationTask = HttpApi.getInstance().getBillingQuotation(context, new JSONObject(_ChosenPlansJSON), createPlan, "cancel");

			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			getBillingQuotationTask = HttpApi.getInstance().getBillingQuotation(context, formJSONObjectModifyPlan(null, false, true), createPlan,
					"change_arloq");
		}
	}

	@Override
	public SetupScreen getSetupScreen()
	{
		return SetupScreens.screens[2];
	}

	/**
	 * Leaving the screen cancels every pending request. If any request was pending, the wait
	 * dialog is stopped and the activity finishes; otherwise the screen stays as it was.
	 */
	@Override
	protected void onPause()
	{
		m_bOnPauseCalled = true;
		boolean bFinish = false;
		if (getBillingQuotationTask != null)
		{
			getBillingQuotationTask.cancel(true);
			getBillingQuotationTask = null;
			bFinish = true;
		}
		if (getBillingInformationTask != null)
		{
			getBillingInformationTask.cancel(true);
			getBillingInformationTask = null;
			bFinish = true;
		}
		if (createPlanTask != null)
		{
			createPlanTask.cancel(true);
			createPlanTask = null;
			bFinish = true;
		}
		if (modifyBillingInformationTask != null)
		{
			modifyBillingInformationTask.cancel(true);
			modifyBillingInformationTask = null;
			bFinish = true;
		}
		super.onPause();
		if (bFinish)
		{
			AppSingleton.getInstance().stopWaitDialog();
			finish();
		}
	}

	/**
	 * After a pause the continue button is re-enabled, since onContinue disabled it for a request
	 * that onPause may have cancelled.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (m_bOnPauseCalled)
			bContinue.setEnabled(true);
		m_bOnPauseCalled = false;
	}

	/**
	 * Stops the wait dialog and closes this screen, setting FINISH_ME as the result when bFinish
	 * is true. For plan modification it then opens the camera screen and, once that call
	 * completes, returns to subscription settings with clear-top and the fast-forward extra.
	 * Otherwise a successful finish raises a subscription change event on the data model.
	 */
	public void GoBackToSubscriptionSettings(boolean bFinish)
	{
		EndSpinner();
		if (bFinish)
			setResult(FINISH_ME);
		finish();
		if (_bModifyPlan)
		{
			HttpApi.getInstance().openCameraScreen(this, new IAsyncResponseProcessor()
			{
				@Override
				public void onHttpFinished(boolean success, int id, String errMessage)
				{
					Intent intent = new Intent(Setup5PaymentOptions.this, SettingsFragmentsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
					startActivity(intent);
				}
			});
		}
		else
		{
			if (bFinish)
				VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE);
		}
	}

	/**
	 * Returns to subscription settings on success or reports the billing error; like most
	 * callbacks here, its constructor overwrites the activity's shared context field.
	 */
	public class gotoSettingsSubscriptionFragment implements IAsyncResponseProcessor
	{
		gotoSettingsSubscriptionFragment(Context ct)
		{
			context = ct;
		}

		@Override
		public void onHttpFinished(boolean success, int id, String errMessage)
		{
			if (success)
			{
				GoBackToSubscriptionSettings(true);
			}
			else
			{
				EndSpinner();
				String cErrorTitle = getString(R.string.payment_method_label_error_title);
				VuezoneModel.reportUIError(cErrorTitle, errMessage);
			}
		}
	}

	/**
	 * Validates the form, disables continue and shows the wait dialog, then saves the billing
	 * address first. The card values are copied into DoCreditCardPost now, and its onHttpFinished
	 * decides from the save result whether the card is posted next.
	 */
	@Override
	public void onContinue(View view)
	{
		if (checkAllInputData() == true)
		{
			Integer btnContinue = setupScreen.nextButtonId;
			Button continueButton = (Button) findViewById(btnContinue);
			continueButton.setEnabled(false);
			singleton.startWaitDialog(this);

			DoCreditCardPost cPost = new DoCreditCardPost(Setup5PaymentOptions.this);
			cPost.ccNumber = cardnumber.getText().toString();
			cPost.ccSecurity = security_code.getText().toString();
			cPost.ccExpMonth = spinnerMonth.getSelectedItem().toString();
			cPost.ccExpYear = spinnerYear.getSelectedItem().toString();

			modifyBillingInformationTask = HttpApi.getInstance().modifyBillingInformation(this, formJSONObjectModifyAccount(), cPost);
		}
	}

	/**
	 * Returns true only when every required field is valid; on the first failure it shows an error
	 * or focuses the field and returns false.
	 */
	public boolean checkAllInputData()
	{


		// In edit mode with a card on file, card data counts as unchanged only when the card text
		// still equals the masked original and the expiry positions and security code also match.
		// Any difference sets _bModifyCCInfo, so the new card is validated and posted.
		if (_bModifyData && ubm != null)
		{
			if (_sOrigCCString != null && _sOrigCCString.length() != 0)
			{
				String sCurrentCC = cardnumber.getText().toString();
				if (_sOrigCCString != null && _sOrigCCString.contentEquals(sCurrentCC))
				{

					int iMonth = spinnerMonth.getSelectedItemPosition();
					int iYear = spinnerYear.getSelectedItemPosition();
					if (_iOrigMonth == iMonth && _iOrigYear == iYear && _sOrigCVVString.contentEquals(security_code.getText().toString()))
					{
						_bModifyCCInfo = false;
					}
					else
					{

						_bModifyCCInfo = true;
					}

				}
				else
				{
					_bModifyCCInfo = true;
				}
			}
		}

		// Verify all "required" data
		if (_bModifyData == true)
		{
			// Card fields are required only when card data will be sent; a new entry always
			// requires the security code, and its card number is checked against the pattern
			// below.
			if (_bModifyCCInfo == true)
			{
				if (!super.CheckFieldForNullAndDisplayError(this, cardnumber))
					return false;
				if (!super.CheckFieldForNullAndDisplayError(this, security_code))
					return false;
			}
		}
		else
		{
			if (!super.CheckFieldForNullAndDisplayError(this, security_code))
				return false;
		}

		String sCountryCode = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();

		// The zip is required only when the country has a zip pattern, as loaded by
		// SetZipRegExprFromCountry.
		if (Utils.isNullOrEmpty(zip.regExp))
		{
			// no regular expression for the zip code, so there is nothing to verify
		}
		else
		{
			if (!super.CheckFieldForNullAndDisplayError(this, zip))
				return false;
		}
		if (!super.CheckFieldForNullAndDisplayError(this, first_name))
			return false;
		if (!super.CheckFieldForNullAndDisplayError(this, last_name))
			return false;
		if (!super.CheckFieldForNullAndDisplayError(this, street_address_1))
			return false;
		if (!super.CheckFieldForNullAndDisplayError(this, City))
			return false;

		// A typed state is required only when statesRequiredForCountry says the country needs one.
		if (bStateIsFreeForm && statesRequiredForCountry(sCountryCode))
		{
			if (!super.CheckFieldForNullAndDisplayError(this, state))
				return false;
		}

		// The card must match the US or international pattern for the selected country and then
		// pass IsValidCCNumber. A mismatch blocks only when card data will be sent, so in edit
		// mode an untouched masked number is not rejected here.
		boolean bMatches = true;
		Pattern pattern = Pattern.compile(getString(R.string.regexpr_creditcardus));
		if (!sCountryCode.contentEquals("US"))
			pattern = Pattern.compile(getString(R.string.regexpr_creditcardinternational));

		Matcher matcher;
		matcher = pattern.matcher(cardnumber.getText().toString());
		try
		{
			bMatches = matcher.matches();
			if (bMatches)
			{
				bMatches = IsValidCCNumber(cardnumber.getText().toString());
			}
		}
		catch (PatternSyntaxException x)
		{
			bMatches = false;
		}
		if (!bMatches && (!_bModifyData || _bModifyCCInfo))
		{
			ScrollIntoViewAndRequestFocus(cardnumber);
			VuezoneModel.reportUIError(getString(android.R.string.dialog_alert_title), getString(R.string.error_validation_card_number_unsupported));
			return false;
		}
		// Entering a VAT number makes the company name required.
		if (vat_number != null)
		{
			if (vat_number.getVisibility() == View.VISIBLE)
			{
				String sVatNumber = vat_number.getText().toString();
				if (sVatNumber.length() > 0)
				{
					if (!super.CheckFieldForNullAndDisplayError(this, company_name))
						return false;
				}
			}
		}

		// The base class checks the remaining fields; card fields are skipped because they were
		// handled above with the edit-mode rules.
		ArrayList<EditTextVerified> skipTheseFields = new ArrayList<EditTextVerified>();
		skipTheseFields.add(cardnumber);
		skipTheseFields.add(security_code);
		String cErr = super.checkInputDataSkippingThese(skipTheseFields);
		if (cErr == null)
		{
			return true;
		}
		VuezoneModel.reportUIError(getString(android.R.string.dialog_alert_title), cErr);
		return false;
	}

	/**
	 * Adds digit values from the right end. Where (i - length) is even, that is every second digit
	 * starting with the one before the last, DELTAS[d] turns d into the digit sum of 2d: 7 doubles
	 * to 14, 1+4=5, and 7 + DELTAS[7] = 5. For "18": 8 is kept, 1 becomes 2, the total is 10, so
	 * it passes. An empty string also passes, and any non-digit gives an index outside DELTAS and
	 * throws.
	 */
	public boolean IsValidCCNumber(String number)
	{
		/*
		 * Use the Luhn Algorithm to validate the credit card number.
		 */
		int[] DELTAS = { 0, 1, 2, 3, 4, -4, -3, -2, -1, 0 };
		int checksum = 0;
		char[] chars = number.toCharArray();
		for (int i = chars.length - 1; i > -1; i--)
		{
			int j = ((int) chars[i]) - 48;
			checksum += j;
			if (((i - chars.length) % 2) == 0)
				checksum += DELTAS[j];
		}

		return ((checksum % 10) == 0);
	}

	/*
	* JSON Interface
	* */

	private JSONObject formJSONObjectChangePlan()
	{
		// Body with the selected plan ID and an empty coupon.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("newPlanId", VuezoneModel.getSelectedPlanID());
			obj.put("coupon", "");

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Builds the planIds body for quotations and plan changes. With the third flag set, planIds is
	 * an array of planId and units objects: the main plan with one unit, plus a second entry when
	 * a DVR plan is selected and its ID is not "0". The main ID comes from the selected plan, or
	 * from chosenPlans, whose planIds text is stripped of quotes and brackets, so ["42"] becomes
	 * 42. Without that flag, planIds is a one-element string array built from the selected plan
	 * or, when bOriginalCreation is false, from the current plan.
	 */
	private JSONObject formJSONObjectModifyPlan(JSONObject chosenPlans, boolean bOriginalCreation, boolean bIsArloQ)
	{
		JSONObject obj = new JSONObject();
		try
		{
			if (bIsArloQ)
			{
				int iSize = 1;

				if (VuezoneModel.getselectedDVRPlanID() != null && !VuezoneModel.getselectedDVRPlanID().contentEquals("0")) // DVR plan of zero turns it off
				{
					iSize++;
				}
				VuezoneModel.PlanIDsWithUnits[] pID = new VuezoneModel.PlanIDsWithUnits[iSize];

				if (chosenPlans == null)
				{
					pID[0] = new VuezoneModel.PlanIDsWithUnits(VuezoneModel.getSelectedPlanID(), 1);
					if (iSize > 1)
					{
						pID[1] = new VuezoneModel.PlanIDsWithUnits(VuezoneModel.getselectedDVRPlanID(), VuezoneModel.getSelectedDVRUnits());
					}
				}
				else
				{
					ServicePlanModel[] dvrPlans = (ServicePlanModel[]) VuezoneModel.getCurrentDVRPlans();
					pID[0] = new VuezoneModel.PlanIDsWithUnits((chosenPlans.getString("planIds").replace("\"", "")).replace("[", "").replace("]", ""), 1);

					// With chosenPlans, the DVR entry comes from the current DVR plans with their
					// camera counts; each one overwrites slot 1, so the last one in the array is
					// sent.
					if (dvrPlans != null)
					{
						for (int i = 0; i < dvrPlans.length; i++)
						{
							pID[1] = new VuezoneModel.PlanIDsWithUnits(String.valueOf(dvrPlans[i].planId), dvrPlans[i].numCamerasSupported);
						}
					}
				}

				JSONArray objArray = new JSONArray();
				for (int i = 0; i < pID.length; i++)
				{
					JSONObject objPlans = new JSONObject();
					objPlans.put("planId", pID[i].planId);
					objPlans.put("units", pID[i].iUnits);
					objArray.put(objPlans);
				}

				obj.put("planIds", objArray);
			}
			else
			{
				if (bOriginalCreation)
				{
					List<String> list = new ArrayList<String>();
					list.add(VuezoneModel.getSelectedPlanID());
					obj.put("planIds", new JSONArray(list));
				}
				else
				{
					List<String> list = new ArrayList<String>();
					list.add(String.valueOf(VuezoneModel.getCurrentServicePlan().planId));
					obj.put("planIds", new JSONArray(list));
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Like formJSONObjectModifyPlan without chosen plans; with bCheckUniqueId set it also adds
	 * uniqueIds, listing the unique ID of each selected camera. The purchase button uses it with
	 * camera IDs for plan modification and without them for the setup flow.
	 */
	private JSONObject formJSONObjectCreatePlan(boolean bOriginalCreation, boolean bIsArloQ, boolean bCheckUniqueId)
	{
		JSONObject obj = new JSONObject();
		try
		{
			if (bIsArloQ)
			{
				int iSize = 1;
				if (VuezoneModel.getselectedDVRPlanID() != null && !VuezoneModel.getselectedDVRPlanID().contentEquals("0")) // DVR plan of zero turns it off
				{
					iSize++;
				}

				VuezoneModel.PlanIDsWithUnits[] pID = new VuezoneModel.PlanIDsWithUnits[iSize];

				pID[0] = new VuezoneModel.PlanIDsWithUnits(VuezoneModel.getSelectedPlanID(), 1);
				if (VuezoneModel.getselectedDVRPlanID() != null && !VuezoneModel.getselectedDVRPlanID().contentEquals("0")) // DVR plan of zero turns it off
				{
					pID[1] = new VuezoneModel.PlanIDsWithUnits(VuezoneModel.getselectedDVRPlanID(), VuezoneModel.getSelectedDVRUnits());
				}


				JSONArray objArray = new JSONArray();

				for (int i = 0; i < pID.length; i++)
				{
					JSONObject objPlans = new JSONObject();
					objPlans.put("planId", pID[i].planId);
					objPlans.put("units", pID[i].iUnits);
					objArray.put(objPlans);
				}

				obj.put("planIds", objArray);

			}
			else
			{
				if (bOriginalCreation)
				{
					List<String> list = new ArrayList<String>();
					list.add(VuezoneModel.getSelectedPlanID());
					obj.put("planIds", new JSONArray(list));
				}
				else
				{
					List<String> list = new ArrayList<String>();
					list.add(String.valueOf(VuezoneModel.getCurrentServicePlan().planId));
					obj.put("planIds", new JSONArray(list));
				}
			}

			if (bCheckUniqueId)
			{
				if (VuezoneModel.getUniqueCVRCamerasSelected() != null)
				{
					Set<CameraInfo> cUnique = VuezoneModel.getUniqueCVRCamerasSelected();

					List<String> list = new ArrayList<String>();
					Iterator iter = cUnique.iterator();
					while (iter.hasNext())
					{
						CameraInfo ci = (CameraInfo) iter.next();
						list.add(String.valueOf(ci.getUniqueId()));
					}
					obj.put("uniqueIds", new JSONArray(list));
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Single-plan quotation body built from the selected plan for an original creation, otherwise
	 * from the current plan.
	 */
	private JSONObject formJSONObjectCreateQuotation(boolean bOriginalCreation)
	{
		JSONObject obj = new JSONObject();
		try
		{
			if (bOriginalCreation)
			{
				List<String> list = new ArrayList<String>();
				list.add(VuezoneModel.getSelectedPlanID());
				obj.put("planIds", new JSONArray(list));
			}
			else
			{
				List<String> list = new ArrayList<String>();
				list.add(String.valueOf(VuezoneModel.getCurrentServicePlan().planId));
				obj.put("planIds", new JSONArray(list));
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Builds the account creation body from the form: the billing address with the user's email
	 * and an empty phone, plus model ID, VAT number, auto-renew flag and basic plan ID. The state
	 * comes from the text field or the spinner entry's code, depending on bStateIsFreeForm. The
	 * VAT number is sent only while its field is visible and is empty text otherwise.
	 */
	private JSONObject formJSONObjectCreateAccount()
	{

		String sfirst_name = first_name.getText().toString();
		String slast_name = last_name.getText().toString();
		String scompany_name = company_name.getText().toString();
		String sstreet_address_1 = street_address_1.getText().toString();
		String sstreet_address_2 = "";
		if (street_address_2.getText() != null)
			sstreet_address_2 = street_address_2.getText().toString();
		String sAppartmentOrSuiteNumber = "";
		if (AppartmentOrSuiteNumber.getText() != null)
			sAppartmentOrSuiteNumber = AppartmentOrSuiteNumber.getText().toString();
		String sCity = "";
		if (City.getText() != null)
			sCity = City.getText().toString();
		String sstate = "";
		if (bStateIsFreeForm)
		{
			if (state.getText() != null)
				sstate = state.getText().toString();
		}
		else
			sstate = ((JSONSpinnerEntity) stateSpinner.getSelectedItem()).getCode();

		String szip = zip.getText().toString();
		String sPhone = "";
		String sVatNumber = "";
		if (vat_number != null)
			if (vat_number.getVisibility() == View.VISIBLE)
				sVatNumber = vat_number.getText().toString();
		String sCountry = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();

		JSONObject obj = new JSONObject();
		JSONObject billingObj = new JSONObject();
		try
		{

			billingObj.put("firstName", sfirst_name);
			billingObj.put("lastName", slast_name);
			billingObj.put("companyName", scompany_name);
			billingObj.put("address1", sstreet_address_1);
			billingObj.put("address2", sstreet_address_2);
			billingObj.put("address3", sAppartmentOrSuiteNumber); // address3 holds the suite
			billingObj.put("city", sCity);
			billingObj.put("state", sstate);
			billingObj.put("postalCode", szip);
			billingObj.put("countryCode", sCountry);
			billingObj.put("email", VuezoneModel.getUserEmail());
			billingObj.put("phone", sPhone);

			obj.put("billing", billingObj);
			obj.put("modelId", VuezoneModel.getDistributorModelId());
			obj.put("vatNumber", sVatNumber);
			obj.put("autoRenew", automatic_renew.isChecked());
			obj.put("planId", VuezoneModel.getBasicPlanID());
		} catch (JSONException e)
		{
			if (e.getLocalizedMessage() != null)
				Log.e(TAG_LOG, e.getLocalizedMessage());
			e.printStackTrace();

		}
		return obj;
	}

	/**
	 * Same billing block as formJSONObjectCreateAccount, but with only auto-renew and the VAT
	 * number beside it; onContinue sends it to modifyBillingInformation.
	 */
	private JSONObject formJSONObjectModifyAccount()
	{

		String sfirst_name = first_name.getText().toString();
		String slast_name = last_name.getText().toString();
		String scompany_name = company_name.getText().toString();
		String sstreet_address_1 = street_address_1.getText().toString();
		String sstreet_address_2 = "";
		if (street_address_2.getText() != null)
			sstreet_address_2 = street_address_2.getText().toString();
		String sAppartmentOrSuiteNumber = "";
		if (AppartmentOrSuiteNumber.getText() != null)
			sAppartmentOrSuiteNumber = AppartmentOrSuiteNumber.getText().toString();
		String sCity = "";
		if (City.getText() != null)
			sCity = City.getText().toString();

		String sstate = "";
		if (bStateIsFreeForm)
		{
			if (state.getText() != null)
				sstate = state.getText().toString();
		}
		else
			sstate = ((JSONSpinnerEntity) stateSpinner.getSelectedItem()).getCode();

		String szip = zip.getText().toString();
		String sPhone = "";
		String sVatNumber = "";
		if (vat_number != null)
			if (vat_number.getVisibility() == View.VISIBLE)
				sVatNumber = vat_number.getText().toString();
		String sCountry = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();

		JSONObject obj = new JSONObject();
		JSONObject billingObj = new JSONObject();
		try
		{
			billingObj.put("firstName", sfirst_name);
			billingObj.put("lastName", slast_name);
			billingObj.put("companyName", scompany_name);
			billingObj.put("address1", sstreet_address_1);
			billingObj.put("address2", sstreet_address_2);
			billingObj.put("address3", sAppartmentOrSuiteNumber); // address3 holds the suite
			billingObj.put("city", sCity);
			billingObj.put("state", sstate);
			billingObj.put("postalCode", szip);
			billingObj.put("countryCode", sCountry);
			billingObj.put("email", VuezoneModel.getUserEmail());
			billingObj.put("phone", sPhone);

			obj.put("billing", billingObj);
			obj.put("autoRenew", automatic_renew.isChecked());
			obj.put("vatNumber", sVatNumber);

		} catch (JSONException e)
		{
			e.printStackTrace();

		}

		return obj;
	}

	/**
	 * Returns whether the selected country's entry has a vat field; when it does, that field is
	 * stored as the pattern the VAT watcher validates against.
	 */
	public boolean IsVATCountry()
	{
		String sCountry = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();
		int iPos = findJSONSpinnerItemHasField(VuezoneModel.jsonCountriesCachedFile, "vat", sCountry);
		if (iPos < 0)
		{
			return false;
		}
		else
		{
			vat_number.regExp = findJSONSpinnerItemGetStringField(VuezoneModel.jsonCountriesCachedFile, "vat", sCountry);
		}
		return true;
	}

	/*
	 * UI Handlers
	 */
	public void VisiblityMangement()
	{
	}

	/**
	 * Moves focus to the section an error code belongs to and reports whether the code was a
	 * billing error. Codes 8050 to 8069 focus the card number and 8070 to 8089 the first name; for
	 * example 8075 focuses the first name and returns true, while 8090 returns false.
	 */
	public boolean IsBillingError(int errorCode)
	{
		if (errorCode >= 8050 && errorCode <= 8069)
		{
			cardnumber.requestFocus();
		}
		else if (errorCode >= 8070 && errorCode <= 8089)
		{
			first_name.requestFocus();
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * The on-screen back button behaves like the system back key.
	 */
	@Override
	public void onBack(View v)
	{
		super.onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stops the wait dialog on the main thread, posting the call there when invoked from another
	 * thread, so callbacks can call it from any thread.
	 */
	public void EndSpinner()
	{
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AppSingleton.getInstance().stopWaitDialog();
				}
			});
		}
		else
			AppSingleton.getInstance().stopWaitDialog();
	}

	public void scaleQuotation(Configuration newConfig)
	{

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (quotationDialog != null)
		{
			if (quotationDialog.isShowing())
			{
			}
		}
	}

	/**
	 * Loads the selected country's zip pattern from the zip field of the country table. An empty
	 * pattern makes the zip optional, and both this hint and checkAllInputData follow that. A
	 * label from lzip replaces the hint, with the optional mark added when there is no pattern,
	 * and lookup failures leave the generic hint.
	 */
	public void SetZipRegExprFromCountry()
	{
		String sCountry = ((JSONSpinnerEntity) country.getSelectedItem()).getCode();

		zip.regExp = findJSONSpinnerItemGetStringField(VuezoneModel.jsonCountriesCachedFile, "zip", sCountry);
		if (Utils.isNullOrEmpty(zip.regExp))
		{
			// no regular expression for the zip code, so it is optional
			zip.setSmallHint(getString(R.string.payment_method_label_billing_zip_code_optional));
		}
		else
		{
			zip.setSmallHint(getString(R.string.payment_method_label_billing_zip_code)); // not optional
		}
		try
		{
			String sZip = findJSONSpinnerItemGetStringField(VuezoneModel.jsonCountriesCachedFile, "lzip", sCountry);
			if (sZip != null && sZip.length() > 0)
			{
				if (Utils.isNullOrEmpty(zip.regExp))
				{
					sZip +=  " "  + getString(R.string.label_optional_mark) ;
				}
				zip.setSmallHint(sZip);
			}
		}
		catch (Throwable e)
		{
		}
	}
	/**
	 * Handles the result of a plan change, cancellation or modification sent from the quotation
	 * dialog. Success returns to subscription settings outside setup, or moves to the next setup
	 * screen inside it. A billing error code focuses the matching field and re-enables the
	 * purchase button for a retry; other failures outside setup return to settings without the
	 * finish result.
	 */
	public class finishHere implements IAsyncResponseProcessor
	{
		finishHere(Context ct)
		{
			context = ct;
		}

		@Override
		public void onHttpFinished(boolean success, int id, String errMessage)
		{
			// Clearing the field first keeps onPause from cancelling a request that has already
			// finished and closing the screen.
			createPlanTask = null;
			singleton.stopWaitDialog();
			if (quotationDialog != null)
				quotationDialog.dismiss();
			if (success)
			{
				if (!VuezoneModel.getWasInSetup())
				{
					GoBackToSubscriptionSettings(true);
				}
				else
				{
					EndSpinner();
					// Uses the base class continue, because this class's onContinue would validate
					// the form and resubmit billing data.
					Setup5PaymentOptions.super.onContinue(null);
				}
			}
			else
			{
				EndSpinner();
				VuezoneModel.reportUIError(getString(R.string.error_internal_title), errMessage);
				if (IsBillingError(id))
				{
					VisiblityMangement();
					if (quotationDialog != null && quotationDialog.isShowing())
					{
						Button bPurchase = (Button) quotationDialog.findViewById(R.id.dialogButtonOK);
						bPurchase.setEnabled(true);
					}
				}
				else
				{
					if (VuezoneModel.getWasInSetup())
					{
						// continue on if failed to change plan level
					}
					else
					{
						GoBackToSubscriptionSettings(false);
					}
				}
			}
		}
	}
	/**
	 * Handles plan creation from first-time setup. On success the two listed setup page types go
	 * to MainActivity with the setup and sharing flags set, and any other type proceeds to
	 * Setup6SyncInstructions. On failure it stops the wait dialog, focuses the field for billing
	 * errors and reports the message.
	 */
	public class gotoSynchDevices implements IAsyncResponseProcessor
	{
		gotoSynchDevices(Context ct)
		{
			context = ct;
		}

		@Override
		public void onHttpFinished(boolean success, int id, String errMessage)
		{
			createPlanTask = null;
			if (quotationDialog != null)
				quotationDialog.dismiss();
			if (success)
			{
				if (SetupInformational.currentPageType == SetupInformational.SetupType.arloq || SetupInformational.currentPageType == SetupInformational.SetupType.arloqs)
				{
					VuezoneModel.setWasInSetup(true);
					VuezoneModel.setShowSetupSharing(true);
					Intent intent = new Intent(Setup5PaymentOptions.this, MainActivity.class);
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(Setup5PaymentOptions.this, Setup6SyncInstructions.class);
					startActivity(intent);
				}
			}
			else
			{
				EndSpinner();
				if (IsBillingError(id))
				{
					VisiblityMangement();
				}
				VuezoneModel.reportUIError(getString(R.string.error_internal_title), errMessage);
			}
		}
	}
	/**
	 * On success requests a quotation for the selected plan, handled by createPlan; on failure
	 * stops the wait dialog, reports the error and focuses the field for billing error codes.
	 */
	public class Quotation implements IAsyncResponseProcessor
	{
		Quotation(Context ct)
		{
			context = ct;
		}

		@Override
		public void onHttpFinished(boolean success, int id, String errMessage)
		{
			if (success)
			{
				createPlan createPlan = new createPlan(context);

				getBillingQuotationTask = HttpApi.getInstance().getBillingQuotation(context, formJSONObjectCreateQuotation(true), createPlan, "change_arloq");

			}
			else
			{
				EndSpinner();
				Log.d("HttpApi", "Direct Post CC Error");
				if (getResources() != null)
				{
					VuezoneModel.reportUIError(getResources().getString(R.string.error_getting_quotation_error_authentication), errMessage);
				}
				if (IsBillingError(id))
				{
					VisiblityMangement();
				}
			}
		}
	}

	/**
	 * Shows the quotation returned by getBillingQuotation and sends the purchase or cancellation
	 * the user confirms. On success the errMessage argument carries the quotation HTML, not an
	 * error.
	 */
	public class createPlan implements IAsyncResponseProcessor
	{
		WebView wView = null;

		createPlan(Context ct)
		{
			context = ct;
		}

		@Override
		public void onHttpFinished(boolean success, int id, String errMessage)
		{
			getBillingQuotationTask = null;
			if (success)
			{
				quotationDialog = new Dialog(Setup5PaymentOptions.this);
				// Android requires window features to be requested before setContentView, so this
				// call has to come before the layout is set.
				quotationDialog.getWindow().requestFeature(Window.FEATURE_OPTIONS_PANEL);
				quotationDialog.getWindow().setBackgroundDrawable((new ColorDrawable(android.graphics.Color.TRANSPARENT)));
				Log.d(TAG_LOG, "GETBILLINGQUOTATION Web Content returns:");
				Log.d(TAG_LOG, errMessage);
				quotationDialog.setContentView(R.layout.display_quotation_dialog);
				wView = (WebView) quotationDialog.findViewById(R.id.webView);
				wView.setVerticalScrollBarEnabled(true);
				wView.setHorizontalScrollBarEnabled(true);
				// The HTML is loaded with no base URL. The dialog is shown only from
				// onPageFinished, so the wait dialog stays up until the page has loaded.
				wView.loadDataWithBaseURL(null, errMessage, "text/html; charset=utf-8", "UTF-8", null);
				WebSettings wSet = wView.getSettings();
				wSet.setJavaScriptEnabled(true);

				wView.setWebViewClient(new WebViewClient()
				{
					@Override
					public void onPageFinished(WebView view, final String url)
					{
						singleton.stopWaitDialog();
						super.onPageFinished(view, url);
						quotationDialog.show();
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// Links inside the quotation open in an external app rather than inside
						// the dialog.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
						return true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						VuezoneModel.reportUIError("", description);
					}
				});

				Button bPurchase = (Button) quotationDialog.findViewById(R.id.dialogButtonOK);
				Button bCancel = (Button) quotationDialog.findViewById(R.id.dialogButtonCancel);
				// Cancellation relabels both buttons; otherwise only the purchase button is
				// relabelled and cancel keeps its layout text.
				if (_bMultiPlanCancel)
				{
					bPurchase.setText(" " + getText(R.string.change_service_activity_cancel_service) + " ");
					bCancel.setText(" " + getText(R.string.change_service_activity_dont_cancel) + " ");
				}
				else
				{
					bPurchase.setText(" " + getText(R.string.change_service_activity_purchase_plan) + " ");
				}
				// Not cancelable, so the dialog closes only through its buttons or the request
				// callbacks.
				quotationDialog.setCancelable(false);
				bPurchase.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Disabled to stop a second submission; finishHere re-enables it after a
						// billing error.
						bPurchase.setEnabled(false);
						singleton.startWaitDialog(Setup5PaymentOptions.this);

						// Picks the request by flow. Multi-plan change and cancellation send the
						// chosen plans JSON unchanged, and plan modification builds a body with
						// camera unique IDs. First-time setup builds one without them and
						// continues through gotoSynchDevices.
						if (_bMultiPlanSelectModify && _ChosenPlansJSON != null)
						{
							finishHere myfinish = new finishHere(context);
							try
							{
								createPlanTask = HttpApi.getInstance().createPlan(context, new JSONObject(_ChosenPlansJSON), myfinish,
										"change_arloq");
							} catch (JSONException e)
							{
								Log.e(TAG_LOG, "Exception in Purchase Plan");
								e.printStackTrace();
							}
						}
						else if (_bMultiPlanCancel)
						{
							finishHere myfinish = new finishHere(context);
							try
							{
								createPlanTask = HttpApi.getInstance().createPlan(context, new JSONObject(_ChosenPlansJSON), myfinish, "cancel");
							} catch (JSONException e)
							{
								Log.e(TAG_LOG, "Exception in Cancel Plan");
								e.printStackTrace();
							}
						}
						else if (_bModifyPlan == true)
						{
							finishHere myfinish = new finishHere(context);
							createPlanTask = HttpApi.getInstance().createPlan(context, formJSONObjectCreatePlan(true, true, true), myfinish,
									"change_arloq");
						}
						else
						{
							gotoSynchDevices synchDevices = new gotoSynchDevices(context);
							if (SetupInformational.currentPageType == SetupInformational.SetupType.arloq)
							{

							}
							createPlanTask = HttpApi.getInstance().createPlan(context, formJSONObjectCreatePlan(true, true, false), synchDevices, "change_arloq");

						}
					}
				});
				bCancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Closing the quotation during plain setup returns to the form with
						// continue enabled; in edit or skip mode it goes back to subscription
						// settings without setting the finish result.
						bContinue.setEnabled(true);
						if (!_bModifyData && !_bSkipToGetQuotation)
						{
							quotationDialog.dismiss();
							singleton.stopWaitDialog();
							if (VuezoneModel.getWasInSetup())
							{
							}
						}
						else
						{
							GoBackToSubscriptionSettings(false);
						}
					}
				});
			}
			else
			{
				EndSpinner();
				// In skip mode, a billing error keeps the screen open so the focused field can be
				// corrected, and any other error closes it. Outside skip mode the error is shown
				// and the form stays open.
				if (_bSkipToGetQuotation)
				{
					VuezoneModel.reportUIError(getString(R.string.error_internal_title), errMessage);
					if (IsBillingError(id))
					{
						VisiblityMangement();
					}
					else
					{
						finish();
						VuezoneModel.reportUIError(getString(R.string.error_internal_title), errMessage);
					}
				}
				else
				{
					VuezoneModel.reportUIError(getString(R.string.error_internal_title), errMessage);
				}
			}
		}
	}

	/**
	 * Carries the card values captured in onContinue and handles the billing address save that
	 * comes before the card post.
	 */
	public class DoCreditCardPost implements IAsyncResponseProcessor
	{
		/**
		 * Own context field, so this constructor leaves the activity's shared context untouched.
		 */
		Context	context;
		String	ccNumber;
		String	ccSecurity;
		String	ccExpMonth;
		String	ccExpYear;

		DoCreditCardPost(Context ct)
		{
			context = ct;
		}

		/**
		 * Posts the card with a zero amount. If the screen was paused meanwhile, the result is
		 * dropped and the activity closed. A blank error message is replaced by the generic title
		 * and its code logged. On success, single-plan flows request the quotation only during
		 * setup and otherwise just close, while multi-plan flows always request it.
		 */
		public void doDirectPostAndReturn()
		{
			HttpApi.getInstance().directPOSTCreditCardInfo(context, 0.0, this.ccNumber, this.ccExpMonth, this.ccExpYear, this.ccSecurity, new IAsyncResponseProcessor()
			{
				@Override
				public void onHttpFinished(boolean success, int id, String errMessage)
				{
					if (m_bOnPauseCalled)
					{
						AppSingleton.getInstance().stopWaitDialog();
						finish();
						return;
					}

					if (success == false)
					{
						String cErrorTitle = getString(R.string.payment_method_label_error_title);
						if ("".equals(errMessage))
						{
							errMessage = getString(R.string.payment_method_label_error_title);
							Log.e(TAG_LOG, "Blank Error Message for Aria error:" +  String.valueOf(id));
						}
						VuezoneModel.reportUIError(cErrorTitle, errMessage);
						EndSpinner();
					}
					else
					{
						if (!_bMultiPlanSelectModify && !_bMultiPlanCancel)
						{

							if (VuezoneModel.getWasInSetup())
							{
								CreateQuotationForPlanType();
							}
							else
							{
								EndSpinner();
								finish();
							}
						}
						else
						{
							// do the quote processing for Arlo Q "Simple Subscription"
							CreateQuotationForPlanType();
						}
					}
				}
			});
		}

		/**
		 * After the address is saved, new entries and changed card data go on to post the card.
		 * Unchanged card data in edit mode only reloads billing information, then closes the
		 * screen or, for multi-plan flows, requests the quotation. A failed save just stops the
		 * wait dialog.
		 */
		@Override
		public void onHttpFinished(boolean success, int id, String errMessage)
		{
			modifyBillingInformationTask = null;
			if (success)
			{
				if (!_bModifyData)
				{
					doDirectPostAndReturn();
				}
				else
				{
					if (_bModifyCCInfo == true)
					{
						// the credit card information was modified
						doDirectPostAndReturn();
					}
					else
					{
						getBillingInformationTask = HttpApi.getInstance().getBillingInformation(Setup5PaymentOptions.this,
								new IAsyncResponseProcessor()
								{

									@Override
									public void onHttpFinished(boolean success, int id, String errMessage)
									{
										getBillingInformationTask = null;
										if (!_bMultiPlanSelectModify && !_bMultiPlanCancel)
										{
											EndSpinner();
											finish();
										}
										else
										{
											// do the quote processing for Arlo Q "Simple Subscription"
											CreateQuotationForPlanType();
										}
									}
								});
					}
				}
			}
			else
			{
				EndSpinner();
			}
		}
	}
}
