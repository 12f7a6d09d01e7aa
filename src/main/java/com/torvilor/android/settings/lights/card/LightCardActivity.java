/*
 * Hosts a stack of fragments in one content container, starting with a light card for the light
 * whose unique id arrives in the launching intent. Fragments ask it to navigate through
 * IFragmentFlowListener. nextFragment creates the requested class reflectively and pushes it onto
 * the back stack, and onBack hands off to the normal back handling.
 */
package com.torvilor.android.settings.lights.card;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.torvilor.android.R;
import com.torvilor.android.settings.IFragmentFlowListener;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;

public class LightCardActivity extends RequestPermissionsCompatActivity implements IFragmentFlowListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_card);

        // On recreation the fragment manager restores the existing fragments, so adding the card
        // again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }

        // The id is forwarded unchanged, even when the extra is absent.
        String lightUniqueId = getIntent().getStringExtra("com.torvilor.android.UNIQUE_ID");

        Bundle args = new Bundle(1);
        args.putString("com.torvilor.android.UNIQUE_ID", lightUniqueId);

        LightCardFragment lightCardFragment = new LightCardFragment();
        lightCardFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().add(R.id.tabcontent, lightCardFragment,
                LightCardFragment.class.getSimpleName()).commit();
    }

    @Override
    public void nextFragment(SupportFragmentKlassBundle bundle) {
        Class fragmentKlass = bundle.getFragmentKlass();
        if (fragmentKlass == null) {
            return;
        }

        Bundle args = bundle.getArgs();
        String className = fragmentKlass.getName();

        Fragment fragment;
        // Needs an accessible no-argument constructor. Any failure is printed and the navigation
        // is dropped.
        try {
            fragment = (Fragment) fragmentKlass.newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        if (args != null) {
            fragment.setArguments(args);
        }

        // Replacing the fragment and recording the step on the back stack under the class name
        // lets back return to the previous fragment.
        FragmentTransaction ft =
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.tabcontent, fragment)
                        .addToBackStack(className);
        ft.commit();
    }

    @Override
    public void clearFragmentsBackStack() {

    }

    @Override
    public void onBack() {
        onBackPressed();
    }
}
