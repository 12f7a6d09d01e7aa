package com.torvilor.android.setup.sso;

import com.torvilor.android.setupnew.widgets.PopupWebDialog;
import com.torvilor.android.utils.AppSingleton;

/**
 * Shows the privacy policy, the page the account registration links to.
 */
public class SetupNetgearAccountPPDialog extends PopupWebDialog {

    public SetupNetgearAccountPPDialog() {
        setArguments(newInstance(null, AppSingleton.getInstance().getVuezoneUrl() + "/policy").getArguments());
    }
}
