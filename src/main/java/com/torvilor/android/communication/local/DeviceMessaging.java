/*
 * Routes JSON commands to a per-device local connection and keeps cameras' local links alive with
 * periodic ping timers. Connections enter the registry only through registerConnection, and
 * sendMessage and sendControlMessage fail until one is registered for the device id. Each ping
 * tick either pings over the HTTP API, when a connected local link exists, or starts local service
 * discovery. Results set the base station's subscribed and online flags. A failed ping drops the
 * connection through disconnect, so the next tick falls back to discovery. discoverCameras adds
 * cameras seen by network service discovery to the device list and the database.
 */
package com.torvilor.android.communication.local;

import android.support.annotation.Nullable;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceMessaging {

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static DeviceMessaging instance;

    private final static String TAG = DeviceMessaging.class.getName();

    /**
     * Keyed by device id; entries are removed by disconnect, disconnectAll, or a failed ping,
     * which calls disconnect.
     */
    private ConcurrentHashMap<String, LocalConnection> mapLocalConnections = new ConcurrentHashMap<>();
    /**
     * One Timer per camera device id; runPing checks for an existing key here so it does not start
     * a second timer for the same camera.
     */
    private ConcurrentHashMap<String, Timer> mapTimers = new ConcurrentHashMap<>();

    public static DeviceMessaging getInstance() {
        if (instance == null) {
            instance = new DeviceMessaging();
        }
        return instance;
    }

    /**
     * Returns false and logs when no connection is registered for the id. Otherwise it passes the
     * command's JSON text, the stream id and the optional processor to the connection and returns
     * its result.
     */
    public boolean sendMessage(String deviceId, JSONObject jsonCmd, String streamId, @Nullable IAsyncSSEResponseProcessor responseProcessor) {
        boolean result = false;

        LocalConnection localConnection = mapLocalConnections.get(deviceId);
        if (localConnection == null) {
            Log.e(TAG, "No connection found for device " + deviceId);
        } else {
            result = localConnection.sendMessage(jsonCmd.toString(), streamId, responseProcessor);
        }

        return result;
    }

    /**
     * Same lookup as sendMessage, but uses the connection's control channel with no stream id or
     * response processor.
     */
    public boolean sendControlMessage(String deviceId, JSONObject jsonCmd) {
        boolean result = false;

        LocalConnection localConnection = mapLocalConnections.get(deviceId);
        if (localConnection == null) {
            Log.e(TAG, "No connection found for device " + deviceId);
        } else {
            result = localConnection.sendControlMessage(jsonCmd.toString());
        }

        return result;
    }

    /**
     * Tears the connection down before removing it from the map; for an unknown id it only logs an
     * error.
     */
    public void disconnect(String deviceId) {
        LocalConnection localConnection = mapLocalConnections.get(deviceId);
        if (localConnection != null) {
            localConnection.tearDown();
            mapLocalConnections.remove(deviceId);
            Log.d(TAG, "Disconnected local connection to " + deviceId);
        } else {
            Log.e(TAG, "Unable to disconnect local connection to " + deviceId + ". Not found.");
        }
    }

    /**
     * False both when no connection is registered and when the registered one reports it is not
     * connected.
     */
    public boolean isConnected(String deviceId) {
        LocalConnection localConnection = mapLocalConnections.get(deviceId);
        return localConnection != null && localConnection.isConnected();
    }

    /**
     * Tears down every registered connection, then empties the map so isConnected returns false
     * for all devices.
     */
    public void disconnectAll() {
        for (LocalConnection lc : mapLocalConnections.values()) {
            lc.tearDown();
        }

        mapLocalConnections.clear();
    }

    /**
     * A later registration for the same device id replaces the earlier map entry.
     */
    public void registerConnection(String deviceId, LocalConnection connection) {
        mapLocalConnections.put(deviceId, connection);
    }

    /**
     * Covers only cameras in the provisioned state; cameras that already have a timer are skipped
     * by runPing(camera).
     */
    public void runPing() {
        //for every provisioned camera run ping
        DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class).filter(camera -> camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned).forEach(camera -> runPing(camera));
    }

    /**
     * Starts pinging the given camera periodically, unless a ping timer already runs for it
     */
    public void runPing(final CameraInfo camera) {
        if (mapTimers.get(camera.getDeviceId()) == null) {
            // The Timer is stored before scheduling, so the map entry exists even if scheduling
            // throws below.
            mapTimers.put(camera.getDeviceId(), new Timer());

            try {
                TimerTask task = new TimerTask() {
                    public void run() {
                        DeviceMessaging.this.pingDevice(camera);
                    }
                };

                // A delay of 0 runs the first ping at once on the timer's thread, then every
                // VuezoneModel.PING_TIMEOUT milliseconds at a fixed rate, so late ticks are caught
                // up.
                mapTimers.get(camera.getDeviceId()).scheduleAtFixedRate(task, 0, VuezoneModel.PING_TIMEOUT);
            } catch (Exception e) {
                // The failed Timer stays in mapTimers, so later runPing calls for this camera do
                // nothing until stopPing removes it.
                Log.e(TAG, "Error calling timer.scheduleAtFixedRate. Message: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            android.util.Log.d(TAG, "Basestation Ping already started let's run it once more????? Not starting");
        }
    }

    /**
     * Cancels every timer and clears the map, so a later runPing can start fresh timers.
     */
    public void stopPing() {
        for (Timer timer : mapTimers.values()) {
            timer.cancel();
        }

        mapTimers.clear();

        Log.d(TAG, "Ping was stopped");
    }

    public void stopPing(CameraInfo camera) {
        // Removing first returns the timer, so cancelling and unregistering happen together; a
        // camera without a timer is a no-op.
        Timer timer = mapTimers.remove(camera.getDeviceId());
        if (timer != null) {
            timer.cancel();
            Log.d(TAG, "Pinging timer was cancelled for camera " + camera.getDeviceId());
        }
    }

    /**
     * Called on each timer tick. With a connected local link it pings over HTTP; otherwise it
     * tries local service discovery. Either way it then tries video discovery if no streaming URL
     * is known yet.
     */
    public void pingDevice(final CameraInfo camera) {
        if (isConnected(camera.getDeviceId())) {
            //send ping through the HTTP API
            try {
                // The request body has the form {"devices":["<deviceId>"]}.
                JSONObject jsonDevices = new JSONObject();
                JSONArray jsonDevicesArray = new JSONArray();

                jsonDevicesArray.put(camera.getDeviceId());

                jsonDevices.put("devices", jsonDevicesArray);

                HttpApi.getInstance().pingDevice(camera, jsonDevices, new IAsyncSSEResponseProcessor() {
                    @Override
                    public void parseJsonResponseObject(JSONObject jResponse) {
                        // Only a response carrying transId counts as success. The base station is
                        // looked up by the camera's own device id here, while the failure paths
                        // use the parent id.
                        if (jResponse.has("transId")) {
                            android.util.Log.d(TAG, "devices/notify basestation success to avahi for BS:" + camera.getDeviceId());
                            BaseStation bs = DeviceUtils.getInstance().getBaseStation(camera.getDeviceId());
                            if (bs == null) {
                                Log.e(TAG, "BS not found for subscription response!");
                                return;
                            }
                            bs.setSubscribed(true);
                        }
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray jArrayResponse) {

                    }

                    // Disconnecting makes isConnected false, so the next tick takes the discovery
                    // branch. Base station flags are touched only when AppSingleton holds base
                    // station info.
                    @Override
                    public void onHttpSSEFailed(boolean isTimeout, int responseCode, String responseMessage, String errorMessage) {
                        try {
                            //remove from local connections
                            disconnect(camera.getDeviceId());

                            if (AppSingleton.getInstance().getBaseStationInfo() != null) {
                                BaseStation bs = DeviceUtils.getInstance().getBaseStation(camera.getParentId());
                                if (bs != null) {
                                    bs.setSubscribed(false);
                                }
                            }

                            android.util.Log.d(TAG, "devices/notify basestation failed to avahi for BS:" + camera.getDeviceId() + ". isTimeout: " + isTimeout);
                            if (AppSingleton.getInstance().getBaseStationInfo() != null) {
                                BaseStation bs = DeviceUtils.getInstance().getBaseStation(camera.getParentId());
                                if (bs != null) {
                                    bs.setOnline(false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onHttpFinished(boolean result, int responseCode, String responseMessage) {
                        // An unsuccessful finish goes through the same failure handling, with
                        // isTimeout false, response code 0 and no error message.
                        if (!result) {
                            android.util.Log.d(TAG, "devices/notify basestation failed[1] to avahi for BS:" + camera.getDeviceId());
                            onHttpSSEFailed(false, 0, responseMessage, null);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            //not connected locally yet, let's discover local camera services
            camera.discoverLocals(true, null, new LocalServiceDiscoveryListener() {
                @Override
                public void onServiceDiscovered(LocalServiceInfo serviceInfo) {

                }

                @Override
                public void onServiceDiscoveryFailed() {
                    // Marks the parent base station unsubscribed and offline like a ping failure,
                    // but without a disconnect, since no connected link exists on this path.
                    if (AppSingleton.getInstance().getBaseStationInfo() != null) {
                        BaseStation bs = DeviceUtils.getInstance().getBaseStation(camera.getParentId());
                        if (bs != null) {
                            bs.setSubscribed(false);
                        }
                    }
                    android.util.Log.d(TAG, "failed to discover camera command service for " + camera.getDeviceId());
                    if (AppSingleton.getInstance().getBaseStationInfo() != null) {
                        BaseStation bs = DeviceUtils.getInstance().getBaseStation(camera.getParentId());
                        if (bs != null) {
                            bs.setOnline(false);
                        }
                    }
                }
            });
        }

        // Runs on every tick, whichever branch ran above, until the camera has a local streaming
        // URL.
        if (camera.getLocalStreamingURL() == null) {
            camera.discoverLocalVideo(true, null, null);
        }
    }

    public void discoverCameras(final LocalServiceDiscoveryListener discoveryListener) {
        // Wraps the caller's listener: discovered services are not forwarded to it, only discovery
        // failure.
        NsdUtils.getInstance().discoverCameras(new LocalServiceDiscoveryListener() {
            @Override
            public void onServiceDiscovered(LocalServiceInfo serviceInfo) {
                //discovered a possible lola camera -- add it if it is not known yet
                DatabaseModelController dmc = new DatabaseModelController();
                // Services without a device id are ignored. A camera is created only if
                // DeviceUtils does not know it, and saved only if the database has no lola camera
                // with that id.
                if (serviceInfo.getDeviceId() != null) {
                    if (DeviceUtils.getInstance().getCamera(serviceInfo.getDeviceId()) == null) {
                        CameraInfo camera = DeviceUtils.getInstance().initOfflineLolaBBC(serviceInfo.getDeviceId(), null, serviceInfo.getDeviceId(), -1);
                        if (dmc.getLolaCamera(camera.getDeviceId()) == null) {
                            dmc.setLolaCamera(camera);
                        }
                    }
                }

                // Closed after every discovered service, including ignored ones, since a new
                // controller is opened per callback.
                dmc.CloseDatabase();
            }

            @Override
            public void onServiceDiscoveryFailed() {
                if (discoveryListener != null) {
                    discoveryListener.onServiceDiscoveryFailed();
                }
            }
        });
    }

}
