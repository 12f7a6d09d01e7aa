/*
 * Hosts LibraryNewFragment on an offline library screen, reusing LibraryBaseActivity's menu
 * handling while hiding the settings and logout items.
 */
package com.torvilor.android.activity;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torvilor.android.R;
import com.torvilor.android.library.LibraryNewFragment;

public class LibraryOfflineActivity extends LibraryBaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_offline);
        // The fragment is added only on first creation; after a configuration change the fragment
        // manager restores the tagged fragment itself.
        if (savedInstanceState == null) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.tabcontent, Fragment.instantiate(this, LibraryNewFragment.class.getName()), LibraryNewFragment.TAG)
                .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the filter on each resume and again at 192 once the menu exists, because
        // onShowFilter does nothing while menuItemFilter is null.
        onShowFilter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuItem settings = menu.findItem(R.id.action_settings);
        settings.setVisible(false);
        MenuItem logout = menu.findItem(R.id.action_logout);
        logout.setVisible(false);
       onShowFilter();
        return true;
    }
    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only when not selecting does it close the screen.
        if (isSelectionMode){
            super.onBackPressed();
        } else {

            this.finish();
        }
    }
}
