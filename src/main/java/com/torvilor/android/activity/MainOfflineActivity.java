/*
 * Sets up the offline-mode screen, which shows one camera view. On first creation it sends a ping
 * and adds a CameraViewFragment to the tabcontent container. When launched with the hybrid
 * transition extra, it shows a dialog whose listener switches the app to cloud mode. Back presses
 * are ignored.
 */
package com.torvilor.android.activity;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torvilor.android.R;
import com.torvilor.android.communication.local.DeviceMessaging;
import com.torvilor.android.fragment.CameraViewFragment;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppModeManager;
import com.torvilor.android.utils.RequestPermissionsActivity;

/**
 * Offline mode main activity showing a single camera view.
 */
public class MainOfflineActivity extends RequestPermissionsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_offline);

        if(savedInstanceState == null) {
            //make sure ping message is sent when the activity is created for the first time
            DeviceMessaging.getInstance().runPing();
        }

        // Adds the fragment only on first creation, because after a recreation the fragment
        // manager restores it and adding it again would give a second copy.
        if(savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.tabcontent, Fragment.instantiate(this, CameraViewFragment.class.getName()))
                    .commit();
        }

        // This check does not depend on savedInstanceState, so the dialog appears again whenever
        // the activity is recreated from the same intent.
        if(getIntent().getBooleanExtra("com.torvilor.android.HYBRID_MODE_TRANSITION", false)) {
            Alert alert = new Alert(this, Alert.ALERT_TYPE.CONFIRM);
            alert.setNeutralButtonText(getString(R.string.info_hybrid_transition_button_continue));
            alert.setNegativeButtonText(getString(R.string.login_activity_login));
            alert.show(getString(R.string.label_oops), getString(R.string.info_hybrid_transition_title) + "\n\n" + getString(R.string.info_hybrid_transition_description), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppModeManager.getInstance().setAppMode(MainOfflineActivity.this, AppModeManager.AppMode.CLOUD, true, false);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        //do nothing - no back action in offline mode
    }
}
