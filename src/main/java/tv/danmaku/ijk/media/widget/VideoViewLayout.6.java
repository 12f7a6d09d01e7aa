package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.fragment.CameraViewFragment;
import com.torvilor.android.pushtotalk.IPushToTalkSession;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.PixelUtil;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;

@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget
		implements OnDeviceCapabilitiesReadyListener,	SoundPlayerActionListener, HeaderBar.OnHeaderBarButtonClickedListener,
		           OnPopupMenuCheckChangeListener, IjkPlayerSession.OnPlayerSessionChangeListener, VideoView.PinchToZoomActionListener,VideoView.OnVideoViewSurfaceChangedListener, PlayerBottomBar.ActionListener, PlayerBottomBar.OnInterceptTouchEventListener, PlayerHeaderBar.ActionListener, PlayerHeaderBar.OnInterceptTouchEventListener, SessionSurfaceView
{
    /**
     * The mode decides which availability flag enables the play button.
     */
    public enum PLAYBACK_MODE {live,cvr}

	private boolean isFullscreen;

	private boolean isPositionMode = false;

	private boolean isTimelineCurrentDay = true;

	private BasePlayerSession mPlayerSession;
	
	private boolean isPTTActive = false;
	
	private boolean isSingleView = false;
	
	private PLAYBACK_MODE mPlaybackMode = PLAYBACK_MODE.live;
	
	private boolean isCVRAvailable = false;
    
    RelativeLayout view;

    PopupWindow popupTalk;

	BlockableScrollView parentScrollView = null;
	
	IPushToTalkSession pttSession;

	/**
	 * The tablet flag is read once, when the view is constructed.
	 */
	private boolean isTablet =  AppSingleton.getInstance().isTablet();

    public boolean bShowTimeline;

	PlayerHeaderBar mPlayerHeaderBar;
	
	PlayerBottomBar mPlayerBottomBar;

	private CameraInfo camera;
	private DeviceCapabilities mDeviceCapabilities, mParentDeviceCapabilities;

	private Context mContext;

	public void updatePTTView() {
		// Any existing popup is hidden first, so repeated calls never stack popups. Turning PTT
		// off or dropping the session still clears it before the early returns.
		checkAndHidePopupView();

    	if (!isPTTActive)
		{
			return;
		}
		if ((pttSession == null))
		{
			return;
		}

    	// Fullscreen and single view fill the screen with the talk popup. Otherwise it is anchored
    	// under this view once the parent scroll view has laid out.
    	boolean autofill = (isFullscreen || (isSingleView));
    	BaseTalkView pttView;
		// mDeviceCapabilities must be non-null whenever PTT is active, because it is read here
		// without a check.
		if(mDeviceCapabilities.isPTTFullDuplex())
		{
			pttView = new TwoWayTalkView(mContext, autofill);
		}
		else
		{
			pttView = new PushToTalkView(mContext, autofill);
		}
    	
    	
    	
    	if(autofill)
    	{
    		if(pttView.shouldShowAlert())
    		{
    			popupTalk = new PopupWindow(pttView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    			popupTalk.showAtLocation(pttView, Gravity.CENTER, 0, 0);
    		}
    		else
    		{
    			popupTalk = new PopupWindow(pttView);
        		// The popup is three anchor widths wide.
        		popupTalk.setWidth(mPlayerBottomBar.getPTTAnchor().getWidth()*3);
    			int lines = 0;
    			
    			if(pttView.getMessageLength() > 1)
    			{
    				lines = pttView.getMessageLength()/20;
		
    				
    			}
    			
    			int height = PixelUtil.dpToPx(getContext(), 400+(lines*100));
    			
    			popupTalk.setHeight(height);
    			
    			// The x offset centres the popup over the anchor, which is (w - 3w) / 2 = -w. The
    			// y offset lifts the popup above the bottom bar, since a dropdown otherwise opens
    			// below its anchor.
    			popupTalk.showAsDropDown(mPlayerBottomBar.getPTTAnchor(), (mPlayerBottomBar.getPTTAnchor().getWidth()-popupTalk.getWidth())/2, -mPlayerBottomBar.getHeight()-popupTalk.getHeight());

    		}
    	}
    	else
    	{
    		
    		final BaseTalkView pttViewRunnable = pttView;
        	
        	// The runnable runs on the UI thread, either after pending layout when posted or at
        	// once, so it recomputes sizes from the current layout.
        	Runnable runnable = new Runnable()
        	{
				@Override
				public void run() 
				{
					
					// A posted runnable can run after the activity has begun finishing. Showing a
					// window then would fail, so it stops here.
					if(((Activity)mContext).isFinishing())
					{
						return;
					}

					// Another popup may have been created between posting and running, so it is
					// hidden again here.
					checkAndHidePopupView();

	    			popupTalk = new PopupWindow(pttViewRunnable);

	    			popupTalk.setWidth(getWidth());
	    			
	    			int height;
	    			// Tablets in landscape size the popup from message length, as in fullscreen,
	    			// instead of from the space below the view.
	    			if(isTablet && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT))
	    			{
	    				int lines = 0;

	    				if(pttViewRunnable.getMessageLength() > 1)
	    				{
	    					lines = pttViewRunnable.getMessageLength()/20;

						}
	    				height = PixelUtil.dpToPx(getContext(), 400+(lines*100));
	    			}
	    			else
	    			{
	    			
	    				// Space left below this view is the screen height minus its bottom edge.
	    				// For example, a top at 300, mLayoutSize.y of 600 and a 1920 screen leave
	    				// 1020px.
	    				int[] location = {0, 0};
	    				getLocationOnScreen(location);
	    				int y2 = location[1] + mLayoutSize.y;
	    				DisplayMetrics metrics = new DisplayMetrics();
	    				((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    				int screenHeight = metrics.heightPixels;
	    				int available = screenHeight - y2;

	    				// when less than the minimum height is left below the view, scroll the parent up instead of shrinking the popup
	    				height = PixelUtil.dpToPx(getContext(), 250);
                        // The popup keeps its 250dp minimum and the parent shifts up by the
                        // shortfall: 100px free against 750px gives a translation of -650. Without
                        // a scroll view the popup takes whatever space is left, however small.
                        if (available < height && parentScrollView != null) {
							parentScrollView.setTranslationY(available - height);
	    				} else {
			    			height = available;
	    				}

	    				
	    			}
	    			
	    			popupTalk.setHeight(height);

	    			popupTalk.showAsDropDown(VideoViewLayout.this);
				}
        	};
        	
        	if(parentScrollView != null)
        	{
        		parentScrollView.post(runnable);
        	}
        	else
        	{
        		runnable.run();
        	}
    	}

		// The new talk view becomes the connection listener on every path, even when its popup is
		// shown only later by the posted runnable.
		pttSession.setConnectionListener(pttView);
	}
	
	/**
	 * The refresh makes the play button follow the new availability straight away.
	 */
	public void setCVRAvailable(boolean cvr)
	{
		isCVRAvailable = cvr;
		refresh();
	}
	
	/**
	 * camera must be non-null unless the session is paused. Live mode needs the camera to allow
	 * play, and cvr mode needs setCVRAvailable(true).
	 */
	private boolean shouldDisplayPlayButton()
	{
		// shown when paused, or when idle/failed with no modal notification and the current mode can play
		return ((mPlayerSession != null && mPlayerSession.getState() == BasePlayerSession.State.PAUSED) ||
				
				((mPlayerSession == null ||  (mPlayerSession.getState() == BasePlayerSession.State.FAILED) || (mPlayerSession.getState() == BasePlayerSession.State.IDLE)) && 
				
						!shouldDisplayModalNotification() && ((mPlaybackMode == PLAYBACK_MODE.live && camera.isPlayAvailable()) || (mPlaybackMode == PLAYBACK_MODE.cvr && isCVRAvailable)))
				
                );

	}
	
	public void setIsTimelineCurrentDay(boolean bIsCurrentDay) 
	{
		isTimelineCurrentDay = bIsCurrentDay;
	}

	private void updateLatestActivityTextView()
	{

		if (camera!=null) {
			// Latest activity shows only with no timeline, no position mode and no modal
			// notification. It also needs a non-zero last timestamp and playback that is not
			// running. A null camera leaves visibility unchanged.
			if (!bShowTimeline && !isPositionMode
					&& !shouldDisplayModalNotification() && camera.getUtcLastCameraTimestamp() != 0
					&& (mPlayerSession == null || mPlayerSession.getState() != BasePlayerSession.State.PLAYING)) {
				mPlayerHeaderBar.setLatestActivityViewVisible(true);
				mPlayerHeaderBar.updateLatestActivityView(camera.getStringTimeOfLastActivity());
			} else {
				mPlayerHeaderBar.setLatestActivityViewVisible(false);
			}
		}
	}

	/**
	 * Storage problems are checked in priority order and only the first match raises a dialog.
	 * Format-required outranks IO errors, then not-writable, then full, then low.
	 */
	private void displaySDCardAlert() {
		if (camera.getParentBasestation().isSDCardFormatRequired()) {
			AlertDialog alert = createNotificationSDAlertDialog(getResources()
							.getString(R.string.system_sd_storage_notification_dialog_title_needs_formatting),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_format),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_text_needs_formatting),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NEEDS_FORMATTING,
					camera.getParentBasestation().getStorageDeviceID(),
					camera.getDeviceId());
			// The theme is applied after show(), once the dialog's views exist.
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (camera.getParentBasestation().getSDCardStatus() == StorageStatus.IOError) {
			AlertDialog alert = createNotificationSDAlertDialog(getResources()
							.getString(R.string.system_sd_storage_notification_dialog_title_io_error),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_text_io_error),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_IO_ERROR,
					camera.getParentBasestation().getStorageDeviceID(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (camera.getParentBasestation().getSDCardStatus() == StorageStatus.NotWritable) {
			AlertDialog alert = createNotificationSDAlertDialog(getResources()
							.getString(R.string.system_sd_storage_notification_dialog_title_not_writable),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_text_not_writable),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NOT_WRITABLE,
					camera.getParentBasestation().getStorageDeviceID(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (camera.getParentBasestation().hasSDCardInsufficientSpace()) {
			AlertDialog alert = createNotificationSDAlertDialog(getResources()
							.getString(R.string.system_sd_storage_notification_dialog_title_no_storage_available),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_sd_storage_notification_dialog_text_storage_full),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_FULL,
					camera.getParentBasestation().getStorageDeviceID(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (camera.getParentBasestation().hasSDCardLowStorage()) {
			AlertDialog alert =
					createNotificationSDAlertDialog(getResources()
									.getString(R.string.system_sd_storage_notification_dialog_title_low_storage_available),
							getResources()
									.getString(R.string.system_sd_storage_notification_dialog_button_title_settings),
							getResources()
									.getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
							getResources()
									.getString(R.string.system_sd_storage_notification_dialog_text_storage_low),
							CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_LOW,
							camera.getParentBasestation().getStorageDeviceID(),
							camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		}
	}

	/**
	 * An unknown device number shows nothing. Otherwise the same priority order as the SD card
	 * alerts applies.
	 */
	private void displayUSBAlert(int deviceNumber) {
		StorageInfo device = StorageInfo.getStorageDeviceByDeviceNumber(deviceNumber, camera.getParentBasestation().getDeviceId());

		if (device == null) {
			return;
		}

		if (device.isFormatRequired()) {
			AlertDialog alert = createNotificationUSBAlertDialog(getResources()
							.getString(R.string.system_usb_storage_notification_dialog_title_needs_formatting),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_format),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_text_needs_formatting),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NEEDS_FORMATTING,
					device.getStorageDeviceId(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if ((device.getDeviceStatus() == StorageStatus.IOError)) {
			AlertDialog alert = createNotificationUSBAlertDialog(getResources()
							.getString(R.string.system_usb_storage_notification_dialog_title_io_error),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_text_io_error),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_IO_ERROR,
					device.getStorageDeviceId(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (device.getDeviceStatus() == StorageStatus.NotWritable) {
			AlertDialog alert = createNotificationUSBAlertDialog(getResources()
							.getString(R.string.system_usb_storage_notification_dialog_title_not_writable),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_text_not_writable),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_NOT_WRITABLE,
					device.getStorageDeviceId(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (device.hasInsufficientSpaceAndOverwriteDisabled()) {
			AlertDialog alert = createNotificationUSBAlertDialog(getResources()
							.getString(R.string.system_usb_storage_notification_dialog_title_no_storage_available),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_settings),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
					getResources()
							.getString(R.string.system_usb_storage_notification_dialog_text_storage_full),
					CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_FULL,
					device.getStorageDeviceId(),
					camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		} else if (device.hasLowStorage()) {
			AlertDialog alert =
					createNotificationUSBAlertDialog(getResources()
									.getString(R.string.system_usb_storage_notification_dialog_title_low_storage_available),
							getResources()
									.getString(R.string.system_usb_storage_notification_dialog_button_title_settings),
							getResources()
									.getString(R.string.system_usb_storage_notification_dialog_button_title_dismiss),
							getResources()
									.getString(R.string.system_usb_storage_notification_dialog_text_storage_low),
							CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_LOW,
							device.getStorageDeviceId(),
							camera.getDeviceId());
			alert.show();
			VuezoneModel.setArloTheme(alert);
		}
	}

	/**
	 * Full and low storage open USB selection settings; every other type opens USB settings. The
	 * negative button only dismisses.
	 */
	private AlertDialog createNotificationUSBAlertDialog(String title, String positiveButtonText, String negativeButtonText, String message,
			final CameraViewFragment.STORAGE_NOTIFICATION_TYPE notificationType, final String deviceId, final String cameraDeviceId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(message).setCancelable(true)
				.setPositiveButton(positiveButtonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(getContext(), SettingsFragmentsActivity.class);
								if ((notificationType ==  CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_FULL) ||
										(notificationType ==  CameraViewFragment.STORAGE_NOTIFICATION_TYPE.NOTIFICATION_STORAGE_LOW)) {
									intent.putExtra("com.torvilor.android.storage.GOTO_USB_SELECTION_SETTINGS", true);
								} else {
									intent.putExtra("com.torvilor.android.storage.GOTO_USB_SETTINGS", true);
								}
								intent.putExtra("com.torvilor.android.storage.USB_DEVICEID", deviceId);
								intent.putExtra("com.torvilor.android.CAMERA_INFO", cameraDeviceId);
								// The base station id is read when the button is clicked, not when
								// the dialog is built.
								intent.putExtra("com.torvilor.android.BASESTATION", camera.getParentBasestation().getDeviceId());

								getContext().startActivity(intent);
							}
						})
				.setNegativeButton(negativeButtonText, null);
		return builder.create();
	}

	/**
	 * Every SD card notification type opens the same SD card settings screen.
	 */
	private AlertDialog createNotificationSDAlertDialog(String title, String positiveButtonText, String negativeButtonText, String message,
			final CameraViewFragment.STORAGE_NOTIFICATION_TYPE notificationType, final String deviceId, final String cameraDeviceId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(message).setCancelable(true)
				.setPositiveButton(positiveButtonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(getContext(), SettingsFragmentsActivity.class);
								intent.putExtra("com.torvilor.android.storage.GOTO_SD_CARD_SETTINGS", true);
								intent.putExtra("com.torvilor.android.storage.SD_DEVICEID", deviceId);
								intent.putExtra("com.torvilor.android.CAMERA_INFO", cameraDeviceId);
								intent.putExtra("com.torvilor.android.BASESTATION", camera.getParentBasestation().getDeviceId());

								getContext().startActivity(intent);
							}
						})
				.setNegativeButton(negativeButtonText, null);
		return builder.create();
	}


	/**
	 * The USB action button is hidden while the timeline shows, before capabilities are ready, and
	 * for users who are neither admin nor owner.
	 */
	private boolean shouldDisplayUSBStorageActionButton(int deviceNumber)
	{
		if (bShowTimeline){
			return false;
		}

		if (mDeviceCapabilities == null){
			return false;
		}

		// A null parent base station passes this role check but still ends in false below.
		if (camera.getParentBasestation() != null && !(camera.getParentBasestation().isAdminRole() || camera.getParentBasestation().isOwnerRole())){
			return false;
		}

		// The button shows only when the parent reports USB storage and the device has one of the
		// listed problems, including not being present.
		if ((camera.getParentBasestation() != null && mParentDeviceCapabilities != null && mParentDeviceCapabilities.hasUSBStorage()))
		{
			StorageInfo device = StorageInfo.getStorageDeviceByDeviceNumber(deviceNumber, camera.getParentBasestation().getDeviceId());
			if (device == null){
				return false;
			}

			return  device.isFormatRequired() ||
					device.getDeviceStatus() == StorageStatus.IOError ||
					device.getDeviceStatus() == StorageStatus.NotWritable ||
					device.getDeviceStatus() == StorageStatus.NotPresent ||
					device.hasInsufficientSpaceAndOverwriteDisabled() ||
					device.hasLowStorage();
		}

		return false;
	}
}
