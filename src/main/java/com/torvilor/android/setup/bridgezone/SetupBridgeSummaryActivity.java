/*
 * Shows the discovered bridge's name, low-power-zone address, zone activation state and serial
 * number, all read from the shared SetupBase.bsDiscovered. That state is filled in by earlier
 * setup screens. Continue opens SetupInformational at the arloTracker_plugin page and keeps the
 * current SetupInformational.currentPageType.
 */
package com.torvilor.android.setup.bridgezone;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;

public class SetupBridgeSummaryActivity extends SetupBase {

    public static final String TAG = SetupBridgeSummaryActivity.class.getName();

    private Button btnContinue;
    private ArloTextView tvBridgeName;
    private ArloTextView tvLocationAddress;
    private ArloTextView tvSafeZoneActiviated;
    private ArloTextView tvSerialNumber;

    private ImageView ivCheck;

    @Override
    public SetupScreen getSetupScreen() {
        // All navigation arguments are null; the Continue listener below does the forward
        // navigation.
        return new SetupScreen(null, null, null, R.string.bridge_setup_title_bridge_setup,
                R.layout.activity_setup_bridge_summary, null, new SetupField[]{});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        setActionBarTitleCentered(actionBar, getString(R.string.bridge_setup_title_bridge_setup));

        AppSingleton.getInstance().sendViewGA("Setup_BRIDGE_ZONE_SUMMMARY");

        tvBridgeName = (ArloTextView) findViewById(R.id.tvName);
        tvLocationAddress = (ArloTextView) findViewById(R.id.tvLocation);
        tvSafeZoneActiviated = (ArloTextView) findViewById(R.id.tvSafeZoneActivated);
        tvSerialNumber = (ArloTextView) findViewById(R.id.tvSerialNumber);
        ivCheck = (ImageView) findViewById(R.id.ivCheck2);

        // When no bridge was discovered, every label keeps its layout default and the check image
        // stays visible.
        if (bsDiscovered != null) {
            tvBridgeName.setText(bsDiscovered.getDeviceName());
            tvLocationAddress.setText(bsDiscovered.getLowPowerZoneAddress());
            // The activation text follows the flag that the enable-zone screen set from its
            // switch.
            if (bsDiscovered.isLowPowerZoneEnabled()) {
                tvSafeZoneActiviated.setText(getString(R.string.system_setup_bridge_zone_label_activated));
            } else {
                tvSafeZoneActiviated.setText(getString(R.string.system_setup_bridge_zone_label_not_activated));
                // GONE removes the check image and its space, so the row collapses when the zone
                // is off.
                ivCheck.setVisibility(View.GONE);
            }
            tvSerialNumber.setText(bsDiscovered.getSerialNumber());
        }

        // Create the button handlers
        btnContinue = (Button) findViewById(R.id.setup_bridge_zone_btn_continue);
        btnContinue.setEnabled(true);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetupBridgeSummaryActivity.this, SetupInformational.class);

                // The page type is passed along as it stands, so SetupInformational continues the
                // same setup flow at the tracker plug-in step.
                intent.putExtra("currentPage", SetupInformational.SetupPages.arloTracker_plugin);
                intent.putExtra("currentPageType", SetupInformational.currentPageType);

                startActivity(intent);
            }
        });

    }
}
