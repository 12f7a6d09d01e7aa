/*
 * Routes each incoming SSE event JSON object to where it belongs. An event is checked in turn for
 * an ICCID mobile-data threshold alert, then a logout command, then a transaction id whose waiting
 * listener is taken from SseUtils and given the raw event. Otherwise the event is parsed into a
 * DeviceNotification that updates gateway properties, schedules, active automations or cameras
 * before being broadcast to SSE listeners. Each early check catches its own exceptions, so a
 * failure there still lets later stages run, and an outer catch keeps any error from reaching the
 * caller.
 */
package com.torvilor.android.communication;

import android.util.Log;

import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;

import java.text.DecimalFormat;
import java.util.Iterator;

import org.json.JSONObject;

public class ArloEventsParser {
    private static final String TAG = ArloEventsParser.class.getName();

    public static void parseJSONEvent(JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            Log.d(TAG, "Event JSON: " +data);

            try {
                // An event carrying "iccid" ends here unless an exception is thrown inside. The
                // first camera whose parent base station has that LTE ICCID gets its mobile
                // statistics thresholds updated and a RESOURCE_ARLO_MOBILE notification broadcast,
                // and the method returns whether or not a camera matched.
                if (data.has("iccid")) {
                    // mobile stats threshold was overcome
                    String iccidFromNotification = data.getString("iccid");
                    CameraInfo camera = DeviceUtils.getInstance().getDeviceStream()
                            .select(CameraInfo.class).filter(cameraInfo -> {
                                BaseStation bs = ((BaseStation) cameraInfo.getParent());
                                return bs != null && bs.getLteIccid() != null && bs.getLteIccid().equals(iccidFromNotification);
                            }).findFirst().orElse(null);

                    if (camera != null) {
                        if (camera.getArloMobileStatistics() != null) {
                            camera.getArloMobileStatistics().parseThresholdJsonObject(data);
                            DeviceNotification notification = new DeviceNotification();
                            notification.setSmartDevice(camera);
                            notification.setResource("com.torvilor.android.RESOURCE_ARLO_MOBILE");
                            SseUtils.notificateSSEListeners(notification);
                        }
                    } else {
                        Log.e(TAG, "Camera not found for SSE notification with iccid: " + iccidFromNotification);
                    }
                    return;
                }
            } catch (Throwable ex) {
                if (ex.getMessage() != null) {
                    Log.d(TAG, ex.getMessage());
                }
            }

            try {
                //Check for a logout action
                if (data.getString("action").equalsIgnoreCase("logout")) {
                    String reason = data.getString("reason");
                    AppSingleton.getInstance().goLogin(1000, reason);
                    return;
                }
            } catch (Throwable ex) {
                if (ex.getMessage() != null) {
                    Log.d(TAG, ex.getMessage());
                }
            }
            String transactionID = null;
            try {//check if this event answers a transaction
                transactionID = data.getString("transId");
            } catch (Throwable ex) {//missing transaction means notification
                if (ex.getMessage() != null) {
                    Log.d(TAG, ex.getMessage());
                }
            }


            // The listener is fetched by transaction id; when one is returned, the event goes only
            // to it and skips all notification handling below.
            IHttpBSResponseListener currentListener = SseUtils.removeBSListener(transactionID);
            if (currentListener != null) {
                //notify the registered listener;
                double wsCallTime = (double) (System.nanoTime() - currentListener.getRequestStartTime()) / 1000000.0;
                DecimalFormat df = new DecimalFormat("#####.#");
                Log.d(TAG, "SSE Call duration:" + df.format(wsCallTime) + " ms");
                currentListener.bsJsonResponseObject(data);
            } else {
                // Only unanswered transaction ids beginning with "android" are logged as errors;
                // any other event still goes on to notification parsing.
                if (transactionID != null && transactionID.startsWith("android")) {
                    Log.e(TAG, "No listener for  SSE:" + data.toString(2));
                }
                //TODO we might also want to log the SSE that come from other senders
                DeviceNotification newSSEEvent = new DeviceNotification();
                try {
                    newSSEEvent.parseJsonResponseObject(data);
                    Log.d(TAG, "APD - Finished Parse Notification Inside doAsyncEvents: " + newSSEEvent.getResource());
                    Log.d(TAG, "APD - Notification Action: " + newSSEEvent.getAction() + " Notification Type " + newSSEEvent.getType());

                    // For a resource starting with "devices", the whole event object is parsed as
                    // gateway properties, unlike the "basestation" case below, which reads the
                    // nested "properties" object.
                    if (newSSEEvent.getResource() != null && newSSEEvent.getResource().startsWith("devices") && newSSEEvent.getGatewayDevice() != null) {
                        newSSEEvent.getGatewayDevice().parsePropertiesJsonObject(data);
                    }
                    if (newSSEEvent.getGatewayDevice() != null && newSSEEvent.getResource() != null) {
                        //when we get changes in the basestation we get them not in properties, but has "resource":"basestation/properties", which we in turn need to parse properties object out of
                        if (newSSEEvent.getResource().startsWith("basestation") && data.has("properties")) {
                            newSSEEvent.getGatewayDevice().parsePropertiesJsonObject(data.getJSONObject("properties"));
                        }
                        // Only a BaseStation gateway takes a schedule update; for other gateway
                        // types a schedule resource changes nothing here.
                        if (newSSEEvent.getResource().equalsIgnoreCase(HttpApi.BS_RESOURCE.schedule.name()) && newSSEEvent.getGatewayDevice() instanceof BaseStation) {
                            ((BaseStation) newSSEEvent.getGatewayDevice()).parseJsonResponseObjectSchedule(data);
                        }

                    }

                    // For active automations, each top-level key of the event is tried as a device
                    // id. Keys with no matching gateway device, or whose device has no location,
                    // are skipped, and each matched location parses its own nested object.
                    if (newSSEEvent.getResource() != null && newSSEEvent.getResource().equals(HttpApi.BS_RESOURCE.activeAutomations.name())) {
                        Iterator<String> iterator = data.keys();
                        if (iterator != null) {
                            while (iterator.hasNext()) {
                                String baseId = iterator.next();
                                GatewayArloSmartDevice device = DeviceUtils.getInstance().getDeviceByDeviceId(baseId, GatewayArloSmartDevice.class);
                                if (device == null) {
                                    continue;
                                }
                                ArloLocation location = ArloAutomationConfig.getInstance().getLocationById(device.getUniqueId());

                                if (location == null) {
                                    continue;
                                }

                                location.parseActiveAutomations(data.getJSONObject(baseId));
                            }
                        }

                    } else if (newSSEEvent.getSmartDevice() != null &&
                            newSSEEvent.getSmartDevice() instanceof CameraInfo &&
                            newSSEEvent.getAction() != IBSNotification.ACTION.NEW) {//Got notification for existing camera

                        // Reached for a notification about a known camera whose action isn't NEW;
                        // after onBSNotification below, the event still falls through to the
                        // general listener broadcast.
                        try {
                            Log.d(TAG, "Got new Camera Notification.  Camera ID is:" + newSSEEvent.getSmartDevice().getDeviceId() + "  Notification is Action Is: " + newSSEEvent.getAction());
                        } catch (Throwable t) {
                            Log.d(TAG, "error getting notification:" + t.getMessage());
                        }
                        ((CameraInfo) newSSEEvent.getSmartDevice()).onBSNotification(newSSEEvent);

                    } else if (newSSEEvent.getAction() == IBSNotification.ACTION.NEW &&
                            newSSEEvent.getDeviceId() != null &&
                            newSSEEvent.getGatewayDevice() != null &&
                            newSSEEvent.getGatewayDevice() instanceof BaseStation &&
                            newSSEEvent.getGatewayDevice().getUserRole() == USER_ROLE.OWNER &&
                            (newSSEEvent.getResource() == null || !newSSEEvent.getResource().equalsIgnoreCase("newDevices"))
                    ) { //Got notification for new camera
                        ((BaseStation) newSSEEvent.getGatewayDevice()).addSyncedCamera(newSSEEvent.getDeviceId(), newSSEEvent);
                        // This branch needs action NEW, a device id, a BaseStation gateway the
                        // user owns, and a resource other than "newDevices". The camera has just
                        // been added as synced, and the return below skips the listener broadcast.
                        Log.d(TAG, "Got new Camera Notification[2].  Camera ID is:" + newSSEEvent.getDeviceId());
                        AppSingleton.getInstance().setDevicesChanged(true);
                        return;
                    }
                    Log.d(TAG, "APD - Notify SSE Listeners: " + newSSEEvent.getResource());
                    // Every notification that took none of the returning paths reaches listeners
                    // here, including active-automation and existing-camera events.
                    SseUtils.notificateSSEListeners(newSSEEvent);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e(TAG, "APD - Exception while parsing JSON: " + t.getMessage());
                }


            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "Exception when parsing event");
        }
    }
}
