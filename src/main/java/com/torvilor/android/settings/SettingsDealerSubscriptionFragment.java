/*
 * Shows a fixed subscription screen from its layout, with a back-only header, and records the view
 * each time the fragment is created.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

public class SettingsDealerSubscriptionFragment extends SettingsBaseFragment {

    public static final String LOG_TAG = "com.torvilor.android.settings.SettingsDealerSubscriptionFragment";

    @Override
    public SetupScreen getSetupScreen() {
        // The title comes from the subscription label string. There are no input fields.
        return new SetupScreen(null, null, null, R.string.account_settings_label_subscription, R.layout.settings_dealer_subscription, null, new SetupField[]{});
    }

    @Override
    public void setupHeader(View container) {
        container = container.findViewById(R.id.settings_bar);
        if (container == null) {
            return;
        }

        // Three slots: back, title, and an empty third slot.
        final String[] titles = {getBackString(), getResourceString(R.string.account_settings_label_subscription), null};
        this.bar.setup(container, titles, null, this);
    }

    @Override
    public void onTextCmdClick(String text) {
        // Only the back label is handled; it leaves through onBack.
        if (text.equals(getBackString())) {
            onBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, so a recreated fragment records the view again.
        AppSingleton.getInstance().sendViewGA("VADealerSubscription");
    }
}
