package com.torvilor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torvilor.android.main.MainActivity;

/**
 * Entry point of every notification's intent. It has no UI of its own: it hands the intent's
 * extras on to MainActivity, which reads them once the user is logged in, and finishes.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent = new Intent(this, MainActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            mainIntent.putExtras(getIntent().getExtras());
        }
        // A running main flow is brought back to front with the new extras instead of being
        // stacked a second time.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }
}
