/*
 * Hosts the motion-and-audio settings screens in one container: onCreate places the first settings
 * fragment with the launching intent's extras as its arguments, and nextFragment swaps in later
 * screens requested through IFragmentFlowListener. Each later screen is pushed onto the back
 * stack, so Back returns to the previous one.
 */
package com.torvilor.android.settings.motionaudio;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.IFragmentFlowListener;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.AppSingleton;

public class SettingsMotionAudioActivity extends RequestPermissionsCompatActivity implements IFragmentFlowListener {
    private final static String TAG = "SettingsMotionAudioActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert_settings);

        // Phones are locked to portrait; tablets keep the default orientation.
        if(!AppSingleton.getInstance().isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The first fragment cannot work without the device's unique id, so the activity closes
        // instead of showing it.
        if(!this.getIntent().hasExtra("com.torvilor.android.UNIQUE_ID")){
            Log.w(TAG, "Missing UNIQUE_ID");
            finish();
            return;
        }

        // After recreation the fragment manager restores the existing fragment; adding another
        // would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        SettingsMotionAudioFragment settingsCameraFragment = new SettingsMotionAudioFragment();
        // A copy of the extras, so the fragment's arguments are a separate Bundle from the
        // intent's.
        settingsCameraFragment.setArguments(new Bundle(this.getIntent().getExtras()));
        getSupportFragmentManager().beginTransaction().add(R.id.tabcontent, settingsCameraFragment, SettingsMotionAudioFragment.class.getSimpleName()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void nextFragment(SupportFragmentKlassBundle fragmentBundle) {

        Class<? extends Fragment> f = fragmentBundle.getFragmentKlass();
        if(f == null){
            //TODO - shouldn't happen but -
            return;
        }

        Bundle b = fragmentBundle.getArgs();

        String name = f.getName();
        Fragment fragment;
        try {
            // Needs a public no-argument constructor; any failure is logged and the navigation is
            // dropped.
            fragment = f.newInstance();
        }catch (Throwable e){
            e.printStackTrace();
            return;
        }


        if(b != null){
            fragment.setArguments(b);
        }

        // The back stack entry is named after the fragment class's full name.
        getSupportFragmentManager().beginTransaction().replace(R.id.tabcontent, fragment).addToBackStack(name).commit();
    }

    @Override
    public void onBack() {

    }

    @Override
    public void clearFragmentsBackStack() {
    }
}
