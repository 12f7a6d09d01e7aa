/*
 * Relays a setup request to SetupInformational and stays only until that activity returns. It
 * reads either a type and page pair or a URL from its own extras, copies them under the names
 * SetupInformational reads along with the APN flag, and waits for a result. With neither set, it
 * logs and finishes at once. Any result closes it.
 */
package com.torvilor.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torvilor.android.R;

/**
 * Stub activity that forwards the setup extras to SetupInformational and finishes when it returns.
 */

public class SetupStubActivity extends Activity {

    public static final String TAG = SetupStubActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_stub);

        // The incoming keys differ from the "currentPageType" and "currentPage" names
        // SetupInformational reads, so the values are re-put under those names below.
        SetupInformational.SetupType setupType = (SetupInformational.SetupType) getIntent().getSerializableExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE");
        SetupInformational.SetupPages setupPage = (SetupInformational.SetupPages) getIntent().getSerializableExtra("com.torvilor.android.SETUP_CURRENT_PAGE");
        String setupUrl = getIntent().getStringExtra("com.torvilor.android.SETUP_URL");

        // Both type and page are required. The URL path is taken only when one of them is missing.
        if (setupType != null && setupPage != null) {
            int SECOND_ACTIVITY_REQUEST_CODE = 0;

            Intent intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", setupType);
            intent.putExtra("currentPage", setupPage);
            // The APN request flag is forwarded as is and defaults to false when absent.
            intent.putExtra("com.torvilor.android.SETUP_REQUEST_APN", getIntent().getBooleanExtra("com.torvilor.android.SETUP_REQUEST_APN", false));
            startActivityForResult(intent, SECOND_ACTIVITY_REQUEST_CODE);

        } else if (setupUrl != null) {
            int SECOND_ACTIVITY_REQUEST_CODE = 0;

            Intent intent = new Intent(this, SetupInformational.class);
            intent.putExtra("URL", setupUrl);
            intent.putExtra("com.torvilor.android.SETUP_REQUEST_APN", getIntent().getBooleanExtra("com.torvilor.android.SETUP_REQUEST_APN", false));
            startActivityForResult(intent, SECOND_ACTIVITY_REQUEST_CODE);
        } else {
            // Also reached when there is no URL, since that case lands here as well.
            Log.e(TAG, "Either setupType or setupPage is null");
            finish();
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes whatever the request or result code, so leaving SetupInformational never
        // returns to this blank relay screen.
        finish();
    }
}
