package com.torvilor.android.fragment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.geo.OnGeoLocationStateChangedListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.smartanalytics.SmartActionsLayout;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.error.BasestationError;
import com.torvilor.android.stream.error.ConnectionError;
import com.torvilor.android.stream.error.MotionAlertError;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.OnTrimMemoryEventListener;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.BaseStationBridgeWidget;
import com.torvilor.android.widget.ChimeWidget;
import com.torvilor.android.widget.DoorbellWidget;
import com.torvilor.android.widget.OnDeviceWidgetSettingsButtonClickListener;
import com.torvilor.android.widget.SirenWidget;
import com.torvilor.android.widget.camera.CameraWidgetErrorAdapter;
import com.torvilor.android.widget.light.LightWidget;
import com.torvilor.android.widget.siren.SirenActiveToggleController;
import java.util.HashMap;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

/**
 * Handles notifications about cameras and other devices
 */
public class CameraViewFragment extends ArloFragment implements IjkPlayerController.IjkPlayerControllerActionListener,
		INotificationListener, VideoViewLayout.OnBtnNumRecordingsClickListener,
		DataModelEventClassListener, IConnectionChangeListener, IjkPlayerController.OnSnapshotRequestedListener,
		OnGeoLocationStateChangedListener, OnGeoNotificationDismissListener,
		OnTrimMemoryEventListener, IEducationalLayerClickListener, SirenWidget.OnSirenWidgetClickedListener,
		OnDeviceCapabilitiesReadyListener, BabycamControlsListener, VideoViewLayout.OnVideoViewActionButtonClickListener,
        IjkPlayerController.OnVideoPlayerControlClickListener, IjkPlayerSession.OnPlayerSessionChangeListener,
		LightWidget.OnLightWidgetSwitchedListener, OnDeviceWidgetSettingsButtonClickListener,
		VideoViewLayout.OnCVRButtonClickListener, StreamUtils.OnStreamSessionReplacedListener,
		LightWidget.OnLightWidgetAlertClickListener, LightWidget.OnLightWidgetUpdatingClickListener, DoorbellWidget.OnDoorbellAlertClickListener,
		ChimeWidget.OnChimeAlertClickListener, SmartActionsLayoutListener, BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener,
        VideoViewLayout.OnSpotlightSeekbarListener {
	/**
	 * Camera views are keyed by device id.
	 */
	private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<>(2);
	private HashMap<String, SirenWidget> mapSirenWidgets = new HashMap<>();
	private HashMap<String, BaseDeviceWidget> mapWidgets = new HashMap<>();
	/**
	 * This flag is static, so it is shared by every instance of this fragment. onNotification
	 * drops every notification while it is set, and each UI-thread runnable checks it again when
	 * it actually runs.
	 */
	private static boolean bWasPaused = false;

    private SmartActionsLayout mSmartActionsLayout;
    private SirenActiveToggleController sirenActiveToggleController;

    /**
     * This cast assumes the host activity is a MainScreenActivity.
     */
    @Override
    public void onBtnNumRecordingsClicked() {
        ((MainScreenActivity) getActivity()).openLibraryPage();
    }


	/**
	 * A null id is treated like allCameras. An id that has no view does nothing.
	 */
	private void updateCameras(boolean allCameras, @Nullable String cameraID) {
		if (allCameras || cameraID == null) {
			// Update all the camera's views
			for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values()) {
				videoViewLayout.refresh();
			}
		} else {
			// Update camera with the specified id
			if (mapVideoViewLayouts.containsKey(cameraID)) {
				mapVideoViewLayouts.get(cameraID).refresh();
			}
		}
	}

	/**
	 * A null id refreshes every siren widget. Null map entries are skipped.
	 */
	private void updateSirens(boolean allSirens, @Nullable String deviceID) {
		if(allSirens || deviceID == null){
			// Update all the Siren views
			for(SirenWidget widget : mapSirenWidgets.values()){
			    if(widget != null)
				    widget.refresh();
			}
		}
		else{
			// Update Siren with specified id
            SirenWidget widget = mapSirenWidgets.get(deviceID);
            if(widget != null)
			    widget.refresh();
		}
	}

	private void updatePTTs(boolean allCameras, @Nullable String cameraID) {
		if (allCameras || cameraID == null) {
			for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values()) {
				videoViewLayout.updatePTTView();
			}
		} else {
			if (mapVideoViewLayouts.containsKey(cameraID)) {
				mapVideoViewLayouts.get(cameraID).updatePTTView();
			}
		}
	}

	/**
	 * A null id refreshes every widget. An unknown id does nothing.
	 */
	private void refreshDeviceWidgets(@Nullable String deviceId) {
		if (deviceId != null) {
			BaseDeviceWidget widget = mapWidgets.get(deviceId);
			if (widget != null) {
				widget.refresh();
			}
		} else {
			for (BaseDeviceWidget widget : mapWidgets.values()) {
				widget.refresh();
			}
		}
	}

	/**
	 * Detaching and then attaching the fragment rebuilds its view. Any failure, for example a
	 * commit after state has been saved, is logged and swallowed.
	 */
	private void updateFragment(final Fragment fragment) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
				} catch (Throwable t) {
					Log.d("CameraViewFragment", "updateFragment Failed in CameraViewFragment but Caught");
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Update camera views on the UI Thread
	 */
	private void updateCamerasOnUIThread(final CameraViewFragment fragment, final boolean allCameras, final String cameraID) {
		// When the fragment has no activity, the update is silently dropped.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The flag is read here, inside the posted runnable, because pausing can
						// happen between posting and running. A paused fragment must not refresh
						// its views.
						if (!bWasPaused) {
							updateCameras(allCameras, cameraID);
						}
					}catch (Throwable t){
						if(t.getLocalizedMessage() != null){
							Log.d("CameraViewFragment", t.getLocalizedMessage());
						}
						Log.d("CameraViewFragment","Failed to Update Cameras on Camera View Fragment");
					}
				}
			});
		}
	}

	/**
	 * Update siren views on the UI Thread
	 */
	private void updateSirensOnUIThread(final boolean allSirens, final String cameraID) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!bWasPaused) {
							updateSirens(allSirens, cameraID);
						}
					}catch (Throwable t){
						if(t.getLocalizedMessage() != null){
							Log.d("CameraViewFragment", t.getLocalizedMessage());
						}
						Log.d("CameraViewFragment","Failed to Update Cameras on Camera View Fragment");
					}
				}
			});
		}
	}

	/**
	 * Update PTTs on the UI Thread
	 */
	private void updatePTTsOnUIThread(final CameraViewFragment fragment, final boolean allCameras, @Nullable final String cameraID) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!bWasPaused) {
							updatePTTs(allCameras, cameraID);
						}
					}catch (Throwable t){
						if(t.getLocalizedMessage() != null){
							Log.d("CameraViewFragment", t.getLocalizedMessage());
						}
						Log.d("CameraViewFragment", "Failed to Update PTT on Camera View Fragment");
					}
				}
			});
		}
	}

	private void updateLightOnUiThread(final String deviceId) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(() -> updateLight(deviceId));
		}
	}

	private void updateLight(String deviceId) {
		// Lights, chimes and doorbells share mapWidgets and are looked up by unique id. The entry
		// for this id is expected to be a LightWidget.
		LightWidget lightWidget = (LightWidget) mapWidgets.get(deviceId);
		if (lightWidget == null) return;

		ArloSmartDevice connectedBridge = lightWidget.getLightInfo().getParent();
		// If the light is available and its parent gateway is online, the alert shows an urgent
		// update, an update in progress, or a bridge that is updating. If the light is
		// unavailable, the alert is always on. In any other state the previous alert is left as it
		// was before the refresh.
		if (lightWidget.getLightInfo().getConnectionState() == ConnectionState.available && connectedBridge != null && (connectedBridge instanceof GatewayArloSmartDevice) && ((GatewayArloSmartDevice) connectedBridge).isOnline()) { // Light available and its gateway online
			BridgeInfo bridgeInfo = (BridgeInfo) connectedBridge;
			lightWidget.setAlert(lightWidget.getLightInfo().isUrgentUpdateRequired() || lightWidget.getLightInfo().isUpdateInProgress() || bridgeInfo.isDeviceUpdating());
		} else if (lightWidget.getLightInfo().getConnectionState() == ConnectionState.unavailable) { // Light unavailable
			lightWidget.setAlert(true);
		}

		lightWidget.refresh();
	}

	private void updateChimeOnUiThread(final String deviceId) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(() -> updateChime(deviceId));
		}
	}

	private void updateChime(String deviceId) {
		ChimeWidget chimeWidget = (ChimeWidget) mapWidgets.get(deviceId);
		if (chimeWidget == null) return;

		chimeWidget.refresh();
	}

	private void updateDoorbellOnUiThread(final String deviceId) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(() -> updateDoorbell(deviceId));
		}
	}

	private void updateDoorbell(String deviceId) {
		DoorbellWidget doorbellWidget = (DoorbellWidget) mapWidgets.get(deviceId);
		if (doorbellWidget == null) return;

		doorbellWidget.refresh();
	}

	/**
	 * Motion alert and connection errors are filtered out. Every other BasestationError may be
	 * shown on the camera view.
	 */
	private boolean shouldDisplayBasestationError(@NonNull BasestationError error) {
		return !(error instanceof MotionAlertError) && !(error instanceof ConnectionError);
	}

	/**
	 * Handles a device notification
	 */

	@Override
	public void onNotification(IBSNotification notification) {
		try {
			if(bWasPaused){
				// Don't allow updates to be made while paused
				return;
			}
			checkAndRunDeepLinkActions();
			Log.d("CameraViewFragment","APD - ON NOTIFICATION RECEIVED:" + notification.getResource() + ", device ID " + notification.getDeviceId());

			// Urgent Bridge FW Check
			if (notification.getGatewayDevice() != null && notification.getGatewayDevice() instanceof BridgeInfo) {
				checkForUrgentBridgeFW();
			}

			CameraInfo camera;
			// Auto stream
			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof CameraInfo) {
				camera = (CameraInfo) notification.getSmartDevice();
				if (shouldStartAutoStreaming(camera)) {
					startVideoStream(notification.getSmartDevice().getDeviceId());
				}
			}

			// A bridge notification refreshes every light whose parent is this bridge and then
			// stops. It never reaches the camera handling below.
			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof BridgeInfo) {
				final BridgeInfo bridgeInfo = (BridgeInfo) notification.getSmartDevice();
				List<LightInfo> lights = DeviceUtils.getInstance().getDevicesByParentId(bridgeInfo.getDeviceId(), LightInfo.class);
				for (LightInfo lightInfo : lights) {
					updateLightOnUiThread(lightInfo.getUniqueId());
				}
				return;
			}
			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof LightInfo) {
				updateLightOnUiThread(notification.getSmartDevice().getUniqueId());
				return;
			}

			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof ChimeInfo) {
				updateChimeOnUiThread(notification.getSmartDevice().getUniqueId());
				return;
			}

			if (notification.getSmartDevice() != null && notification.getSmartDevice() instanceof DoorbellInfo) {
				updateDoorbellOnUiThread(notification.getSmartDevice().getUniqueId());
				return;
			}

			// Light updates sent as a light resource are routed by the notification's unique id.
			// They are handled only when that id is present.
			if (notification.getResource() != null && notification.getResource().equals("com.torvilor.android.RESOURCE_LIGHT")
					&& notification instanceof DeviceNotification  && ((DeviceNotification)notification).getUniqueId() != null) {
					updateLightOnUiThread(((DeviceNotification) notification).getUniqueId());
				return;
			}



			// Send Notification to Specific Camera
			if (notification.getDeviceId() != null) {
				// Always-listening changes refresh only the camera named by the notification's
				// device id.
				if (notification.getResource() != null && notification.getResource().equals("com.torvilor.android.RESOURCE_ALWAYS_LISTENING")) {
					updateCamerasOnUIThread(this,false, notification.getDeviceId());
					return;
				}
			}
			// AC connection changes are handled here only for the VMC4030p model. Other models
			// fall through.
			if (notification.getResource() != null && notification.getResource().equals("com.torvilor.android.RESOURCE_CONNECTED_TO_AC")
					&& notification.getSmartDevice() != null && notification.getSmartDevice().getModelId().equalsIgnoreCase("VMC4030p")) {
				updateCamerasOnUIThread(this,false, notification.getSmartDevice().getDeviceId());
				return;
			} else if (notification.getResource() != null && notification.getResource().equals("com.torvilor.android.RESOURCE_ARLO_MOBILE")
					&& notification.getSmartDevice() != null && notification.getSmartDevice() instanceof CameraInfo) {
				updateCamerasOnUIThread(this,false, notification.getSmartDevice().getDeviceId());
				return;
			}

			// This branch does not return. After refreshing the camera, the siren toggle and the
			// smart actions, the notification goes on through the visibility check and the later
			// handlers.
			if (notification.getResource() != null &&
					(notification.getResource().startsWith("cameras/") || notification.getResource().startsWith("devices/"))) {
				Log.d("CameraViewFragment","APD - Refreshing Header Bar to Display Recording Status notification");
				updateCamerasOnUIThread(this,false,notification.getDeviceId());
				sirenActiveToggleController.refresh();
				mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
			} else if (notification.getResourceType() != null && notification.getResourceType().name().contentEquals("storage")) {
				// Update the SD card status for the cameras
				Log.d("CameraViewFragment", "APD - SD CARD NOTIFICATION RECEIVED:" + notification.getSDCardStatus());
				// With neither a gateway nor a device id, the storage notification falls through
				// to the later handlers.
				if (notification.getGatewayDevice() != null) {
					List<CameraInfo> cameraInfoList = DeviceUtils.getInstance().getDevicesByParentId(notification.getGatewayDevice().getDeviceId(), CameraInfo.class);
					for (CameraInfo cameraInfo : cameraInfoList) {
						updateCamerasOnUIThread(this,false, cameraInfo.getDeviceId());
					}
					return;
				} else if (notification.getDeviceId() != null) {
					// Send Notification to Specific Camera
					updateCamerasOnUIThread(this,false, notification.getDeviceId());
					return;
				}
			} else if (notification.getResourceType() != null && notification.getResourceType() == HttpApi.BS_RESOURCE.siren) {
				Log.d("CameraViewFragment","APD - SIREN NOTIFICATION RECEIVED");
				// Update the siren status for the cameras
				if (notification.getGatewayDevice() != null) {
                    List<CameraInfo> cameraInfoList = DeviceUtils.getInstance().getDevicesByParentId(notification.getGatewayDevice().getDeviceId(), CameraInfo.class);
                    for (CameraInfo cameraInfo : cameraInfoList) {
                        updateCamerasOnUIThread(this, false, cameraInfo.getDeviceId());
                        updatePTTsOnUIThread(this,false, cameraInfo.getDeviceId());
                    }

					// The siren widget is looked up by the gateway's device id, not by the child
					// cameras' ids.
					updateSirensOnUIThread(false, notification.getGatewayDevice().getDeviceId());
				} else {
					updateCamerasOnUIThread(this,true, null);
					updateSirensOnUIThread(true, null);
					updatePTTsOnUIThread(this,true, null);
				}
                mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
				sirenActiveToggleController.refresh();
				return;
			}
			else if (notification.getResourceType() != null && notification.getResourceType() == HttpApi.BS_RESOURCE.audioPlayback) {
				Log.d("CameraViewFragment","APD - AUDIO PLAYBACK NOTIFICATION RECEIVED");
				String bsID = null;
				if (notification.getGatewayDevice() != null) {
					bsID = notification.getGatewayDevice().getDeviceId();
				}
				// With no gateway, bsID stays null, so every camera is refreshed. Otherwise only
				// the view keyed by the gateway id is refreshed.
				updateCamerasOnUIThread(this,(bsID == null),bsID);
				return;
			}

			// Every branch above this point updates views even when the fragment is hidden,
			// because each helper only needs an attached activity. From here on, a hidden fragment
			// or a missing activity drops the notification.
			if(!this.isVisible() || getActivity() ==null){
				Log.d("CameraViewFragment","--notification ignored for non visible fragment--");
				return;
			}

			if (notification.getDeviceId() != null) {
				// Notification about a camera
				if (notification.getAction() == IBSNotification.ACTION.NEW) {
					String deviceId = notification.getDeviceId();
					Log.d("CameraViewFragment", "newly synced camera notification " + deviceId);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!bWasPaused) {
								setCamerasViews();
							}
						}
					});
					return;

				} else if (notification.getResource() != null &&
						notification.getResource().equalsIgnoreCase("mediaUploadNotification") &&
							notification.getSmartDevice() != null && (notification.getSmartDevice() instanceof CameraInfo)){
					// The empty default keeps the log line in the catch below meaningful when
					// getDeviceId throws.
					String deviceId = "";
					try {
						deviceId = notification.getSmartDevice().getDeviceId();
					String finalDeviceId = deviceId;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null boolean value counts as false. The recording indicator is
							// cleared even while paused, but the view refresh below waits until
							// the fragment is not paused.
							if(Boolean.TRUE.equals(notification.getBooleanValue())){
								// Update the recording indicator
								VideoViewLayout vvl = mapVideoViewLayouts.get(finalDeviceId);
								if(vvl != null){
									vvl.getController().setRecordingInProgress(false);
								}
							}
							if (!bWasPaused) {
								updateCameras(false,finalDeviceId );
							}
						}
					});
					return;
					} catch (Throwable t){
						Log.d("CameraViewFragment", "onNotification() - updateCameras(false," + deviceId + ") failed");
					}
				}
			}

			// This branch assumes that every camera-type notification object is a
			// DeviceNotification. Any other type would fail this cast and end up in the outer
			// catch.
			if(notification.getNotificationObjectType() == IBSNotification.NotificationObjectType.cameraNotification)
			{
				DeviceNotification devNotification = (DeviceNotification) notification;
				IBSNotification.NotificationType notType = devNotification.getType();

				if(notType == IBSNotification.NotificationType.error) {

					String deviceId = devNotification.getDeviceId();

					BasestationError error = BasestationError.fromCode(devNotification.getErrorCode());
					// An error is shown only when it is displayable and this device has no stream
					// session. Motion alert and connection errors are never shown here.
					if (error != null && shouldDisplayBasestationError(error) && StreamUtils.getInstance().getSession(deviceId) == null) {

						String message = new CameraWidgetErrorAdapter(getContext()).getMessage(error);

                        VideoViewLayout view = mapVideoViewLayouts.get(deviceId);
                        AppSingleton.getInstance().sendEventGA("CameraStream", "ConnectionFailed", null);
                        if(view != null){
                            view.post(()->view.showDismissibleNotification(message));
                        } else if(devNotification.getGatewayDevice() != null && devNotification.getGatewayDevice() instanceof BaseStation) {
			                // -- Send error to all child cameras
			                List<CameraInfo> cameraInfoList = DeviceUtils.getInstance().getDevicesByParentId(devNotification.getGatewayDevice().getDeviceId(), CameraInfo.class);
			                for (CameraInfo cameraInfo : cameraInfoList) {
                                VideoViewLayout cameraView = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
                                AppSingleton.getInstance().sendEventGA("CameraStream", "ConnectionFailed", null);
                                if (cameraView != null) {
                                    cameraView.post(() -> cameraView.showDismissibleNotification(message));
                                }
			                }
                        }

                    }
				} else if(notType == IBSNotification.NotificationType.newLastImage) {
					// The background is refreshed only when the new image was fetched
					// successfully.
					if(devNotification.isSuccess()) {
						VideoViewLayout view = mapVideoViewLayouts.get(devNotification.getDeviceId());
						if(view != null) {
							view.post(() -> view.updateBackground());
						}
					}
				}
			}

			// Capability notifications are kept out of the generic camera refresh.
			if (notification.getSmartDevice() != null && (notification.getSmartDevice() instanceof CameraInfo)
					&& !(notification.getResource() != null && notification.getResource().equalsIgnoreCase("com.torvilor.android.RESOURCE_CAPABILITIES"))) {
				Log.d("CameraViewFragment","CameraView got notification for " + notification.getSmartDevice().getDeviceId());
				updateCamerasOnUIThread(this,false, notification.getSmartDevice().getDeviceId());
				sirenActiveToggleController.refresh();
				mSmartActionsLayout.post(() -> updateSmartActionsLayout(false));
				return;
			}

			String resource = notification.getResource();
			if (resource == null) {
				return;
			}

			// The serial is everything after the first '/': "cameras/ABC123" gives "ABC123". A
			// resource with no '/' makes indexOf return -1, so the whole string is used as the
			// serial.
			String cameraSerial = resource.substring(resource.indexOf("/") + 1);
			Log.d("CameraViewFragment","cameraSerial - " + cameraSerial);

			// A serial that matches no known camera is logged and dropped.
			camera = DeviceUtils.getInstance().getCamera(cameraSerial);
			if (camera == null) {
				Log.d("CameraViewFragment","Camera for notification not found!");
				return;
			}
			updateCamerasOnUIThread(this,false,cameraSerial);
		} catch (Throwable t) {
			if (t.getMessage() != null) {
				Log.d("CameraViewFragment", t.getMessage());
			}
			if (notification != null) {
				Log.d("CameraViewFragment", "Error onNotification:" + notification.toString());
			} else {
				Log.d("CameraViewFragment", "Error onNotification:Null notifiction");
			}
		}
	}

}
