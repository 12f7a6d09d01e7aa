/*
 * Base for activities shown above the lock screen: they wake the display, keep it on, dismiss the
 * keyguard and run full screen without a title.
 */
package com.torvilor.android.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;

public abstract class ShowOnLockScreenActivity extends RequestPermissionsCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
        // Each flag is a distinct single bit, so adding them gives the same value as OR-ing them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                + WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                + WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
