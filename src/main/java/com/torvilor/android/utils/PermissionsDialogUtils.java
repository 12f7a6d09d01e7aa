/*
 * Records, per permission string, whether a request is still the first one, stored as a boolean in
 * the default SharedPreferences.
 */
package com.torvilor.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class PermissionsDialogUtils {

  /**
   * A permission never recorded reads as true, the default.
   */
  static boolean isFirstPermissionRequest(String permission) {
    return PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance())
        .getBoolean(permission, true);
  }

  static void setFirstPermissionRequest(String permission, boolean isFirstRequest) {
    SharedPreferences.Editor preferencesEditor =
        PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance()).edit();
    preferencesEditor.putBoolean(permission, isFirstRequest);
    preferencesEditor.apply();
  }

}
