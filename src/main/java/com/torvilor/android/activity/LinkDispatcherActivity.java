package com.torvilor.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.torvilor.android.utils.IntentHelper;
import com.torvilor.android.utils.UriToIntentMapper;

/**
 * Activity handling link intents. It translates the links to intents and dispatches them.
 */
public class LinkDispatcherActivity extends Activity {

    /**
     * Tag is the fully qualified class name, so log lines carry the package.
     */
    private final String TAG = LinkDispatcherActivity.class.getName();

    private final UriToIntentMapper uriToIntentMapper =
            new UriToIntentMapper(this, new IntentHelper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only IllegalArgumentException is caught; any other exception propagates, but finish()
        // still runs through the finally block.
        try {
            uriToIntentMapper.dispatchIntent(getIntent());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid URI", e);
        } finally {
            finish(); // the activity has no UI of its own
        }
    }

}
