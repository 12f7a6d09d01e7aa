/*
 * Shows the getting-started screen for this setup flow. It asks for fine location permission when
 * created and opens the map screen when continue is pressed.
 */
package com.torvilor.android.setup.bridgezone;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.RequestPermissionsActivity;

public class SetupGettingStartedBridgeZoneActivity extends SetupBase {


    public static final String TAG = SetupGettingStartedBridgeZoneActivity.class.getName();

    private static final int REQUEST_CODE_LOCATION = 2;

    private Button btnContinue;

    @Override
    public SetupScreen getSetupScreen() {
        // Supplies the title and layout for SetupBase, with no setup fields.
        return new SetupScreen(null,
                null,
                null,
                R.string.system_setup_bridge_zone_screen_title,
                R.layout.activity_setup_bridge_zone_getting_started,
                null,
                new SetupField[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();

        setActionBarTitleCentered(actionBar, getString(R.string.system_setup_bridge_zone_screen_title));
        AppSingleton.getInstance().sendViewGA("Setup_BRIDGE_ZONE_GETTING_STARTED");


        btnContinue = (Button) findViewById(R.id.setup_bridge_zone_btn_continue);
        // The button is enabled at once, so moving on does not wait for the permission request to
        // finish.
        btnContinue.setEnabled(true);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each press starts a new map screen. This screen is not finished, so pressing
                // back returns here.
                Intent intent = new Intent(SetupGettingStartedBridgeZoneActivity.this, SetupBridgeZoneMapActivity.class);
                startActivity(intent);

            }
        });

        // Requests ACCESS_FINE_LOCATION with the given rationale string. The outcome does not
        // change this screen, whose continue button works either way.
        checkPermissionsAndRun(getString(R.string.arlo_app_location_permission),
                new Runnable() {
                    @Override
                    public void run() {

                    }
                },
                new RequestPermissionsActivity.OnPermissionDeniedListener() {
                    @Override
                    public void onPermissionDenied() {
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);


    }
}
