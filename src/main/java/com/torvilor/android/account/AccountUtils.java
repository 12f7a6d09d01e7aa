/*
 * Runs the post-login dialog chain and sends the marketing opt-in setting.
 * checkAndShowUpdateDialogs starts the chain once per isDialogsShown cycle. An optional or
 * enforced app-update alert comes first, and when it is dismissed or skipped the terms-of-service
 * dialog is shown, then the privacy-policy dialog. The terms and policy dialogs share the static
 * updatePrivacyPolicyTOCTask, which blocks a second accept or decline request while one is
 * pending. isInEuropeanUnion matches the stored country code against a resource list.
 * sendMarketingOptIn creates the user profile first when the user's name is unknown.
 */
package com.torvilor.android.account;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.VuezoneModel;

public class AccountUtils {

    private final static String TAG = AccountUtils.class.getName();

    /**
     * Set when the chain starts, not when its dialogs close. setIsDialogsShown(false) is the only
     * way to allow the chain again.
     */
    private static boolean isDialogsShown = false;

    /**
     * Non-null while an accept or decline request is in flight. Every callback resets it to null,
     * so taps during a pending request are ignored.
     */
    private static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updatePrivacyPolicyTOCTask = null;


    /**
     * All four conditions must hold: not yet shown, bypass login, logged in, and the login request
     * finished. The flag is then set even if no dialog ends up visible.
     */
    public static void checkAndShowUpdateDialogs(Context c) {
        if (isDialogsShown || !VuezoneModel.isByPassLogin()
                || !VuezoneModel.isLoggedIn() || !VuezoneModel.isLoginRequestFinished()) {
            Log.e(TAG, "Not displaying update dialogs: dialogs were already shown: " + isDialogsShown + "; " +
                        "or user is not logged in: " + VuezoneModel.isLoggedIn());
            return;
        }

        checkAndShowUpdateAppDialog(c);

        isDialogsShown = true;
    }

    /**
     * The update alert is considered only when enforce-update info exists, which login stores only
     * when the appStore block parsed fully.
     */
    private static void checkAndShowUpdateAppDialog(final Context c) {
        if (VuezoneModel.getEnforceUpdate() != null && !"prod".equals("dev")) {
            try {
                // Strips prefixes and suffixes from the installed version name before comparing.
                // For example, "x_3.2.1.RC4" has "_" before the first ".", so it becomes
                // "3.2.1.RC4", then "3.2.1". "3.2.1_1234" has "." first, so only the part before
                // "_" is kept, giving "3.2.1".
                String sVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
                if(sVersion.contains("_") && sVersion.contains(".") &&
                    sVersion.indexOf("_") < sVersion.indexOf("."))
                    sVersion = sVersion.substring(sVersion.indexOf("_") + 1);
                if(sVersion.contains(".RC"))
                    sVersion = sVersion.substring(0,sVersion.indexOf(".RC")); //Release candidate version
                else if(sVersion.contains("_"))
                    sVersion = sVersion.substring(0,sVersion.indexOf("_"));
                int iCompResult = AppSingleton.getInstance().compareVersions(VuezoneModel.getLatestVersion(), sVersion);
                // The dialog appears only when the server's latest version is newer. Otherwise the
                // chain goes on to the terms check. If the package lookup fails, the chain ends here.
                if (iCompResult > 0) {
                    final boolean enforceUpdate = VuezoneModel.getEnforceUpdate();
                    final String updateLink = VuezoneModel.getUpdateLink();

                    // An enforced update uses an INFO alert that cannot be cancelled. An optional
                    // one uses a CONFIRM alert that can be cancelled and has a don't-update
                    // button.
                    Alert.ALERT_TYPE alertType =
                        enforceUpdate ? Alert.ALERT_TYPE.INFO : Alert.ALERT_TYPE.CONFIRM;
                    Alert alert = new Alert(c, alertType);
                    alert.setPositiveButtonText(enforceUpdate ? c.getString(R.string.activity_label_update_now) : c.getString(R.string.activity_label_update));
                    alert.setNegativeButtonText(c.getString(R.string.activity_label_dont_update));
                    alert.setCancelableOnTouchOutside(false);
                    // Opens the update link, captured when the alert was built, with ACTION_VIEW.
                    // This listener does not continue the chain.
                    alert.setCustomOnPositiveClickListener(v -> {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(updateLink));
                        c.startActivity(i);
                    });
                    if(enforceUpdate)
                        alert.setCancelable(false);
                    else{
                        alert.setCancelable(true);
                        // A back press dismisses the alert and moves on to the terms dialog.
                        // Returning false leaves the key event unconsumed.
                        alert.setCustomOnKeyListener(
                                new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                        //Only a back press triggers the cancel button (as the dialog is set not to cancel on touch outside)
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            arg0.dismiss();

                                            checkAndShowTOSAndPPFDialog(c, true);
                                        }
                                        return false;
                                    }
                                });
                    }
                    // Dismissing through the listener given to show also continues the chain, with
                    // the terms dialog offered first.
                    alert.show(null, enforceUpdate ? c.getString(R.string.status_app_required_update) : c.getString(R.string.status_app_update),
                            null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    checkAndShowTOSAndPPFDialog(c, true);
                                }
                            });
                } else {
                    checkAndShowTOSAndPPFDialog(c, true);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            checkAndShowTOSAndPPFDialog(c, true);
        }
    }

    //Try check and show the Terms Of Service & Privacy Policy updates if there are updates.
    private static boolean checkAndShowTOSAndPPFDialog(Context c, boolean bTOSEntry) {
        boolean bTOS = VuezoneModel.getTOCLink() != null; //show TOC update
        boolean bPP = VuezoneModel.getPPLink() != null; //show Pol P update
        if (!bTOS && !bPP)
            return false;
        //When we have TOC pick it first, when there is only PP show it
        bTOSEntry = bTOS ? bTOSEntry : false;

        final Context activityContext = c;
        final boolean bTOSEntryF = bTOSEntry;
        final boolean bPPF = bPP;

        final Dialog dialog = new Dialog(c);
        dialog.setContentView(R.layout.accept_terms_dialog);
        if(bTOSEntry)
            dialog.setTitle(c.getString(R.string.title_accept_tos));
        else
            dialog.setTitle(c.getString(R.string.title_accept_policy));
        WebView webView = (WebView) dialog.findViewById(R.id.webView);
        // Placeholder loading text stays visible until the loadUrl content replaces it.
        webView.loadData(c.getString(R.string.status_label_loading), "text/html", "UTF-8");
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.pB1);
        if (webView != null) {
            String sDomain = "https://" + Uri.parse(AppSingleton.getInstance().getVuezoneUrl()).getHost();
            String sWebLoadLink;
            if(bTOSEntry)
                sWebLoadLink = VuezoneModel.getTOCLink() != null ?
                                    VuezoneModel.getTOCLink().contains("http") ? VuezoneModel.getTOCLink() : sDomain + VuezoneModel.getTOCLink() :
                                    sDomain + c.getString(R.string.setup3_tos);
            else
                sWebLoadLink = VuezoneModel.getPPLink() != null ?
                                    VuezoneModel.getPPLink().contains("http") ? VuezoneModel.getPPLink() : sDomain + VuezoneModel.getPPLink() :
                                    sDomain + c.getString(R.string.setup3_privacy);
            // A plain WebViewClient keeps page navigation inside this WebView instead of handing
            // it to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                // The bar reappears whenever progress drops below 100 while hidden, and it hides
                // again at exactly 100.
                public void onProgressChanged(WebView view, int progress) {
                    try {
                        if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                            progressBar.setVisibility(ProgressBar.VISIBLE);
                        }
                        progressBar.setProgress(progress);
                        if (progress == 100) {
                            progressBar.setVisibility(ProgressBar.GONE);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
            webView.loadUrl(sWebLoadLink);
        }
        Button accept = (Button) dialog.findViewById(R.id.dialogButtonAgree);
        Button decline = (Button) dialog.findViewById(R.id.dialogButtonDisagree);

        // Declining the terms sends a decline request (first argument true) with the current terms
        // version, and on success moves on to the policy if one is pending. Declining the policy
        // sends no request; it closes the dialog and sends the user to login.
        decline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bTOSEntryF) {
                    if (updatePrivacyPolicyTOCTask != null)
                        return;
                    Integer iVersion = VuezoneModel.getCurrentTOCVersion();
                    updatePrivacyPolicyTOCTask = HttpApi.getInstance().updatePrivacyPolicyTOC(true, iVersion, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int httpStatusCode, String message) {
                            updatePrivacyPolicyTOCTask = null;
                            if (!success) {
                                VuezoneModel.reportUIError(null, message);
                                return;
                            }
                            dialog.dismiss();

                            if (bPPF) {
                                checkAndShowTOSAndPPFDialog(activityContext, false);
                            }
                        }
                    });
                } else {
                    dialog.dismiss();
                    AppSingleton.getInstance().goLogin(1000, null);
                }
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (updatePrivacyPolicyTOCTask != null)
                    return;
                // The version sent is the one offered for the document shown. After success, a
                // terms version is stored as the current terms version.
                Integer iVersion = VuezoneModel.getPPVersion();
                if(bTOSEntryF)
                    iVersion = VuezoneModel.getTOCVersion();
                final Integer finalIVersion = iVersion;
                updatePrivacyPolicyTOCTask = HttpApi.getInstance().updatePrivacyPolicyTOC(bTOSEntryF, iVersion, new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int httpStatusCode, String message) {
                        updatePrivacyPolicyTOCTask = null;
                        if (!success) {
                            VuezoneModel.reportUIError(null, message);
                            return;
                        }
                        // The dialog closes only on success; on failure the error is reported and
                        // the dialog stays open so the user can choose again.
                        dialog.dismiss();
                        if (bTOSEntryF)
                            VuezoneModel.setCurrentTOCVersion(finalIVersion);

                        // The policy dialog follows only an accepted terms dialog. Accepting the
                        // policy ends the chain.
                        if (bTOSEntryF && bPPF) {
                            checkAndShowTOSAndPPFDialog(activityContext, false);
                        }
                    }
                });
            }
        });
        // Not cancellable, so the dialog closes only through a successful accept or decline path.
        dialog.setCancelable(false);
        dialog.show();
        // Looks up the platform title view by resource name, and the typeface is applied only when
        // that view is found.
        TextView dialogTitle = (TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
        if (dialogTitle != null) {
            dialogTitle.setTypeface(AppTypeface.REGULAR);
        }
        return true;
    }

    public static boolean isDialogsShown() {
        return isDialogsShown;
    }

    public static void setIsDialogsShown(boolean isDialogsShown) {
        AccountUtils.isDialogsShown = isDialogsShown;
    }

    /**
     * Case-insensitive match against the eu_countries resource. A null country code, or one not in
     * the list, gives false.
     */
    public static boolean isInEuropeanUnion() {
        String countryCode = VuezoneModel.getCountryCode();
        if(countryCode != null){
            String[] eu_countries = AppSingleton.getInstance().getResources().getStringArray(R.array.eu_countries);
            for (int i = 0; i < eu_countries.length; i++) {
                if (eu_countries[i].equalsIgnoreCase(countryCode)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The wait dialog is shown before any request, and every callback path stops it.
     */
    public static void sendMarketingOptIn(final Context context, boolean isMarketingOptIn){

        AppSingleton.getInstance().startWaitDialog(context);

        // When both first and last name are known, only the opt-in call is made. Otherwise the
        // basic profile is created first, and the opt-in is sent only if that succeeds.
        if(VuezoneModel.getUserFirstName() != null && VuezoneModel.getUserLastName() != null){
            HttpApi.getInstance().manageOneCloudUserProfile(true, isMarketingOptIn, AppSingleton.getInstance(), (sAsuccess, iAhttpStatusCode, sAmessage) -> { AppSingleton.getInstance().stopWaitDialog();
            });
        }else{
            HttpApi.getInstance().manageUserProfile(false, null, null, context, (manageUserSuccess, iAhttpStatusCode, sAmessage) -> {

                if (manageUserSuccess) {
                    HttpApi.getInstance().manageOneCloudUserProfile(true, isMarketingOptIn, AppSingleton.getInstance(), (optInSuccess, optInHttpStatusCode, optInMessage) -> {
                        AppSingleton.getInstance().stopWaitDialog();
                    });
                }else {
                    AppSingleton.getInstance().stopWaitDialog();
                }

            });
        }
    }
}
