/*
 * Drives resource discovery for one base station. initDiscoveryParameters decides which resources
 * to fetch from the station's automation support, capabilities, model id and siren info.
 * startDiscovery sends an HttpApi request for each resource still needed, with this object as the
 * response processor. parseJsonResponseObject routes each asynchronous reply by its "resource"
 * string into the BaseStation and clears the matching flag. A flag that stays set after a failed
 * or missing reply makes the next startDiscovery call send that request again. Rules, modes and
 * schedule are fetched as a chain, each reply triggering the next request.
 */
package com.torvilor.android.camera;

import android.support.annotation.NonNull;
import android.util.Log;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseStationResourcesDiscoverer extends DeviceResourcesDiscoverer {
    private static final String TAG = BaseStationResourcesDiscoverer.class.getSimpleName();

    /**
     * Each flag is set by initDiscoveryParameters and cleared when the matching reply is parsed;
     * until then, every startDiscovery call requests that resource again.
     */
    private boolean needsStorageDiscovery;
    private boolean needsAudioPlaybackDiscovery;
    private boolean needsCameraDiscovery;
    private boolean needsSirenDiscovery;
    private boolean needsModesAndRulesDiscovery;
    private boolean needsDoorbellDiscovery;
    private boolean needsChimeDiscovery;

    /**
     * Cleared as soon as the per-camera siren requests are sent, not when they answer, so camera
     * sirens are queried once per initDiscoveryParameters call.
     */
    private boolean needsCameraSirenDiscovery;

    /**
     * The same object the superclass holds as its gateway device, kept here with its BaseStation
     * type.
     */
    private BaseStation baseStation;

    BaseStationResourcesDiscoverer(BaseStation bs){
        super(bs);
        baseStation = bs;
    }


    @Override
    public void initDiscoveryParameters() {
        // The superclass sets the shared self and devices flags before the station-specific flags
        // below.
        super.initDiscoveryParameters();

        // Stations with automation support skip the rules and camera requests; the superclass then
        // sets its devices flag, so the devices list is requested instead.
        needsModesAndRulesDiscovery = !baseStation.hasAutomationSupport();
        needsCameraDiscovery = !baseStation.hasAutomationSupport();
        // The siren is fetched for the LTE camera device type, for the model id "VML4030", or when
        // the station already holds siren info.
        needsSirenDiscovery = baseStation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.lteCamera || "VML4030".equals(baseStation.getModelId()) || baseStation.getSirenInfo() != null;
        needsCameraSirenDiscovery = true;

        // When capabilities are present, their local-storage bit decides; otherwise
        // checkStorageByModelId falls back to a model id list.
        if (baseStation.getDeviceCapabilities() != null) {
            needsStorageDiscovery = baseStation.getDeviceCapabilities().hasLocalMediaStorage();
        }else{
            needsStorageDiscovery = checkStorageByModelId();
        }

        // Audio playback is needed when the capability bit is set or the model id equals
        // "ABC1000", ignoring case; a null model id counts as no match.
        needsAudioPlaybackDiscovery = (baseStation.getDeviceCapabilities() != null && baseStation.getDeviceCapabilities().hasAudioPlayback())
           || (baseStation.getModelId() != null && baseStation.getModelId().equalsIgnoreCase("ABC1000"));


        // Doorbells and chimes are requested after every initialization, whatever the station
        // type.
        needsDoorbellDiscovery = true;
        needsChimeDiscovery = true;
    }

    @Override
    public void startDiscovery() {

        // Nothing is sent for an unsubscribed station and all flags are kept, so a later call
        // after subscribing sends the full set.
        if(baseStation.isSubscribed()) {
            // The superclass sends the devices request if its flag is set.
            super.startDiscovery();

            if (needsSirenDiscovery) {
                HttpApi.getInstance().getSiren(baseStation, this);
            }

            if (needsAudioPlaybackDiscovery){
                HttpApi.getInstance().getAudioPlayback(baseStation, this);
            }

            // Only rules are requested here; modes and schedule follow from the rules reply in
            // parseJsonResponseObject.
            if (needsModesAndRulesDiscovery) {
                HttpApi.getInstance().getRules(baseStation, this);
            }

            if (needsCameraDiscovery) {
                HttpApi.getInstance().getAllCameras(baseStation, null, this);
            }

            // Self discovery uses the superclass flag; the "basestation" reply clears it.
            if (isNeedsSelfDiscovery()) {
                HttpApi.getInstance().getBasestation(baseStation, this);
            }

            if (needsDoorbellDiscovery) {
                HttpApi.getInstance().getDoorbells(baseStation, this);
            }

            if (needsChimeDiscovery) {
                HttpApi.getInstance().getChimes(baseStation, this);
            }

            if (needsStorageDiscovery) {
                Log.d(TAG, "APD - Calling Storage Discovery");
                HttpApi.getInstance().getStorageStatus(baseStation, this);
            }

            if (needsCameraSirenDiscovery) {
                // Captured so the lambdas can create inner CameraSirenProcessor instances bound to
                // this discoverer.
                final BaseStationResourcesDiscoverer discoverer = this;
                // Picks CameraSirenInfo devices whose parent id equals this station's device id
                // and whose state is provisioned. It then requests each siren through its camera,
                // each with its own processor, so every reply updates the right CameraSirenInfo.
                DeviceUtils.getInstance().getDeviceStream()
                        .select(CameraSirenInfo.class)
                        .filter(deviceInfo -> discoverer.baseStation.getDeviceId().equals(deviceInfo.getParentId()))
                        .filter(cameraSirenInfo -> cameraSirenInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                        .forEach(cameraSirenInfo -> HttpApi.getInstance().getSiren(cameraSirenInfo.getCamera(),
                                discoverer.new CameraSirenProcessor(cameraSirenInfo)));
                needsCameraSirenDiscovery = false;
            }
        } else {
            Log.d(TAG, "Call to discovery with unsubscribed BS");
        }
    }

    @Override
    public void parseJsonResponseObject(JSONObject aResponseObj) {

        // The superclass handles the shared "devices" and "basestation" resources before the
        // station-specific branches below.
        super.parseJsonResponseObject(aResponseObj);

        try {
            // A reply without a "resource" string throws here and lands in the catch, leaving
            // every flag unchanged.
            String aResourceString = aResponseObj.getString("resource");
            Log.d(TAG, "APD - BS JSON: " + aResponseObj.toString());

            // A rules reply is parsed, listeners are notified, then modes are requested with a get
            // action. The modes reply in turn requests the schedule, so the order is rules, then
            // modes, then schedule.
            if (aResourceString.equals(HttpApi.BS_RESOURCE.rules.name())) {
                needsModesAndRulesDiscovery = false;
                this.baseStation.parseJsonResponseObjectRules(aResponseObj);
                SseUtils.sendTransactionSseNotification(baseStation, HttpApi.BS_RESOURCE.rules, IBSNotification.ACTION.IS);

                HttpApi.getInstance().manageMode(baseStation, null, HttpApi.BS_ACTION.get, this, null, null);
            } else if (aResourceString.equals(HttpApi.BS_RESOURCE.modes.name())) {
                needsModesAndRulesDiscovery = false;
                this.baseStation.parseJsonResponseObjectModes(aResponseObj);
                SseUtils.sendTransactionSseNotification(baseStation, HttpApi.BS_RESOURCE.modes, IBSNotification.ACTION.IS);

                HttpApi.getInstance().getSchedule(baseStation, this);
            } else if (aResourceString.equals(HttpApi.BS_RESOURCE.schedule.name())) {
                this.baseStation.parseJsonResponseObjectSchedule(aResponseObj);
                SseUtils.sendTransactionSseNotification(baseStation, HttpApi.BS_RESOURCE.schedule, IBSNotification.ACTION.IS);
            } else if (aResourceString.equals(HttpApi.BS_RESOURCE.basestation.name())) {

                this.setNeedsSelfDiscovery(false);

                if (aResponseObj.has("properties")) {
                    JSONObject aPropertiesJsonObject = aResponseObj.getJSONObject("properties");
                    this.baseStation.parsePropertiesJsonObject(aPropertiesJsonObject);
                }
            } else if (aResourceString.equals(HttpApi.BS_RESOURCE.cameras.name()) || aResourceString.indexOf("cameras/") == 0) {
                this.baseStation.parseJsonResponseObjectCameras(aResponseObj);
                SseUtils.sendTransactionSseNotification(baseStation, HttpApi.BS_RESOURCE.cameras, IBSNotification.ACTION.IS);
                //////// just mark that cameras discovery has been done
                if (needsCameraDiscovery) {
                    needsCameraDiscovery = false;
                }
            } else if (aResourceString.contentEquals(HttpApi.BS_RESOURCE.storage.name())) {
                this.baseStation.parseJsonResponseObjectStorage(aResponseObj);
                this.needsStorageDiscovery = false;
                SseUtils.sendTransactionSseNotification(baseStation, HttpApi.BS_RESOURCE.storage, IBSNotification.ACTION.IS);
            } else if (aResourceString.equals(HttpApi.BS_RESOURCE.siren.name())) {
                this.baseStation.parseJsonResponseObjectSiren(aResponseObj);
                this.needsSirenDiscovery = false;
                SseUtils.sendTransactionSseNotification(baseStation, HttpApi.BS_RESOURCE.siren, IBSNotification.ACTION.IS);
            } else if(aResourceString.equals(HttpApi.BS_RESOURCE.audioPlayback.name())) {
                this.baseStation.parseJsonResponseObjectAudioPlayback(aResponseObj);
                this.needsAudioPlaybackDiscovery = false;
                SseUtils.sendTransactionSseNotification(baseStation, HttpApi.BS_RESOURCE.audioPlayback, IBSNotification.ACTION.IS);
            } else if(aResourceString.equals(HttpApi.BS_RESOURCE.doorbells.name())) {
                this.baseStation.parseDoorbellPropertiesObject(aResponseObj);
                this.needsDoorbellDiscovery = false;
                SseUtils.sendTransactionSseNotification(baseStation, HttpApi.BS_RESOURCE.doorbells, IBSNotification.ACTION.IS);
            } else if(aResourceString.equals(HttpApi.BS_RESOURCE.chimes.name())){
                this.baseStation.parseChimesPropertiesObject(aResponseObj);
                this.needsChimeDiscovery = false;
                SseUtils.sendTransactionSseNotification(baseStation, HttpApi.BS_RESOURCE.chimes, IBSNotification.ACTION.IS);
            }

        } catch (Throwable aThrowable) {
            // Any throwable from a parser is logged and swallowed. In branches that clear their
            // flag after parsing (storage, siren, audio playback, doorbells, chimes), the flag
            // stays set, so the request is repeated.
            Log.e(TAG, "Exception parseJsonResponseObject: " + aThrowable.getMessage());
        }
    }

    @Override
    public void parseJsonDevicesObject(JSONObject aDevicesJsonObject) {
        // The superclass has already updated the states of registered child devices; this loop
        // reads properties.
        super.parseJsonDevicesObject(aDevicesJsonObject);
        try {
            JSONObject aDevicesJsonOnlyObject = aDevicesJsonObject.getJSONObject("devices");
            Iterator<String> anIterator = aDevicesJsonOnlyObject.keys();
            while(anIterator.hasNext()) {
                String aDeviceId = anIterator.next();
                // The station's own entry, matched by device id ignoring case, updates its
                // properties; every other entry is parsed as a camera.
                if(aDeviceId.equalsIgnoreCase(baseStation.getDeviceId())) {
                    if(aDevicesJsonOnlyObject.getJSONObject(aDeviceId).has("properties")) {
                        this.baseStation.parsePropertiesJsonObject(aDevicesJsonOnlyObject.getJSONObject(aDeviceId).getJSONObject("properties"));
                    }
                } else {
                    this.baseStation.parseJsonResponseObjectCameras(aDevicesJsonOnlyObject.getJSONObject(aDeviceId));
                }
            }
        } catch (JSONException e) {
            // A JSONException, for example from a non-object entry, ends the loop and leaves later
            // entries unparsed.
            e.printStackTrace();
        }
    }

    /**
     * Fallback used only when capabilities are null: true for the arloqs device type or for one of
     * four listed model ids, ignoring case.
     */
    private boolean checkStorageByModelId(){
        Log.d(TAG, "APD - Check if BS 4 or ArloQs");
        return baseStation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs || (baseStation.getModelId() != null && (baseStation.getModelId().equalsIgnoreCase("VMB4000") || baseStation.getModelId().equalsIgnoreCase("VML4030") || baseStation.getModelId().equalsIgnoreCase("VMB4500") || baseStation.getModelId().equalsIgnoreCase("VMB5000")));
    }

    /**
     * Response processor for one camera siren request; it holds the CameraSirenInfo that the reply
     * belongs to.
     */
    private class CameraSirenProcessor extends SimpleAsyncSSEResponseProcessor {
        private CameraSirenInfo sirenInfo;

        public CameraSirenProcessor(@NonNull CameraSirenInfo sirenInfo) {
            this.sirenInfo = sirenInfo;
        }

        @Override
        public void parseJsonResponseObject(JSONObject jsonObject) {
            try {
                // A reply without a "properties" object is only logged and leaves the siren info
                // unchanged.
                JSONObject sirenStateJsonObj = jsonObject.getJSONObject("properties");
                sirenInfo.updateSirenInfo(sirenStateJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
