/*
 * Hosts one account-creation fragment at a time in a frame container. nextFragment builds the
 * fragment class by reflection, replaces the container and records a back-stack entry named after
 * the class. onBackPressed walks that stack back and closes the activity from the first screen.
 */
package com.torvilor.android.setupnew.createaccount;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.R;

/**
 * Base class for activities hosting the Create Account fragments.
 */
public abstract class BaseCreateAccountFragmentsActivity extends BaseCreateAccountActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_layout_container);
    }

    public void nextFragment (@NonNull Class<? extends BaseCreateAccountFragment> fragmentClass, @Nullable final Bundle args) {
        BaseCreateAccountFragment fragment = null;
        try {
            // Needs a public no-argument constructor. If instantiation fails, the stack trace is
            // printed and the screen does not change.
            fragment = fragmentClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (fragment == null) {
            return;
        }
        if (args != null)
            fragment.setArguments(args);

        getFragmentManager().beginTransaction()
                .replace(R.id.tabcontent, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    public void onBackPressed() {
        hideSoftKeyboard();
        if (!isBackNavigationEnabled()) {
            return;
        }
        FragmentManager manager = getFragmentManager();
        // Every fragment shown through nextFragment adds a back-stack entry, so a count of 1 means
        // the first screen is showing.
        if (manager.getBackStackEntryCount() == 1) {
            //This is the first fragment, so "back" is really just exit.
            finish();
        } else {
            int count = manager.getBackStackEntryCount();
            try{
                if (count > 0) {
                    manager.popBackStackImmediate();

                } else {
                    super.onBackPressed();
                }
            } catch (Throwable e) {
                //Failures while going back between fragments are ignored.
            }
        }
    }


}
