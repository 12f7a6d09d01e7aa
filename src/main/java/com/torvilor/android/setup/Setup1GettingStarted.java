/*
 * Setup screen that shows a wait indicator while the app looks for a device. When re-setting up a
 * camera with a matching base station, onResume marks the station offline and the camera as
 * connecting, pings base stations and starts a two-minute timeout thread. A base-station change
 * that finds the station online and discovered cancels the timeout and opens
 * SettingsFragmentsActivity. If the timeout runs out first, the negative-case web view is shown
 * instead. With no base station, onResume starts the locate flow instead, and back navigation sets
 * the shared setup page back by page type.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.BaseStationInfo;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.EventObject;

public class Setup1GettingStarted extends SetupBase implements DataModelEventClassListener {
    public final static String TAG_LOG = Setup1GettingStarted.class.getName();
    /**
     * Base station for SetupInformational.cameraId, set only in onCreate. When non-null it selects
     * the camera-reconnect path in onResume and skips the page reset in onBackPressed.
     */
    BaseStation bs;
    /**
     * Timeout thread. It is replaced on each reconnect onResume, and interrupted and nulled in
     * onStop and on a successful connection.
     */
    Thread timerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup1_getting_started);

        final ActionBar actionBar = getActionBar();

        setActionBarTitleCentered(actionBar, getString(R.string.system_setup_title_connecting));
        AppSingleton.getInstance().sendViewGA("NewSystemSetup_GettingStarted");

        ArloTextView buttonTroublShoot = (ArloTextView) findViewById(R.id.setup_1_troubleshooting);
        buttonTroublShoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewNegativeCase(false, Setup1GettingStarted.this);
            }
        });

        // The alternate header text and image are shown when the page type is arloq or a camera id
        // is set; a null page type keeps the default layout.
        if (SetupInformational.currentPageType != null &&
                (SetupInformational.currentPageType == SetupInformational.SetupType.arloq || SetupInformational.cameraId != null)) {
            ArloTextView header = (ArloTextView) findViewById(R.id.setup_1_text);
            header.setText(getResources().getString(R.string.system_setup_powered_cam_label_establish_connection));

            ImageView iv = (ImageView) findViewById(R.id.wait_graphic);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.arloqangled);
            iv.setImageBitmap(bm);
            iv.setVisibility(View.VISIBLE);

            if (SetupInformational.cameraId != null) {
                BaseStationInfo bsInfo = AppSingleton.getInstance().getBaseStationInfo();
                // If the base station info or the matching station is missing, the activity
                // finishes, since the reconnect path in onResume needs bs.
                if (bsInfo != null && bsInfo.getBaseStation(SetupInformational.cameraId) != null) {
                    bs = bsInfo.getBaseStation(SetupInformational.cameraId);

                } else
                    finish();
            }

        }
    }

    public SetupScreen getSetupScreen() {
        return SetupScreens.screens[3];
    }

    @Override
    protected void onPause() {
        super.onPause();  // Always call the superclass method first

        // Hidden on pause and shown again in onResume, so the wait indicator shows only while the
        // screen is in front.
        findViewById(R.id.findingBaseStationsWait).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first

        findViewById(R.id.findingBaseStationsWait).setVisibility(View.VISIBLE);

        if (bs != null && SetupInformational.cameraId != null) {
            // Registration here is paired with removal in onStop, so change events arrive only
            // between resume and stop.
            VuezoneModel.addDataModelListener(this);
            // Clearing the online flag means handleDataModelChange moves on only after a later
            // update marks the station online again, not on old state.
            bs.setOnline(false);

            CameraInfo camera = VuezoneModel.getCamera(SetupInformational.cameraId);
            if (camera != null) {
                CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
                propertiesData.setConnectionState(IBSNotification.ConnectionState.connecting);
                propertiesData.setSSID(null);
            } else
                Log.e(TAG_LOG, "Camera " + SetupInformational.cameraId + " is null.");

            // Interrupting any earlier thread stops two timeouts running at once when onResume
            // runs again without an onStop in between, such as after a plain pause.
            if (timerThread != null) {
                timerThread.interrupt();
            }
            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt during the sleep jumps to the catch block, so a cancelled
                        // timer never shows the negative case.
                        Thread.sleep(TWO_MINUTES);
                        // The web view is opened through runOnUiThread because UI work must run on
                        // the main thread, not on this timer thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WebViewNegativeCase(true, Setup1GettingStarted.this);

                            }
                        });
                    } catch (InterruptedException e1) {
                        Log.e(TAG_LOG, "Thread was interrupted.");

                    }

                }
            });

            // The ping state is reset before a new round of pings, and the timer starts only after
            // the pings are sent.
            AppSingleton.getInstance().resetPing();
            AppSingleton.getInstance().pingBasestations(true);
            timerThread.start();


        } else {
            // Without a base station or camera id, the inherited locate flow runs and no timeout
            // thread is started.
            StartLocates(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button goes through onBack to onBackPressed; any other item is left to the
        // superclass and its result is returned.
        boolean res = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBack(null);
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    @Override
    public void onBack(View v) {
        onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }

        VuezoneModel.removeDataModelListener(this);
    }

    @Override
    public void onBackPressed() {
        if (bs == null) {
            // For a fresh setup the shared current page is moved to the step before this one,
            // chosen by page type, before the inherited back handling. Any other page type leaves
            // it unchanged.
            switch (SetupInformational.currentPageType) {
                case router:
                    SetupInformational.currentPage = SetupInformational.SetupPages.router_connection;
                    break;
                case arloq:
                    SetupInformational.currentPage = SetupInformational.SetupPages.pc_connection;
                    break;
                case basestation:
                    SetupInformational.currentPage = SetupInformational.SetupPages.deviceselection;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void handleDataModelChange(EventObject changeEvent) {
        DataModelEventClass change = (DataModelEventClass) changeEvent;
        if (change.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE) {
            // Moves on only when a base station is known, no longer needs self-discovery and
            // reports online.
            if (bs != null && !bs.bNeedsSelfDiscovery && bs.isOnline()) {
                if (timerThread != null) {
                    timerThread.interrupt();
                    timerThread = null;
                }

                Intent intent = new Intent(this, SettingsFragmentsActivity.class);
                // With CLEAR_TOP, if a SettingsFragmentsActivity is already in the task, the
                // activities above it, this one included, are removed and it is brought to the
                // front.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }
}
