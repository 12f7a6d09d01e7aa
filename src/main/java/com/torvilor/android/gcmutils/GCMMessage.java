/*
 * Parses a push payload, either a flat string map or a JSON string with a "data" object, into one
 * mutable message object that the notification code then reads. Each parse path sets only the
 * fields whose keys it finds, so anything absent keeps its null or -1 default. The alert entry is
 * itself JSON and is parsed by the inner GCMAlert, which may also resolve a PnLocKey. When
 * present, that key drives both the text from getLocalizedMessage and the number from
 * getNotificationId; otherwise older payloads fall back to the loc-key string and the ARLO_ACTION
 * value. getNotificationId caches its first computed result, so category, alert and action must be
 * set before it is first called.
 */
package com.torvilor.android.gcmutils;

import android.content.Context;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.sip.DoorbellCallInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMMessage {

    /**
     * Values are matched case-insensitively against the arlo_action payload string, so "arlo5" and
     * "ARLO5" both give Arlo5; an unmatched string leaves the action unchanged.
     */
    public enum ARLO_ACTION {Arlo1, Arlo2, Arlo3, Arlo4, Arlo5, Arlo6, Arlo8, ArloGeoReboot}

    public static final String TAG = GCMMessage.class.getName();

    private String arloAccount = null;
    private String userId = null;
    private GCMAlert alert = null;
    private ARLO_ACTION arloAction = null;
    private String deviceId = null;
    private String createdDate=null;
    private Long utcCreatedDate = null;
    /**
     * -1 marks a count that was absent or not a valid integer; postNotification adds a badge
     * number only when the count is above zero.
     */
    private int count = -1;
    private String uniqueId = null;
    private String thumbnailUrl = null;
    private String smartRegion = null;
    private String category = null;
    /**
     * Set only when the map payload carries sipCallInfo and stays null otherwise, which is what
     * the push router checks before showing an incoming call.
     */
    private DoorbellCallInfo doorbellCallInfo;

    /**
     * -1 means not yet computed; getNotificationId fills it on first use and returns the stored
     * value afterwards.
     */
    private int notificationId = -1;

    /**
     * Walks every key of the flat map and sets the matching field, skipping unknown keys; since
     * each key writes its own field, the map's iteration order does not change the result. Bad
     * utcCreatedDate or count values are logged or ignored, but any other exception, such as
     * malformed sipCallInfo JSON, is logged and rethrown to the caller.
     */
    public void parseMessage(Map<String, String> data) throws Exception {
        try {
            for (String key : data.keySet()) {
                if (key.equals("arlo_account")) {
                    setArloAccount(data.get(key));
                } else if (key.equals("alert")) {
                    // The alert value is a nested JSON string, and it is stored only when
                    // parseGCMAlert returns true, so a malformed alert leaves the field null.
                    GCMAlert alert = new GCMAlert();
                    if (alert.parseGCMAlert(data.get(key))) {
                        setAlert(alert);
                    }
                } else if (key.equals("arlo_action")) {
                    // This branch also recognizes ArloGeoReboot; any other string leaves
                    // arloAction unchanged.
                    String action = data.get(key);
                    if ((ARLO_ACTION.Arlo1.name()).equalsIgnoreCase(action)) {
                        setArloAction(ARLO_ACTION.Arlo1);
                    }
                    else if ((ARLO_ACTION.Arlo2.name()).equalsIgnoreCase(action)) {
                        setArloAction(ARLO_ACTION.Arlo2);
                    }
                    else if ((ARLO_ACTION.Arlo3.name()).equalsIgnoreCase(action)) {
                        setArloAction(ARLO_ACTION.Arlo3);
                    }
                    else if ((ARLO_ACTION.Arlo4.name()).equalsIgnoreCase(action)) {
                        setArloAction(ARLO_ACTION.Arlo4);
                    }
                    else if ((ARLO_ACTION.Arlo5.name()).equalsIgnoreCase(action)) {
                        setArloAction(ARLO_ACTION.Arlo5);
                    }
                    else if ((ARLO_ACTION.Arlo6.name()).equalsIgnoreCase(action)) {
                        setArloAction(ARLO_ACTION.Arlo6);
                    } else if ((ARLO_ACTION.Arlo8.name()).equalsIgnoreCase(action)) {
                        setArloAction(ARLO_ACTION.Arlo8);
                    }else if ((ARLO_ACTION.ArloGeoReboot.name()).equalsIgnoreCase(action)) {
                        setArloAction(ARLO_ACTION.ArloGeoReboot);
                    }
                } else if (key.equals("userId")) {
                    setUserId(data.get(key));
                }
                else if (key.equals("utcCreatedDate")) {
                    // A non-numeric timestamp is logged and dropped so the rest of the payload
                    // still parses, and utcCreatedDate stays null.
                    try {
                        setUtcCreatedDate(Long.parseLong(data.get(key)));
                    }
                    catch (Exception e) {
                        if (e.getMessage() != null) {
                            Log.e(TAG, "Error while getting utcCreatedDate - " + e.getMessage());
                        } else {
                            Log.e(TAG, "Error while getting utcCreatedDate - ");
                        }
                    }
                }
                else if (key.equals("createdDate")) {
                    setCreatedDate(data.get(key));
                }
                else if (key.equals("count")) {
                    String countText = data.get("count");
                    if (countText != null) {
                        try {
                            // A non-numeric count is silently ignored, keeping the -1 default.
                            count = Integer.parseInt(countText);
                        } catch (Exception ignored) {
                        }
                    }
                }
                else if (key.equals("thumbnailUrl")) {
                    thumbnailUrl = data.get("thumbnailUrl");
                }
                else if (key.equals("category")) {
                    category = data.get("category");
                }
                else if (key.equals("region")) {
                    // All spaces are stripped from the region, e.g. "Living Room" becomes
                    // "LivingRoom"; other whitespace such as tabs is kept.
                    smartRegion = data.get("region");
                    if (smartRegion != null) {
                        smartRegion = smartRegion.replaceAll(" ", "");
                    }
                } else if (key.equals("uniqueId")) {
                    uniqueId = data.get("uniqueId");
                } else if (key.equals("sipCallInfo")) {
                    // The value is parsed as JSON here, so invalid JSON throws, ends the loop and
                    // reaches the outer catch; keys not yet visited are then left unset.
                    doorbellCallInfo = new DoorbellCallInfo();
                    doorbellCallInfo.parseSipCallInfo(new JSONObject(data.get(key)));
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(TAG, "Caught exception when parsing GCM message: " + e.getMessage());
            } else {
                Log.e(TAG, "Caught exception when parsing GCM message: ");
            }
            // Fields already set by earlier keys remain on this object after the rethrow.
            throw e;
        }
    }

    /**
     * Expects a JSON object whose "data" member holds the fields; a missing "data" member or
     * invalid JSON throws JSONException, which is logged and rethrown. This path reads only
     * userId, arlo_action, utcCreatedDate, createdDate, count and alert, so account, region,
     * thumbnail, category, uniqueId and call info keep their defaults.
     */
    public void parseMessage(String messageJSON) throws Exception {
        try {
            Log.d(TAG, "ADP - PN JSON: " + messageJSON);
            JSONObject jsonData = new JSONObject(messageJSON);

            JSONObject messageJSONObject = jsonData.getJSONObject("data");

            if (messageJSONObject.has("userId")) {
                setUserId(messageJSONObject.getString("userId"));
            }

            // Only Arlo1 to Arlo6 and Arlo8 are mapped here; any other value, ArloGeoReboot
            // included, leaves arloAction unchanged.
            if (messageJSONObject.has("arlo_action")) {
                String action = messageJSONObject.getString("arlo_action");
                if ((ARLO_ACTION.Arlo1.name()).equalsIgnoreCase(action)) {
                    setArloAction(ARLO_ACTION.Arlo1);
                }
                else if ((ARLO_ACTION.Arlo2.name()).equalsIgnoreCase(action)) {
                    setArloAction(ARLO_ACTION.Arlo2);
                }
                else if ((ARLO_ACTION.Arlo3.name()).equalsIgnoreCase(action)) {
                    setArloAction(ARLO_ACTION.Arlo3);
                }
                else if ((ARLO_ACTION.Arlo4.name()).equalsIgnoreCase(action)) {
                    setArloAction(ARLO_ACTION.Arlo4);
                }
                else if ((ARLO_ACTION.Arlo5.name()).equalsIgnoreCase(action)) {
                    setArloAction(ARLO_ACTION.Arlo5);
                }
                else if ((ARLO_ACTION.Arlo6.name()).equalsIgnoreCase(action)) {
                    setArloAction(ARLO_ACTION.Arlo6);
                }
                else if ((ARLO_ACTION.Arlo8.name()).equalsIgnoreCase(action)) {
                    setArloAction(ARLO_ACTION.Arlo8);
                }
            }
            // The value is read as a string and then parsed, so anything that is not a whole
            // number is logged and ignored while parsing continues.
            if (messageJSONObject.has("utcCreatedDate")) {
                try {
                    setUtcCreatedDate(Long.parseLong(messageJSONObject.getString("utcCreatedDate")));
                }
                catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e(TAG, "Error while getting utcCreatedDate - " + e.getMessage());
                    } else {
                        Log.e(TAG, "Error while getting utcCreatedDate - ");
                    }
                }
            }
            if (messageJSONObject.has("createdDate")) {
                setCreatedDate(messageJSONObject.getString("createdDate"));
            }
            if (messageJSONObject.has("count")) {
                String countText = messageJSONObject.getString("count");
                if (countText != null) {
                    try {
                        count = Integer.parseInt(countText);
                    } catch (Exception ignored) {
                    }
                }
            }
            // Same nested alert handling as the map path: the alert is stored only when its own
            // JSON parses.
            if (messageJSONObject.has("alert")) {
                GCMAlert alert = new GCMAlert();
                if (alert.parseGCMAlert(messageJSONObject.getString("alert"))) {
                    setAlert(alert);
                }
            }

        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(TAG, "Caught exception when parsing GCM message: " + e.getMessage());
            } else {
                Log.e(TAG, "Caught exception when parsing GCM message: ");
            }
            throw e;
        }
    }

    public String getArloAccount() {
        return arloAccount;
    }

    public void setArloAccount(String arloAccount) {
        this.arloAccount = arloAccount;
    }

    public GCMAlert getAlert() {
        return alert;
    }

    public void setAlert(GCMAlert alert) {
        this.alert = alert;
    }

    public ARLO_ACTION getArloAction() {
        return arloAction;
    }

    public void setArloAction(ARLO_ACTION arloAction) {
        this.arloAction = arloAction;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getUtcCreatedDate() {
        return utcCreatedDate;
    }

    public void setUtcCreatedDate(Long utcCreatedDate) {
        this.utcCreatedDate = utcCreatedDate;
    }

    /**
     * Builds the display text from the alert. A recognized PnLocKey takes priority and formats its
     * own string resource; otherwise the loc-key string picks one of the alert_arloN resources,
     * and an unrecognized loc-key is returned as is. The result is an empty string when there is
     * no alert. Any exception, for example a null loc-key with no PnLocKey or too few parameters,
     * is printed and also yields an empty string.
     */
    public String getLocalizedMessage(Context context) {
        String localizedMessage = "";
        try {
            if(alert != null) {
                if (alert.getPnLocKey() != null) { // new PN processing
                    localizedMessage = alert.getPnLocKey().
                            getLocalizedMessage(context, alert.getListLocParameters().toArray(new String[0]));
                }
                else if (alert.getLocKey().equals("alert_arlo1")) {
                    // toArray() gives an Object[], which becomes the resource string's format
                    // arguments, one per placeholder in order.
                    localizedMessage = context.getString(R.string.alert_arlo1, alert.getListLocParameters().toArray());
                }
                else if (alert.getLocKey().equals("alert_arlo2")) {
                    localizedMessage = context.getString(R.string.alert_arlo2, alert.getListLocParameters().toArray());
                }
                else if (alert.getLocKey().equals("alert_arlo3")) {
                    localizedMessage = context.getString(R.string.alert_arlo3, alert.getListLocParameters().toArray());
                }
                else if (alert.getLocKey().equals("alert_arlo4")) {
                    localizedMessage = context.getString(R.string.alert_arlo4, alert.getListLocParameters().toArray());
                }
                else if (alert.getLocKey().equals("alert_arlo5")) {
                    // Needs at least two parameters. The first is formatted in as is, and the
                    // second picks the home or away wording by a case-insensitive comparison with
                    // "home", e.g. ["Front Door", "HOME"] uses the home term. With fewer
                    // parameters, get throws and the result stays empty.
                    boolean enter = alert.getListLocParameters().get(1).equalsIgnoreCase("home");
                    localizedMessage = context.getString(R.string.alert_arlo5,
                            alert.getListLocParameters().get(0),
                            enter ? context.getString(R.string.geo_pn_arlo5_term_home) : context.getString(R.string.geo_pn_arlo5_term_away));
                }
                else if (alert.getLocKey().equals("alert_arlo6")) {
                    localizedMessage = context.getString(R.string.alert_arlo6, alert.getListLocParameters().toArray());
                }
                else if (alert.getLocKey().equals("alert_arlo8")) {
                    // This resource takes no format arguments, so the loc parameters are not used.
                    localizedMessage = context.getString(R.string.alert_arlo8);
                }
                else {
                    // Unknown keys fall back to the raw loc-key text rather than an empty message.
                    localizedMessage = alert.getLocKey();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localizedMessage;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * Picks the notification slot in priority order: a top-level category gives 0, then a
     * PnLocKey's own id, then a number from the legacy action. The category checked is the one
     * from the top-level map key, not the alert's own category. If none of these applies, the
     * field stays -1 and is recomputed, still as -1, on every call.
     */
    public int getNotificationId() {
        if (notificationId == -1) {
            if (category != null) {
                // Category PNs all share notification ID 0
                notificationId = 0;
            } else if (alert != null && alert.getPnLocKey() != null) {
                notificationId = alert.getPnLocKey().getNotificationId();
            } else if (arloAction != null) { // old PN processing
                // Each action maps to its own number, e.g. Arlo6 gives 6; ArloGeoReboot has no
                // case and takes the default 0, sharing the slot used by category messages.
                switch (arloAction) {
                    case Arlo1:
                        notificationId = 1;
                        break;
                    case Arlo2:
                        notificationId = 2;
                        break;
                    case Arlo3:
                        notificationId = 3;
                        break;
                    case Arlo4:
                        notificationId = 4;
                        break;
                    case Arlo5:
                        notificationId = 5;
                        break;
                    case Arlo6:
                        notificationId = 6;
                        break;
                    case Arlo8:
                        notificationId = 8;
                        break;
                    default:
                        notificationId = 0;
                }
            }
        }

        return notificationId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getSmartRegion() {
        return smartRegion;
    }

    public String getCategory() {
        return category;
    }

    public DoorbellCallInfo getDoorbellCallInfo() {
        return doorbellCallInfo;
    }

    /**
     * Non-static inner class, so it can only be created through a GCMMessage instance, as both
     * parse methods do. listLocParameters starts empty, and parseGCMAlert only appends to it,
     * never clearing it.
     */
    public class GCMAlert {

        private ArrayList<String> listLocParameters = new ArrayList<>();
        private String locKey;
        private String locDate;
        private PnLocKey pnLocKey = null;
        private String emergencyId = null;
        private String titleLocKey = null;
        private String category = null;
        private String arloAction = null;
        private String appStoreLink = null;

        /**
         * Copies each known alert key found in the JSON; a missing loc-date, loc-key or loc-args
         * is only logged. Returns false on any JSONException, e.g. alertValue not being a JSON
         * object or loc-args not being an array. Otherwise it returns true, even when no keys were
         * found.
         */
        public boolean parseGCMAlert(String alertValue) {
            try {
                JSONObject jsonData = new JSONObject(alertValue);
                if (jsonData.has("loc-date")) {
                    setLocDate(jsonData.getString("loc-date"));
                } else {
                    Log.i(TAG, "No value for loc-date");
                }
                if (jsonData.has("loc-key")) {
                    setLocKey(jsonData.getString("loc-key"));
                } else {
                    Log.i(TAG, "No value for loc-key");
                }
                if (jsonData.has("loc-args")) {
                    JSONArray paramsJsonArray = jsonData.getJSONArray("loc-args");
                    for (int i = 0; i < paramsJsonArray.length(); i++) {
                        // Arguments are kept in array order, which is the order the formatters and
                        // the %@ replacement consume them.
                        listLocParameters.add(paramsJsonArray.getString(i));
                    }

                } else {
                    Log.i(TAG, "No value for loc-args");
                }

                if (jsonData.has("pn-loc-key")) {
                    try {
                        // valueOf is case-sensitive and must match a constant name exactly. An
                        // unknown name is logged and pnLocKey stays null, so the message falls
                        // back to loc-key handling.
                        pnLocKey = PnLocKey.valueOf(jsonData.getString("pn-loc-key"));
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Unknown pn-loc-key: " + jsonData.getString("pn-loc-key"));
                    }
                }
                if (jsonData.has("emergencyId")) {
                    emergencyId = jsonData.getString("emergencyId");
                }
                if (jsonData.has("title-loc-key")) {
                    titleLocKey = jsonData.getString("title-loc-key");
                }
                if (jsonData.has("category")) {
                    category = jsonData.getString("category");
                }
                if (jsonData.has("arlo_action")) {
                    arloAction = jsonData.getString("arlo_action");
                }
                // optString gives an empty string when appStore is absent, which is why the
                // store-link check uses TextUtils.isEmpty rather than a null test.
                appStoreLink = jsonData.optString("appStore");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        public String getLocKey() {
            return locKey;
        }

        public void setLocKey(String locKey) {
            this.locKey = locKey;
        }

        public String getLocDate() {
            return locDate;
        }

        public void setLocDate(String locDate) {
            this.locDate = locDate;
        }

        public ArrayList<String> getListLocParameters() {
            return listLocParameters;
        }

        public void setListLocParameters(ArrayList<String> listLocParameters) {
            this.listLocParameters = listLocParameters;
        }

        public PnLocKey getPnLocKey() {
            return pnLocKey;
        }

        public String getEmergencyId() {
            return emergencyId;
        }

        public String getTitleLocKey() {
            return titleLocKey;
        }

        public void setTitleLocKey(String titleLocKey) {
            this.titleLocKey = titleLocKey;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getArloAction() {
            return arloAction;
        }

        public void setArloAction(String arloAction) {
            this.arloAction = arloAction;
        }

        public String getAppStoreLink() {
            return appStoreLink;
        }
    }

    /**
     * Recognized pn-loc-key names, each tied to a string resource and a notification id. Constants
     * that share an id share one notification slot, so a newer push with that id replaces the one
     * shown. For example, every Sure and Unsure person, animal, vehicle, package and smoke/CO
     * alert uses 9. The two smoke/CO constants also share one string resource.
     */
    private enum PnLocKey {
        alertOtherMotion(R.string.alertOtherMotion, 3),
        alertOtherSound(R.string.alertOtherSound, 1),
        alertUndesiredTemperature(R.string.alertUndesiredTemperature, 12),
        alertSurePerson(R.string.alertSurePerson, 9),
        alertSureAnimal(R.string.alertSureAnimal, 9),
        alertSureVehicle(R.string.alertSureVehicle, 9),
        alertLowBattery(R.string.alertLowBattery, 11),
        alertDefaultMotion(R.string.alertDefaultMotion, 3),
        alertDefaultSound(R.string.alertDefaultSound, 1),
        alertMvnoFullDataUsage(R.string.alertMvnoFullDataUsage, 13),
        alertMvnoDataUsage(R.string.alertMvnoDataUsage, 13),
        alertAirQuality(R.string.alertAirQuality, 12),
        alertBabyCry(R.string.alertBabyCry, 10),
        alertUnsurePerson(R.string.alertUnsurePerson, 9),
        alertUnsureAnimal(R.string.alertUnsureAnimal, 9),
        alertUnsureVehicle(R.string.alertUnsureVehicle, 9),
        alertTimeoutMotion(R.string.alertTimeoutMotion, 3),
        alertTimeoutSound(R.string.alertTimeoutSound, 1),
        alertHumidity(R.string.alertHumidity, 12),
        alertGeofencingHome(R.string.alertGeofencingHome, 14),
        alertGeofencingAway(R.string.alertGeofencingAway, 14),
        alertGeofencingChanged(R.string.alertGeofencingChanged, 14),
        alertSurePackage(R.string.alertSurePackage, 9),
        alertUnsurePackage(R.string.alertUnsurePackage, 9),
        alertSureSmokeCOAlarm(R.string.alertSmokeCOAlarm, 9),
        alertUnsureSmokeCOAlarm(R.string.alertSmokeCOAlarm, 9);

        private int stringResource;
        private int notificationId;

        PnLocKey(int stringResource, int notificationId) {
            this.stringResource = stringResource;
            this.notificationId = notificationId;
        }

        /**
         * A null varargs array is swapped for an empty one, and the cast to Object[] spreads the
         * parameters as separate format arguments instead of passing the array as a single
         * argument.
         */
        public String getLocalizedMessage(Context context, String... params) {
            if (params == null) {
                params = new String[0];
            }
            return context.getString(stringResource, (Object[]) params);
        }

        public int getNotificationId() {
            return notificationId;
        }
    }
}
