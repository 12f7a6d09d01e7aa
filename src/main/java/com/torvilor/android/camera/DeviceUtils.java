/*
 * Turns a JSON array of devices, from the server or from the local database, into the app's
 * camera, base station and siren model. It also holds the one shared instance that lets only one
 * database load run at a time. parseDevicesJSON walks each device object and fills in a missing
 * model id and device type. It sends capability, permission, certificate, smart alert and
 * statistics requests, and then brings the shared model up to date: sirens and base stations not
 * reported are removed or deactivated, and cameras are merged in one step. parseOrAddBaseStation
 * updates or creates base stations for that loop, including holders for new sirens. A
 * database-sourced parse skips certificate, smart alert and statistics calls until login has
 * finished and never writes back; a server-sourced parse marks devices ready and saves the array.
 */
package com.torvilor.android.camera;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.camera.ArloSmartDevice.DEVICE_STATE;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.logger.Log;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used through getInstance, so the fields below are shared by every caller of that one instance.
 */
public class DeviceUtils {
    private final String TAG = DeviceUtils.class.getName();
    private static DeviceUtils mDeviceUtils;
    /**
     * Set true only by a parse of server data or by setDevicesReady; a database-sourced parse
     * leaves it as it was.
     */
    private boolean isDevicesReady = false;
    /**
     * Non-null while a load started by callGetCamerasFromDB is in flight, and used as the guard
     * that blocks a second load.
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCamerasFromDBTask;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static DeviceUtils getInstance(){
        if(mDeviceUtils == null){
            mDeviceUtils = new DeviceUtils();
        }
        return mDeviceUtils;
    }

    /**
     * Returns true when the loop and the follow-up steps finish. An exception outside the inner
     * per-device try, such as one from CameraInfo or siren parsing, skips everything after it,
     * including mergeCameras and the save, and returns false.
     */
    public boolean parseDevicesJSON(JSONArray jsonArray, boolean isFromDB){
        try
        {
            // Only a database-sourced parse before login has finished sets this false; the
            // certificate, smart alert and statistics calls and the flag given to fetchPermissions
            // depend on it.
            boolean canCallHttp = true;
            if(isFromDB)
            {
                if(!VuezoneModel.isLoginRequestFinished())
                {
                    canCallHttp = false;
                }
            }
            // Copies of the known siren and base station ids serve as not-yet-reported sets. Each
            // device seen removes its id, and whatever is left after the loop is removed or
            // deactivated; copying keeps these removals off the live model's sets.
            Set<String> sirenIds = new HashSet<>(VuezoneModel.getSirenIds());
            Set<String> basestationIds = new HashSet<>(AppSingleton.getInstance().getBaseStationInfo().getBasestationIds());
            int num = jsonArray.length();
            // The TreeSet uses CameraInfo ordering to drop a second entry for the same camera, and
            // the set is passed to mergeCameras only after the loop.
            TreeSet<CameraInfo> setCameras = new TreeSet<>();
            // Unique ids collected here get their certificates in one batch request after the
            // loop.
            ArrayList<String> devicesForPKI = new ArrayList<>();
            ArrayList<String> devicesArloMobile = new ArrayList<>();
            for (int device = 0; device < num; device++) {
                JSONObject jsonObjectDevice = jsonArray.getJSONObject(device);
                String type = null;
                boolean isCamera = false;
                String modelID = "";
                try {
                    // The model id is looked for first at the top level, then in
                    // properties.modelId, and last derived from deviceType; a found id may first
                    // rewrite deviceType.
                    if (jsonObjectDevice.has("modelId")) {
                        modelID = jsonObjectDevice.getString("modelId");
                        setDeviceTypeFromModelID(modelID, jsonObjectDevice);
                    }
                    // Read after the top-level rewrite, so a top-level modelId of VML4030 already
                    // makes this lteCamera; a missing deviceType makes getString throw, which the
                    // catch below swallows.
                    type = jsonObjectDevice.getString("deviceType");

                    if (modelID.equalsIgnoreCase("") && jsonObjectDevice.has("properties")) {
                        JSONObject propertiesObj = jsonObjectDevice.getJSONObject("properties");
                        if (propertiesObj.has("modelId")) {
                            modelID = propertiesObj.getString("modelId");
                            // type was read above, so a rewrite made from properties.modelId
                            // reaches the JSON object and whatever parses it later, but not the
                            // local type tested below.
                            setDeviceTypeFromModelID(modelID, jsonObjectDevice);
                        }
                    }
                    // Example: deviceType arloq with no modelId anywhere gets VMC3040 written at
                    // the top level and inside properties, so later parsers and the saved copy
                    // both see it.
                    if (modelID.equalsIgnoreCase("")) {
                        modelID = getModelIdFromDeviceType(type);
                        jsonObjectDevice.put("modelId", modelID);
                        if (jsonObjectDevice.has("properties")) {
                            //add modelId out of the properties(flat)
                            jsonObjectDevice.getJSONObject("properties").put("modelId", modelID);
                        }
                    }
                    // Sirens skip these lookups; every other type fetches capabilities, and
                    // permissions as well when a file path is given.
                    if (!type.equals(IHttpResponse.JSON_NAMES.siren.name())) {
                        String interfaceVersion = "";
                        String interfaceSchemaVersion = "";
                        String permissionsVersion = "";
                        String permissionsSchemaVersion = "";
                        String permissionsFilePath = "";
                        if (jsonObjectDevice.has("interfaceVersion")) {
                            interfaceVersion = jsonObjectDevice.getString("interfaceVersion");
                        }
                        if (jsonObjectDevice.has("interfaceSchemaVer")) {
                            interfaceSchemaVersion = jsonObjectDevice.getString("interfaceSchemaVer");
                        }

                        // The properties fallback for both values runs only when the top-level
                        // interfaceVersion is missing, so a top-level interfaceVersion with its
                        // schema only inside properties keeps the schema default of 1.
                        if (interfaceVersion.equalsIgnoreCase("") && jsonObjectDevice.has("properties")) {
                            JSONObject propertiesObj = jsonObjectDevice.getJSONObject("properties");

                            if (propertiesObj.has("interfaceVersion")) {
                                interfaceVersion = propertiesObj.getString("interfaceVersion");
                            }
                            if (propertiesObj.has("interfaceSchemaVer")) {
                                interfaceSchemaVersion = propertiesObj.getString("interfaceSchemaVer");
                            }


                        }
                        // With these defaults, a device that has no version fields still fetches
                        // capabilities, using i000 and schema 1.
                        if (interfaceVersion.equalsIgnoreCase("")) {
                            interfaceVersion = "i000";
                        }
                        if (interfaceSchemaVersion.equalsIgnoreCase("")) {
                            interfaceSchemaVersion = "1";
                        }
                        // Called whatever canCallHttp is, unlike the permission fetch below, which
                        // receives the flag.
                        HttpApi.getInstance().fetchCapabilities(modelID, interfaceVersion, interfaceSchemaVersion);

                        if (jsonObjectDevice.has("permissionsVersion")) {
                            permissionsVersion = jsonObjectDevice.getString("permissionsVersion");
                        } else if (jsonObjectDevice.has("permissionsVerison")) {
                            //also accept the misspelled key
                            permissionsVersion = jsonObjectDevice.getString("permissionsVerison");
                        }
                        if (jsonObjectDevice.has("permissionsSchemaVer")) {
                            permissionsSchemaVersion = jsonObjectDevice.getString("permissionsSchemaVer");
                        }

                        if (jsonObjectDevice.has("permissionsFilePath")) {
                            permissionsFilePath = jsonObjectDevice.getString("permissionsFilePath");
                        }
                        // Without a file path nothing is fetched, even when permission version
                        // fields are present.
                        if (!permissionsFilePath.isEmpty()) {
                            HttpApi.getInstance().fetchPermissions(canCallHttp, modelID, permissionsVersion, permissionsSchemaVersion, permissionsFilePath);
                        }

                    }
                }
                catch(Throwable t){
                    //continue
                }

                    // Five types count as cameras, and isCamera keeps them out of the base station
                    // tests below. These checks sit outside the inner try, so an exception here
                    // ends the whole parse.
                    if (type.equals(IHttpResponse.JSON_NAMES.camera.name())|| type.equals(IHttpResponse.JSON_NAMES.arloq.name()) || type.equals(IHttpResponse.JSON_NAMES.arloqs.name()) || type.equals(IHttpResponse.JSON_NAMES.lteCamera.name()) || type.equals(IHttpResponse.JSON_NAMES.arlobaby.name())) {
                        isCamera = true;//we will use this to check which types are not cameras
                        if(jsonObjectDevice.has("properties")) {
                            JSONObject objectProp = jsonObjectDevice.getJSONObject("properties");
                            //Remove the updateAvailable from properties if found.
                            if(objectProp != null && objectProp.has("updateAvailable")) {
                                Log.d(TAG, "Ignoring found updateAvailable data is: " + objectProp.opt("updateAvailable"));
                                objectProp.remove("updateAvailable");
                            }
                        }
                        CameraInfo cameraInfo = new CameraInfo();
                        cameraInfo.parseJsonResponseObject(jsonObjectDevice);
                        // A removed camera drops its stored certificates. A provisioned one that
                        // reports a certificate but has none ready locally is queued for the batch
                        // request.
                        if (cameraInfo.getState() == DEVICE_STATE.removed) {
                            SecurityUtils.getInstance().removeCertificates(cameraInfo.getUniqueId());
                        } else if (cameraInfo.isCertificateAvailable() && cameraInfo.getState() == DEVICE_STATE.provisioned && !SecurityUtils.getInstance().isCertificateReady(cameraInfo.getUniqueId())) {
                            devicesForPKI.add(cameraInfo.getUniqueId());
                        }

                        if (cameraInfo.isArloMobilePlan()) {
                            devicesArloMobile.add(cameraInfo.getUniqueId());
                        }

                        // Only the first occurrence of a camera is added, logged and used for base
                        // station parsing; a later duplicate still goes through the certificate
                        // check above and the smart alert request below.
                        if (!setCameras.contains(cameraInfo)) {
                            boolean isAdded = setCameras.add(cameraInfo);
                            Log.d(TAG, "=======Camera:" + cameraInfo.getCameraSerial() + " isAdded:" + isAdded);
                            // The raw device JSON goes to the crash log only when URLs are
                            // editable and VuezoneModel.isDebug is false.
                            if (AppSingleton.getInstance().isUrlEditable()) {
                                String sCameraDump = jsonObjectDevice.toString();
                                if (sCameraDump != null && !VuezoneModel.isDebug()) {
                                    VuezoneModel.MyCrashlyticslog("Camera Info" + sCameraDump);
                                }
                            }
                            //do the base station parsing after cameras as we may get base station info from the camera
                            if (type.equals(IHttpResponse.JSON_NAMES.arloq.name()) || type.equals(IHttpResponse.JSON_NAMES.arloqs.name()) || type.equals(IHttpResponse.JSON_NAMES.lteCamera.name()) || type.equals(IHttpResponse.JSON_NAMES.arlobaby.name()) || (modelID != null && modelID.equalsIgnoreCase("ABC1000"))) {
                                BaseStation bs = parseOrAddBaseStation(jsonObjectDevice, type);
                                if (bs != null && bs.getDeviceId() != null) {
                                    basestationIds.remove(bs.getDeviceId());
                                }
                            }
                        }
                        // Smart alerts are requested once per occurrence in the array, not per
                        // unique camera, and never for removed or deactivated cameras.
                        if (canCallHttp) {
                            //Request smart alerts for cameras with analytics enabled
                            if (cameraInfo.isAnalyticsEnabled() && cameraInfo.getState() != DEVICE_STATE.removed && cameraInfo.getState() != DEVICE_STATE.deactivated) {
                                HttpApi.getInstance().getSmartAlerts(cameraInfo, null);
                            }
                        }
                    }
                    if (!isCamera) {
                        // Accepts the enum names plus the literal string base.
                        if (type.equals(IHttpResponse.JSON_NAMES.basestation.name()) || type.equals(IHttpResponse.JSON_NAMES.router.name()) || type.equals(IHttpResponse.JSON_NAMES.routerM1.name()) || type.equals("base")) {
                            BaseStation baseStation = parseOrAddBaseStation(jsonObjectDevice, type);
                            if (baseStation != null && baseStation.getDeviceId() != null) {
                                basestationIds.remove(baseStation.getDeviceId());
                            }
                            // Unlike cameras, base stations drop their certificates when
                            // deactivated rather than when removed.
                            if (baseStation != null && baseStation.getState() == DEVICE_STATE.deactivated) {
                                SecurityUtils.getInstance().removeCertificates(baseStation.getUniqueId());
                            } else if (baseStation != null && baseStation.isCertificateAvailable() && baseStation.getState() == DEVICE_STATE.provisioned && !SecurityUtils.getInstance().isCertificateReady(baseStation.getUniqueId())) {
                                devicesForPKI.add(baseStation.getUniqueId());
                            }
                        } else if (type.equals(IHttpResponse.JSON_NAMES.siren.name())) {
                            String   deviceId = jsonObjectDevice.optString("deviceId");
                            // A siren already in the model is parsed again in place, and its id
                            // leaves the removal set.
                            if ( deviceId != null && VuezoneModel.getSiren(deviceId) != null ) {
                                SirenInfo sirenInfo = VuezoneModel.getSiren(deviceId);
                                sirenInfo.parseJsonResponseObject(jsonObjectDevice);
                                // Still reported, so it is kept.
                                sirenIds.remove( deviceId );
                            }
                            else {   // Add new siren
                                // A new siren is added and flagged as changed; it was not in the
                                // snapshot, so there is no id to take out of the removal set.
                                SirenInfo sirenInfo = new SirenInfo( jsonObjectDevice );
                                VuezoneModel.addSiren( sirenInfo );
                                AppSingleton.getInstance().setSirensChanged( true );
                                // With no parent base station, the siren's own JSON object is
                                // rewritten as a basestation with model VMB4000 and the siren's
                                // device id, then parsed as one. This rewrite stays in the array
                                // that is saved later.
                                if ( sirenInfo.getParentBasestation() == null ) {   // Create new base station to hold the siren
                                    jsonObjectDevice.put( "deviceType", IHttpResponse.JSON_NAMES.basestation.name() );
                                    jsonObjectDevice.put( "modelId", "VMB4000" );
                                    jsonObjectDevice.put( "deviceId", sirenInfo.getDeviceId() );
                                    if (jsonObjectDevice.has("properties")) {
                                        //add modelId out of the properties(flat)
                                        jsonObjectDevice.getJSONObject("properties").put("modelId", "VMB4000");
                                    }
                                    BaseStation bs = parseOrAddBaseStation( jsonObjectDevice, IHttpResponse.JSON_NAMES.basestation.name() );
                                    if ( bs != null && bs.getDeviceId() != null) {
                                        basestationIds.remove( bs.getDeviceId() );
                                    }
                                }
                                else   {
                                    BaseStation bs = sirenInfo.getParentBasestation();
                                    if ( bs.getModelId().isEmpty() ) { //default the model id when it is empty
                                        bs.setModelId( "VMB4000" );
                                    }
                                }
                            }
                        }
                    }
            }
            //remove the sirens that were not reported.
            for(String sirenId: sirenIds ) {
                VuezoneModel.removeSiren(sirenId);
            }

            // Reached only when nothing escaped the loop, so a failed parse never calls
            // mergeCameras.
            VuezoneModel.mergeCameras(setCameras);
            if (!basestationIds.isEmpty()) {
                BaseStationInfo bsInfo = AppSingleton.getInstance().getBaseStationInfo();
                for (String basestationId : basestationIds) {
                    BaseStation bs = bsInfo.getBaseStation(basestationId);
                    // An unreported station is deactivated only when its role is not USER and it
                    // has no provisioned cameras; a station with role USER is left as it is.
                    if (bs != null && bs.getUserRole() != USER_ROLE.USER) {
                        //a base station that still has provisioned cameras is never set as deactivated
                        if (VuezoneModel.getProvisionedCameras(bs.getDeviceId()).isEmpty()) {
                            bs.setState(DEVICE_STATE.deactivated);
                            Log.d(TAG, "BS was marked as deactivated as it exists locally but doesn't exist in the json response");
                            AppSingleton.getInstance().setCamerasChanged(true);
                        }
                    }
                }
            }


            // All queued unique ids go out in a single certificate request.
            if (canCallHttp && !devicesForPKI.isEmpty()) {
                String[] uniqueIds = new String[devicesForPKI.size()];
                uniqueIds = devicesForPKI.toArray(uniqueIds);
                HttpApi.getInstance().getDeviceCertificates(uniqueIds, null);
            }

            // One statistics request is made per queued mobile-plan camera.
            if (canCallHttp) {
                for (String uniqueId : devicesArloMobile) {
                    HttpApi.getInstance().getArloMobileStatistics(uniqueId, null);
                }
            }
            // Only server data marks devices ready and is saved. The saved array carries every
            // edit made above: added modelId values, rewritten deviceType, stripped
            // updateAvailable and the siren-to-basestation rewrite.
            if (!isFromDB) {
                isDevicesReady = true;
                try {
                    DatabaseModelController dm = new DatabaseModelController();
                    dm.saveDevices(jsonArray);
                    // A failure while saving or closing is logged and does not change the true
                    // result.
                    dm.CloseDatabase();
                } catch (Exception e) {
                    Log.e(TAG, "Exception when saving devices to the DB");
                    e.printStackTrace();
                }
            }//end if isFromDB
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Only model VML4030 forces a deviceType, lteCamera; any other model leaves the JSON as it is,
     * and a failing put is only logged.
     */
    private void setDeviceTypeFromModelID(String modelID, JSONObject jsonDevice){
        String sReplace = null;

        try {
            if(modelID.contentEquals("VML4030")){
                sReplace = IHttpResponse.JSON_NAMES.lteCamera.name();
            }

            if(sReplace != null){
                jsonDevice.put("deviceType", sReplace);
            }
        } catch (Throwable e) {
            Log.d(TAG, "Unable to set device from model id" + modelID);
        }

    }


    //to get modelId from DeviceType
    public String getModelIdFromDeviceType(String deviceType) {
        // Unknown types fall back to VMB3010, the same value as basestation; routerM1 and siren
        // land there too. Matching ignores case, so ARLOQ gives VMC3040.
        String modelId = "VMB3010";

        if (deviceType.equalsIgnoreCase(IHttpResponse.JSON_NAMES.arloq.name())) {
            modelId = "VMC3040";
        } else if (deviceType.equalsIgnoreCase(IHttpResponse.JSON_NAMES.arloqs.name())) {
            modelId = "VMC3040S";
        } else if (deviceType.equalsIgnoreCase(IHttpResponse.JSON_NAMES.lteCamera.name())) {
            modelId = "VML4030";
        } else if (deviceType.equalsIgnoreCase(IHttpResponse.JSON_NAMES.camera.name())) {
            modelId = "VMC3030";
        } else if (deviceType.equalsIgnoreCase(IHttpResponse.JSON_NAMES.basestation.name())) {
            modelId = "VMB3010";
        } else if (deviceType.equalsIgnoreCase(IHttpResponse.JSON_NAMES.router.name())) {
            modelId = "R7000";
        } else if (deviceType.equalsIgnoreCase(IHttpResponse.JSON_NAMES.arlobaby.name())) {
            modelId = "ABC1000";
        }

        return modelId;
    }

    //parse or add basestation from json object
    public BaseStation parseOrAddBaseStation(JSONObject jsonObjectDevice, String type) {
        // Returns whatever bs holds when an error hits. A missing deviceId gives null; a missing
        // state on a known station gives that station unparsed, because getString throws before
        // parseJsonResponseObject.
        BaseStation bs = null;
        try {
            // Stripping updateAvailable here also edits the caller's JSON object, so the saved
            // array loses it too.
            if(jsonObjectDevice.has("properties")) {
                JSONObject objectProp = jsonObjectDevice.getJSONObject("properties");
                //Remove the updateAvailable from properties if found.
                if(objectProp != null && objectProp.has("updateAvailable")) {
                    Log.d(TAG, "Ignoring found updateAvailable data is: " + objectProp.opt("updateAvailable"));
                    objectProp.remove("updateAvailable");
                }
            }
            bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(jsonObjectDevice.getString("deviceId"));


            if (bs != null) {
                // Compares the enum's string form with the raw state text; any difference flags
                // both cameras and sirens as changed.
                if(!String.valueOf(bs.getState()).equals(jsonObjectDevice.getString("state"))) {
                    AppSingleton.getInstance().setCamerasChanged(true);
                    AppSingleton.getInstance().setSirensChanged(true);
                }
                bs.parseJsonResponseObject(jsonObjectDevice);
            } else { //must have not been added
                bs = new BaseStation();
                bs.parseJsonResponseObject(jsonObjectDevice);
                // After a new station is added, both change markers are set.
                AppSingleton.getInstance().getBaseStationInfo().addBasestation(bs,false);
                AppSingleton.getInstance().setCamerasChanged(true);
                AppSingleton.getInstance().setSirensChanged(true);
            }

            if (AppSingleton.getInstance().isUrlEditable()) {

                String sBSDump = jsonObjectDevice.toString();
                if (sBSDump != null && !VuezoneModel.isDebug()) {
                    VuezoneModel.MyCrashlyticslog(type + "Info:" + sBSDump);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bs;
    }

    /**
     * Same parse with isFromDB true, so nothing is saved and isDevicesReady stays as it was.
     */
    public void parseDevicesJSONDataFromDatabase(JSONArray jsonArray){
        parseDevicesJSON(jsonArray, true);
    }

    public void setDevicesReady(boolean isReady) {
        isDevicesReady = isReady;
    }

    public boolean isDevicesReady() {
        return isDevicesReady;
    }
    /**
     * Starts a load only when none is in flight; a call made while one runs is dropped, and its
     * listener is not called.
     */
    public void callGetCamerasFromDB(Context context, @Nullable final IAsyncResponseProcessor listener)
    {
        if(getCamerasFromDBTask !=null)
        {
            Log.d(TAG, "Get cameras from DB is already ongoing, do not trigger new call.");
        }else
        {
            getCamerasFromDBTask = HttpApi.getInstance().getCamerasFromDB(context, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    // Clearing the field here is what lets the next callGetCamerasFromDB start a
                    // new load.
                    if(getCamerasFromDBTask !=null) {
                        getCamerasFromDBTask.cancel(true);
                        getCamerasFromDBTask = null;
                    }
                    //pass the update to the listener
                    if(listener != null) {
                        listener.onHttpFinished(success, id, errMessage);
                    }
                }
            });
        }
    }

    /**
     * Cancels an in-flight load and clears the guard, so a later callGetCamerasFromDB can start
     * again.
     */
    public void cancelTasks(){
        if(getCamerasFromDBTask !=null) {
            getCamerasFromDBTask.cancel(true);
            getCamerasFromDBTask = null;
        }
    }


    /**
     * Returns true at the first station whose permissions allow mode switching; an empty array,
     * null entries or missing permissions give false.
     */
    public boolean isAnyBaseStationsCanModesSwitch() {
        boolean isModeSwitchOn = false;

        BaseStationInfo info = AppSingleton.getInstance().getBaseStationInfo();
        BaseStation[] basestations = info.getBasestations();
        for (BaseStation bs : basestations) {
            if (bs != null && bs.getPermissions() != null) {
                if (bs.getPermissions().canModesSwitch()) {
                    isModeSwitchOn = true;
                    break;
                }
            }
        }

        return isModeSwitchOn;
    }

    /**
     * Check if camera states changed or other data that is used for UI display.
     * @param cameraOld camera1 info
     * @param cameraNew camera2 info
     * @return returns true if is display state changed.
     */
    public static boolean isCameraDisplayStateChanged(CameraInfo cameraOld, CameraInfo cameraNew) {
        // A state difference counts only when either side is provisioned: removed to deactivated
        // counts as no change, provisioned to removed counts. Otherwise display order decides; a
        // null on either side counts as changed, so two cameras with null orders give true.
        DEVICE_STATE s1 = cameraOld.getState();
        DEVICE_STATE s2 = cameraNew.getState();
        if(s1 == DEVICE_STATE.provisioned || s2 == DEVICE_STATE.provisioned) {
            if(s1 != s2) {
                return true;
            }
        }
        return cameraOld.getDisplayOrder() == null || cameraNew.getDisplayOrder() == null || !cameraOld.getDisplayOrder().equals(cameraNew.getDisplayOrder());
    }

}
