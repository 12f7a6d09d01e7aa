/*
 * Hands its launching intent to UriToIntentMapper, which opens the matching screen, then closes
 * itself without setting any layout.
 */
package com.torvilor.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.torvilor.android.utils.IntentHelper;
import com.torvilor.android.utils.UriToIntentMapper;

/**
 * Dispatches incoming link intents to the matching screen.
 */
public class AircardLinkDispatcherActivity extends AppCompatActivity {

    private final String TAG;
    private final UriToIntentMapper uriToIntentMapper;

    {
        TAG = AircardLinkDispatcherActivity.class.getName();
        uriToIntentMapper = new UriToIntentMapper(this, new IntentHelper());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            uriToIntentMapper.dispatchIntent(getIntent());

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid URI", e);
        } finally {
            // Placed in finally so the activity closes after success, after a logged invalid URI,
            // or when any other exception is thrown.
            finish();
        }
    }
}
