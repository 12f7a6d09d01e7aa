/*
 * Base for devices that hold an online flag and a subscription flag and drive resource discovery
 * for themselves. setOnline marks child cameras and lights unavailable when going offline and
 * posts an SSE device notification on every real change. setSubscribed resets the discoverer when
 * unsubscribing and starts discovery when subscribing. Subclasses supply the discoverer through
 * createDeviceResourceDiscoverer, which each constructor calls right after the superclass
 * constructor.
 */
package com.torvilor.android.camera;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.stream.local.LocalStreamingUtils;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONObject;

abstract public class GatewayArloSmartDevice extends ArloSmartDevice
{
	private static final String TAG = "GatewayArloSmartDevice";

	public enum ConnectivityStatus
	{
		online, offline, unknown
	}

	private DeviceResourcesDiscoverer deviceResourcesDiscoverer;

	protected boolean isOnline = true;
	private boolean isSubscribed = false;

	public GatewayArloSmartDevice()
	{
		super();
		// This runs before the subclass's own field initialisers, so an override cannot rely on
		// them. The null checks below cover a discoverer returned as null.
		deviceResourcesDiscoverer = createDeviceResourceDiscoverer();
		setNeedsDiscovery();
	}

	public GatewayArloSmartDevice(JSONObject jo)
	{
		super(jo);
		deviceResourcesDiscoverer = createDeviceResourceDiscoverer();
		setNeedsDiscovery();
	}

	abstract public ConnectivityStatus getConnectivityStatus();

	public boolean isOnline()
	{
		return isOnline;
	}

	public void setOnline(boolean online)
	{
		// The flag is compared before assignment, so the notification fires only on a real
		// transition; setting the same value twice does nothing further.
		boolean isChanged = online != isOnline;
		isOnline = online;
		if (isChanged)
		{
			if (!isOnline)
			{
				// when we change state to offline we need to propagate such state across all attached devices
				for (ArloSmartDevice device : DeviceUtils.getInstance().getDevicesByParentId(deviceId, ArloSmartDevice.class))
				{
					if (device instanceof CameraInfo)
					{
						((CameraInfo) device).getPropertiesData().setConnectionState(IBSNotification.ConnectionState.unavailable);
					}
					else if (device instanceof LightInfo)
					{
						((LightInfo) device).setConnectionState(ConnectionState.unavailable);
					}
				}
			}

			// The notification is sent for both directions of change and only after the child
			// states are updated. Listeners therefore already see the children marked unavailable
			// when the device goes offline.
			DeviceNotification deviceNotification = new DeviceNotification();
			deviceNotification.setSmartDevice(this);
			SseUtils.notificateSSEListeners(deviceNotification);
		}
	}

	public boolean isSubscribed()
	{
		return isSubscribed;
	}

	public DeviceResourcesDiscoverer getDeviceResourcesDiscoverer()
	{
		return deviceResourcesDiscoverer;
	}

	public void setSubscribed(boolean subscribed)
	{
		isSubscribed = subscribed;

		if (!isSubscribed)
		{
			setNeedsDiscovery();    // Reset all discoverers
		}
		else
		{
			callDiscovery();
		}
	}

	public void setNeedsDiscovery()
	{
		if (deviceResourcesDiscoverer != null)
		{
			deviceResourcesDiscoverer.initDiscoveryParameters();
		}
	}

	public boolean hasAutomationSupport()
	{
		DeviceCapabilities cap = getDeviceCapabilities();
		return cap != null && cap.hasArloAutomation();
	}

	private void callDiscovery()
	{
		// This guard stops discovery for an unsubscribed device. startDiscovery on such a device
		// only resets the discovery parameters.
		if (!isSubscribed)
			return;
		if (deviceResourcesDiscoverer != null)
			deviceResourcesDiscoverer.startDiscovery();
		if (needLocalStreamingDiscovery())
		{
			LocalStreamingUtils.getInstance().discoverLocalVideo(this);
		}

	}

	/**
	 * Discovery parameters are reset first, so each run starts from fresh discovery state.
	 */
	public void startDiscovery()
	{
		setNeedsDiscovery();
		callDiscovery();
	}

	public String getNotifyTerm(boolean shouldCapitalize)
	{
		return AppSingleton.getInstance().getString(shouldCapitalize ? R.string.common_word_cap_alarm : R.string.common_word_alarm);
	}

	public abstract DeviceResourcesDiscoverer createDeviceResourceDiscoverer();
}
