/*
 * Tracks whether a user is logged in and routes login, logout and credential changes to
 * CredentialStorage. The hasAccount flag is kept both in memory and in the "Phoenix" shared
 * preferences, so the constructor can restore it after a restart. Login sets the flag and stores
 * email and password together, while an email or password change rewrites only that one entry.
 * Logout first clears push, location, token and security state. It then asks the smart device
 * updater to turn off notifications and geo, and clears the flag and credentials only inside that
 * update's callback, before passing the result to the caller.
 */
package com.torvilor.android.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.smartanalytics.ArloDevicePushNotificationUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.VuezoneModel;

/**
 * Store login credentials.
 */
public class UserAccountManager {

    private static UserAccountManager instance = null;
    private boolean hasAccount;

    /**
     * Get singleton instance of user account manager.
     * @return Returns singleton instance of user account manager
     */
    public static UserAccountManager getInstance() {
        if (instance == null) {
            instance = new UserAccountManager();
        }
        return instance;
    }

    private UserAccountManager() {
        // Restores the persisted flag, which defaults to false when the preference was never
        // written.
        hasAccount = readHasAccount();
    }

    public void onLogin(String email, String password) {
        // store login credentials (with encryption)
        hasAccount = true;
        // Persisted so that a later process start, which reads the flag in the constructor, still
        // sees the account.
        storeHasAccount(true);
        Context context = AppSingleton.getInstance().getApplicationContext();
        CredentialStorage.getInstance().store(context, email, password);
    }

    /**
     * Called only from the update callback in logout, so the flag and credentials stay set until
     * the device update answers.
     */
    private void onLogout() {
        // remove login credentials from secure storage
        hasAccount = false;
        storeHasAccount(false);
        Context context = AppSingleton.getInstance().getApplicationContext();
        CredentialStorage.getInstance().reset(context);
    }

    public void onEmailChange(String newEmail) {
        // update email in secure storage
        Context context = AppSingleton.getInstance().getApplicationContext();
        // Only the email entry changes; the password and the hasAccount flag are left as they are.
        CredentialStorage.getInstance().storeUsername(context, newEmail);
    }

    public void onPasswordChange(String newPassword) {
        // update password in secure storage
        Context context = AppSingleton.getInstance().getApplicationContext();
        CredentialStorage.getInstance().storePassword(context, newPassword);
    }

    public boolean hasAccount() {
        return hasAccount;
    }

    private void storeHasAccount(boolean hasAccount) {
        SharedPreferences prefs =
                AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        // The file name and key must match readHasAccount, or the flag is lost across restarts.
        prefs.edit().putBoolean(Constants.PREFERENCES_NAMES.hasAccount.name(), hasAccount).apply();
    }

    private boolean readHasAccount() {
        SharedPreferences prefs =
                AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        return prefs.getBoolean(Constants.PREFERENCES_NAMES.hasAccount.name(), false);
    }

    public void logout(IAsyncResponseProcessor processor) {

        AppSingleton.getInstance().unregisterFromPushNotifications();
        VuezoneModel.cleanupUserIdPreference();
        AppSingleton.getInstance().resetGeoLocationManager();
        // The stored token is kept while touch ID is enabled, so in that case it outlives logout.
        if (!VuezoneModel.isTouchIDEnabled()){
            AppSingleton.getInstance().resetStoredToken();
        }
        SecurityUtils.getInstance().reset();
        ArloDevicePushNotificationUtils.reset();
        VuezoneModel.setExplicitLoggedOut(true);

        AppSingleton.getInstance().getSmartDevicesManager().getUserSmartDeviceUpdater()
                .withVoipPushNotificationEnabled(false)
                .withPushNotificationEnabled(false)
                .withGeoEnabled(false)
                .update((response, reason, message) -> {
                    // Runs before the caller's processor, so the caller finds the account already
                    // cleared whatever the response says.
                    onLogout();
                    processor.onHttpFinished(response, reason, message);
                });
    }
}
