/*
 * Performs whole-string regex checks that return null, not false, when the text or the pattern is
 * null.
 */
package com.torvilor.android.utils;

public class ValidationUtils {
    public static Boolean isValidString(String text, String regex) {

        if (text == null || regex == null) {
            return null;
        } else {
            return text.matches(regex);
        }

    }

    /**
     * Loads the pattern from a string resource id, then delegates.
     */
    public static Boolean isValidString(String text, int res) {
        return isValidString(text, AppSingleton.getInstance().getResources().getString(res));
    }
}
