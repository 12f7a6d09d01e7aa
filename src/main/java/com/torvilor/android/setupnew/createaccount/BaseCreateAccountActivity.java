package com.torvilor.android.setupnew.createaccount;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;

/**
 * Base class for the account screens: the soft keyboard helpers, and back navigation that the
 * shown step can turn off (the back key and the action bar's up button then do nothing).
 */
public abstract class BaseCreateAccountActivity extends RequestPermissionsCompatActivity {

    private boolean backNavigationEnabled = true;

    /**
     * Shows the keyboard for the focused field. Called before the views are attached, it asks for
     * the keyboard once the window gets focus.
     */
    public void showSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftKeyboard() {
        hideSoftKeyboard(this);
    }

    public boolean isBackNavigationEnabled() {
        return backNavigationEnabled;
    }

    public void setBackNavigationEnabled(boolean enabled) {
        backNavigationEnabled = enabled;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isBackNavigationEnabled()) {
            super.onBackPressed();
        }
    }
}
