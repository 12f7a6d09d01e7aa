/*
 * Fills the static VuezoneModel from either a fresh login JSON response or the account JSON saved
 * in the database, and keeps a process-wide current Account holding a mute configuration. The
 * login path reads optional fields, each in its own try so a malformed value is only logged. It
 * then harvests session cookies, requires "token" and "email", creates the current Account if none
 * exists, and persists the whole response through DatabaseModelController. The database path reads
 * that saved JSON back and replaces the current Account. reset clears only the current Account,
 * and hasLoginData checks stored credentials without looking at it.
 */
package com.torvilor.android.account;

import android.content.Context;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.arlosmart.mute.MuteConfiguration;
import com.torvilor.android.communication.VuezoneHttpClient;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.VuezoneModel;

import java.net.HttpCookie;

import org.json.JSONObject;

/**
 * This class represents Account model
 */
public class Account {

    private final static String TAG = Account.class.getName();

    /**
     * Created in the constructor, so each Account has its own configuration. Replacing the current
     * Account also replaces this configuration.
     */
    private MuteConfiguration muteConfiguration;

    /**
     * Null until a login or database parse succeeds far enough to create it; reset sets it back to
     * null.
     */
    private static Account current = null;

    public static Account current() {
        return Account.current;
    }

    public MuteConfiguration getMuteConfiguration() {
        return this.muteConfiguration;
    }

    /**
     * Private, so instances come only from the two static parse methods.
     */
    private Account() {
        this.muteConfiguration = new MuteConfiguration();
    }

    /**
     * Parse the incoming response and store the relevant user-information in VuezoneModel
     *
     * @param loginResponse The JSON object containing the result of the user login.
     * @return null if successful, otherwise the failure reason (empty String("") on a parsing exception).
     */
    public static String parseLoginResponse(JSONObject loginResponse) {
        // Anything the inner tries do not catch lands in the outer catch and returns "". This
        // includes a missing "token" or "email", since getString throws JSONException. Model
        // values set before the failure stay set.
        try {

            // "model" wins over "serialNumber". If neither key is present, the distributor model
            // id keeps its previous value.
            if (loginResponse.has("model")) {
                VuezoneModel.setDistributorModelId(loginResponse.getString("model"));
            } else if (loginResponse.has("serialNumber")) {
                VuezoneModel.setDistributorModelId(loginResponse.getString("serialNumber"));
            }

            // The country code goes into the user country here and into the country code again
            // below, so both model fields carry the same value after login.
            if (loginResponse.has("countryCode"))
                VuezoneModel.setUserCountry(loginResponse.getString("countryCode"));


            try {
                if (loginResponse.has("tocVersion"))
                    VuezoneModel.setTOCVersion(loginResponse.getInt("tocVersion"));
            } catch (Throwable ex) {
                Log.e(TAG, "Error getting tocVersion");
                ex.printStackTrace();
            }
            try {
                if (loginResponse.has("tocCurrentVersion"))
                    VuezoneModel.setCurrentTOCVersion(loginResponse.getInt("tocCurrentVersion"));
            } catch (Throwable ex) {
                Log.e(TAG, "Error getting tocCurrentVersion");
                ex.printStackTrace();
            }
            try {
                // The terms link is cleared first, so a link from an earlier login cannot reopen
                // the terms dialog. For example, tocUpdate=true with tocLink missing makes
                // getString throw, which is logged and leaves the link null.
                VuezoneModel.setTOCLink(null);
                if (loginResponse.has("tocUpdate"))
                    if(loginResponse.getBoolean("tocUpdate"))
                        VuezoneModel.setTOCLink(loginResponse.getString("tocLink"));
            } catch (Throwable ex) {
                Log.e(TAG, "Error getting tocUpdate");
                ex.printStackTrace();
            }

            try {
                if (loginResponse.has("policyVersion"))
                    VuezoneModel.setPPVersion(loginResponse.getInt("policyVersion"));
            } catch (Throwable ex) {
                Log.e(TAG, "Error getting policyVersion");
                ex.printStackTrace();
            }
            try {
                // Same pattern as the terms link: cleared first, then set only when policyUpdate
                // is true and policyLink is readable.
                VuezoneModel.setPPLink(null);
                if (loginResponse.has("policyUpdate"))
                    if(loginResponse.getBoolean("policyUpdate"))
                        VuezoneModel.setPPLink(loginResponse.getString("policyLink"));
            } catch (Throwable ex) {
                Log.e(TAG, "Error getting policyUpdate");
                ex.printStackTrace();
            }
            try {
                if (loginResponse.has("appStore")) {
                    JSONObject appStoreJ = loginResponse.getJSONObject("appStore");
                    // optBoolean makes "enforce" default to false when absent. "latestVersion" and
                    // "updateLink" are required, and if either is missing no update info is stored
                    // at all.
                    VuezoneModel.setAppUpdateInfo(appStoreJ.optBoolean("enforce"), appStoreJ.getString("latestVersion"), appStoreJ.getString("updateLink"));
                }
            } catch (Throwable ex) {
                Log.e(TAG, "Error getting appStore");
                ex.printStackTrace();
            }

            try {
                if (loginResponse.has("dateCreated"))
                    VuezoneModel.setDateCreated(loginResponse.getLong("dateCreated"));
            } catch (Throwable ex) {
                Log.e(TAG, "Error getting dateCreated");
                ex.printStackTrace();
            }
            try {
                if (loginResponse.has("mailProgramChecked"))
                    VuezoneModel.setMailProgramChecked(loginResponse.getBoolean("mailProgramChecked"));
            } catch (Throwable ex) {
                Log.e(TAG, "Error getting mailProgramChecked");
                ex.printStackTrace();
            }

            // A missing "token" throws here, so the method returns "" before cookies are read or
            // any Account is created.
            String token = loginResponse.getString("token");

            // Cookie names are compared upper-cased, so "jsessionid" also matches. If several
            // cookies match, the last one in the store wins.
            for (HttpCookie cookie : VuezoneHttpClient.getCookieManager().getCookieStore().getCookies()) {
                if (cookie.getName().toUpperCase().contentEquals("AWSELB"))
                    VuezoneModel.setAWSELB(cookie.getValue());
                if (cookie.getName().toUpperCase().contentEquals("JSESSIONID"))
                    VuezoneModel.setJSessionID(cookie.getValue());
            }

            // The no-token message is returned before the Account is created or any token is
            // stored.
            if (token == null)
                return AppSingleton.getInstance().getString(R.string.login_server_problem_no_token);
            // An existing Account is kept on re-login, so its mute configuration survives.
            if (Account.current == null)
                Account.current = new Account();
            // Saving authentication token
            VuezoneModel.setToken(token, true);
            // The password is cleared once the token is stored. If "email" is then missing, the
            // outer catch returns "" even though the token has already been saved.
            VuezoneModel.setUserPassword(null);
            VuezoneModel.setUserEmail(loginResponse.getString("email"));

            // paymentId may arrive as text or as a number, and JSON null is skipped. A number is
            // read through getLong and stored as decimal text, so 12345 becomes "12345".
            if (loginResponse.has("paymentId")) {
                // Store customer payment id
                Object paymentID = loginResponse.get("paymentId");
                if (paymentID != null && !loginResponse.isNull("paymentId")) {
                    if (paymentID instanceof String)
                        VuezoneModel.setPaymentID(loginResponse.getString("paymentId"));
                    else
                        VuezoneModel.setPaymentID(((Long) loginResponse.getLong("paymentId")).toString());
                }
            }

            // Store user ID from response
            try {
                // A missing or invalid userId only prints a stack trace, and the previous user id
                // stays in the model.
                VuezoneModel.setUserID(loginResponse.getString("userId"));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            try {
                VuezoneModel.setCountryCode(loginResponse.getString("countryCode"));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // Emailconfirmed info
            if (loginResponse.has("validEmail")) {
                // Store email confir. status from response
                try {
                    VuezoneModel.setEmailIsConfirmed(loginResponse.getBoolean("validEmail"));
                } catch (Throwable ex) {
                    Log.e(TAG, "Login cannot parse validEmail json data!");
                    if (ex.getLocalizedMessage() != null)
                        Log.e(TAG, ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            } else
                Log.e(TAG, "Login is missing validEmail json data!");

            // Persisting happens last, after the model is updated. A save failure is only logged,
            // so the login still reports success. CloseDatabase sits in finally so the controller
            // is closed even when saveAccount throws.
            try {
                // Save account info
                DatabaseModelController databaseModelController = new DatabaseModelController();
                try {
                    databaseModelController.saveAccount(loginResponse);
                } finally {
                    databaseModelController.CloseDatabase();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                android.util.Log.e(TAG, "Error when saving login response to DB");
            }

            // Null signals success to the caller; any non-null string, including "", is a failure.
            return null;
        } catch (Exception exception) {
            exception.printStackTrace();
            android.util.Log.e(TAG, "Exception when parsing login response");
            return "";
        }
    }

    /**
     * Parse the Account JSON object from DB and store the relevant user-account-information in VuezoneModel
     *
     * @return True if OK, otherwise False
     */
    public static boolean parseAccountFromDatabase() {
        try {
            // The controller is closed right after the read, before any parsing, so parse errors
            // cannot leave it open.
            DatabaseModelController databaseModelController = new DatabaseModelController();
            JSONObject jAccount;
            try {
                jAccount = databaseModelController.getAccount();
            } finally {
                databaseModelController.CloseDatabase();
            }
            if (jAccount == null) {
                android.util.Log.e(TAG, "Account JSON is null");
                return false;
            }

            // Unlike the login path, this always creates a new Account, discarding the previous
            // mute configuration.
            Account.current = new Account();

            // Only part of what login sets is restored: the model id, country code, creation date,
            // payment id, user id and email status. The token, email, terms, policy and app-store
            // values are not restored, and the country code goes only to setCountryCode.
            if (jAccount.has("model")) {
                VuezoneModel.setDistributorModelId(jAccount.getString("model"));
            } else if (jAccount.has("serialNumber")) {
                VuezoneModel.setDistributorModelId(jAccount.getString("serialNumber"));
            }

            if (jAccount.has("countryCode"))
                VuezoneModel.setCountryCode(jAccount.getString("countryCode"));

            try {
                if (jAccount.has("dateCreated"))
                    VuezoneModel.setDateCreated(jAccount.getLong("dateCreated"));
            } catch (Throwable ex) {
                Log.e(TAG, "Error getting dateCreated");
                ex.printStackTrace();
            }

            if (jAccount.has("paymentId")) {
                // Store customer payment id
                Object paymentID = jAccount.get("paymentId");
                if (paymentID != null && !jAccount.isNull("paymentId")) {
                    if (paymentID instanceof String)
                        VuezoneModel.setPaymentID(jAccount.getString("paymentId"));
                    else
                        VuezoneModel.setPaymentID(((Long) jAccount.getLong("paymentId")).toString());
                }
            }

            // Store user ID from response
            try {
                VuezoneModel.setUserID(jAccount.getString("userId"));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // Emailconfirmed info
            if (jAccount.has("validEmail")) {
                // Store email confir. status from response
                try {
                    VuezoneModel.setEmailIsConfirmed(jAccount.getBoolean("validEmail"));
                } catch (Throwable ex) {
                    Log.e(TAG, "Login cannot parse validEmail json data!");
                    if (ex.getLocalizedMessage() != null)
                        Log.e(TAG, ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            } else
                Log.e(TAG, "Login is missing validEmail json data!");

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Only drops the current Account; no VuezoneModel value is cleared.
     */
    public static void reset() {
        Account.current = null;
    }

    /**
     * True only when both a token in static storage and an email in the "Phoenix" preferences are
     * non-null and non-empty. The current Account is not consulted.
     */
    public static boolean hasLoginData() {
        String token = VuezoneModel.getTokenFromStaticStorage();
        String email = AppSingleton.getInstance()
                .getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .getString(Constants.PREFERENCES_NAMES.email.name(), null);
        return (token != null && !token.isEmpty() && email != null && !email.isEmpty());
    }

}
