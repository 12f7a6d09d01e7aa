/*
 * Base activity that checks data model integrity when created and registers itself with the shared
 * sharer utilities only while it is in the foreground.
 */
package com.torvilor.android.activity;

import android.os.Bundle;

import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class SharingActivity extends RequestPermissionsCompatActivity{

    public static final String TAG = SharingActivity.class.getCanonicalName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!VuezoneModel.CheckDataModelIntegrity(this)){
            // When the integrity check fails, passing null drops the saved state so nothing is
            // restored from it.
            super.onCreate(null);
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause at 412, so the sharer holds this activity only between
        // resume and pause.
        AppSingleton.getInstance().getSharerUtils().setContextActivity(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        AppSingleton.getInstance().getSharerUtils().setContextActivity(null);
    }

}
