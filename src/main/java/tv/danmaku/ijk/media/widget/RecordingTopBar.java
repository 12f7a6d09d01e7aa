/*
 * Header for one recording. It shows the device name and the capture time as "time | date" in the
 * recording's time zone. It also holds a close button and an action bar for operations on the
 * recording. Its layout depends on fullscreen mode, which the hosting RecordingViewLayout sets.
 * Only the two-argument constructor inflates the layout and looks up the views. The one-argument
 * constructor leaves every field null.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RecordActionHandler;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.library.OnCloseClickListener;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.RecordActionBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

public class RecordingTopBar extends LinearLayout {

	/**
	 * Defaults to false, so the updateVisibility call at the end of init hides the close button
	 * and action bar.
	 */
	private boolean isFullscreen;
	private RecordActionBar mRecordActionBar;
	private TextView mTextViewDate;
	private OnCloseClickListener mOnCloseClickListener;

	public RecordingTopBar(Context context) {
		super(context);
	}

	public RecordingTopBar(Context context, DayRecordingItem recordingItem) {
		super(context);
		init(recordingItem);
	}

	private void init(DayRecordingItem recordingItem){
		addView(inflate(getContext(), R.layout.recording_top_bar_layout, null));

		// If no device matches the unique id, the device label keeps whatever text the layout
		// gives it.
		ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId(recordingItem.getUniqueId(), ArloSmartDevice.class);

		if(device!=null) {
			TextView deviceTextView = (TextView) findViewById(R.id.recording_top_bar_device_textview);
			deviceTextView.setText(device.getDeviceName());
			deviceTextView.setTypeface(AppTypeface.BOLD);
		}

		// Any exception in formatting is logged. The date label is then left as the layout defines
		// it.
		try{
			DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
			DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

			TimeZone timeZone;
			// The time zone is chosen in this order: the item's own zone id, then the camera's
			// actual zone, then the device default. TimeZone.getTimeZone returns GMT for an id it
			// does not recognise.
			if(recordingItem.getTimeZone()!=null){
				timeZone= TimeZone.getTimeZone(recordingItem.getTimeZone());
			} else {
				CameraInfo camera = DeviceUtils.getInstance().getCamera(recordingItem.getDeviceId());
				if(camera!=null){
					timeZone = camera.getActualTimeZone();
				} else {
					timeZone = TimeZone.getDefault();
				}
			}

			dateFormat.setTimeZone(timeZone);
			timeFormat.setTimeZone(timeZone);

			// check if it's 24h or 12h format
			if (VuezoneModel.is24HourFormat()) {
				String pattern = ((SimpleDateFormat) timeFormat).toPattern();
				pattern = pattern.replace("h", "HH");
				pattern = pattern.replace("a", "");
				((SimpleDateFormat) timeFormat).applyPattern(pattern);

			}

			// The created date is used as epoch milliseconds. Only the formatters apply the time
			// zone.
			Date date = new Date(recordingItem.getUtcCreatedDate());

			mTextViewDate = findViewById(R.id.recording_top_bar_date_textview);
			// The time comes first, then the medium date, separated by " | ".
			mTextViewDate.setText(timeFormat.format(date) + " | " + dateFormat.format(date));
			mTextViewDate.setAlpha(0.8f);
		}catch (Exception ex){
			Log.e("RecordingTopBar", "Exception when setting title. Message: "+ex.getMessage());
		}

		// The lambda reads the listener when clicked and has no null check, so
		// setOnCloseClickListener must be called before the button can be pressed.
		findViewById(R.id.recording_top_bar_close_imageview).setOnClickListener(view -> mOnCloseClickListener.onCloseClicked());

		mRecordActionBar = (RecordActionBar) findViewById(R.id.recording_top_bar_record_action_bar);
		// Tints the action bar white.
		mRecordActionBar.setTintColor(getResources().getColor(android.R.color.white));

		updateVisibility();
	}

	/**
	 * Called by RecordingViewLayout.setFullscreen after it has resized.
	 */
	protected void setFullscreen(boolean isFullscreen) {
		this.isFullscreen = isFullscreen;
		updateVisibility();
	}

	protected void updateVisibility() {
		// In fullscreen the close button and action bar are shown, the date is indented 15dp and
		// the info row is horizontal. Otherwise both are hidden and the info is stacked
		// vertically.
		if (isFullscreen) {
			findViewById(R.id.recording_top_bar_close_imageview).setVisibility(View.VISIBLE);
			findViewById(R.id.recording_top_bar_record_action_bar).setVisibility(View.VISIBLE);
			mTextViewDate.setPadding(PixelUtil.dpToPx(getContext(), 15), 0, 0, 0);
			((LinearLayout) findViewById(R.id.recording_top_bar_info_layout)).setOrientation(HORIZONTAL);
		} else {
			findViewById(R.id.recording_top_bar_close_imageview).setVisibility(View.GONE);
			findViewById(R.id.recording_top_bar_record_action_bar).setVisibility(View.GONE);
			mTextViewDate.setPadding(0, 0, 0, 0);
			((LinearLayout) findViewById(R.id.recording_top_bar_info_layout)).setOrientation(VERTICAL);
		}
	}

	public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener){
		this.mOnCloseClickListener = onCloseClickListener;
	}

	public void setOnActionButtonClickListener(RecordActionBar.OnActionButtonClickListener onActionButtonClickListener){
		mRecordActionBar.setOnActionClickListener(onActionButtonClickListener);
	}

	public void setVisibleAndEnabledOperations(Collection<RecordActionHandler.Operation> visibleOperations, Collection<RecordActionHandler.Operation> enabledOperations){
		mRecordActionBar.setVisibleOperations(visibleOperations);
		mRecordActionBar.setEnabledOperations(enabledOperations);

		// Both collections are set first. The refresh is posted, so the redraw uses both and runs
		// on the UI thread.
		mRecordActionBar.post(new Runnable() {
			@Override
			public void run() {
				mRecordActionBar.refresh();
			}
		});

	}

	public void setIsFavorite(boolean isFavorite) {

		// Guards against the one-argument constructor, which never assigns the action bar.
		if(mRecordActionBar!=null) {
			mRecordActionBar.setIsFavorite(isFavorite);
		}
	}
}
