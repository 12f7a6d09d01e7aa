/*
 * Runs the app's login screen and decides where a launch goes next. onCreate reads the launching
 * intent (launcher start, view links, returned codes, reset flag, deep-link target, SSO token,
 * prefilled credentials). From these it either jumps to another screen, starts a login, or shows
 * the email/password form. Both doLogin overloads share one loginTask and report to
 * onLoginTaskFinished. A successful login passes an optional update check and the terms/privacy
 * dialogs, then reaches goToApp or openLiveCameras, which load the device list before starting the
 * next activities. Fingerprint login is offered only when isTouchIDReadyAndEnabled holds, and
 * onPause cancels every pending request field.
 */
package com.torvilor.android.main;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.activity.RecordingViewActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.fingerprint.FingerprintHelper;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.sso.SetupNetgearAccountDetectedFragment;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.setupnew.createaccount.CreateAccountActivity;
import com.torvilor.android.setupnew.createaccount.ForgotPasswordActivity;
import com.torvilor.android.setupnew.createaccount.VerifyEmailActivity;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.FabricUtils;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.EnvironmentDialog;
import com.torvilor.android.widget.PixelUtil;

import java.util.Locale;

/**
 * Implements FingerprintHelper.Callback so the fingerprint dialog's helper can report back through
 * onAuthenticated and onError.
 */
public class MainActivity extends RequestPermissionsCompatActivity implements FingerprintHelper.Callback {

    private static final String LOG_TAG = "MainActivity";
    private boolean isSaved = false;
    /**
     * Error title and body taken from the launching intent in onCreate. onResume shows them once
     * and then empties the body; an empty body means there is nothing to show.
     */
    private String sEntryErrorTitle = "";
    private String sEntryErrorBody = "";

    /**
     * Set true at the end of a full onCreate and in onResume, and false in onPause. onResume
     * reports the entry error only while this is already true, so the error appears on the first
     * resume after creation, not after a later pause.
     */
    private boolean m_bActivityRunning = false;
    /**
     * True from onPause until the next onResume. onResume reopens the login form when it is set,
     * and a failed login marks the password field for an inline error only while it is false.
     */
    private boolean bWasOnPaused = false;
    /**
     * Comes from the push extra PUSH_MESSAGE_OPEN_LIBRARY. When true, goToApp and openLiveCameras
     * open RecordingViewActivity with this intent's extras instead of the main screen.
     */
    private boolean bShouldOpenRecording = false;
    /**
     * Set by a view link whose host is addDevice and whose devType is orbi. After login, goToApp
     * calls gotoOrbiConnectionInProgress instead of opening a screen stack.
     */
    private boolean bShouldContinueToOrbiSetup = false;
    /**
     * Both deep-link fields change only when DEEPLINK_TARGET_PAGE holds an ordinal inside the
     * enum. Otherwise bFromDeepLink stays false and the target stays none. A deep link also blocks
     * the automatic fingerprint prompt in onCreate and selects the screen stack built in goToApp.
     */
    private boolean bFromDeepLink = false;
    private Constants.DeeplinkTargets deeplinkTarget = Constants.DeeplinkTargets.none;
    /**
     * Set by onAuthenticated before a token login. onLoginSuccess skips saving the email field
     * while it is set, and both success and failure clear it again.
     */
    private boolean isLoggingInUsingTouchID = false;
    /**
     * Each field holds the running request of its kind, or null. A non-null value makes doLogin,
     * openLiveCameras, performLogout and the terms buttons return without starting a second
     * request. onPause cancels and clears each one that is set, and each callback clears its own
     * field before acting on the result.
     */
    AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> loginTask = null;
    AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCurrentSerivcePlanLevelTask = null;
    AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> openCameraScreenTask = null;
    AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> logoutTask = null;
    AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updatePrivacyPolicyTOCTask = null;
    /**
     * Field that should show the next login error inline. EndLoginWait uses it once and sets it
     * back to null; while it is null the error goes to VuezoneModel.reportUIError instead.
     */
    EditTextVerified errorElement = null;
    private View mLayoutSigningInProgress;
    private View mLayoutLoginControls;
    /**
     * Set to null in onCreate when the version label is turned off, so StartLoginWait and
     * EndLoginWait skip showing and hiding it.
     */
    private ArloTextView mTextViewVersion;
    private View mLayoutLoginParent;
    private Spinner debugURL;
    private EditTextVerified editEmail;
    private EditText editPassword;
    private ArloTextView textViewSupport = null;
    private ArloTextView tvTouchIDPrompt;
    AppSingleton singleton;

    /* Fingerprint */
    private FingerprintManager mFingerprintManager = null;
    private AlertDialog touchIDDialog;
    private FingerprintHelper mFingerprintHelper;

    /**
     * Email that was stored in preferences before a deep-link reset removed it. The token login
     * compares it with the model's email after success to tell whether a different account signed
     * in.
     */
    private String cachedEmail = null;

    /**
     * Shared by the terms dialog and the update alert. Back clears both logging-in and logged-in
     * flags, restores the form when remember-me was used, ends the wait state and dismisses the
     * dialog. Returning true consumes Back; any other key returns false and keeps its default
     * handling.
     */
    private DialogInterface.OnKeyListener onDialogBackPressedListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                VuezoneModel.setLoggingIn(false);
                VuezoneModel.setLoggedIn(false);
                if (VuezoneModel.getRememberMeUsedToLogin()) {
                    RestoreRememberMeSettings();
                    openLoginDialog();
                }
                EndLoginWait(null, true);
                dialog.dismiss();
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "Arlo application version: " + AppSingleton.getInstance().getApplicationVersionName());

        singleton = (AppSingleton) getApplication();

        Intent launcherIntent = getIntent();
        boolean shouldOpenPlayServiceDialog = false;
        // Handles only a launcher start, meaning category LAUNCHER with action MAIN. If this
        // instance is not the root of its task it finishes at once and the rest of onCreate is
        // skipped, so the task already running stays in front.
        if ((launcherIntent != null) &&
            (launcherIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) &&
            (launcherIntent.getAction() != null) &&
            (launcherIntent.getAction().equals(Intent.ACTION_MAIN))) {
            if (!isTaskRoot()) {
                Log.d(LOG_TAG, "This is not the root activity, finishing!");
                finish();
                return;
            }

            // A launcher start resets the application singleton with false; a RESETDATAMODEL value
            // of 1 further down resets it with true.
            AppSingleton.getInstance().reset(false);

            // Older platforms need an up-to-date security provider
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                // Below Lollipop the security provider is updated through Play services. A
                // repairable failure shows Play services' own error dialog with request code 999.
                // A non-recoverable failure is only logged, and the launch carries on.
                try {
                    ProviderInstaller.installIfNeeded(this);
                } catch (GooglePlayServicesRepairableException e) {

                    // Indicates that Google Play services is out of date, disabled, etc.
                    e.printStackTrace();

                    // Prompt the user to install/update/enable Google Play services.
                    Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(
                            this,
                            e.getConnectionStatusCode(),
                            999);

                    if (d != null) {
                        d.show();
                    }
                    // While the Play services dialog is up, this flag keeps the SSO-token and
                    // stored-credential logins below from starting on their own. The fingerprint
                    // branch does not check it.
                    shouldOpenPlayServiceDialog = true;

                } catch (GooglePlayServicesNotAvailableException e) {
                    // Indicates a non-recoverable error; the ProviderInstaller is not able
                    // to install an up-to-date Provider.
                    e.printStackTrace();
                }
            }
        }

        Intent i = getIntent();
        String orbiToken = "";
        // View links are sorted by host and devType. addDevice with orbi keeps the link's token
        // and flags the setup to continue after login. newSystemSetup with orbi or m1 goes
        // straight to the matching handler and returns before setContentView, so no login form is
        // built.
        if (i != null && "android.intent.action.VIEW".equals(i.getAction()) && i.getData() != null) {
            Uri pageLinkData = i.getData();
            String devType = pageLinkData.getQueryParameter("devType");

            if (pageLinkData.getHost().equalsIgnoreCase("addDevice") && devType != null  && devType.equalsIgnoreCase("orbi")) {
                orbiToken = pageLinkData.getQueryParameter("token");
                bShouldContinueToOrbiSetup = true;
            } else if (pageLinkData.getHost().equalsIgnoreCase("newSystemSetup") && devType != null  && devType.equalsIgnoreCase("orbi")) {
                gotoOrbiConnectionInProgress();
                return;
            } else if (pageLinkData.getHost().equalsIgnoreCase("newSystemSetup") && devType != null  && devType.equalsIgnoreCase("m1")) {
                gotoM1ConnectionInProgress();
                return;
            }
        }

        bWasOnPaused = false;

        AppSingleton.getInstance().setDevicesChanged(true);

        // The library flag is read only when the intent carries extras, and a missing key reads as
        // false.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras() != null) {
            bShouldOpenRecording = getIntent().getExtras().getBoolean("com.torvilor.android.PUSH_MESSAGE_OPEN_LIBRARY");
        }
        // A value of 1 logs out the model and resets the singleton. The extra is then written back
        // as 0 on this activity's intent, so a later read of the same intent does not repeat the
        // reset.
        int resetDataModel = getIntent().getIntExtra("com.torvilor.android.RESETDATAMODEL", 0);
        if (resetDataModel == 1) {
            Log.d(LOG_TAG, "Data Model Reset");
            VuezoneModel.setLoggedIn(false);
            AppSingleton.getInstance().reset(true);
            getIntent().putExtra("com.torvilor.android.RESETDATAMODEL", 0);
        }

        // For example, with seven enum values an extra of 3 selects values()[3], while 7 or more
        // is ignored. When the same launch also reset the data model, the stored token is cleared
        // and the saved email is copied into cachedEmail before cleanoutUserNameAndPassword
        // removes it from preferences.
        if (i.hasExtra("com.torvilor.android.DEEPLINK_TARGET_PAGE")) {
            int target = i.getIntExtra("com.torvilor.android.DEEPLINK_TARGET_PAGE", Constants.DeeplinkTargets.none.ordinal());
            if (Constants.DeeplinkTargets.values().length > target) {
                bFromDeepLink = true;
                deeplinkTarget = Constants.DeeplinkTargets.values()[target];
                if (resetDataModel == 1) {
                    VuezoneModel.setToken(null,true);
                    SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
                    cachedEmail = sharedPreferences.getString(Constants.PREFERENCES_NAMES.email.name(), null);
                    cleanoutUserNameAndPassword();
                }
            }
        }
        String token = null;
        // The SSO token is used directly only together with a deep link further down. Otherwise it
        // is just the first choice before the fallbacks to orbiToken and the stored token.
        if (i.hasExtra("com.torvilor.android.LOGIN_SSO_TOKEN")) {
            token = i.getStringExtra("com.torvilor.android.LOGIN_SSO_TOKEN");
        }

        m_bActivityRunning = true;

        if (savedInstanceState != null) {
            Log.d(LOG_TAG, "============== Previous activity saved ==========");
        } else {
            Log.d(LOG_TAG, "============== No Previous activity saved ==========");
        }

        // The layout must be set before setupInputFields and every findViewById below; the early
        // returns above skip both steps.
        setContentView(R.layout.activity_main);
        setupInputFields();

        mTextViewVersion = (ArloTextView) findViewById(R.id.textview_application_version);
        // When the feature is on, the label shows the package's versionName. A missing package
        // info is only logged and the label keeps its layout state.
        if (FeatureAvailability.isVersionOnLoginScreenEnabled()) {
            try {
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                mTextViewVersion.setText(version);
                mTextViewVersion.setVisibility(View.VISIBLE);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            mTextViewVersion.setVisibility(View.GONE);
            mTextViewVersion = null;
        }

        mLayoutSigningInProgress = findViewById(R.id.main_activity_signing_in_layout);
        mLayoutLoginControls = findViewById(R.id.relative_layout_login_view);

        Intent intent = getIntent();

        int logout = -1;
        if (intent != null) {
            logout = getIntent().getIntExtra("com.torvilor.android.RETURNED_DATA", -1);
        }

        // RETURNED_DATA selects the entry mode, with -1 as the default. R.id.action_logout or 1003
        // means log out first, 1000 suspends login and shows REASON, 1002 shows REASON when it is
        // non-empty, and 1005 opens email verification. For example, 1002 sets only
        // bExistingEmail.
        boolean bProceedToLogin = ((logout == R.id.action_logout) || (logout == 1003));
        boolean bSuspendLogin = ((logout == 1000));
        boolean bExistingEmail = ((logout == 1002));
        boolean bVerifiedEmail = ((logout == 1005));

        // Analytics are only started on a regular launch
        if (!bProceedToLogin && !bSuspendLogin && !bExistingEmail && !bVerifiedEmail) {
            FabricUtils.initialize(this, isDebug());
            AppseeUtils.start();
        }

        sEntryErrorTitle = "";
        sEntryErrorBody = "";
        // The reason text becomes the entry error body. A null reason turns into the empty string,
        // which onResume treats as nothing to report, and the model is marked logged out.
        if (bSuspendLogin) {

            String sErrorBody;
            if (getIntent() != null) {
                sErrorBody = getIntent().getStringExtra("com.torvilor.android.REASON");
            } else {
                sErrorBody = getResources().getString(R.string.error_http_500);
            }

            sEntryErrorTitle = "";
            sEntryErrorBody = (sErrorBody == null ? "" : sErrorBody);

            VuezoneModel.setLoggedIn(false);
        }

        // Here the entry error is replaced only by a non-empty reason, so an empty REASON leaves
        // the body cleared above.
        if (bExistingEmail) {
            String sErrorBody = null;
            if (getIntent() != null) {
                sErrorBody = getIntent().getStringExtra("com.torvilor.android.REASON");
            }

            if (sErrorBody != null && !sErrorBody.isEmpty()) {
                sEntryErrorTitle = "";
                sEntryErrorBody = sErrorBody;
            }

            VuezoneModel.setLoggedIn(false);
        }

        tvTouchIDPrompt = (ArloTextView) findViewById(R.id.textViewTouchIDPrompt);
        EditTextVerified editTextVerifiedEmail = (EditTextVerified)findViewById(R.id.editEmail);
        // Each field receives its regular expression from string resources. The email field's
        // expression also decides isInputValid in onForgotPasswordClicked.
        editTextVerifiedEmail.setRegExp(getResources().getString(R.string.regexpr_email));

        EditTextVerified editTextVerifiedPassword = (EditTextVerified)findViewById(R.id.editPassword);
        editTextVerifiedPassword.setRegExp(getResources().getString(R.string.regexpr_password));

        final EditTextVerified etEmail = (EditTextVerified) findViewById(R.id.editEmail);
        // While fingerprint login is usable, the prompt next to the email field shows only while
        // the field is empty. The right padding then grows to the prompt width plus 10 so typed
        // text does not run under the prompt; otherwise both sides get 10 dp.
        etEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(isTouchIDReadyAndEnabled() && tvTouchIDPrompt != null) {
                    int dpToPx = PixelUtil.dpToPx(MainActivity.this, 10);
                    if(charSequence.length() == 0) {
                        tvTouchIDPrompt.setVisibility(View.VISIBLE);
                        etEmail.setPadding(dpToPx, 0, tvTouchIDPrompt.getWidth() + 10, 0);
                    } else {
                        tvTouchIDPrompt.setVisibility(View.GONE);
                        etEmail.setPadding(dpToPx, 0, dpToPx, 0);
                    }
                }
            }
        });

        // The manager must be fetched before the isTouchIDReadyAndEnabled check below, because
        // that check needs a non-null manager.
        if (VuezoneModel.isFingerprintAPIAvailable()){
            mFingerprintManager = getSystemService(FingerprintManager.class);
        }

        if (isTouchIDReadyAndEnabled() && tvTouchIDPrompt != null) {
            tvTouchIDPrompt.setVisibility(View.VISIBLE);

            final int padding_pixels = PixelUtil.dpToPx(this, 10);

            // The prompt's width is still 0 until it has been laid out, so the padding that
            // depends on it is set in a runnable posted to the view.
            tvTouchIDPrompt.post(new Runnable() {
                @Override
                public void run() {
                    etEmail.setPadding(padding_pixels, 0, tvTouchIDPrompt.getWidth() + 10, 0);
                }
            });

            tvTouchIDPrompt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayTouchIDDialogAndStartFingerprintScan();
                }
            });
        } else {
            if(tvTouchIDPrompt != null) {
                tvTouchIDPrompt.setVisibility(View.GONE);
            }
            int dpToPx = PixelUtil.dpToPx(MainActivity.this, 10);
            etEmail.setPadding(dpToPx, 0, dpToPx, 0);
        }

        //Vuezone function to create singleton of UI Errors
        VuezoneModel.createUIError(getApplicationContext());

        // The checkbox is hidden, but its listener stays wired. Clicks made by the test monkey are
        // ignored. Unchecking removes the stored email; checking sends an analytics event.
        CheckBox rememberMeCheckbox = (CheckBox) findViewById(R.id.checkBoxRememberMe);
        rememberMeCheckbox.setVisibility(View.GONE);
        rememberMeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ActivityManager.isUserAMonkey()) {
                    return;
                }

                CheckBox cb = (CheckBox) v;
                if (!cb.isChecked()) {
                    cleanoutUserNameAndPassword();
                } else {
                    AppSingleton.getInstance().sendEventGA(Constants.GAEventsNames.Login.name(), "select", "Name_change");
                    isSaved = false;
                }
            }
        });

        // After a setup flow, the email and password kept in the model are used for an immediate
        // login unless login is suspended. The form fields are filled first so a failed login
        // leaves them in place, and onCreate returns before the view event is sent.
        if (VuezoneModel.getWasInSetup()) {

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout_login_view_wrapper);

            try {
                ((TextView) findViewById(R.id.main_activity_signing_in_text)).setText(getString(R.string.status_label_please_wait));
            } catch (Exception e) {
                e.printStackTrace();
            }

            VuezoneModel.setLoggedIn(false);

            String userEmail = VuezoneModel.getUserEmail();
            String userPassword = VuezoneModel.getUserPassword();

            if ((userEmail != null) &&
                    (userPassword != null) && !bSuspendLogin) {
                cleanoutUserNameAndPassword();
                VuezoneModel.setTouchIDLoginUsedLast(false);
                editPassword.setText(userPassword);
                editEmail.setText(userEmail);

                doLogin(userEmail, userPassword);

                return;
            }
        }

        SharedPreferences oPrefs = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);

        SharedPreferences.Editor oEdit = oPrefs.edit();
        // alwaysRemind is written as true on every pass through here; commit writes it
        // synchronously.
        oEdit.putString(Constants.PREFERENCES_NAMES.alwaysRemind.name(), Boolean.toString(true));
        oEdit.commit();

        String phoenixToken = VuezoneModel.getTokenFromStaticStorage();

        // The debug-strings preference is honoured only on builds whose service URL is editable.
        if (singleton.isUrlEditable())
            VuezoneModel.setDebugStrings(oPrefs.getBoolean(Constants.PREFERENCES_NAMES.debugStrings.name(), false));

        setupUI(findViewById(android.R.id.content));

        // These entry modes end onCreate. 1005 opens verification with the stored email and token,
        // and a logout code runs performLogout, which reopens the form when the request finishes.
        if (bVerifiedEmail) {
            startActivity(VerifyEmailActivity.forEmailToken(this,
                    oPrefs.getString(Constants.PREFERENCES_NAMES.email.name(), null),
                    phoenixToken
            ));
            return;
        } else if (bProceedToLogin) {
            performLogout();
            return;
        } else {
            VuezoneModel.setRememberMeUsedToLogin(false);

            // A newSystemSetup deep-link target opens account creation before any login is tried.
            if (deeplinkTarget == Constants.DeeplinkTargets.newSystemSetup) {
                startActivity(new Intent(this, CreateAccountActivity.class));
                return;
            }

            // An already logged-in model skips the form and loads the device list for the main
            // screen.
            if (!VuezoneModel.isLoggedIn()) {
                openLoginDialog();
            } else {
                openLiveCameras();
            }

            Intent intent1 = getIntent();
            String email = (intent1 != null ? getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL") : null);
            String password = (intent1 != null ? getIntent().getStringExtra("com.torvilor.android.ACCOUNT_PASSWORD") : null);

            // FILL_IN_ACCOUNT_CREDENTIALS only fills the form. FROM_REGISTRATION_EXISTING_ACCOUNT
            // fills the email and reports that it is in use, then stops.
            if (intent1 != null && intent1.getBooleanExtra("com.torvilor.android.FILL_IN_ACCOUNT_CREDENTIALS", false)) {
                editEmail.setText(email);
                editPassword.setText(password);
            } else if (intent1 != null && intent1.getBooleanExtra("com.torvilor.android.FROM_REGISTRATION_EXISTING_ACCOUNT", false)) {
                editEmail.setText(email);
                VuezoneModel.reportUIError(null, getString(R.string.login_error_email_already_in_use));
                return;
            } else if ((intent1 != null && intent1.getBooleanExtra("com.torvilor.android.FROM_EMAIL_VERIFICATION", false)) ||
                    (intent1 != null && intent1.getBooleanExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", false))) {
                editEmail.setText(email);
                editPassword.setText(password);

                // Only a successful verification or a finished registration logs in on its own. A
                // null password falls back to the stored token. Either way onCreate returns here,
                // without reaching the checks below.
                if ((intent1.getBooleanExtra("com.torvilor.android.FROM_EMAIL_VERIFICATION", false) && intent1.getBooleanExtra("com.torvilor.android.SUCCESS", false)) ||
                        intent1.getBooleanExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", false)) {
                    VuezoneModel.setTouchIDLoginUsedLast(false);
                    if (password != null) {
                        doLogin(email, password);
                    } else {
                        doLogin(phoenixToken);
                    }
                }
                return;
            }

            String localUserName = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).getString(Constants.PREFERENCES_NAMES.email.name(), null);

            // Automatic login is tried in this order. First the fingerprint dialog, if it is
            // usable, a token is stored, the user has not explicitly logged out and this is not a
            // deep link. Next a non-empty deep-link SSO token. Last, any of three inputs: typed
            // credentials, a stored token with a saved email, or an orbi link token.
            if (isTouchIDReadyAndEnabled() && !bSuspendLogin && VuezoneModel.getTokenFromStaticStorage() != null && VuezoneModel.hasExplicitLoggedOut() == false && !bFromDeepLink) {
                displayTouchIDDialogAndStartFingerprintScan();
            } else if (!bSuspendLogin && !shouldOpenPlayServiceDialog &&
                    (bFromDeepLink && token != null && token.isEmpty() == false)) {
                doLogin(token);
            } else if (!bSuspendLogin && !shouldOpenPlayServiceDialog && (
                    (email != null && !email.isEmpty() && password != null && !password.isEmpty()) ||
                            (phoenixToken != null && !phoenixToken.isEmpty() && localUserName != null) ||
                            (orbiToken != null && !orbiToken.isEmpty())
            )) {

                // The fallbacks chain: no orbi token means the stored token, and no SSO token
                // means that result. For example, a launch with only a stored token and a saved
                // email ends with token equal to the stored token. Intent credentials with no
                // stored token leave token null and go to doLogin(email, password).
                if (orbiToken == null || orbiToken.isEmpty()) {
                    orbiToken = phoenixToken;
                }

                if (token == null || token.isEmpty()) {
                    token = orbiToken;
                }

                sEntryErrorBody = "";
                VuezoneModel.setRememberMeUsedToLogin(true);
                VuezoneModel.setLoggingIn(false);
                if (!VuezoneModel.isLoggedIn()) {
                    VuezoneModel.setTouchIDLoginUsedLast(false);
                    if (token != null) {
                        VuezoneModel.setToken(token, true);
                        VuezoneModel.setUserEmail(localUserName);

                        // This login is not awaited. On failure, goLogin receives 1005 when the
                        // error code is 2 and 1000 otherwise, the same values onCreate reads from
                        // RETURNED_DATA as bVerifiedEmail and bSuspendLogin.
                        HttpApi.getInstance().login(token, new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean bSuccess, int errorCode, String errorString) {

                                Log.d(LOG_TAG, "Login result: " + bSuccess + " Error Message: " + errorString);
                                if (bSuccess == false) {
                                    if(errorCode == 2) {
                                        Log.d(LOG_TAG, "Email not verified for account");
                                        AppSingleton.getInstance().goLogin(1005, errorString);
                                    } else {
                                        AppSingleton.getInstance().goLogin(1000, errorString);
                                    }
                                }
                            }
                        });

                        // Bypass-login mode is switched on, and the flow continues through
                        // onLoginSuccess at once while the login request is still pending.
                        VuezoneModel.setByPassLogin(true);
                        sendToMainScreenActivity();
                    } else {
                        doLogin(email, password);
                    }
                }
            }
        }

        AppSingleton.getInstance().sendViewGA("Login");
    }

    /**
     * Waits for DeviceSupport to initialise, with the app-wide wait dialog shown while it loads. A
     * load failure is reported as a UI error, and on success only a long toast appears.
     */
    public void gotoOrbiConnectionInProgress() {
        DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
            @Override
            public void onLoadStarted() {
                AppSingleton.getInstance().startWaitDialog(MainActivity.this);
            }

            @Override
            public void onLoadFinished() {
                AppSingleton.getInstance().stopWaitDialog();
            }

            @Override
            public void onLoadFailed(String errorMessage) {
                VuezoneModel.reportUIError("", errorMessage);
            }

            @Override
            public void run() {
                Toast.makeText(MainActivity.this,"deep link is not yet supported by UX3.0 onboarding",Toast.LENGTH_LONG).show();

            }
        });

    }

    /**
     * Same sequence as gotoOrbiConnectionInProgress, used for the m1 newSystemSetup link.
     */
    public void gotoM1ConnectionInProgress() {
        DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
            @Override
            public void onLoadStarted() {
                AppSingleton.getInstance().startWaitDialog(MainActivity.this);
            }

            @Override
            public void onLoadFinished() {
                AppSingleton.getInstance().stopWaitDialog();
            }

            @Override
            public void onLoadFailed(String errorMessage) {
                VuezoneModel.reportUIError("", errorMessage);
            }

            @Override
            public void run() {
                Toast.makeText(MainActivity.this,"deep link is not yet supported by UX3.0 onboarding",Toast.LENGTH_LONG).show();

            }
        });

    }

    void clearFragmentStack() {

        FragmentManager fragmentManager = getFragmentManager();

        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public synchronized void doLogin(String phoenixToken) {
        hideSoftKeyboard(this);

        if (loginTask != null)
            return;

        VuezoneModel.setLoggingIn(false);
        StartLoginWait();

        loginTask = HttpApi.getInstance().login(phoenixToken, (success, errorCode, errorString) -> {
            String textUserName = null;
            String textPassword = null;
            String token = phoenixToken;
            boolean emailChanged = bFromDeepLink && success && cachedEmail != null && !cachedEmail.equalsIgnoreCase(VuezoneModel.getUserEmail());
            onLoginTaskFinished(success, errorCode, errorString, textUserName, textPassword, emailChanged, token);
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public synchronized void doLogin(String email, String password) {
        hideSoftKeyboard(this);

        if (loginTask != null)
            return;

        VuezoneModel.setLoggingIn(false);
        StartLoginWait();

        SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        final String currentEmail = sharedPreferences.getString(Constants.PREFERENCES_NAMES.email.name(), null);
        loginTask = HttpApi.getInstance().login(email, password, (success, errorCode, errorString) -> {
            String textUserName = email;
            String textPassword = password;
            boolean emailChanged = (currentEmail == null || !currentEmail.equalsIgnoreCase(textUserName)) ? true : false;
            String token = null;
            onLoginTaskFinished(success, errorCode, errorString, textUserName, textPassword, emailChanged, token);
        });
    }

    /**
     * Continues to onLoginSuccess without a login result; onCreate uses it after starting a token
     * login it does not wait for.
     */
    private void sendToMainScreenActivity() {
        hideSoftKeyboard(this);
        VuezoneModel.setLoggingIn(false);
        onLoginSuccess();
    }

    /**
     * Clears loginTask first so a new login may start from any branch below. On success, a changed
     * email turns fingerprint login off and the model lookups are built before onLoginSuccess. On
     * failure, the form is reopened and the error goes one of four ways: a null message becomes
     * the generic unexpected error, code 1 offers account creation, code 2 opens email
     * verification, and any other code shows the message. Codes 2103, 2036 and 2005 show the
     * username validation text instead.
     */
    private void onLoginTaskFinished(boolean success, int errorCode, String errorString, String textUserName, String textPassword,
            boolean emailChanged, String token) {
        loginTask = null;
        if (success) {
            if (emailChanged) {
                VuezoneModel.setTouchIDEnabled(false);
            }
            VuezoneModel.CreateLookups();
            onLoginSuccess();
        } else {
            isLoggingInUsingTouchID = false;
            VuezoneModel.setLoggingIn(false);
            openLoginDialog();

            // Show the login failure inline on the password field
            if (!bWasOnPaused && !VuezoneModel.getBErrorDisplay())
                errorElement = (EditTextVerified) editPassword;

            if (errorString == null) {
                errorString = getString(R.string.error_unexpected);
                if (!VuezoneModel.getBErrorDisplay()) {
                    VuezoneModel.reportUIError("", errorString);
                    errorElement = null;
                }

                EndLoginWait(null, true);
            } else if(errorCode == 1){
                Log.d(LOG_TAG, "SSO account detected without Arlo account");
                EndLoginWait(null, true);
                final SetupNetgearAccountDetectedFragment fragment = new SetupNetgearAccountDetectedFragment();

                /* Set Listener*/
                fragment.setListener(new SetupNetgearAccountDetectedFragment.OnSetupArloSystemClickedListener() {
                    @Override
                    public void onSetupArloSystemClicked() {
                        // Ignored while a login is in progress. With no connectivity only an error
                        // is shown; otherwise setup state and lookups are prepared and account
                        // creation starts with the email and password from the failed login.
                        if(VuezoneModel.getLoggingIn()){
                            return;
                        }

                        VuezoneModel.setWasInSetup(true);
                        VuezoneModel.createUIError(getApplicationContext());
                        if(AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()){
                            Log.d(LOG_TAG, "APD isNoConnectivity No Internet Connection Displayed");
                            VuezoneModel.reportUIError(null, getString(R.string.error_no_internet_connection));
                        } else {
                            AppSingleton.getInstance().sendEventGA(Constants.GAEventsNames.Setup.name(), "click", "NEW_System_Setup");
                            VuezoneModel.CreateLookups();
                            startActivity(CreateAccountActivity.forNetgearAccount(MainActivity.this, textUserName, textPassword));
                        }
                    }
                });
                fragment.show(getFragmentManager(), "SSO_DETECTED");
            } else if(errorCode == 2){
                Log.d(LOG_TAG, "Email not verified for account");
                EndLoginWait(null, true);

                // A token login has no typed email, so verification uses the stored email and the
                // token; a credential login passes the email and password instead.
                if (TextUtils.isEmpty(textUserName)) {
                    startActivity(VerifyEmailActivity.forEmailToken(this,
                            AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).getString(Constants.PREFERENCES_NAMES.email.name(), null),
                            token
                    ));
                } else {
                    startActivity(VerifyEmailActivity.forEmailPassword(this, textUserName, textPassword));
                }
            } else {
                Log.d(LOG_TAG, "Error Logging In:" + errorString);
                if (errorCode == 2103 || errorCode == 2036 ||
                        errorCode == 2005) {
                    errorString = getString(R.string.login_error_validation_username);
                } else {
                    if (!VuezoneModel.getBErrorDisplay()) {
                        VuezoneModel.reportUIError("", errorString);
                        errorElement = null;
                    }
                }

                EndLoginWait(errorString, true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(LOG_TAG, "onActivityResult");
        if (resultCode == RESULT_OK) {
            Bundle result = intent.getExtras();
            int rc = result.getInt("com.torvilor.android.RETURNED_DATA", -1);
        } else {
            Log.d(LOG_TAG, "Action failed");
        }

    }

    /**
     * Only one logout request runs at a time. UI errors stay blocked for the length of the
     * request. Whatever the result, the model is marked logged out, the form reopens and errors
     * are unblocked again.
     */
    private void performLogout() {
        if(logoutTask != null)
            return;

        VuezoneModel.SetBlockErrors(true);
        logoutTask = HttpApi.getInstance().logout(new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int errorCode, String message) {
                logoutTask = null;
                VuezoneModel.setLoggedIn(false);
                isSaved = false;
                openLoginDialog();
                VuezoneModel.SetBlockErrors(false);
            }
        });
    }

    /**
     * Keeps the typed email unless this was a fingerprint login, then clears the fingerprint flag.
     * On URL-editable builds outside setup, non-debug builds log the service URL to the crash log.
     */
    void onLoginSuccess() {
        if (!isLoggingInUsingTouchID) {
            saveUserNameAndPassword();
        }

        isLoggingInUsingTouchID = false;

        if (singleton.isUrlEditable() && !VuezoneModel.getWasInSetup()) {
            if (!isDebug()) {
                VuezoneModel.MyCrashlyticslog("Environment:" + singleton.getVuezoneUrl());
            }
        }

        //check for updates if enforceUpdate is on
        if (VuezoneModel.getEnforceUpdate() != null && !"prod".equals("dev")) {
            try {
                String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                if (currentVersion.contains("_") && currentVersion.contains(".") && currentVersion.indexOf("_") < currentVersion.indexOf(".")) {
                    currentVersion = currentVersion.substring(currentVersion.indexOf("_") + 1);
                }
                if (currentVersion.contains(".RC")) {
                    currentVersion = currentVersion.substring(0, currentVersion.indexOf(".RC"));
                } else if (currentVersion.contains("_")) {
                    currentVersion = currentVersion.substring(0, currentVersion.indexOf("_"));
                }

                if (AppSingleton.getInstance().compareVersions(VuezoneModel.getLatestVersion(), currentVersion) > 0) {
                    EndLoginWait(null, true);
                    showUpdateAppDialog();
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            onLoginSuccessAfterCheckingUpdate();
        } else {
            onLoginSuccessAfterCheckingUpdate();
        }
    }

    /**
     * When CheckForTOSAndPPFDialog shows a dialog it returns true, and the dialog's buttons call
     * goToApp later instead of this method.
     */
    private void onLoginSuccessAfterCheckingUpdate() {
        // TOS goes first
        boolean bFoundTOSDialog = CheckForTOSAndPPFDialog(true);

        // return if the dialog is shown
        if (bFoundTOSDialog)
            return;
        goToApp();
    }

    /**
     * Runs only while the app is top-most; otherwise it just sets the logging-in flag. The first
     * matching case wins: recording view, orbi setup continuation, deep-link target, registration
     * success (add-device flow), and otherwise the live cameras. The settings, account and
     * subscriptions targets put the main screen below the settings screen, so Back from settings
     * lands on the main screen.
     */
    private void goToApp() {
        VuezoneModel.setLoggingIn(true);
        if (VuezoneModel.IsAppTopMost()) {
            VuezoneModel.setLoggedIn(true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            Intent mainScreenIntent = null;

            if (bShouldOpenRecording) {
                mainScreenIntent = new Intent(this, RecordingViewActivity.class);
                mainScreenIntent.putExtras(getIntent());
                mainScreenIntent.putExtra("com.torvilor.android.PUSH_MESSAGE_OPEN_LIBRARY", true);
            } else if (bShouldContinueToOrbiSetup){
                gotoOrbiConnectionInProgress();
                return;
            } else if (bFromDeepLink && deeplinkTarget != Constants.DeeplinkTargets.none) {
                Log.d(LOG_TAG, "goToApp: from deep link to " + deeplinkTarget.name());
                mainScreenIntent = createMainScreenActivityIntent();
                switch (deeplinkTarget) {
                    case addDevice:
                        mainScreenIntent = new Intent(this, MainScreenActivity.class);
                        mainScreenIntent.putExtra("com.torvilor.android.START_ADD_DEVICE_FLOW", true);
                        break;
                    case library:
                        mainScreenIntent = new Intent(this, MainScreenActivity.class);
                        mainScreenIntent.putExtra("com.torvilor.android.PUSH_MESSAGE_OPEN_LIBRARY", true);
                        break;
                    case automation:
                        mainScreenIntent = new Intent(this, MainScreenActivity.class);
                        mainScreenIntent.putExtra("com.torvilor.android.PUSH_MESSAGE_OPEN_MODES", true);
                        break;
                    case settings:
                        stackBuilder.addNextIntent(createMainScreenActivityIntent());
                        mainScreenIntent = new Intent(this, SettingsFragmentsActivity.class);
                        break;
                    case account:
                        stackBuilder.addNextIntent(createMainScreenActivityIntent());
                        mainScreenIntent = new Intent(this, SettingsFragmentsActivity.class);
                        mainScreenIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_PROFILE_SETTINGS", true);
                        break;
                    case subscriptions:
                        stackBuilder.addNextIntent(createMainScreenActivityIntent());
                        mainScreenIntent = new Intent(this, SettingsFragmentsActivity.class);
                        mainScreenIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                        break;
                    default:
                        break;
                }
            } else if (getIntent().hasExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS")) {
                startAddDeviceFlow();
                return;
            } else {
                openLiveCameras();
                return;
            }

            stackBuilder.addNextIntent(mainScreenIntent);
            // the screens asked for show the account's devices: loaded first, as for the live cameras
            openCameraScreenTask = HttpApi.getInstance().getDevices(this, true, (success, errorCode, errorString) -> {
                openCameraScreenTask = null;
                if (!success) {
                    VuezoneModel.setLoggedIn(false);
                    EndLoginWait(null, true);
                    isSaved = false;
                    openLoginDialog();
                    return;
                }
                // startActivities launches the whole built stack at once, and finish removes the
                // login screen from under it. A failed device load instead marks the model logged
                // out and reopens the form.
                stackBuilder.startActivities();
                finish();
            });
        }
    }

    /**
     * After DeviceSupport initialises, marks add-device as started and opens SetupActivity flagged
     * as coming from account creation. If initialisation fails, the plain main screen opens
     * instead.
     */
    public void startAddDeviceFlow() {
        DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
            @Override
            public void onLoadStarted() {
                AppSingleton.getInstance().startWaitDialog(MainActivity.this);
            }

            @Override
            public void onLoadFinished() {
                AppSingleton.getInstance().stopWaitDialog();
            }

            @Override
            public void onLoadFailed(String errorMessage) {
                startActivity(createMainScreenActivityIntent());
            }

            @Override
            public void run() {
                VuezoneModel.setStartedAddDevice(true);
                Intent intent = new Intent(MainActivity.this, SetupActivity.class);
                intent.putExtra(SetupActivity.FROM_ACCOUNT_CREATION, true);
                startActivity(intent);
            }
        });
    }

    /**
     * Loads the device list, and only one load runs at a time. On success the model is marked
     * logged in and friends are fetched with no callback. When the app is top-most, push or
     * location setup runs and the next screen starts with NEW_TASK and CLEAR_TASK, which replaces
     * this task so Back does not return to the login screen. A failed load ends the wait and
     * reopens the form.
     */
    void openLiveCameras() {
        if (openCameraScreenTask != null)
            return;

        openCameraScreenTask = HttpApi.getInstance().getDevices(this, true, (success, errorCode, errorString) -> {
            openCameraScreenTask = null;
            if (success) {
                VuezoneModel.setLoggedIn(true);
                HttpApi.getInstance().getFriends(MainActivity.this, null);

                VuezoneModel.setLoggingIn(true);
                if (VuezoneModel.IsAppTopMost()) {
                    // Geolocation loading starts on its own only when Play services are
                    // unavailable and the second model check here is false; every other case
                    // registers for push notifications with the geolocation manager.
                    if (!AppSingleton.getInstance().isGooglePlayServicesAvailable() && !VuezoneModel.useBaidu())
                        AppSingleton.getInstance().getGeoLocationManager().startLoading();
                    else {
                        AppSingleton.getInstance().registerForPushNotifications(AppSingleton.getInstance(), AppSingleton.getInstance().getGeoLocationManager());
                    }

                    Intent mainScreenIntent;
                    if (bShouldOpenRecording) {
                        mainScreenIntent = new Intent(MainActivity.this, RecordingViewActivity.class);
                        mainScreenIntent.putExtras(getIntent());
                        mainScreenIntent.putExtra("com.torvilor.android.PUSH_MESSAGE_OPEN_LIBRARY", true);
                    } else {
                        mainScreenIntent = createMainScreenActivityIntent();
                    }

                    mainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainScreenIntent);

                }


            } else {
                EndLoginWait(null, true);
                isSaved = false;
                openLoginDialog();
            }
        });
    }

    /**
     * Copies only the extras that are present on this activity's intent, keeping each one's type:
     * booleans, the smart-action int and the serializable notification. An absent extra stays
     * absent, so the main screen can tell it apart from a false or 0 value.
     */
    private Intent createMainScreenActivityIntent() {
        Intent mainScreenIntent = new Intent(this, MainScreenActivity.class);
        if (getIntent().hasExtra("com.netgeatr.android.lights.tutorial.LIGHTS_TUTORIAL")) {
            mainScreenIntent.putExtra("com.netgeatr.android.lights.tutorial.LIGHTS_TUTORIAL",
                    getIntent().getBooleanExtra("com.netgeatr.android.lights.tutorial.LIGHTS_TUTORIAL", false));
        }
        if (getIntent().hasExtra("com.torvilor.android.REQUEST_PERMISSION_GEOFENCING")) {
            mainScreenIntent.putExtra("com.torvilor.android.REQUEST_PERMISSION_GEOFENCING",
                    getIntent().getBooleanExtra("com.torvilor.android.REQUEST_PERMISSION_GEOFENCING", false));
        }

        if (getIntent().hasExtra("com.torvilor.android.ARLO_SMART_ACTION")) {
            mainScreenIntent.putExtra("com.torvilor.android.ARLO_SMART_ACTION",
                    getIntent().getIntExtra("com.torvilor.android.ARLO_SMART_ACTION", 0));
        }
        if (getIntent().hasExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION")) {
            mainScreenIntent.putExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION",
                    getIntent().getSerializableExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION"));
        }

        if (getIntent().hasExtra("com.torvilor.android.START_E911")) {
            mainScreenIntent.putExtra("com.torvilor.android.START_E911",
                    getIntent().getBooleanExtra("com.torvilor.android.START_E911", false));
        }

        if (getIntent().hasExtra("com.torvilor.android.START_CALL_A_FRIEND")) {
            mainScreenIntent.putExtra("com.torvilor.android.START_CALL_A_FRIEND",
                    getIntent().getBooleanExtra("com.torvilor.android.START_CALL_A_FRIEND", false));
        }

        if (getIntent().hasExtra("com.torvilor.android.START_ALARM")) {
            mainScreenIntent.putExtra("com.torvilor.android.START_ALARM",
                    getIntent().getBooleanExtra("com.torvilor.android.START_ALARM", false));
        }

        return mainScreenIntent;
    }

    /**
     * Must run after setContentView, since it caches both fields from the layout. Any focus change
     * puts the cursor at the end of the text. Enter on key-down checks both fields and logs in
     * with the email exactly as typed; the sign-in button lowercases it instead.
     */
    void setupInputFields() {
        editEmail = (EditTextVerified) findViewById(R.id.editEmail);
        editPassword = (EditText) findViewById(R.id.editPassword);

        AppseeUtils.markViewAsSensitive(editEmail);
        AppseeUtils.markViewAsSensitive(editPassword);

        editEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editEmail.setSelection(editEmail.getText().length());
            }
        });

        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editPassword.setSelection(editPassword.getText().length());
            }
        });
        editPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    final String textUserName = editEmail.getText().toString();
                    final String textPassword = editPassword.getText().toString();

                    if (isValidUserNameAndPassword(textUserName, textPassword)) {
                        VuezoneModel.setTouchIDLoginUsedLast(false);
                        doLogin(textUserName, textPassword);
                    }
                    // Key-down Enter is consumed whether or not the fields are valid; the matching
                    // key-up and every other key return false.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Refills the email from preferences only when the field is empty, so text the user typed is
     * kept. With fingerprint login usable, the password field is cleared and the prompt is wired
     * to open the fingerprint dialog. The padding follows the same rule as the email text watcher
     * in onCreate.
     */
    void RestoreRememberMeSettings() {
        String localUserName = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).getString(Constants.PREFERENCES_NAMES.email.name(), null);

        if (localUserName != null) {
            if (editEmail.getText().length() == 0) {
                editEmail.setText(localUserName);
                editEmail.setSelection(localUserName.length());
            }
        }

        // With touch ID available the password field is cleared.

        if(isTouchIDReadyAndEnabled()) {
            editPassword.setText("");
        }

        if(isTouchIDReadyAndEnabled() && tvTouchIDPrompt != null) {
            int dpToPx = PixelUtil.dpToPx(MainActivity.this, 10);
            tvTouchIDPrompt.setVisibility(View.VISIBLE);
            editEmail.setPadding(dpToPx, 0, tvTouchIDPrompt.getWidth() + 10, 0);
            tvTouchIDPrompt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayTouchIDDialogAndStartFingerprintScan();
                }
            });
        } else {
            if(tvTouchIDPrompt != null) {
                tvTouchIDPrompt.setVisibility(View.GONE);
            }
            int dpToPx = PixelUtil.dpToPx(MainActivity.this, 10);
            editEmail.setPadding(dpToPx, 0, dpToPx, 0);
        }
    }

    /**
     * Shows the form and wires its buttons. It runs again after every failed login, logout and
     * resume after a pause, and each run replaces the earlier click listeners rather than adding
     * more.
     */
    void openLoginDialog() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout_login_view_wrapper);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
        }

        // Show the login dialog outlet

        mLayoutLoginParent = findViewById(R.id.linear_layout_parent_login_view);
        RestoreRememberMeSettings();

        updateLayoutOnOrientationChange(getResources().getConfiguration().orientation);

        Button buttonSignIn = (Button) findViewById(R.id.buttonSignIn);
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String textUserName = editEmail.getText().toString();
                final String textPassword = editPassword.getText().toString();

                if (isValidUserNameAndPassword(textUserName, textPassword)) {
                    VuezoneModel.setTouchIDLoginUsedLast(false);
                    // Lowercasing with Locale.ROOT keeps the email's case mapping independent of
                    // the device language.
                    doLogin(textUserName.toLowerCase(Locale.ROOT), textPassword);
                }

            }
        });

        Button buttonNew = (Button) findViewById(R.id.buttonNew);
        String localSetupCompleted = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).getString(Constants.PREFERENCES_NAMES.setupCompleted.name(), null);
        final MainActivity currentActivity = this;
        buttonNew.setOnClickListener(v -> currentActivity.startActivity(new Intent(currentActivity, CreateAccountActivity.class)));

        TextView textViewSetup = (TextView) findViewById(R.id.textViewSetup);
        textViewSetup.setOnClickListener(v -> onForgotPasswordClicked());

        ImageView arloLogo = (ImageView)findViewById(R.id.imageview_arlo_logo);

        // On URL-editable builds, two taps on the logo within 250 ms open the environment picker.
        // The first tap sets click_count to 1 and posts a reset for 250 ms later; a second tap
        // before then reaches 2, resets the count and opens the dialog.
        if (singleton.isUrlEditable()) {
            arloLogo.setClickable(true);
            arloLogo.setOnClickListener(new View.OnClickListener() {
                int click_count = 0;

                @Override
                public void onClick(View v) {
                    click_count++;

                    Handler handler = new Handler();

                    Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            click_count = 0;
                        }
                    };

                    if (click_count == 1) {
                        handler.postDelayed(mRunnable, 250);
                    } else if (click_count == 2) {
                        click_count = 0;
                        showEnvironmentDropdownAlert();
                    }
                }
            });
        }
        makeViewVisible(true);
    }

    /**
     * Only the email field's text is written to preferences, under the same key that
     * RestoreRememberMeSettings and onCreate read back.
     */
    void saveUserNameAndPassword() {
        EditText editText = (EditText) findViewById(R.id.editEmail);
        String textUserName = editText.getText().toString();

        editText = (EditText) findViewById(R.id.editPassword);
        editText.getText().toString();

        SharedPreferences oPrefs = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);

        SharedPreferences.Editor oEdit = oPrefs.edit();
        oEdit.putString(Constants.PREFERENCES_NAMES.email.name(), textUserName);
        oEdit.commit();
    }

    /**
     * Returns at once when no email is stored. Otherwise the email entry, and on URL-editable
     * builds the url entry, are removed, since SharedPreferences treats putString with null as a
     * removal.
     */
    void cleanoutUserNameAndPassword() {
        SharedPreferences prefs = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);

        String localUserName = prefs.getString(Constants.PREFERENCES_NAMES.email.name(), null);
        if (localUserName == null)
            return;

        isSaved = true;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PREFERENCES_NAMES.email.name(), null);

        if (singleton.isUrlEditable())
            editor.putString(Constants.PREFERENCES_NAMES.url.name(), null);

        editor.commit();
    }

    /**
     * Reads the email and password views directly. The && stops the password check once the email
     * has failed, so at most one field error is shown at a time.
     */
    boolean isValidUserNameAndPassword(String textUserName, String textPassword) {
        boolean bIsValid = true;

        EditTextVerified editVText = (EditTextVerified) findViewById(R.id.editEmail);
        bIsValid &= AppSingleton.getInstance().CheckFieldForNullAndDisplayError(this, editVText, null);

        editVText = (EditTextVerified) findViewById(R.id.editPassword);
        bIsValid = bIsValid && AppSingleton.getInstance().CheckFieldForNullAndDisplayError(this, editVText, null);

        return bIsValid;
    }


    /**
     * Shows a long toast whose view is a large bold serif white-on-dark-grey text view.
     */
    void showToast(String msg) {
        Log.d(LOG_TAG, "Show Toast In MainActivity");
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        TextView v = new TextView(this);
        v.setBackgroundColor(Color.DKGRAY);
        v.setTextColor(Color.WHITE);
        v.setTextSize(30);
        v.setTypeface(Typeface.create("serif", Typeface.BOLD));
        v.setPadding(10, 10, 10, 10);
        v.setText(msg);
        toast.setView(v);
        toast.show();
    }

    /**
     * Stops the shared wait dialog, cancels the task with interruption allowed and enables the
     * sign-in button again.
     */
    private void CancelTaskAndReEnableButton(AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> bgThread) {
        Button loginButton = (Button) findViewById(R.id.buttonSignIn);
        AppSingleton.getInstance().stopWaitDialog();
        bgThread.cancel(true);
        loginButton.setEnabled(true);
    }

    /**
     * Fingerprint listening stops while the dialog is still showing, and onResume starts it again.
     * Each pending request is cancelled, the wait state ends and its field is cleared, so the
     * guards allow a fresh request after resuming.
     */
    @Override
    protected void onPause() {
        m_bActivityRunning = false;
        bWasOnPaused = true;
        super.onPause();
        if (touchIDDialog != null && touchIDDialog.isShowing() && mFingerprintHelper != null) {
            mFingerprintHelper.stopListening();
        }
        if (loginTask != null) {
            CancelTaskAndReEnableButton(loginTask);
            EndLoginWait(null, true);
            loginTask = null;
        }

        if (getCurrentSerivcePlanLevelTask != null) {
            CancelTaskAndReEnableButton(getCurrentSerivcePlanLevelTask);
            EndLoginWait(null, true);
            getCurrentSerivcePlanLevelTask = null;
        }

        if (openCameraScreenTask != null) {
            CancelTaskAndReEnableButton(openCameraScreenTask);
            EndLoginWait(null, true);
            openCameraScreenTask = null;
        }

        if (logoutTask != null) {
            CancelTaskAndReEnableButton(logoutTask);
            EndLoginWait(null, true);
            logoutTask = null;
        }

        if (updatePrivacyPolicyTOCTask != null) {
            CancelTaskAndReEnableButton(updatePrivacyPolicyTOCTask);
            EndLoginWait(null, true);
            updatePrivacyPolicyTOCTask = null;
        }
    }

    /**
     * The entry error is reported before super.onResume and only on the first resume after
     * onCreate. After a pause the form is reopened, and a fingerprint dialog that is still showing
     * starts listening again.
     */
    @Override
    protected void onResume() {
        boolean bShouldReportUIError = (m_bActivityRunning && !sEntryErrorBody.equals(""));

        if (bShouldReportUIError) {
            VuezoneModel.reportUIError(sEntryErrorTitle, sEntryErrorBody);
            sEntryErrorBody = "";
        }
        m_bActivityRunning = true;

        super.onResume();
        VuezoneModel.setLoggingIn(false);
        if (bWasOnPaused) {

            openLoginDialog();
            if (touchIDDialog != null && touchIDDialog.isShowing() && mFingerprintHelper != null) {
                mFingerprintHelper.startListening(null);
            }
        }
        bWasOnPaused = false;

        textViewSupport = (ArloTextView) findViewById(R.id.textViewSupport);
        if (textViewSupport != null) {
            textViewSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = getString(R.string.support_url);

                    String param = "?";
                    if (url.contains("utm_source")) {
                        param = "&";
                    }

                    url = url + param + "cc=" + LocaleChangeReceiver.getLocale().getCountry();

                    if (url == null || url.contains("http://") || url.contains("https://")) {
                            /* Nothing to do*/
                    } else {
                        url = "http://" + url;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Throwable e) {
                        if (e.getMessage() != null) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }
                }
            });

        }
    }

    /**
     * Re-applies the orientation-specific layout; any exception it throws is only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks if the orientation has changed and displays the expected background
        try {
            int orientation = newConfig.orientation;

            updateLayoutOnOrientationChange(orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void makeViewVisible(boolean bVisible) {

        if (mLayoutLoginParent != null) {
            if (bVisible)
                mLayoutLoginParent.setVisibility(View.VISIBLE);
            else
                mLayoutLoginParent.setVisibility(View.GONE);
        }

    }

    public static void reset() {
        VuezoneModel.setLoggingIn(false);
    }

    /**
     * True when the application is built with the debuggable flag.
     */
    public boolean isDebug() {
        return  (AppSingleton.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Needs the layouts found in onCreate, so it may run only after setContentView and those
     * lookups. It disables sign-in and swaps the form controls for the signing-in layout.
     */
    public void StartLoginWait() {
        if (mTextViewVersion != null) {
            mTextViewVersion.setVisibility(View.GONE);
        }

        Button loginButton = (Button) findViewById(R.id.buttonSignIn);
        if (loginButton != null) {
            loginButton.setEnabled(false);
        }
        mLayoutSigningInProgress.setVisibility(View.VISIBLE);
        mLayoutLoginControls.setVisibility(View.GONE);

    }

    /**
     * A non-null error goes inline to errorElement when one is set, otherwise to reportUIError,
     * and the keyboard is hidden. The progress text returns to its signing-in wording, since the
     * setup path changes it to please-wait. The controls come back only when bShowLoginControls is
     * true.
     */
    public void EndLoginWait(String stringError, boolean bShowLoginControls) {

        if (stringError != null) {
            if (errorElement != null) {
                errorElement.InlineErrorDisplay(stringError, true, null);
                errorElement = null;
            } else {
                VuezoneModel.reportUIError(" ", stringError);
            }

            hideSoftKeyboard(this);
        }

        if (mTextViewVersion != null) {
            mTextViewVersion.setVisibility(View.VISIBLE);
        }

        Button loginButton = (Button) findViewById(R.id.buttonSignIn);
        if (loginButton != null) {
            loginButton.setEnabled(true);
        }

        try {
            ((TextView) findViewById(R.id.main_activity_signing_in_text)).setText(getString(R.string.status_signing_in));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mLayoutSigningInProgress.setVisibility(View.GONE);

        if (bShowLoginControls) {
            mLayoutLoginControls.setVisibility(View.VISIBLE);
        }
    }

    boolean CheckForTOSAndPPFDialog(boolean bTosEntry)
    {
        // Ensure we need to have the policy entry
        boolean bNeedsTOC            = (VuezoneModel.getTOCLink() != null),
                bNeedsPP        = (VuezoneModel.getPPLink() != null);

        // No policies
        if ((bNeedsTOC == false) && (bNeedsPP == false)) return(false);

        // We need the PP, and just the PP
        if ((bNeedsTOC == false) && (bNeedsPP == true))
            bTosEntry = false;

        //custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.accept_terms_dialog);

        if (bTosEntry)
            dialog.setTitle(getString(R.string.title_accept_tos));
        else
            dialog.setTitle(getString(R.string.title_accept_policy));

        final WebView view = (WebView) dialog.findViewById(R.id.webView);
        // A loading message fills the web view until the real page replaces it.
        view.loadData(getString(R.string.status_label_loading), "text/html", "UTF-8");
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.pB1);

        if (view != null) {
            String vuezoneHost = "https://"+(Uri.parse(AppSingleton.getInstance().getVuezoneUrl())).getHost();

            String _url = (bTosEntry == true) ?
                    (VuezoneModel.getTOCLink() != null) ? (VuezoneModel.getTOCLink().contains("http")) ? VuezoneModel.getTOCLink() : vuezoneHost + VuezoneModel.getTOCLink() :
                            vuezoneHost + getString(R.string.setup3_tos)
                    :
                    (VuezoneModel.getPPLink() != null) ? (VuezoneModel.getPPLink().contains("http")) ? VuezoneModel.getPPLink() : vuezoneHost + VuezoneModel.getPPLink() :
                            vuezoneHost + getString(R.string.setup3_privacy);

            view.setWebViewClient(new WebViewClient());
            // The progress bar appears while progress is below 100 and hides at 100.
            view.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    try {
                        if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                            progressBar.setVisibility(ProgressBar.VISIBLE);
                        }
                        progressBar.setProgress(progress);
                        if (progress == 100) {
                            progressBar.setVisibility(ProgressBar.GONE);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            view.loadUrl(_url);
        }

        final Button agree = (Button) dialog.findViewById(R.id.dialogButtonAgree);
        Button disagree = (Button) dialog.findViewById(R.id.dialogButtonDisagree);
        final boolean bTOSEntry = bTosEntry, needsPP = bNeedsPP;
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the terms dialog, Disagree still sends an update for terms with the model's
                // current terms version. On success it continues to the privacy dialog or to
                // goToApp, the same as Agree. On the privacy dialog, Disagree cancels the login
                // and shows the form.
                if (bTOSEntry == true) {
                    if(updatePrivacyPolicyTOCTask != null)
                        return;

                    Integer version = VuezoneModel.getCurrentTOCVersion();
                    updatePrivacyPolicyTOCTask = HttpApi.getInstance().updatePrivacyPolicyTOC(true, version, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int errorCode, String message) {
                            updatePrivacyPolicyTOCTask = null;
                            if (!success)
                                VuezoneModel.reportUIError(null, message);
                            else  {
                                dialog.dismiss();
                                if (needsPP)
                                        CheckForTOSAndPPFDialog(false);
                                else goToApp();
                            }
                        }
                    });
                } else {
                    VuezoneModel.setLoggingIn(false);
                    VuezoneModel.setLoggedIn(false);
                    dialog.dismiss();
                    if (VuezoneModel.getRememberMeUsedToLogin()) {
                        RestoreRememberMeSettings();
                        openLoginDialog();
                    }

                    EndLoginWait(null, true);
                }
            }
        });

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agree sends the privacy version, or the terms version for the terms dialog. Only
                // after the server accepts does the dialog close. A terms acceptance stores its
                // version as current and then opens the privacy dialog when one is also needed;
                // otherwise goToApp runs.
                if(updatePrivacyPolicyTOCTask != null)
                    return;

                // What the server is expecting is confusing
                Integer version = VuezoneModel.getPPVersion();
                if (bTOSEntry) version = VuezoneModel.getTOCVersion();

                final Integer localVersion = version;
                updatePrivacyPolicyTOCTask = HttpApi.getInstance().updatePrivacyPolicyTOC(bTOSEntry, version, new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int errorCode, String message) {
                        updatePrivacyPolicyTOCTask = null;
                        if (!success)
                            VuezoneModel.reportUIError(null, message);
                        else {
                            dialog.dismiss();

                            // Update the local version so we don't get re-prompted on TOS
                            if (bTOSEntry)
                                VuezoneModel.setCurrentTOCVersion(localVersion);

                            if ((bTOSEntry == true) && needsPP)
                                CheckForTOSAndPPFDialog(false);
                            else
                                goToApp();
                        }
                    }
                });
            }
        });

        dialog.setOnKeyListener(onDialogBackPressedListener);

        // The dialog is shown and true returned right away; the login continues only through the
        // button callbacks.
        dialog.show();

        int alertTitleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) dialog.findViewById(alertTitleId);
        return(true);
    }

    /**
     * Called only after getEnforceUpdate returned non-null, so the unboxing here has a value. An
     * enforced update uses an info alert with no negative action. Otherwise a confirm alert's
     * negative button restarts the wait state and resumes the login past the update check. The
     * positive button opens the link, or copies it to the clipboard and says so when no app can
     * open it.
     */
    private void showUpdateAppDialog() {
        // version code on server is greater than current build version
        boolean enforceUpdate = VuezoneModel.getEnforceUpdate();
        final String downloadLink = VuezoneModel.getUpdateLink();
        Alert.ALERT_TYPE dialogType = enforceUpdate == true ? Alert.ALERT_TYPE.INFO : Alert.ALERT_TYPE.CONFIRM;
        final MainActivity thisActivity = this;

        Alert alert = new Alert(this, dialogType);

        int positiveButtonText = enforceUpdate ?
                R.string.activity_label_update_now : R.string.activity_label_update;

        alert.setPositiveButtonText(getString(positiveButtonText));
        alert.setNegativeButtonText(getString(R.string.activity_label_dont_update));
        alert.setCancelableOnTouchOutside(false);

        alert.setCustomOnPositiveClickListener((v) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downloadLink));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                ClipboardManager clb = (ClipboardManager) thisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clbData = ClipData.newPlainText(downloadLink, downloadLink);

                if (clb != null) clb.setPrimaryClip(clbData);

                Alert alertLinkToClipboard = new Alert(thisActivity, Alert.ALERT_TYPE.CONFIRM);
                String titlePopupNoWebBrowser = thisActivity.getString(R.string.system_login_update_title_arlo_no_application_to_open_link);
                String messagePopupLinkCopied = thisActivity.getString(R.string.system_login_update_label_link_copied_to_clipboard);
                alertLinkToClipboard.show(titlePopupNoWebBrowser, messagePopupLinkCopied);
            }
        });
        alert.setCancelable(true);
        alert.setCustomOnKeyListener(onDialogBackPressedListener);

        String title = null;
        String message = getString(enforceUpdate == true ? R.string.status_app_required_update : R.string.status_app_update);
        DialogInterface.OnClickListener onPositiveClickListener = null;

        alert.show(title, message, onPositiveClickListener, enforceUpdate ? null : (dialogInterface, which) -> {
            StartLoginWait();
            onLoginSuccessAfterCheckingUpdate();
        });
    }

    private void showEnvironmentDropdownAlert() {
        EnvironmentDialog enviromentDialogFragment = new EnvironmentDialog();
        enviromentDialogFragment.show(getSupportFragmentManager(),
                EnvironmentDialog.class.getSimpleName());
    }

    /**
     * Non-tablets return at once and keep the layout from the resources. On tablets, landscape
     * pins the form to the vertical centre with its own left margin. Portrait centres it
     * horizontally with its own top margin, and each orientation sets a matching background.
     */
    private void updateLayoutOnOrientationChange(int orientation) {

        if (!singleton.isTablet()) return;

        RelativeLayout loginParentLayout = (RelativeLayout) findViewById(R.id.linear_layout_parent_login_view);

        LinearLayout linearWrapperLayout = (LinearLayout) loginParentLayout.findViewById(R.id.linear_layout_login_view_wrapper);
        ImageView imageView = (ImageView) loginParentLayout.findViewById(R.id.imageview_arlo_logo);
        RelativeLayout relativeLayout = (RelativeLayout) loginParentLayout.findViewById(R.id.relative_layout_login_view);

        Resources resources = getResources();

        int logoMargin = resources.getDimensionPixelSize(R.dimen.login_imageview_logo_margin);
        int logoWidth = resources.getDimensionPixelSize(R.dimen.login_imageview_new_logo_width);
        int logoHeight = resources.getDimensionPixelSize(R.dimen.login_imageview_new_logo_height);
        int wrapperMargin = resources.getDimensionPixelSize(R.dimen.login_layout_wrapper_margin);
        int wrapperLeftMargin = resources.getDimensionPixelSize(R.dimen.login_layout_wrapper_left_margin);
        int wrapperTopMargin = resources.getDimensionPixelSize(R.dimen.login_layout_wrapper_top_margin);

        System.gc();

        if (!singleton.isTablet()) {
            // For phones
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // change location of logo, support and sign in button
                loginParentLayout.setGravity(Gravity.LEFT);
                linearWrapperLayout.setOrientation(LinearLayout.HORIZONTAL);
                /* Set the logo to the left of login views*/
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(logoWidth, logoHeight);
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                params.rightMargin = logoMargin;
                imageView.setLayoutParams(params);

                if (relativeLayout.getParent() instanceof LinearLayout) {
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params2.gravity = Gravity.CENTER_HORIZONTAL;
                    relativeLayout.setLayoutParams(params2);
                } else if (relativeLayout.getParent() instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    relativeLayout.setLayoutParams(params2);
                }

            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // change location of logo, support and sign in button
                loginParentLayout.setGravity(Gravity.CENTER);
                linearWrapperLayout.setOrientation(LinearLayout.VERTICAL);
                /* Set the logo to the top of login views*/
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(logoWidth, logoHeight);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.bottomMargin = logoMargin;
                imageView.setLayoutParams(params);

                if (relativeLayout.getParent() instanceof LinearLayout) {
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params2.gravity = Gravity.CENTER_HORIZONTAL;
                    relativeLayout.setLayoutParams(params2);
                } else if (relativeLayout.getParent() instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    relativeLayout.setLayoutParams(params2);
                }
            }

            // modify top margin value for support text view
            View textViewSupport = findViewById(R.id.textViewSupport);
            RelativeLayout.LayoutParams paramsSupportTextView = (RelativeLayout.LayoutParams) textViewSupport.getLayoutParams();
            paramsSupportTextView.topMargin = resources.getDimensionPixelSize(R.dimen.login_textview_support_top_margin);
            textViewSupport.setLayoutParams(paramsSupportTextView);

            // modify margin value for sign in button
            View buttonSignIn = findViewById(R.id.buttonSignIn);
            RelativeLayout.LayoutParams paramsSignInButton = (RelativeLayout.LayoutParams) buttonSignIn.getLayoutParams();
            paramsSignInButton.topMargin = resources.getDimensionPixelSize(R.dimen.login_button_vertical_margin);
            paramsSignInButton.bottomMargin = resources.getDimensionPixelSize(R.dimen.login_button_vertical_margin);
            buttonSignIn.setLayoutParams(paramsSignInButton);

            // modify margin value for new button(create account button)
            View buttonCreateAccount = findViewById(R.id.buttonNew);
            RelativeLayout.LayoutParams paramsCreateAccountButton = (RelativeLayout.LayoutParams) buttonCreateAccount.getLayoutParams();
            paramsCreateAccountButton.topMargin = resources.getDimensionPixelSize(R.dimen.login_button_vertical_margin);
            paramsCreateAccountButton.bottomMargin = resources.getDimensionPixelSize(R.dimen.login_button_vertical_margin);
            buttonCreateAccount.setLayoutParams(paramsCreateAccountButton);
        } else {
            // for tablet

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                loginParentLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                linearWrapperLayout.setOrientation(LinearLayout.VERTICAL);

                //set background for tablet, landscape mode
                loginParentLayout.setBackgroundResource(R.drawable.ic_login_page_background_landscape);

                // for wrapper linear layout, wrap contents(only bottom sheet)
                RelativeLayout.LayoutParams paramsWrapperLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // setMargins sets all four sides first; the next line then replaces only the left
                // margin.
                paramsWrapperLayout.setMargins(wrapperMargin, wrapperMargin, wrapperMargin, wrapperMargin);
                paramsWrapperLayout.leftMargin = wrapperLeftMargin;
                paramsWrapperLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                // set the final layout for wrapper layout
                linearWrapperLayout.setLayoutParams(paramsWrapperLayout);
                linearWrapperLayout.setGravity(Gravity.CENTER_VERTICAL);

                // set layout parameters for logo, based on retrieved resource values
                LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(logoWidth, logoHeight);

                paramsImage.gravity = Gravity.CENTER_HORIZONTAL;
                paramsImage.bottomMargin = logoMargin;
                imageView.setLayoutParams(paramsImage);

                // set layout parameters for login layout
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params2.gravity = Gravity.CENTER_HORIZONTAL;
                relativeLayout.setLayoutParams(params2);

            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                // The later setGravity call in this branch replaces this one, so the parent ends
                // up with CENTER_HORIZONTAL.
                loginParentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                linearWrapperLayout.setOrientation(LinearLayout.VERTICAL);

                // change gravity to center horizontal
                loginParentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                // change background for tablet, portrait mode
                loginParentLayout.setBackgroundResource(R.drawable.ic_login_page_background_portrait);

                // for wrapper linear layout, wrap contents(only bottom sheet)
                RelativeLayout.LayoutParams paramsWrapperLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // set margin based on resources values
                paramsWrapperLayout.setMargins(wrapperMargin, wrapperMargin, wrapperMargin, wrapperMargin);
                paramsWrapperLayout.topMargin = wrapperTopMargin;
                paramsWrapperLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                // set the final layout for wrapper layout
                linearWrapperLayout.setLayoutParams(paramsWrapperLayout);
                linearWrapperLayout.setGravity(Gravity.CENTER_VERTICAL);

                // set layout parameters for logo, based on retrieved resource values
                LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(logoWidth, logoHeight);

                paramsImage.gravity = Gravity.CENTER_HORIZONTAL;
                paramsImage.bottomMargin = logoMargin;
                imageView.setLayoutParams(paramsImage);

                // set layout parameters for login layout
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params2.gravity = Gravity.CENTER_HORIZONTAL;
                relativeLayout.setLayoutParams(params2);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true; // true to display it
    }

    /**
     * Back moves the whole task to the background instead of finishing, so the login screen keeps
     * its state.
     */
    @Override
    public void onBackPressed() {
        try {
            MainActivity.this.moveTaskToBack(true);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error movetask to back");
        }
    }

    /**
     * Passes the email to the forgot-password screen only when it matches the field's expression.
     */
    private void onForgotPasswordClicked() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);

        if (editEmail.isInputValid()) {
            intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", editEmail.getText().toString());
        }

        startActivity(intent);
    }

    /**
     * Every call builds a new dialog and a new helper, which replaces mFingerprintHelper. The
     * dismiss listener captures the local helper, so dismissing stops the helper that belongs to
     * this dialog. Listening starts before the dialog is shown, and the enter-password button
     * stops it and dismisses the dialog, leaving the form for typed credentials.
     */
    private void displayTouchIDDialogAndStartFingerprintScan() {
        // Setup Alert Dialog
        LayoutInflater inflater = getLayoutInflater();
        View userInput = inflater.inflate(R.layout.alert_dialog_touch_id_prompt_layout, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setView(userInput);

        // Set the touch id text based on the application name apppened with the prompt text
        TextView tvTouchIDPrompt = (TextView) userInput.findViewById(R.id.tvTouchIDPrompt);
        // The prompt becomes its layout text followed by the application's label in quotes.
        tvTouchIDPrompt.setText(tvTouchIDPrompt.getText() + " " + "\""+ getApplicationName(this) + "\"");

        TextView tvTouchIDError = (TextView) userInput.findViewById(R.id.tvTouchIDError);

        mFingerprintHelper = new FingerprintHelper(mFingerprintManager, tvTouchIDError, this);
        final FingerprintHelper dialogFingerprintHelper = mFingerprintHelper;
        alertDialogBuilder.setOnDismissListener(dialog -> dialogFingerprintHelper.stopListening());

        mFingerprintHelper.startListening(null);

        touchIDDialog = alertDialogBuilder.show();
        final Button btnDialogEnterPassword = (Button) userInput.findViewById(R.id.btnDialogEnterPassword);
        btnDialogEnterPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFingerprintHelper.stopListening();
                touchIDDialog.dismiss();
            }
        });
    }

    /**
     * The dialog is dismissed only while the activity is not finishing. A stored, non-empty token
     * then starts a token login marked as a fingerprint login, so onLoginSuccess does not
     * overwrite the saved email.
     */
    @Override
    public void onAuthenticated() {
        if (!this.isFinishing()) {
            if (touchIDDialog != null && touchIDDialog.isShowing()) {
                touchIDDialog.dismiss();
            }
        }
        String token = VuezoneModel.getTokenFromStaticStorage();
        if (token != null && !token.equalsIgnoreCase("")) {
            VuezoneModel.setTouchIDLoginUsedLast(true);
            isLoggingInUsingTouchID = true;
            doLogin(token);
        }
    }

    /**
     * Nothing is done here; the fingerprint dialog stays as it is.
     */
    @Override
    public void onError() {
    }

    private String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    /**
     * All six conditions must hold: the API is available, the setting is on, the permission is
     * granted, the manager exists, hardware is present and at least one fingerprint is enrolled.
     * The null check on the manager comes before the two calls made on it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isTouchIDReadyAndEnabled() {
        return VuezoneModel.isFingerprintAPIAvailable() &&
                VuezoneModel.isTouchIDEnabled() &&
                ContextCompat.checkSelfPermission(AppSingleton.getInstance(), "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED &&
                mFingerprintManager != null &&
                mFingerprintManager.isHardwareDetected() &&
                mFingerprintManager.hasEnrolledFingerprints();
    }
}
