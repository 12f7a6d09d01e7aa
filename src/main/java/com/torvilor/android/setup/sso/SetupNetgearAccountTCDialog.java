package com.torvilor.android.setup.sso;

import com.torvilor.android.setupnew.widgets.PopupWebDialog;
import com.torvilor.android.utils.AppSingleton;

/**
 * Shows the terms and conditions, the page the account registration links to.
 */
public class SetupNetgearAccountTCDialog extends PopupWebDialog {

    public SetupNetgearAccountTCDialog() {
        // The current time makes each request a distinct URL, so no cached copy is shown.
        setArguments(newInstance(null, AppSingleton.getInstance().getVuezoneUrl() + "/termsAndConditions?t=" + System.currentTimeMillis()).getArguments());
    }
}
