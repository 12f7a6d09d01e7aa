/*
 * A setup-flow screen that only shows the location-disabled layout with a header bar holding a
 * back command and a title. Its SetupScreen carries just that layout and no fields, and tapping
 * the back label returns to the previous screen.
 */
package com.torvilor.android.geo.view;

import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;

public class GeoLocationDisabledFragment extends CommonFlowBaseFragment {
    public static final String TAG = "com.torvilor.android.geo.view.GeoLocationDisabledFragment";

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.geo_location_disabled_fragment, null,
                new SetupField[]{});
    }

    @Override
    public void setupHeader(View v) {
        final View barView = v.findViewById(R.id.geo_test_bar);
        // Layouts without the bar simply get no header.
        if (barView == null) return;
        final String[] titles = new String[3];
        titles[0] = getBackString();
        titles[1] = getResources().getString(R.string.geo_setup_location_disabled_pg_title);
        titles[2] = null;
        bar.setup(barView, titles, null, this);
    }

    @Override
    public void onTextCmdClick(String title) {
        // Commands are matched by their visible text, so only the back label triggers navigation.
        if (getBackString().equals(title)) {
            onBack();
        }
    }
}
