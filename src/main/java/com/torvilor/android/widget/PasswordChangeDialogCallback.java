/*
 * Receives the old and new passwords entered in the change dialog.
 */
package com.torvilor.android.widget;

public interface PasswordChangeDialogCallback {
    void onPasswordChange(String oldPassword, String newPassword);
}
