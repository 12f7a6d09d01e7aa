package com.torvilor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hides the soft keyboard: once when a screen opens, and whenever the user touches anything that
 * is not a text field.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Works on the activity's whole content view.
     */
    public static void hideKeyboardInitiallyAndOnTouchOutside(Activity activity) {
        if (activity == null) {
            return;
        }
        hideKeyboardInitiallyAndOnTouchOutside(activity.findViewById(android.R.id.content), activity);
    }

    /**
     * The window starts with the keyboard hidden, and every view under root that is not an
     * EditText hides the keyboard when touched. The touch is not consumed.
     */
    public static void hideKeyboardInitiallyAndOnTouchOutside(View root, Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setHideOnTouch(root, activity);
    }

    public static void setHideOnTouch(View view, final Activity activity) {
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard(activity);
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setHideOnTouch(group.getChildAt(i), activity);
            }
        }
    }

    /**
     * Hides the keyboard of the view that has the focus; with no focused view there is no
     * keyboard to hide.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        hideSoftKeyboard(activity.getCurrentFocus());
    }

    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
