/*
 * Discovery screen for a tracker: it shows trackerDiscovered's device id as the serial number,
 * lets the user type a name, and pre-selects a time zone. onCreate starts the async time-zone load
 * with this activity as listener, so onNetgearTimeZonesParsed or onNetgearTimeZonesParseFailed
 * fills in the zone later. Continue stores the typed name and opens the pet tracker summary.
 */
package com.torvilor.android.setup.tracker;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupPetTrackerSummaryActivity;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.bridgezone.SetupBridgeSummaryActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;
import java.util.TimeZone;

public class SetupTrackerDiscoveredActivity extends SetupBase implements NetgearTimeZone.OnNetgearTimeZonesParsed {
	public static final String TAG = SetupTrackerDiscoveredActivity.class.getName();

	private Button btnContinue;
	private EditText etTrackerName;
	private ArloTextView tvSerialNumber;
	private NetgearTimeZone mSelectedTimeZone;

	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null, null, null,
				R.string.system_setup_tracker_title, R.layout.activity_setup_tracker_discovered, null, new SetupField[0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();

		setActionBarTitleCentered(actionBar, getString(R.string.system_setup_tracker_title));

		AppSingleton.getInstance().sendViewGA("Setup_TRACKER_DISCOVERED");

		// Keeps the keyboard closed when the screen opens, even though the name field is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		NetgearTimeZone.asyncGetNetgearTimeZones(this);

		etTrackerName = (EditText)findViewById(R.id.etDeviceName);
		tvSerialNumber = (ArloTextView)findViewById(R.id.tvDeviceSerial);


		if (null != trackerDiscovered){
			tvSerialNumber.setText(trackerDiscovered.getDeviceId());
		}

		btnContinue = (Button)findViewById(R.id.setup_device_discovered_btn_continue);
		btnContinue.setEnabled(true);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			// The typed text is stored as is, so an empty field gives an empty name. The summary
			// screen opens whether or not a tracker was discovered.
			if (null != trackerDiscovered)
				trackerDiscovered.setDeviceName(etTrackerName.getText().toString());

				Intent intent = new Intent(SetupTrackerDiscoveredActivity.this, SetupPetTrackerSummaryActivity.class);
				startActivity(intent);
			}
		});
	}


	// Pre-populates the tracker's time zone from the device's default time zone
	@Override
	public void onNetgearTimeZonesParsed(List<NetgearTimeZone> netgearTimeZones) {
		if (netgearTimeZones != null) {
			// Matches the phone's zone id to the list. For America/New_York, the part after the
			// first slash, New_York, is searched first, then New York with a space, then the
			// phone's GMT offset in minutes, such as -300 for a zone five hours behind GMT. An id
			// without a slash keeps its whole text, since indexOf gives -1 and substring(0)
			// returns all of it.
			TimeZone t = TimeZone.getDefault();
			String sCity = t.getID().toString();
			int iVal = sCity.indexOf('/');
			sCity = sCity.substring(iVal + 1);
			int iCPos = TimeZoneUtils.findNetgearTimeZoneIndexContains(sCity);
			if (iCPos == -1)
				iCPos = TimeZoneUtils.findNetgearTimeZoneIndexContains(sCity.replace('_', ' '));
			if (iCPos == -1)
				iCPos = TimeZoneUtils.findNetgearTimeZoneIndexContainsByOffsetInMinutes(TimeZoneUtils.getDefaultTimeZoneGMTOffsetInMinutes());
			// If all three searches return -1, no zone is selected and the tracker's zone is left
			// as it was.
			if (iCPos >= 0) {
				mSelectedTimeZone = netgearTimeZones.get(iCPos);
				if (trackerDiscovered != null)
					trackerDiscovered.setNetgearTimeZone(mSelectedTimeZone);
			}
		} else {
			// A null list is treated as a failed parse.
			onNetgearTimeZonesParseFailed();
		}
	}

	@Override
	public void onNetgearTimeZonesParseFailed() {
		VuezoneModel.reportUIError(getString(R.string.error_internal_title), getString(R.string.error_unexpected));
	}
}
