/*
 * Hosts the sensor timeline screen and moves between fragments inside one container. On first
 * creation it adds the timeline fragment. Later, fragment bundles passed to nextFragment are
 * instantiated by class and swapped into the same container, each pushed onto the back stack so
 * onBack returns to the previous screen.
 */
package com.torvilor.android.sensor;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torvilor.android.R;
import com.torvilor.android.settings.IFragmentFlowListener;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;

public class SensorActivity extends RequestPermissionsCompatActivity implements IFragmentFlowListener {

    public static final String TAG = SensorActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_timeline);

        // On a restore the fragment manager re-attaches the existing fragment, so adding another
        // here would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        SensorTimelineFragment fragment = new SensorTimelineFragment();

        getSupportFragmentManager().beginTransaction().add(R.id.tabcontent, fragment, SensorTimelineFragment.TAG)
                .commit();
    }

    @Override
    public void clearFragmentsBackStack() {

    }

    @Override
    public void nextFragment(SupportFragmentKlassBundle fragmentBundle) {
        Class<? extends Fragment> fragmentKlass = fragmentBundle.getFragmentKlass();

        if (fragmentKlass == null) {
            return;
        }

        Bundle args = fragmentBundle.getArgs();
        String fragmentTag = fragmentKlass.getName();

        Fragment fragment = null;
        try {
            // Reflection needs an accessible no-argument constructor; any failure is printed and
            // the navigation is skipped.
            fragment = fragmentKlass.newInstance();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return;
        }

        if (args != null) {
            fragment.setArguments(args);
        }

        // The class name is the back-stack entry name, so popping this entry shows the previous
        // fragment again.
        getSupportFragmentManager().beginTransaction().replace(R.id.tabcontent, fragment).addToBackStack(fragmentTag)
                .commit();
    }

    @Override
    public void onBack() {
        onBackPressed();
    }
}
