/*
 * Shows a landscape welcome screen that offers to add a baby camera. The Add button waits for
 * DeviceSupport to finish initializing, with the wait dialog up while it loads, then opens
 * SetupInformational on a page chosen by whether SetupInformational.cameraId is set; Not now
 * leaves setup instead. Creating the screen plays the welcome animation and records in
 * VuezoneModel that it has been shown.
 */
package com.torvilor.android.setup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class SetupAddBabycamLCDActivity extends SetupBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        Button btnAddCamera = (Button) findViewById(R.id.setup_add_babycam_btn_add);
        btnAddCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait dialog callbacks bracket only the loading phase; run then starts the
                // next screen.
                DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {

                    @Override
                    public void onLoadStarted() {
                        AppSingleton.getInstance().startWaitDialog(SetupAddBabycamLCDActivity.this);
                    }

                    @Override
                    public void onLoadFinished() {
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void run() {
                        Intent intent = new Intent(SetupAddBabycamLCDActivity.this, SetupInformational.class);
                        // With a camera id already known, the flow goes straight to the LCD
                        // connection page, and NO_HISTORY keeps that page off the back stack once
                        // left; otherwise setup starts at the plug-in page.
                        if (SetupInformational.cameraId != null) {
                            intent.putExtra("currentPageType", SetupInformational.SetupType.arlobaby_lcd);
                            intent.putExtra("currentPage", SetupInformational.SetupPages.arlobaby_connection);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        } else {
                            intent.putExtra("currentPageType", SetupInformational.SetupType.arlobaby);
                            intent.putExtra("currentPage", SetupInformational.SetupPages.arlobaby_plugin);
                        }
                        startActivity(intent);
                    }
                });
            }
        });

        TextView tvNotNow= (TextView) findViewById(R.id.setup_add_babycam_textview_not_now);
        tvNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is true only when the current setup type is the plain
                // arlobaby flow.
                exitSetup(SetupAddBabycamLCDActivity.this, SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby);
            }
        });

        //Init the animation in code
        LottieAnimationView animationView = (LottieAnimationView) findViewById(R.id.setup_add_babycam_animation_view);
        //Get json from AppSingleton
        animationView.setAnimation(AppSingleton.getInstance().getJSONFromRawResourceId(R.raw.anim_welcome_screen));
        animationView.playAnimation();

        // Set in onCreate, so it is recorded even if the user leaves without choosing.
        VuezoneModel.setAddBabycamLCDShown(true);
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied; the button and text link are wired in onCreate.
        return new SetupScreen(null,
                null,
                null,
                null,
                R.layout.activity_setup_add_babycam_lcd,
                null,
                new SetupField[] {
                });
    }

}
