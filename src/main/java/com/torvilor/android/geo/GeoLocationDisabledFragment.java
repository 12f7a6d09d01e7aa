/*
 * A setup screen built from the geo_location_disabled_fragment layout with no fields. Its header
 * offers only a back command, and tapping the back text calls the host activity's onBackPressed.
 */
package com.torvilor.android.geo;

import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;

public class GeoLocationDisabledFragment extends SetupBaseFragment {

    public static final String TAG = GeoLocationDisabledFragment.class.getName();


    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.geo_location_disabled_fragment, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View header = v.findViewById(R.id.geo_test_bar);

        if (header != null) {
            // The header entries are the back label, the screen title and an empty third slot.
            String[] headerText = {
                    getBackString(),
                    getResources().getString(R.string.geo_setup_location_disabled_pg_title),
                    null
            };

            bar.setup(header, headerText, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        if (getBackString().equals(text)) {
            activityMain.onBackPressed();
        }
    }
}
