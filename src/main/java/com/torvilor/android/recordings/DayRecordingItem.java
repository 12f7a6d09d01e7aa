/*
 * Models one cloud recording, filled either from a server JSON object by parseJsonResponseObject
 * or directly through the second constructor. Parsing reads each field on its own and derives
 * further values: media type and storage format from contentType, trigger type from reason, a
 * smart-detection object from objCategory, 4K status from the meta size, and admin rights from the
 * device registry in DeviceUtils. DayRecording later sets msecondsInDay, which compareTo uses to
 * put later items first. The duration helpers format mediaDurationSecond for list and player
 * display, and fetchAsyncBitmap loads the thumbnail through the app's shared ImageFetcher.
 */
package com.torvilor.android.recordings;

import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.torvilor.android.asyncbitmaps.ImageFetcher;
import com.torvilor.android.asyncbitmaps.ImageWorker;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RecordingItem;
import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayRecordingItem implements IServerResponseParser, Comparable<DayRecordingItem> {
    /* Data variables */
    private String deviceId;
    private String createdDate;
    private RECORDING_STATE currentState;
    private String name;
    private String contentType;
    private String reason;
    private String createdBy;
    private Long lastModified;
    private String presignedContentUrl;
    private String presignedThumbnailUrl;
    private boolean isSelected = false;
    private Long utcCreatedDate;
    private Date currentDate;
    private String timeZone;
    private Long localCreatedDate;
    /* UI extended variables*/
    public long msecondsInDay;
    static int counter = 0;
    RECORDING_TYPE type;
    private String storageFormat;
    private String mediaDuration = null;
    private RECORDING_TRIGGER_TYPE triggerType;
    private String uniqueId = null;
    /**
     * -1 means no duration was received, and the duration helpers return null for it.
     */
    private int mediaDurationSecond = -1;
    /**
     * Stays true unless parsing finds the device in the registry and its role is USER.
     */
    private boolean hasAdminRights = true;
    private CameraInfo.ANALYTICS_OBJECT smartObject = null;
    private boolean isSmartFeedbackRequired = false;
    private boolean isDonated = false;
    private String smartRegion = null;
    private String recordingUniqueId = null;
    private String ownerId = null;
    private boolean is4K = false;
    private RecordingItem parentItem;
    private static final String TAG_LOG = DayRecordingItem.class.getName();


    public enum RECORDING_STATE implements Serializable {NEW, FAVORITE, RECYCLE, PROVISIONED}

    public enum RECORDING_TRIGGER_TYPE implements Serializable {
        motion, sound, manual, ifttt, record, snapshot, acceptedCall, missedCall
    }

    public enum RECORDING_TYPE implements Serializable {image, video, audio}

    public DayRecordingItem() {}

    /**
     * Builds an item without JSON; fields not passed keep their defaults, such as a null type, a
     * duration of -1 and a null recordingUniqueId.
     */
    public DayRecordingItem(String uniqueId, long utcCreatedDate, String createdDate, CameraInfo.ANALYTICS_OBJECT smartObject, String presignedThumbnailUrl, String smartRegion){
        this.uniqueId = uniqueId;
        this.utcCreatedDate = utcCreatedDate;
        this.createdDate = createdDate;
        this.smartObject = smartObject;
        this.presignedThumbnailUrl = presignedThumbnailUrl;
        this.smartRegion = smartRegion;
    }

    public void setParentItem (RecordingItem item){
        parentItem = item;
    }

    public RecordingItem getParentItem (){
        return parentItem;
    }

    /**
     * Json array parsing is not supported; always throws UnsupportedOperationException
     *
     * @param jsonArray
     */
    @Override
    public void parseJsonResponseArray(JSONArray jsonArray) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void parseJsonResponseObject(JSONObject jsonObject)
    {

        //deviceId

        try
        {
            // Each key is read in its own try block, so a missing or malformed key leaves only
            // that field at its previous value (null on a fresh item) and later keys are still
            // read.
            deviceId = jsonObject.getString("deviceId");
        }
        catch (Throwable tr)
        {

        }
        //createdDate

        try
        {
            createdDate = jsonObject.getString("createdDate");
        }
        catch (Throwable tr)
        {

        }
        // currentState

        try
        {
            // The value is upper-cased with Locale.US before valueOf, so "favorite" maps to
            // FAVORITE; an unknown name throws, the exception is swallowed, and currentState keeps
            // its previous value.
            currentState = RECORDING_STATE.valueOf(jsonObject.getString("currentState").toUpperCase(Locale.US));
        }
        catch (Throwable tr)
        {

        }
        //name

        try {
            name = jsonObject.getString("name");
        } catch (Throwable tr) {

        }
        //contentType

        try
        {
            contentType = jsonObject.getString("contentType");

            // Split at the first slash: "video/mp4" gives type video and storageFormat "mp4". The
            // prefix must match a RECORDING_TYPE name exactly, in lower case; otherwise valueOf
            // throws before storageFormat is set, leaving both unchanged.
            int indexOfSplit = contentType.indexOf('/');

            if (indexOfSplit < 0)
            {
                Log.e(TAG_LOG, "Wrong contentType value:" + contentType);
            }
            else
            {
                type = Enum.valueOf(RECORDING_TYPE.class, contentType.substring(0, indexOfSplit));
                storageFormat = contentType.substring(indexOfSplit + 1);
            }
        }
        catch (Throwable tr)
        {

        }
        //reason

        try {
            reason = jsonObject.getString("reason");

            // Maps the server's reason to a trigger type, with record and snapshot both counted as
            // manual. Any other reason leaves triggerType unset (null on a fresh item), which also
            // keeps an "other" objCategory from yielding a smart object further down.
            if ("motionRecord".equals(reason) || "motionSnapshot".equals(reason))
            {
                triggerType = RECORDING_TRIGGER_TYPE.motion;
            }
            else if ("audioRecord".equals(reason) || "audioSnapshot".equals(reason))
            {
                triggerType = RECORDING_TRIGGER_TYPE.sound;
            }
            else if ("record".equals(reason))
            {
                triggerType = RECORDING_TRIGGER_TYPE.manual;
            }
            else if ("snapshot".equals(reason))
            {
                triggerType = RECORDING_TRIGGER_TYPE.manual;
            }
            else if ("iftttRecord".equals(reason) || "iftttSnapshot".equals(reason))
            {
                triggerType = RECORDING_TRIGGER_TYPE.ifttt;
            }
            else if ("missedCall".equals(reason))
            {
                triggerType = RECORDING_TRIGGER_TYPE.missedCall;
            }
            else if ("acceptedCall".equals(reason))
            {
                triggerType = RECORDING_TRIGGER_TYPE.acceptedCall;
            }
        } catch (Throwable tr) {
            Log.e(TAG_LOG, "Exception when parsing reason. Message: " + tr.getMessage());
        }
        //createdBy

        try
        {
            createdBy = jsonObject.getString("createdBy");
        }
        catch (Throwable tr)
        {

        }
        //lastModified

        try
        {

            lastModified = jsonObject.getLong("lastModified");
        }
        catch (Throwable tr)
        {

        }
        //localCreatedDate

        try
        {
            localCreatedDate = jsonObject.getLong("localCreatedDate");
        }
        catch (Throwable tr)
        {

        }
        //presignedContentUrl


        try
        {
            presignedContentUrl = jsonObject.getString("presignedContentUrl");
        }
        catch (Throwable tr)
        {

        }
        //presignedThumbnailUrl

        try
        {
            presignedThumbnailUrl = jsonObject.getString("presignedThumbnailUrl");
        }
        catch (Throwable tr)
        {

        }
        //utcCreatedDate

        try
        {

            utcCreatedDate = jsonObject.getLong("utcCreatedDate");
        }
        catch (Throwable tr)
        {

        }
        //timezone

        try
        {
           timeZone = jsonObject.getString("timeZone");
        }
        catch (Throwable tr){

        }
        // mediaDuration

        try
        {
            mediaDuration = jsonObject.getString("mediaDuration");
        }
        catch (Throwable tr){

        }

        // mediaDurationSecond
        try{

            // A missing or non-numeric value keeps the -1 default; the failure is logged only for
            // videos, where a duration is expected.
            mediaDurationSecond = jsonObject.getInt("mediaDurationSecond");
        }catch (Exception e){
            if(type == RECORDING_TYPE.video)
                Log.e(TAG_LOG, "Exception when parsing mediaDurationSecond. Message: " + e.getMessage());
        }

        //check if is admin for device
        ownerId = jsonObject.optString("ownerId");
        // optString gives an empty string when ownerId is absent. Without a uniqueId key the
        // fallback is ownerId + "_" + deviceId, e.g. "o1_d9"; a null deviceId becomes the text
        // "null".
        uniqueId = jsonObject.optString("uniqueId",ownerId+"_"+deviceId);
        // String concatenation of the id and the Long creation time, so "o1_d9" and 42 give
        // "o1_d942"; a missing utcCreatedDate appends "null".
        recordingUniqueId = uniqueId + utcCreatedDate;
        // The role check applies only when this uniqueId matches a registered device; with no
        // device found, hasAdminRights keeps its previous value.
        ArloSmartDevice device = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, ArloSmartDevice.class);
        if (device != null) {
            hasAdminRights = device.getUserRole() != USER_ROLE.USER;
        }

        //smartObject
        try {
            if (jsonObject.has("objCategory")) {
                // First maps the lower-cased category name to an index, then the index to an
                // ANALYTICS_OBJECT; an unknown name keeps index -1 and reaches the default branch,
                // which only logs and leaves smartObject unchanged.
                String objectCategory = jsonObject.getString("objCategory").toLowerCase();
                int smartType = -1;
                switch (objectCategory) {
                    case "person":
                        smartType = 0;
                        break;
                    case "animal":
                        smartType = 1;
                        break;
                    case "vehicle":
                        smartType = 2;
                        break;
                    case "package":
                        smartType = 3;
                        break;
                    case "smokecoalarm":
                        smartType = 4;
                        break;
                    case "other":
                        smartType = 5;
                        break;
                }

                switch (smartType) {
                    case 0:
                        smartObject = CameraInfo.ANALYTICS_OBJECT.person;
                        break;
                    case 1:
                        smartObject = CameraInfo.ANALYTICS_OBJECT.animal;
                        break;
                    case 2:
                        smartObject = CameraInfo.ANALYTICS_OBJECT.vehicle;
                        break;
                    case 3:
                        smartObject = CameraInfo.ANALYTICS_OBJECT.packages;
                        break;
                    case 4:
                        smartObject = CameraInfo.ANALYTICS_OBJECT.smokeAlarm;
                        break;
                    case 5:
                        // "other" is split by trigger: sound gives otherAudio, motion gives
                        // otherMotion, and any other trigger leaves smartObject unchanged.
                        if (triggerType == RECORDING_TRIGGER_TYPE.sound)
                            smartObject = CameraInfo.ANALYTICS_OBJECT.otherAudio;
                        else if (triggerType == RECORDING_TRIGGER_TYPE.motion)
                            smartObject = CameraInfo.ANALYTICS_OBJECT.otherMotion;
                        break;
                    default:
                        Log.e(TAG_LOG, "Unsupported objectCategory "+objectCategory+" for recoding "+uniqueId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optBoolean gives false when a key is missing, and the explicit null default makes a
        // missing objRegion null rather than an empty string.
        isSmartFeedbackRequired = jsonObject.optBoolean("objFeedback");
        smartRegion = jsonObject.optString("objRegion", null);
        isDonated = jsonObject.optBoolean("donated");

        // 4K status is only updated when a meta object is present; otherwise is4K keeps its
        // default of false.
        if (jsonObject.has("meta")) {
            try {
                parseMeta(jsonObject.getJSONObject("meta"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Triggers async fetching of bitmap from url
     * @param imageView
     */
    public void fetchAsyncBitmap(ImageView imageView)
    {
        // Loads the thumbnail URL into the view through the app-wide fetcher; any exception from
        // starting the load is logged, not rethrown.
        ImageFetcher imageFetcher =  AppSingleton.getInstance().getImageFetcher();

        try{
            imageFetcher.loadImage(presignedThumbnailUrl, imageView);
        } catch (Exception e){
            Log.e(TAG_LOG,"Error when triggering async fetching bitmap. Message: "+ e.getMessage());
        }
    }

    /**
     * Same as the one-argument form, but passes the listener along to the fetcher's loadImage.
     */
    public void fetchAsyncBitmap(ImageView imageView, ImageWorker.OnImageLoadedListener callback)
    {
        ImageFetcher imageFetcher =  AppSingleton.getInstance().getImageFetcher();

        try{
            imageFetcher.loadImage(presignedThumbnailUrl, imageView, callback);
        } catch (Exception e){
            Log.e(TAG_LOG,"Error when triggering async fetching bitmap. Message: "+ e.getMessage());
        }
    }

    public String getDeviceId() {
        return deviceId;
    }


    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public RECORDING_STATE getCurrentState() {
        return currentState;
    }

    public void setCurrentState(RECORDING_STATE currentState) {
        this.currentState = currentState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public Long getLocalCreatedDate() {
        return localCreatedDate;
    }

    public void setLocalCreatedDate(Long localCreatedDate) {
        this.localCreatedDate = localCreatedDate;
    }

    public String getPresignedContentUrl() {
        return presignedContentUrl;
    }

    public void setPresignedContentUrl(String presignedContentUrl) {
        this.presignedContentUrl = presignedContentUrl;
    }

    public String getPresignedThumbnailUrl() {
        return presignedThumbnailUrl;
    }

    public void setPresignedThumbnailUrl(String presignedThumbnailUrl) {
        this.presignedThumbnailUrl = presignedThumbnailUrl;
    }


    public RECORDING_TYPE getType() {
        return type;
    }

    public void setType(RECORDING_TYPE type) {
        this.type = type;
    }

    public String getStorageFormat() {
        return storageFormat;
    }

    public void setStorageFormat(String storageFormat) {
        this.storageFormat = storageFormat;
    }

    public Long getUtcCreatedDate() {
        return utcCreatedDate;
    }

    public void setUtcCreatedDate(Long utcCreatedDate) {
        this.utcCreatedDate = utcCreatedDate;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }


    /**
     * Flips only between NEW and FAVORITE; RECYCLE, PROVISIONED or a null state are left
     * unchanged.
     */
    public void toggleState() {

        if (currentState == RECORDING_STATE.FAVORITE) {
            currentState = RECORDING_STATE.NEW;
        } else if (currentState == RECORDING_STATE.NEW) {
            currentState = RECORDING_STATE.FAVORITE;
        }
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public String getDuration() {
        return mediaDuration;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * False only if the user's role for the device of current recording is USER
     * @return
     */
    public boolean hasAdminRights() {
        return hasAdminRights;
    }

    public RECORDING_TRIGGER_TYPE getTriggerType() {
        return triggerType;
    }

    public int getMediaDurationSecond()
    {
        return mediaDurationSecond;
    }

    /**
     * @return duration in format "0:30" or "01:14:56" or null if no duration
     */
    public String getMediaDurationForList()
    {
        return getMediaDurationSecondString(mediaDurationSecond);
    }

    /**
     * Examples: 30 gives "0:30", 74 gives "1:14", and 4496 (1 h, 14 min, 56 s) gives "01:14:56";
     * hours and minutes are zero-padded only once the value reaches an hour, and -1 yields null.
     */
    public static String getMediaDurationSecondString(int mediaDurationSecond)
    {
        if (mediaDurationSecond == -1)
        {
            return null;
        }

        int hours = mediaDurationSecond / 3600;
        int minutes = (mediaDurationSecond / 60) % 60;
        int seconds = mediaDurationSecond % 60;

        if (hours > 0)
        {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        }
        else if (minutes > 0)
        {
            return minutes + ":" + String.format("%02d", seconds);
        }
        else
        {
            return "0:" + String.format("%02d", seconds);
        }
    }

    /**
     * @return duration in format "0:30" or "1:14:56" or null if no duration
     */
    public String getMediaDurationForPlayer()
    {
        // Unlike the list form, hours and minutes are never zero-padded: 4496 gives "1:14:56", 74
        // gives "1:14" and 30 gives "0:30".
        if (mediaDurationSecond == -1)
        {
            return null;
        }

        int hours = mediaDurationSecond / 3600;
        int minutes = (mediaDurationSecond / 60) % 60;
        int seconds = mediaDurationSecond % 60;

        String duration = "";

        if (hours > 0)
        {
            duration += hours + ":";
        }


        if (minutes > 0)
        {
            duration += minutes + ":";
        }
        else
        {
            duration += "0:";
        }

        duration += String.format("%02d", seconds);

        return duration;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getSmartRegion() {
        return smartRegion;
    }

    /**
     * True if for current recording should be notified server that smart detection was correct or not
     * @return
     */
    public boolean isSmartFeedbackRequired() {
        return isSmartFeedbackRequired;
    }

    public CameraInfo.ANALYTICS_OBJECT getSmartObject() {
        return smartObject;
    }

    public void setSmartFeedbackRequired(boolean smartFeedbackRequired) {
        isSmartFeedbackRequired = smartFeedbackRequired;
    }

    public void setSmartObject(CameraInfo.ANALYTICS_OBJECT smartObject) {
        this.smartObject = smartObject;
    }

    public String getRecordingUniqueId() {
        return recordingUniqueId;
    }

    public boolean isDonated() {
        return isDonated;
    }

    public void setDonated(boolean isDonated) {
        this.isDonated = isDonated;
    }

    /**
     * Called only after has("meta") succeeds. A missing width or height throws before is4K is
     * assigned, so it keeps its previous value.
     */
    private void parseMeta(@NonNull JSONObject objectMeta){
        if(objectMeta==null) {
            Log.e(TAG_LOG,"objectMeta is null");
            return;
        }
        try {
            is4K = StreamUtils.is4K(objectMeta.getInt("width"),objectMeta.getInt("height"));
        } catch (JSONException e) {
            Log.e(TAG_LOG, "JSONException when reading meta's width and height");
            e.printStackTrace();
        }
    }

    public boolean is4K() {
        return is4K;
    }

    /**
     * Recordings in 4K are not eligible for sharing on various social websites
     * @return true if recording is not 4K
     */
    public boolean isEligibleForSocialNetworkSharing() {
        return !is4K;
    }

    /**
     * Sorts by msecondsInDay in descending order, so later times of day come first: 3600000
     * against 7200000 gives -(-3600000), a positive result, which places the earlier item after.
     * Values set by DayRecording lie within one day, so the difference fits an int.
     */
    @Override
    public int compareTo(@NonNull DayRecordingItem compareItem) {

        long compResult = msecondsInDay - compareItem.msecondsInDay;

        return -(int) compResult;
    }
}
