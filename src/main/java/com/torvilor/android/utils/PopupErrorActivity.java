/*
 * Shows an error message taken from the launching intent's "content" extra as a popup screen. It
 * closes on a tap on the outer layout, on a VuezoneModel.ERROR_CLOSE broadcast, or at once when no
 * message is given. A later intent delivered to the running screen replaces the text. Both cleanup
 * and onDestroy clear VuezoneModel's error-display flag, so the flag is reset whenever the screen
 * is closed or destroyed.
 */
package com.torvilor.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.widget.ArloTextView;

public class PopupErrorActivity extends AppCompatActivity {

	public static final String TAG = PopupErrorActivity.class.getName();
	ArloTextView tvContent;
	MessageReceiver messageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.popuperroractivity);

		tvContent = (ArloTextView) findViewById(R.id.textViewContent);
        // Tapping the outer layout dismisses the popup through cleanup.
        findViewById(R.id.popup_error_layout).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cleanup();
			}
		});

        // Consume any touches on error message dialog
		findViewById(R.id.popup_error_container_layout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// consume touches
				return true;
			}
		});

        String errorMessage = intent.getStringExtra("content");
        // With no message there is nothing to show, so the screen finishes before the receiver is
        // registered; messageReceiver then stays null, which is why onDestroy checks it.
        if (errorMessage == null) {
			Log.e(TAG, "onCreate: errorMessage is null. Finishing...");
			finish();
			return;
		}

        reportUIError(errorMessage);

		// Receive messages to perform cleanup activity
		IntentFilter messageFilter = new IntentFilter(VuezoneModel.ERROR_CLOSE);
		messageReceiver = new MessageReceiver();
		// Stays registered for the whole life of the screen and is removed in onDestroy.
		registerReceiver(messageReceiver, messageFilter);
	}


	@Override
	protected void onNewIntent(Intent intent) {
        String errorMessage = intent.getStringExtra("content");
        // A message arriving while the popup is open replaces the shown text; a missing one is
        // only logged, and the old text stays.
        if(errorMessage == null) {
            Log.e(TAG, "onNewIntent: errorMessage is null");
            return;
        }
        reportUIError(errorMessage);
	}

	@Override
	public void onDestroy() {
		if (messageReceiver != null) {
			unregisterReceiver(messageReceiver);
		}
		// Cleared here as well, so closing by back press or by the system also resets the flag,
		// not only closing through cleanup.
		VuezoneModel.setBErrorDisplay(false);
		super.onDestroy();
	}

	/**
	 * Inner class so it can call the activity's cleanup; onCreate registers it for ERROR_CLOSE
	 * only.
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(VuezoneModel.ERROR_CLOSE)) {
				cleanup();
			}
		}
	}

    private boolean reportUIError( String errorMessage ) {
		tvContent.setText(errorMessage);
		return true;
	}

	/**
	 * Clears the flag before finishing; onDestroy clears it again, which only sets the same false
	 * value.
	 */
	private void cleanup() {
		VuezoneModel.setBErrorDisplay(false);
		finish();
	}
}
