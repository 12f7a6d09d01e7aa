/*
 * Lets the user switch on a bridge's low-power zone and pick push and email notifications for it;
 * all three start switched on. Turning the switch off hides the notification label and section.
 * Continue copies the three choices onto the shared SetupBase.bsDiscovered and opens
 * SetupBridgeSummaryActivity, which reads them back from there.
 */
package com.torvilor.android.setup.bridgezone;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloCheckBox;
import com.torvilor.android.widget.ArloTextView;

public class SetupBridgeEnableZoneActivity extends SetupBase {

    public static final String TAG = SetupBridgeEnableZoneActivity.class.getName();

    private ArloCheckBox cbEmailNotifications;
    private ArloCheckBox cbPushNotifications;
    private Button btnContinue;
    private RelativeLayout rlNotificationSection;
    private ArloTextView tvLabelNotifications;

    private Switch switchEnableZone;

    @Override
    public SetupScreen getSetupScreen() {
        // All three navigation arguments are null, so this screen moves on only through its own
        // Continue listener.
        return new SetupScreen(null, null, null,
            R.string.system_setup_bridge_zone_screen_title, R.layout.activity_setup_bridge_enable_zone,
            null, new SetupField[]{});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        setActionBarTitleCentered(actionBar, getString(R.string.system_setup_bridge_zone_screen_title));

        AppSingleton.getInstance().sendViewGA("Setup_BRIDGE_ZONE_ENABLE");

        tvLabelNotifications = (ArloTextView) findViewById(R.id.setup_bridge_label_notifications);
        rlNotificationSection = (RelativeLayout) findViewById(R.id.rlSafeZoneNotifications);

        switchEnableZone = (Switch) findViewById(R.id.switchZoneEnable);
        // Checked before the switch listener is attached below, so this initial value does not
        // trigger it.
        switchEnableZone.setChecked(true);
        cbPushNotifications = (ArloCheckBox) findViewById(R.id.cbPushNotification);
        cbEmailNotifications = (ArloCheckBox) findViewById(R.id.cbEmailNotification);

        cbPushNotifications.setChecked(true);
        // The checked drawable is set directly as the background along with the checked state.
        cbPushNotifications.setBackgroundResource(R.drawable.ic_checkbox_checked_green);

        cbEmailNotifications.setChecked(true);
        cbEmailNotifications.setBackgroundResource(R.drawable.ic_checkbox_checked_green);

        // Create the button handlers
        btnContinue = (Button) findViewById(R.id.setup_bridge_zone_btn_continue);
        btnContinue.setEnabled(true);
        // The choices are read when the button is clicked, not when they are toggled.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetupBridgeEnableZoneActivity.this, SetupBridgeSummaryActivity.class);

                // set values for bsDiscovered
                if (SetupBase.bsDiscovered != null) {
                    SetupBase.bsDiscovered.setLowPowerZoneEnabled(switchEnableZone.isChecked());
                    SetupBase.bsDiscovered.setLPZPushNotificationEnabled(cbPushNotifications.isChecked());
                    // Both notification flags are saved as checked even when the zone is switched
                    // off and they are hidden.
                    SetupBase.bsDiscovered.setLPZEmailNotificationEnabled(cbEmailNotifications.isChecked());
                }

                startActivity(intent);
            }
        });

        // set listener on switch
        switchEnableZone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvLabelNotifications.setVisibility(View.VISIBLE);
                    rlNotificationSection.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE hides the views but keeps their layout space, so the screen does
                    // not reflow when the switch toggles.
                    tvLabelNotifications.setVisibility(View.INVISIBLE);
                    rlNotificationSection.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

}
