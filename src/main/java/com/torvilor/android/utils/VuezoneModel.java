/*
 * Holds the app's process-wide session state in static fields: the signed-in user's details, login
 * flags, tokens, subscription plans parsed from server JSON, cached lookup lists and timeline
 * recordings. It also holds helpers that read the device lists in DeviceUtils to decide which
 * automation rules can still be created. Some setters also persist values to the "Phoenix" shared
 * preferences, and reset() clears most in-memory state on logout. Errors go through reportUIError,
 * which shows nothing until createUIError has stored a context and popup intent.
 * CheckDataModelIntegrity restarts the process when this state looks lost or the font scale or
 * locale changed, and model changes reach listeners through one DataModelEventSource.
 */
package com.torvilor.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.crashlytics.android.Crashlytics;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.account.AccountUtils;
import com.torvilor.android.account.UserSmartDevice;
import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.Library;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.local.JMDNSUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.fingerprint.AESHelper;
import com.torvilor.android.gcmutils.FCMUtils;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.recordings.DayRecording;
import com.torvilor.android.service.AddonPlanModel;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.settings.SettingsEmergencyLocationEditFragment;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setupnew.createaccount.CreateAccountActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings( { "ConstantConditions", "all" } )
public class VuezoneModel implements Serializable
{

    private static final long   serialVersionUID             = 1L;
    // Not final because readObject overwrites it from the stream; it is the tag for every log line
    // written here.
    private static       String TAG_LOG                      = VuezoneModel.class.getName();

    // Defaults that connectTimeout and readTimeout start from and return to in reset().
    // initConstantsDefault writes 40000 back into both, and readObject may replace them with
    // streamed values.
    public static int    CONNECTION_TIMEOUT = 40000;
    public static int    READ_TIMEOUT       = 40000;
    // initConstantsDefault sets this to 30000 rather than the 20000 given here, so its value
    // depends on whether that method has run.
    public static int    PING_TIMEOUT       = 20000;
    public static int    REPEAT             = 1;
    public static int    MAX_CAMERAS_IN_LINE_LANDSCAPE
                                            = 2;
    public static String BUILD              = "";
    public static String BUILD_DATE         = "";
    // True only in a build made for the local (travel mode) cameras; this one is the cloud app.
    public static final boolean LOLA_BUILD  = false;

    // Working timeouts returned by getConnectTimeout and getReadTimeout. The setters can change
    // them for a session, and reset() and initConstantsDefault copy the defaults back in.
    private static int connectTimeout = CONNECTION_TIMEOUT;
    private static int readTimeout    = READ_TIMEOUT;

    // Signed-in user's details. reset() nulls all of these except countryCode, which survives a
    // logout together with the TOC and PP links and versions.
    private static String  userName         = null;
    private static String  userEmail        = null;
    private static String  userPassword     = null;
    private static String  userPhone        = null;
    private static String  selectedPlanID   = null;
    private static String  userID           = null;
    // Kept across reset(). useBaidu compares it with "CN", ignoring case.
    private static String  countryCode;
    private static String  userFirstName;
    private static String  userLastName;
    private static String  userCountry;
    private static String  TOCLink          = null;
    // TOCVersion is written by writeObject and currentTOCVersion is not. Neither is cleared by
    // reset().
    private static Integer TOCVersion       = null;
    private static Integer currentTOCVersion= null;
    private static String  PPLink           = null;
    private static Integer PPVersion        = null;
    private static String  userLanguage     = null;
    // Null means not set yet. getMailProgramChecked reports null as false, and reset() puts it
    // back to null.
    private static Boolean mailProgramChecked  = null;
    private static Integer mailProgram         = null;
    private static boolean isE911FeatureAvailableForAnyServicePlan = false;

    // update info
    private static Boolean bEnforceUpdate = null;
    // Filled together by setAppUpdateInfo. reset() clears none of the three update values.
    private static String  updateLink     = null;
    private static String  latestVersion  = null;

    // from login
    private static boolean isPureFriend     = false;
    // setLoggedIn(false) also clears isLoginRequestFinished, while reset() assigns false here
    // directly and leaves isLoginRequestFinished as it was.
    private static boolean isLoggedIn       = false;
    private static boolean hasExplicitLoggedOut = false;
    private static boolean isLoginRequestFinished = false; // reset whenever the user gets logged out
    private static boolean bEmailIsConfirmed       = false;
    // In-memory push registration id. setFcmRegistrationId also saves it in the default shared
    // preferences, and the getter falls back to that copy when this is null.
    private static String  fcmRegistrationId       = null;
    // Push token that getActualPushToken returns instead of the FCM id when useBaidu() is true. It
    // is kept only in memory.
    private static String baiduToken = null;

    // analytics
    private static boolean analyticsAvailable = false;
    private static String tryAnalyticsTrialUrl = null;

    // Payment
    private static String  PaymentID        = null;
    // The payment and storage values below are mostly carried through writeObject and readObject.
    // reset() clears PaymentSessionId and basicPlanID but leaves the storage figures alone.
    private static String  PaymentSessionId = null;
    private static String  basicPlanID      = null;
    private static Long    clientNumber     = null;
    private static Long    usedStorageRaw   = null;
    private static String  sUsedStorage     = null;
    private static Long    allocatedStorageRaw   = null;
    private static String  sAllocatedStorage= null;
    private static Long    storagePercentageUsed;
    // reset() returns it to 0, its starting value.
    private static long    utcDateCreated = 0;
    private static String  sPaymentSessionURL = null;

    private static List<ServicePlanModel> availablePlans   = null;

    // Lock for the error-popup state: intentError, contextforError, bErrorDisplay and
    // bBlockErrors. A second error arriving on another thread checks the display flag under it and
    // cannot post a second popup.
    private static final Object objErrorSynch = new Object();

    // Subscriptions
    private static ServicePlanModel               currentServicePlan       = null;
    // Plan fields filled by parseServicePlan. resetServicePlan nulls all five, whereas reset()
    // nulls only currentServicePlan and currentDVRPlans.
    private static AddonPlanModel                 currentDVRPlans          = null;
    private static AddonPlanModel                 currentPVRPlans          = null;
    private static AddonPlanModel                 currentAnalyticsPlans    = null;
    // Keyed by add-on id. setCurrentMobilePlans stores a fresh HashMap copy of the caller's map.
    private static HashMap<String, AddonPlanModel>currentMobilePlans       = null;

    // In-memory session token. setToken can also persist a copy encrypted by AESHelper, which
    // getTokenFromStaticStorage decrypts when this is null.
    private static String  token            = null;
    private static String  awsELB           = null;
    private static String  JSessionID       = null;

    // Built lazily by getLibrary from the current camera list. Setting it to null through reset()
    // or setLibrary forces a rebuild on the next access.
    private static Library library          = null;

    // Timeline
    private static Map<Long, DayRecording> mapDayRecording = new LinkedHashMap<>();

    private static boolean wasInSetup  = false;

    // Locale string recorded by SetlanguageLocale. CheckDataModelIntegrity restarts the app when
    // the resources' current locale string no longer matches it.
    private static String languageLocale = "";

    // whether "remember me" was used to login
    private static boolean bRememberMe              = false;
    // Popup-shown flags that reset() returns to false, so a new login can show the popups again.
    private static boolean isSettingsEducationalPopupShown    = false;
    private static boolean isTimelineEducationalPopupShown    = false;

    // Set to true only by restartApp, just before the process exits. Nothing in this class sets it
    // back.
    private static boolean bIsCriticallyExiting     = false;

    // Value that reset() copies into clientNumber, instead of null.
    private static long clientNumberInit = 4974386;

    // Second input to isPureFriend(): when this and PaymentID are both null or empty, the user
    // counts as a pure friend.
    private static String distributorModelId = null;

    // True from the moment reportUIError posts a popup. No further popup is posted until
    // setBErrorDisplay(false) clears it.
    private static boolean bErrorDisplay = false;
    // While true, reportUIError only logs the message and returns false.
    private static boolean bBlockErrors = false;

    // Font scale recorded by SetFontScale. CheckDataModelIntegrity compares it with the activity
    // configuration by exact float equality.
    private static float fontScale;
    // When true, the next CheckDataModelIntegrity call outside setup restarts the app. In this
    // class it is only cleared by reset() and carried through serialization.
    private static boolean bForceLogoutNextActivate = false;
    private static boolean isArloSmartPopupShown = false;

    // Start as empty strings, and this class only offers getters for them.
    private static String cachedBridgeNetworkSSID = "";
    private static String cachedBridgeNetworkKey = "";

    public static boolean bByPassLogin = false;

    // Replaced on each successful parseArloSmartFeatures call. It is null before the first parse,
    // which is why its getter is marked @Nullable.
    private static ArloSmartModel arloSmart;
    // Being a set, it keeps a listener only once even when it is added twice.
    private static final Set<OnTrimMemoryEventListener> mListOnTrimMemoryEventListeners = Collections.synchronizedSet(new HashSet<OnTrimMemoryEventListener>());

    // Cleared by reset(). readObject replaces the whole list object with the one in the stream.
    private static ArrayList<ServicePlanModel> lServicePlanModels = new ArrayList<>();

    public static boolean isByPassLogin() {
        return bByPassLogin;
    }

    public static void setByPassLogin(boolean bByPassLogin) {
        VuezoneModel.bByPassLogin = bByPassLogin;
    }

    public static String getCachedBridgeNetworkSSID() {
        return cachedBridgeNetworkSSID;
    }

    public static String getCachedBridgeNetworkKey() {
        return cachedBridgeNetworkKey;
    }

    // Code/name pair built from the static lookup JSON. For secret questions the code is the array
    // index as a string, and unrecognised objects become the pair "null"/"null".
    public static class JSONSpinnerEntity{

        private String code;
        private String name;

        public JSONSpinnerEntity(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    };

    // Raw response text is cached only for the UK states and the secret questions. The US and
    // country lists keep only their parsed arrays.
    private static String jsonStatesUKCachedFile = null;
    private static String jsonSecretQuestionsCachedFile = null;

    // Parsed lookup lists. Each one stays null until its request succeeds, and it becomes null
    // again if a later response cannot be parsed.
    private static JSONSpinnerEntity[] jsonSecretQuestions;
    private static JSONSpinnerEntity[] jsonStatesUK;
    public static JSONSpinnerEntity[] jsonStatesUS;
    private static JSONSpinnerEntity[] jsonCountries;

    // A new system starts with a new account; setup follows from there.
    public static void startNewSystemSetup(Activity activity) {
        activity.startActivity(new Intent(activity, CreateAccountActivity.class));
    }

    // Fires all four lookup requests at once without listeners. Each result lands in its static
    // array whenever its response arrives, in no fixed order.
    public static void CreateLookups(){
        getStaticCountryCodes(null);
        getStaticUSCodes(null);
        getStaticUKCodes(null);
        getStaticSecretQuestion(null);
    }

    // The response is a JSON array of plain strings, so getJSONSpinnerEntitiesRaw gives each
    // question its index as code. A failure with a body shows that body through reportUIError and
    // skips the listener, and a failure with a null body does nothing at all.
    private static void getStaticSecretQuestion(SettingsEmergencyLocationEditFragment.OnStaticContentLoadingListener listener) {
            HttpApi.getInstance().getStaticContent("secretquestions",
                    (success, responseCode, response) -> {
                        if (success) {
                            jsonSecretQuestionsCachedFile = response;
                            jsonSecretQuestions = getJSONSpinnerEntitiesRaw(jsonSecretQuestionsCachedFile);
                            if (listener != null) {
                                listener.onHttpFinished(success, jsonSecretQuestions);
                            }
                        } else if (response != null) {
                            VuezoneModel.reportUIError("", response);
                        }
                    });
    }

    // Same flow as the secret questions, but the body is an array of objects parsed by
    // getJSONSpinnerEntitiesFromString, and the raw text is cached as well.
    private static void getStaticUKCodes(SettingsEmergencyLocationEditFragment.OnStaticContentLoadingListener listener) {
            HttpApi.getInstance().getStaticContent("ukstatescodes",
                    (success, responseCode, response) -> {
                        if (success) {
                            jsonStatesUKCachedFile = response;
                            jsonStatesUK = getJSONSpinnerEntitiesFromString(jsonStatesUKCachedFile);
                            if (listener != null) {
                                listener.onHttpFinished(success, jsonStatesUK);
                            }
                        } else if (response != null) {
                            VuezoneModel.reportUIError("", response);
                        }
                    });
    }

    // Public variant that callers use with their own listener. Unlike the UK list, it does not
    // keep the raw text.
    public static void getStaticUSCodes(SettingsEmergencyLocationEditFragment.OnStaticContentLoadingListener listener){
            HttpApi.getInstance().getStaticContent("usstatescodes",
                    (success, responseCode, response) -> {
                        if (success) {
                            jsonStatesUS = getJSONSpinnerEntitiesFromString(response);
                            if (listener != null) {
                                listener.onHttpFinished(success, jsonStatesUS);
                            }
                        } else if (response != null) {
                            VuezoneModel.reportUIError("", response);
                        }
                    });
    }

    private static void getStaticCountryCodes(SettingsEmergencyLocationEditFragment.OnStaticContentLoadingListener listener){
            HttpApi.getInstance().getStaticContent("countrycodes",
                    (success, responseCode, response) -> {
                        if (success) {
                            // Removes every carriage-return/line-feed pair from the body before it
                            // is parsed.
                            jsonCountries = getJSONSpinnerEntitiesFromString(response.replace("\r\n", ""));
                            if (listener != null) {
                                listener.onHttpFinished(success, jsonCountries);
                            }
                        } else if (response != null) {
                            VuezoneModel.reportUIError("", response);
                        }
                    });
    }

    // Maps each array object to an entity, preferring the code/name keys, then id/location, else a
    // "null"/"null" placeholder, so the result keeps the array's length and order. Example:
    // [{"code":"CA","name":"California"},{"id":"7","location":"Home"}] gives (CA, California) and
    // (7, Home). Any parse error, including an element that is not an object, makes the whole
    // method return null.
    private static JSONSpinnerEntity[] getJSONSpinnerEntitiesFromString(String response) {
        JSONArray jsonLookupValues;
        JSONObject jsonObject;
        JSONSpinnerEntity [] jsonSpinnerEntities;
        try {

            jsonLookupValues = new JSONArray(response);
            jsonSpinnerEntities = new JSONSpinnerEntity[jsonLookupValues.length()];
            for (int i = 0 ; i < jsonLookupValues.length(); i++) {

                jsonObject = jsonLookupValues.getJSONObject(i);

                if (jsonObject.has("code") && jsonObject.has("name"))
                    jsonSpinnerEntities[i] = new JSONSpinnerEntity(jsonObject.getString("code"), jsonObject.getString("name"));
                else if (jsonObject.has("id") && jsonObject.has("location"))
                    jsonSpinnerEntities[i] = new JSONSpinnerEntity(jsonObject.getString("id"), jsonObject.getString("location"));
                else
                    jsonSpinnerEntities[i] = new JSONSpinnerEntity("null", "null");

            }
        } catch (JSONException e){
            Log.d("Setup", "Error while getting json entities");
            e.printStackTrace();
            return null;
        } catch (Throwable e){
            e.printStackTrace();
            Log.d("Setup", "Error while getting json entities");
            return  null;
        }
        return jsonSpinnerEntities;

    }

    // Builds entities from an array of strings, using each index as the code: ["Q1","Q2"] gives
    // ("0","Q1") and ("1","Q2"). Returns null when the text is not a JSON array.
    private static JSONSpinnerEntity[] getJSONSpinnerEntitiesRaw(String response) {
        JSONArray jsonLookupValues;
        JSONSpinnerEntity [] jsonSpinnerEntities;
        try {

            jsonLookupValues = new JSONArray(response);
            jsonSpinnerEntities = new JSONSpinnerEntity[jsonLookupValues.length()];
            for (int i = 0 ; i < jsonLookupValues.length(); i++) {
                jsonSpinnerEntities[i] = new JSONSpinnerEntity(String.valueOf(i), jsonLookupValues.getString(i));
            }
        } catch (JSONException e){
            Log.d("Setup", "Error while getting json entities");
            e.printStackTrace();
            return null;
        } catch (Throwable e){
            e.printStackTrace();
            Log.d("Setup", "Error while getting json entities");
            return  null;
        }
        return jsonSpinnerEntities;

    }

    public static String getUserFirstName() {
        return userFirstName;
    }

    public static void setUserFirstName(String userFirstName) {
        VuezoneModel.userFirstName = userFirstName;
    }

    public static String getUserLastName() {
        return userLastName;
    }

    public static void setUserLastName(String userLastName) {
        VuezoneModel.userLastName = userLastName;
    }

    public static String getUserCountry() {
        return userCountry;
    }

    public static void setUserCountry(String userCountry) {
        VuezoneModel.userCountry = userCountry;
    }

    public static void setTOCLink(String TOCLink)
    {
        VuezoneModel.TOCLink = TOCLink;
    }

    public static String getTOCLink()
    {
        return VuezoneModel.TOCLink;
    }

    public static Integer getTOCVersion() {
        return VuezoneModel.TOCVersion;
    }

    public static void setTOCVersion(Integer TOCVersion)
    {
        VuezoneModel.TOCVersion = TOCVersion;
    }


    public static Integer getCurrentTOCVersion() {
        return VuezoneModel.currentTOCVersion;
    }

    public static void setCurrentTOCVersion(final Integer currentTOCVersion)
    {
        VuezoneModel.currentTOCVersion = currentTOCVersion;
    }


    public static void setPPLink(String PPLink)
    {
        VuezoneModel.PPLink = PPLink;
    }

    public static String getPPLink()
    {
        return VuezoneModel.PPLink;
    }

    public static Integer getPPVersion() {
        return VuezoneModel.PPVersion;
    }

    public static void setPPVersion(Integer PPVersion)
    {
        VuezoneModel.PPVersion = PPVersion;
    }

    public static Boolean getEnforceUpdate() {
        return bEnforceUpdate;
    }

    public static String getUpdateLink() {
        return updateLink;
    }

    public static String getLatestVersion() {
        return latestVersion;
    }

    public static void setAppUpdateInfo(Boolean bEnforceUpdate, String latestVersion, String updateLink) {
        VuezoneModel.bEnforceUpdate = bEnforceUpdate;
        VuezoneModel.latestVersion  = latestVersion;
        VuezoneModel.updateLink     = updateLink;
    }

    public static long getUtcDateCreated()
    {
        return VuezoneModel.utcDateCreated;
    }

    public static void setDateCreated(long dateCreated)
    {
        VuezoneModel.utcDateCreated = dateCreated;
    }

    public static String getPaymentID()
    {
        return VuezoneModel.PaymentID;
    }

    public static void setPaymentID(String PaymentID)
    {
        VuezoneModel.PaymentID = PaymentID;
    }

    public static String getUserID()
    {
        return VuezoneModel.userID;
    }

    // Falls back to the id that setUserID last saved in the "Phoenix" preferences, so it still
    // answers after a process restart has emptied memory. After cleanupUserIdPreference that
    // fallback returns null.
    public static String getUserIDFromMemoryOrPreferences(){
        if (userID != null)
            return userID;
        else {
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix",
                    Context.MODE_PRIVATE);
            return sharedPreferences.getString(Constants.PREFERENCES_NAMES.userId.name(), null);
        }
    }

    // The memory value is set first, then saved with apply(), which writes in the background.
    // Putting null removes the stored key. Any exception while saving is only logged, and the
    // memory value stays set.
    public static void setUserID(String userId) {
        userID = userId;
        try {
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constants.PREFERENCES_NAMES.userId.name(), VuezoneModel.getUserID());
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG_LOG, "Exception when saving userId to Shared Preferences");
        }
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static void setCountryCode(String countryCode) {
        VuezoneModel.countryCode = countryCode;
    }

    public static void setMailProgramChecked(boolean isChecked) {
        mailProgramChecked = isChecked;
    }

    public static Boolean getMailProgramChecked() {
        if (mailProgramChecked == null) {
            return false;
        }
        return mailProgramChecked;
    }

    public static void setMailProgram(Integer program) {
        mailProgram = program;
    }

    public static Integer getMailProgram() {
        return mailProgram;
    }

    public static boolean isE911FeatureAvailableForAnyServicePlan() {
        return isE911FeatureAvailableForAnyServicePlan;
    }

    public static void setE911FeatureAvailableForAnyServicePlan(boolean isE911FeatureAvailableForAnyServicePlan) {
        VuezoneModel.isE911FeatureAvailableForAnyServicePlan = isE911FeatureAvailableForAnyServicePlan;
    }

    /**
     * Checks whether any rule creation is possible in specified mode
     * @param parentMode mode to check
     * @return true - if any rules creation is possible, otherwise - false
     */
    public static boolean isRuleCreationPossible(BaseMode parentMode) {
        // With automation, the number of rules is compared with the number of provisioned devices
        // under the mode's parent, leaving out sirens and a gateway that is its own parent.
        // Example: 3 such devices and 2 rules gives true, and 3 and 3 gives false. The TreeSet
        // relies on the devices' natural ordering, so devices that compare equal are counted once.
        if (parentMode.hasAutomation()) {
            Set<ArloSmartDevice> provisionedDevices = DeviceUtils.getInstance()
                    .getDeviceStream()
                    .select(ArloSmartDevice.class)
                    .filter(device -> device.getParentId() != null &&
                            device.getParentId().contentEquals(parentMode.getParentDeviceId()) &&
                            !(device instanceof SirenInfo) && device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                    .filterNot(device -> device instanceof GatewayArloSmartDevice && device.getParentId().equals(device.getDeviceId()))
                    .collect(Collectors.toCollection(TreeSet::new));

            return parentMode.getRules().size() < provisionedDevices.size();
        } else {
            // Without automation, tries every ordered pair of provisioned devices, including a
            // device paired with itself, and stops at the first trigger/action pair that no
            // existing rule uses. Example: devices A and B with rules A→A, A→B and B→A leave B→B
            // free, so the answer is true.
            Set<ArloSmartDevice> provisionedDevices = DeviceUtils.getInstance()
                    .getProvisionedDevicesByParentId(parentMode.getParentDeviceId(), ArloSmartDevice.class);
            for (ArloSmartDevice a : provisionedDevices) {
                for (ArloSmartDevice b : provisionedDevices) {
                    if (isRuleCreationPossible(parentMode, a, b)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks whether specified rule creation is possible in specified mode
     * @param parentMode  parentMode containing rule
     * @param triggerDevice  rule trigger device
     * @param actionDevice   rule action camera
     * @param ignoreRuleIDs  optional list of rule ids to ignore in calculations
     * @return true - if rule creation is possible, otherwise - false
     */
    private static boolean isRuleCreationPossible(BaseMode parentMode, ArloSmartDevice triggerDevice,
                                                  ArloSmartDevice actionDevice, String... ignoreRuleIDs) {
        // In automation modes the device arguments and ignored ids play no part. The answer is the
        // same count check as in the single-argument overload.
        if (parentMode.hasAutomation()) {
            Set<ArloSmartDevice> provisionedDevices = DeviceUtils.getInstance()
                    .getDeviceStream()
                    .select(ArloSmartDevice.class)
                    .filter(device -> device.getParentId() != null &&
                            device.getParentId().contentEquals(parentMode.getParentDeviceId()) &&
                            !(device instanceof SirenInfo) && device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                    .filterNot(device -> device instanceof GatewayArloSmartDevice && device.getParentId().equals(device.getDeviceId()))
                    .collect(Collectors.toCollection(TreeSet::new));

            return parentMode.getRules().size() < provisionedDevices.size();

        } else {
            // With both devices null there is nothing to clash with, so creation is allowed.
            if (actionDevice == null && triggerDevice == null) {
                return true;
            }
            // Works on a copy, so dropping the ignored rules leaves the mode's own rule list
            // unchanged.
            Set<BaseRule> rules = new HashSet<>(parentMode.getRules());

            // Callers pass the id of the rule they are working on, so its own pair does not count
            // as taken. Null ids and ids with no matching rule are skipped.
            if (ignoreRuleIDs.length > 0) {
                for (String ruleID : ignoreRuleIDs) {
                    if (ruleID != null) {
                        BaseRule ignoreRule = parentMode.getRuleById(ruleID);
                        if (ignoreRule != null)
                            rules.remove(ignoreRule);
                    }
                }
            }

            // A clash needs the trigger and the action to match the same rule, so a null trigger
            // or action never clashes. Example: rule A→B blocks (A,B) but not (A,C) or (B,A).
            for (BaseRule rule : rules) {
                if (triggerDevice != null && triggerDevice.equals(rule.getTriggerDevice())) {
                    if (actionDevice != null && actionDevice.equals(rule.getActionDevice())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Lists the cameras under the mode's parent that can still trigger the given rule. The rule's
    // current trigger is always kept. Any other camera qualifies when at least one action camera
    // forms a pair no other rule uses, with the rule's own id ignored in that check.
    public static Set<CameraInfo> getFreeProvisionedCamerasForRuleTrigger(BaseMode parentMode, BaseRule trigger) {
        Set<CameraInfo> result = new HashSet<>();

        Set<CameraInfo> provisionedCameras = DeviceUtils.getInstance()
                .getDeviceStream()
                .select(CameraInfo.class)
                .filter(dev -> dev.getParentId().equals(parentMode.getParentDeviceId()) &&
                        dev.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                .sorted()
                .collect(Collectors.toCollection(TreeSet::new));

        for (CameraInfo a : provisionedCameras) {
            if (a.equals(trigger.getTriggerDevice())) {
                result.add(a);
            } else {
                for (CameraInfo b : provisionedCameras) {
                    if (isRuleCreationPossible(parentMode, a, b, trigger.getId())) {
                        result.add(a);
                        break;
                    }
                }
            }
        }
        return result;
    }

    // In automation modes a device qualifies when it is provisioned, not a siren, under the mode's
    // parent, and the mode has no rule whose id equals that device's id. The result goes into a
    // HashSet, so the order from sorted() is not kept.
    public static Set<ArloSmartDevice> getFreeProvisionedDevicesForRuleTrigger(BaseMode parentMode, BaseRule trigger) {
        if(parentMode.hasAutomation()){
            return DeviceUtils.getInstance()
                    .getDeviceStream()
                    .select(ArloSmartDevice.class)
                    .filter(a -> a != null && !(a instanceof SirenInfo) &&
                            a.getParentId() != null &&
                            a.getParentId().equals(parentMode.getParentDeviceId()) &&
                            a.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                            parentMode.getRuleById(a.getDeviceId()) == null)
                    .sorted()
                    .collect(Collectors.toCollection(HashSet::new));

        } else {

            // Otherwise the same pair search as getFreeProvisionedCamerasForRuleTrigger, run over
            // all non-siren devices instead of cameras only.
            Set<ArloSmartDevice> result = new HashSet<>();

            Set<ArloSmartDevice> provisionedDevices = DeviceUtils.getInstance()
                    .getDeviceStream()
                    .select(ArloSmartDevice.class)
                    .filter(a -> !(a instanceof SirenInfo) &&
                            a != null &&
                            a.getParentId() != null &&
                            a.getParentId().equals(parentMode.getParentDeviceId()) &&
                            a.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                    .sorted()
                    .collect(Collectors.toCollection(TreeSet::new));

            for (ArloSmartDevice a : provisionedDevices) {
                if (a.equals(trigger.getTriggerDevice())) {
                    result.add(a);
                } else {
                    for (ArloSmartDevice b : provisionedDevices) {
                        if (isRuleCreationPossible(parentMode, a, b, trigger.getId())) {
                            result.add(a);
                            break;
                        }
                    }
                }
            }
            return result;
        }
    }

    // A camera qualifies as the action when it already is the rule's action, or when pairing the
    // rule's trigger with it clashes with no other rule. With a null trigger,
    // isRuleCreationPossible finds no clash, so every provisioned camera under the parent
    // qualifies.
    public static Set<CameraInfo> getFreeProvisionedCamerasForRuleAction(BaseMode parentMode, BaseRule rule) {
        return DeviceUtils.getInstance()
                .getDeviceStream()
                .select(CameraInfo.class)
                .filter(a -> a.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                        a.getParentId().equals(parentMode.getParentDeviceId()) && (
                        a.equals(rule.getActionDevice()) ||
                                isRuleCreationPossible(parentMode, rule.getTriggerDevice(), a, rule.getId())))
                .sorted()
                .collect(Collectors.toCollection(TreeSet::new));
    }

    // In automation modes the candidates are not limited to the mode's parent. Any provisioned,
    // non-emulated, non-doorbell device qualifies when its parent allows mode editing, has a
    // location in ArloAutomationConfig, and the device is not already among the rule's action ids.
    public static Set<ArloSmartDevice> getFreeProvisionedDevicesForRuleAction(BaseMode parentMode, BaseRule rule) {
        Set<ArloSmartDevice> result;

        if (parentMode.hasAutomation()) {
            ArloAutomationConfig model = ArloAutomationConfig.getInstance();
            result = DeviceUtils.getInstance()
                    .getDeviceStream()
                    .select(ArloSmartDevice.class)
                    .filter(a -> a != null &&
                            a.getState() == ArloSmartDevice.DEVICE_STATE.provisioned && a.getParent() != null && a.getParent().getPermissions().canModesEdit()
                            && !a.isEmulated() && !(a instanceof DoorbellInfo)
                            && model.getLocationById(a.getParent().getUniqueId()) != null
                            && !rule.getActionDevicesIds().contains(a.getDeviceId()))
                    .sorted()
                    .collect(Collectors.toCollection(TreeSet::new));
            return result;

        } else {
            // Otherwise the same test as getFreeProvisionedCamerasForRuleAction, widened to
            // non-siren devices that have a parent.
            result = DeviceUtils.getInstance()
                    .getDeviceStream()
                    .select(ArloSmartDevice.class)
                    .filter(device -> device != null && !(device instanceof SirenInfo) &&
                            device.getState() == ArloSmartDevice.DEVICE_STATE.provisioned &&
                            device.getParent() != null &&
                            device.getParentId().equals(parentMode.getParentDeviceId()) && (
                            device.equals(rule.getActionDevice()) ||
                                    isRuleCreationPossible(parentMode, rule.getTriggerDevice(), device, rule.getId())))
                    .sorted()
                    .collect(Collectors.toCollection(TreeSet::new));
            return result;
        }
    }

    // True when another rule in the mode, with a different id, already uses this rule's exact
    // trigger/action pair. Rules with a null id, trigger or action never count as a match.
    public static boolean shouldResetCameraInfoAction(BaseMode parentMode, BaseRule rule) {
        for (BaseRule a : parentMode.getRules()) {
            if (a.getId() != null &&
                    !a.getId().equals(rule.getId()) &&
                    a.getTriggerDevice() != null &&
                    a.getTriggerDevice().equals(rule.getTriggerDevice()) &&
                    a.getActionDevice() != null &&
                    a.getActionDevice().equals(rule.getActionDevice())) {
                return true;
            }
        }
        return false;
    }

    // Counts provisioned cameras the user owns that have CVR enabled. Shared cameras with any
    // other role are left out.
    public static int getCVRAssignedCameraCount() {
        return (int) DeviceUtils.getInstance()
                .getDeviceStream()
                .select(CameraInfo.class)
                .filter(cam -> cam.getState() == ArloSmartDevice.DEVICE_STATE.provisioned && cam.getCVREnabled() && cam.getUserRole() == USER_ROLE.OWNER)
                .count();
    }

    public static int getOnlyProvisionedCamerasCountWithoutFriends() {
        return (int) DeviceUtils.getInstance()
                .getDeviceStream()
                .select(CameraInfo.class)
                .filter(cam -> cam.getState() == ArloSmartDevice.DEVICE_STATE.provisioned && cam.getUserRole() == USER_ROLE.OWNER)
                .count();
    }

    // Also counts cameras in the synced state, so the result is never below
    // getOnlyProvisionedCamerasCountWithoutFriends.
    public static int getProvisionedAndSyncCamerasCountWithoutFriends() {
        return (int) DeviceUtils.getInstance()
                .getDeviceStream()
                .select(CameraInfo.class)
                .filter(cam -> (cam.getState() == ArloSmartDevice.DEVICE_STATE.provisioned ||
                        cam.getState() == ArloSmartDevice.DEVICE_STATE.synced) &&
                        cam.getUserRole() == USER_ROLE.OWNER)
                .count();
    }

    // The memory copy is always replaced. With storeEncrypted, the encrypted form is saved under
    // the token key so getTokenFromStaticStorage can recover it after a restart. With
    // storeEncrypted false, any copy stored earlier stays in preferences.
    public static void setToken(String tokenResponse, boolean storeEncrypted) {
        token = tokenResponse;

        if (storeEncrypted) {
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix",
                    Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(Constants.PREFERENCES_NAMES.token.name(), AESHelper.encrypt(token)).apply();
        }
    }

    /**
     * Returns the token from static var or decrypted from preferences
     * @return a string representing a user's session token, or null if none set
     */
    public static String getTokenFromStaticStorage()
    {
        // The memory value wins when it is set. Otherwise the stored copy is decrypted on every
        // call and is not cached back into token.
        if (token == null) {
            SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix",
                    Context.MODE_PRIVATE);
            String tokenEncrypted = sharedPreferences.getString(Constants.PREFERENCES_NAMES.token.name(), null);
            if (tokenEncrypted != null) {
                return AESHelper.decrypt(tokenEncrypted);
            } else {
                return null;
            }
        } else {
            return token;
        }
    }

    /**
     * Returns the list of stored custom spaces (String values)
     * @return set of string representing stored spaces, or null, if none set
     */
    public static Set<String> getCustomSpaces()
    {
        // The returned set is the instance held by SharedPreferences. Callers copy it before
        // changing it, as addCustomSpace does.
        SharedPreferences sharedPreferences = AppSingleton.getInstance()
                .getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        return sharedPreferences.getStringSet(Constants.PREFERENCES_NAMES.customSpaces.name(), null);
    }

    /**
     * Adds a give string value to the set of custom spaces (String)
     * @param space a string representing a relevant space
     */
    public static void addCustomSpace(String space)
    {
        SharedPreferences sharedPreferences = AppSingleton.getInstance()
                .getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        Set<String> customSpacesSet = sharedPreferences.getStringSet(Constants.PREFERENCES_NAMES.customSpaces.name(), null);

        // The copy is needed because the set returned by getStringSet must not be modified in
        // place. Adding a space that is already present leaves the stored set unchanged.
        if (customSpacesSet == null) {
            customSpacesSet = new HashSet<>();
        } else {
            customSpacesSet = new HashSet<>(customSpacesSet);
        }

        customSpacesSet.add(space);

        sharedPreferences.edit().putStringSet(Constants.PREFERENCES_NAMES.customSpaces.name(), customSpacesSet).apply();
    }


    // Memory only. getTokenFromStaticStorage adds the fallback to preferences.
    public static String getToken()
    {
        return VuezoneModel.token;
    }

    public static void setAWSELB(String awsELB)
    {
        VuezoneModel.awsELB = awsELB;
    }

    public static void setJSessionID(String jSessionID)
    {
        VuezoneModel.JSessionID = jSessionID;
    }

    public static int getConnectTimeout()
    {
        return VuezoneModel.connectTimeout;
    }

    public static void setConnectTimeout(int connectTimeout)
    {
        VuezoneModel.connectTimeout = connectTimeout;
    }

    public static int getReadTimeout()
    {
        return VuezoneModel.readTimeout;
    }

    public static void setReadTimeout(int readTimeout)
    {
        VuezoneModel.readTimeout = readTimeout;
    }

    public static boolean isLoggedIn()
    {
        return VuezoneModel.isLoggedIn;
    }

    public static void setLoggedIn(boolean isLoggedIn)
    {
        VuezoneModel.isLoggedIn = isLoggedIn;
        if(!isLoggedIn) VuezoneModel.isLoginRequestFinished = false;
    }

    public static boolean hasExplicitLoggedOut(){
        return VuezoneModel.hasExplicitLoggedOut;
    }

    public static void setExplicitLoggedOut(boolean isLoggedOutExplicit){
        VuezoneModel.hasExplicitLoggedOut = isLoggedOutExplicit;
    }


    @SuppressWarnings( "unused" )
    public static boolean isLoginRequestFinished() {
        return isLoginRequestFinished;
    }

    public static void setLoginRequestFinished(boolean isLoginRequestFinished) {
        VuezoneModel.isLoginRequestFinished = isLoginRequestFinished;
    }

    public static void setUserName(String userName)
    {
        VuezoneModel.userName = userName;
    }

    // The first call after reset() builds the library from whatever cameras DeviceUtils holds at
    // that moment. That result is then kept until reset() or setLibrary replaces it.
    public static Library getLibrary() {
        if (library == null) {
            library = new Library(DeviceUtils.getInstance().getDevices(CameraInfo.class));
        }
        return library;
    }

    public static void setLibrary(Library library) {
        VuezoneModel.library = library;
    }

    // Reads the timeline cache, a LinkedHashMap in insertion order, keyed by the exact value given
    // to cacheDayRecording. Days that were never cached return null. readObject may replace the
    // map with the one in the stream.
    public static DayRecording getDayRecording(long dayMS) {
        return mapDayRecording.get(dayMS);
    }

    // Overwrites an existing entry for the same day without moving its place in the insertion
    // order.
    public static void cacheDayRecording(long dayMS, DayRecording dayRecording) {
        mapDayRecording.put(dayMS, dayRecording);
    }

    public static String getUserEmail()
    {
        return VuezoneModel.userEmail;
    }

    public static void setUserEmail(String userEmail)
    {
        VuezoneModel.userEmail = userEmail;
    }

    public static String getUserPassword()
    {
        return VuezoneModel.userPassword;
    }

    public static void setUserPassword(String userPassword)
    {
        VuezoneModel.userPassword = userPassword;
    }

    public static void setCurrentDVRPlans(AddonPlanModel currentDVRPlans) {
        VuezoneModel.currentDVRPlans = currentDVRPlans;
    }

    public static AddonPlanModel getCurrentDVRPlans() {
        return VuezoneModel.currentDVRPlans;
    }

    public static void setCurrentAnalyticsPlans(AddonPlanModel currentAnalyticsPlans) {
        VuezoneModel.currentAnalyticsPlans = currentAnalyticsPlans;
    }

    // Copies the map, so later changes to the caller's map do not show here. A null argument
    // throws from the HashMap constructor.
    public static void setCurrentMobilePlans(Map<String, AddonPlanModel> currentMobilePlans) {
        VuezoneModel.currentMobilePlans = new HashMap<>(currentMobilePlans);
    }

    public static void setCurrentPVRPlans(AddonPlanModel currentPVRPlans) {
        VuezoneModel.currentPVRPlans = currentPVRPlans;
    }

    // Null when no mobile plans are loaded or the id is unknown.
    public static AddonPlanModel getMobilePlan(String addonId) {
        return currentMobilePlans != null ? currentMobilePlans.get(addonId) : null;
    }

    // 0 when there is no DVR/CVR plan, otherwise that plan's camera limit.
    public static int getCVRCamerasSupportedCount() {
        AddonPlanModel cvrPlan = getCurrentDVRPlans();
        return cvrPlan != null ? cvrPlan.getMaxCameras() : 0;
    }

    // Main plan limit plus the CVR limit, each counting as 0 when missing. Example: a main plan
    // allowing 5 cameras and a CVR add-on allowing 2 gives 7.
    public static int getTotalCamerasSupportedCount() {
        return (currentServicePlan != null ? currentServicePlan.getMaxNumCamerasSupported() : 0) + getCVRCamerasSupportedCount();
    }

    public static ServicePlanModel getCurrentServicePlan() {
        return VuezoneModel.currentServicePlan;
    }

    public static void setCurrentServicePlan(ServicePlanModel currentSubPlan) {
        VuezoneModel.currentServicePlan = currentSubPlan;
    }

    // Reads planDetails and its addonsAdded array (both required) and an optional dealer object,
    // then replaces the main plan and the matched add-ons. Add-on kinds missing from this response
    // keep their earlier values, and only the mobile map is rebuilt from scratch. A JSONException
    // stops parsing where it happens and is only printed. If it comes from reading planDetails or
    // addonsAdded, nothing has changed yet.
    public static void parseServicePlan(JSONObject jsonResponse, boolean fromDB) {
        try
        {
            ServicePlanModel servicePlan;
            JSONObject planDetails, dealerObject;
            JSONArray addonsAdded;

            planDetails   = jsonResponse.getJSONObject("planDetails");
            dealerObject  = jsonResponse.optJSONObject("dealer");
            addonsAdded   = planDetails.getJSONArray("addonsAdded");
            servicePlan   = new ServicePlanModel(planDetails);

            HashMap<String, AddonPlanModel> currentMobilePlans = new HashMap<>();

            // set membership state for current main plan
            setCurrentServicePlan(servicePlan);

            // A cvr flag on the main plan makes the main plan itself the DVR plan. A DVR or CVR
            // add-on later in the array replaces it.
            if (planDetails.optBoolean("cvr", false)) {
                setCurrentDVRPlans(servicePlan);
            }

            // check subscribed add-ons by their plan type
            for (int i = 0; i < addonsAdded.length(); i++) {

                JSONObject jSub = (JSONObject) addonsAdded.get(i);
                if (jSub.has("planType")) {
                    // Matching is case-insensitive through upper-casing, and the tests run in
                    // order: exact 4KADDON, any type containing DVR or CVR, any containing
                    // ANALYTICS, then exact MOBILE. Example: "trialAnalytics" becomes
                    // TRIALANALYTICS and is stored as the analytics plan. With several DVR add-ons
                    // the last one wins. Entries without planType are skipped.
                    String planType = jSub.optString("planType", "").toUpperCase();
                    AddonPlanModel plan = new AddonPlanModel(jSub);

                    if (planType.equals("4KADDON")) {
                        setCurrentPVRPlans(plan);
                    } else if (planType.contains("DVR") || planType.contains("CVR")) {
                        setCurrentDVRPlans(plan);
                    }
                    else if (planType.contains("ANALYTICS")) {
                        setCurrentAnalyticsPlans( plan );
                    }
                    else if (planType.equals("MOBILE")) {
                        // Mobile add-ons are collected by add-on id, and a repeated id keeps the
                        // later entry.
                        currentMobilePlans.put(plan.getAddonId(), plan);
                    }
                }
            }
            // Replaced even when empty. getFullCurrentServicePlanName treats an empty map as
            // having no mobile add-on.
            setCurrentMobilePlans(currentMobilePlans);

            if ( dealerObject != null ) {
                servicePlan.setDealerModel(new DealerModel( dealerObject ));
            }

            // Data loaded from the database is not written back. For server data, a plan without
            // E911 first removes the user's owned emergency locations from the database and from
            // E911LocationStorage, and then the plan JSON is saved.
            if (!fromDB) {
                DatabaseModelController dbModelController = new DatabaseModelController();

                if (!servicePlan.isE911()) {
                    List<String> locations = Stream.of(E911LocationStorage.getInstance().getOwnedEmergencyLocations())
                            .map(EmergencyLocation::getId)
                            .toList();

                    dbModelController.removeEmergencyLocations(locations);
                    E911LocationStorage.getInstance().removeOwnedEmergencyLocations();
                }

                dbModelController.saveServicePlan(jsonResponse);
                dbModelController.CloseDatabase();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Joins the active parts with " + " in a fixed order: main plan name (skipped for a basic or
    // missing plan), smart analytics, CVR, PVR, mobile. Example: a non-basic plan named Premier
    // with analytics and CVR gives "Premier + <smart label> + <CVR label>". A basic plan with
    // analytics starts with the per-camera analytics label instead. When nothing is active, the
    // no-subscription text is returned.
    public static String getFullCurrentServicePlanName()
    {
        ServicePlanModel servicePlanModel   = getCurrentServicePlan();
        boolean          hasCvr             = (currentDVRPlans      != null);
        boolean          hasPVR             = (currentPVRPlans      != null);
        boolean          hasAnalytics       = hasActiveAnalyticsPlans();
        boolean          hasMobile          = (currentMobilePlans != null && !currentMobilePlans.isEmpty());
        boolean          isBasicOrEmpty     = servicePlanModel == null || servicePlanModel.isBasic();


        Context context = AppSingleton.getInstance();
        StringBuilder nameBuilder = new StringBuilder();

        if (!isBasicOrEmpty && servicePlanModel.getPlanName() != null)
        {
            nameBuilder.append(servicePlanModel.getPlanName());
        }
        if (hasAnalytics) {
            if (isBasicOrEmpty) {
                nameBuilder.append(context.getString(R.string.smart_gen5_label_am_per_camera));
            }
            else {
                if (nameBuilder.length() != 0) {
                    nameBuilder.append(" + ");
                }

                nameBuilder.append(context.getString(R.string.label_smart));
            }
        }
        if (hasCvr) {
            if (nameBuilder.length() != 0) {
                nameBuilder.append(" + ");
            }
            nameBuilder.append(context.getString(R.string.label_cvr));
        }
        if (hasPVR) {
            if (nameBuilder.length() != 0) {
                nameBuilder.append(" + ");
            }
            nameBuilder.append(context.getString(R.string.alabel_pvr));
        }
        if (hasMobile) {
            if (nameBuilder.length() != 0) {
                nameBuilder.append(" + ");
            }
            nameBuilder.append(context.getString(R.string.label_mobile));
        }
        String subscriptionName = nameBuilder.toString();
        if (subscriptionName.isEmpty()) {
            subscriptionName = context.getString(R.string.info_no_subscription_plan_yet);
        }
        return subscriptionName;
    }

    private static void setArloSmart(final ArloSmartModel arloSmart)
    {
        VuezoneModel.arloSmart = arloSmart;
    }


    @Nullable
    public static ArloSmartModel getArloSmart()
    {
        return arloSmart;
    }

    // A JSONException anywhere in the block is only printed and skips the change event. Otherwise
    // server data is saved to the database, and both paths fire ARLO_SMART_FEATURES_CHANGED.
    public static void parseArloSmartFeatures(JSONObject jsonResponse, boolean fromDB)
    {
        try {
            setArloSmart(new ArloSmartModel( jsonResponse ));
            if (!fromDB) {
                DatabaseModelController dbModelController = new DatabaseModelController();
                dbModelController.saveArloSmart(jsonResponse);
                dbModelController.CloseDatabase();
            }
                    TriggerDataModelEvent(DataModelEventClass.ChangeType.ARLO_SMART_FEATURES_CHANGED);
            }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean getWasInSetup() {
        return wasInSetup;
    }

    public static void setWasInSetup(boolean wasInSetup) {
        VuezoneModel.wasInSetup = wasInSetup;
    }

    /**
     * Forms JSON that contains JSONs of provisioned cameras properties and saves it to database.
     */
    public static void formCamerasPropertiesDataAndSaveToDatabase() {
        JSONObject jCamsProperties = new JSONObject();
        JSONArray jCams = new JSONArray();

        Set<CameraInfo> provisionedCameras = DeviceUtils.getInstance().getProvisionedDevices(CameraInfo.class);
        // Each camera adds its own properties JSON. parseCamerasPropertiesDataFromDatabase later
        // matches these entries to cameras by their serialNumber key.
        for (CameraInfo c: provisionedCameras) {
            jCams.put(c.getPropertiesData().getPropertiesJSON());
        }

        // With no provisioned cameras nothing is written, so a snapshot saved earlier stays in the
        // database.
        if (jCams.length() > 0) {
            try {
                jCamsProperties.put("cameras", jCams);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG_LOG, "Exception when putting cameras array to JSON");
                return;
            }

            DatabaseModelController dbModelController = new DatabaseModelController();
            dbModelController.saveCamerasProperties(jCamsProperties);
            dbModelController.CloseDatabase();
        }
    }

    /**
     * Parses to JSONArray specified JSONObject and iterates through cameras and parses each separate JSONObject of camera's
     * properties to corresponding camera object.
     * @param jCamsPropertiesFromDB - cameras JSON to parse to camera objects
     */
    public static void parseCamerasPropertiesDataFromDatabase(JSONObject jCamsPropertiesFromDB) {
        try {
            // A missing "cameras" key, or an entry without "serialNumber", ends the whole loop,
            // and the entries after it stay unparsed. Cameras that DeviceUtils does not currently
            // know are skipped.
            JSONArray jCamsProperties = jCamsPropertiesFromDB.getJSONArray("cameras");

            for (int i = 0; i < jCamsProperties.length(); i++) {

                JSONObject jPropsCam = jCamsProperties.getJSONObject(i);
                String serialNumber = jPropsCam.getString("serialNumber");
                CameraInfo cam = DeviceUtils.getInstance().getCamera(serialNumber);
                if (cam != null) {
                    cam.getPropertiesData().parseCachedProperties(jPropsCam);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG_LOG, "Exception when parsing cameras properites from DB");
        }
    }

    // Logout reset: stops device work and local discovery, clears E911 data, then returns the
    // user, session, plan and UI flags to their initial values. Some state keeps its value:
    // countryCode, the TOC and PP data, update info, fcmRegistrationId, the analytics, PVR and
    // mobile plans, the smart-features model, bRememberMe, the error flags and the lookup arrays.
    public static void reset() {

        // Background device tasks are cancelled before DeviceUtils itself is reset.
        DeviceUtils.getInstance().cancelTasks();
        DeviceUtils.reset();
        JMDNSUtils.getInstance().stopAll();

        E911LocationStorage.getInstance().reset();

        connectTimeout = CONNECTION_TIMEOUT;
        readTimeout = READ_TIMEOUT;
        isLoggedIn = false;

        userName         = null;
        userEmail        = null;
        userPassword     = null;
        userPhone        = null;
        userID           = null;
        isPureFriend     = false;
        selectedPlanID   = null;
        userFirstName    = null;
        userLastName     = null;
        userCountry      = null;
        userLanguage     = null;

        utcDateCreated   = 0;

        // Empty rather than null, which isPureFriend() treats the same way.
        PaymentID        = "";
        PaymentSessionId = null;
        basicPlanID      = null;
        distributorModelId = null;

        token      = null;
        library    = null;

        if(mapDayRecording != null) mapDayRecording.clear();
        if(lServicePlanModels != null) lServicePlanModels.clear();
        currentServicePlan = null;
        currentDVRPlans = null;
        selectedPlanID = null;
        wasInSetup = false;
        clientNumber = clientNumberInit;
        listTimeZones = null;
        bEmailIsConfirmed = false;
        bForceLogoutNextActivate = false;

        isSettingsEducationalPopupShown = false;
        isTimelineEducationalPopupShown = false;

        AddingRule    = null;

        // analytics
        analyticsAvailable = false;
        tryAnalyticsTrialUrl = null;

        AccountUtils.setIsDialogsShown(false);

        bStartedAddDevice = false;

        mailProgramChecked = null;
        mailProgram        = null;

        isArloSmartPopupShown = false;
        isE911FeatureAvailableForAnyServicePlan = false;
        availablePlans = null;
    }

    // Clears only the plan fields. availablePlans and lServicePlanModels keep their contents.
    public static void resetServicePlan() {
        currentServicePlan = null;

        // reset current analytics plans
        currentAnalyticsPlans = null;
        currentDVRPlans       = null;
        currentMobilePlans    = null;
        currentPVRPlans       = null;
    }

    // Reads the debuggable flag from the application info, so it follows the installed build
    // rather than any field here.
    public static boolean isDebug() {
        return (AppSingleton.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // True only when the first running task's top activity belongs to this app's package, compared
    // case-insensitively. It returns false without an error context from createUIError, or when
    // the task list is missing or empty.
    public static boolean IsAppTopMost()
    {
        if (VuezoneModel.getContextforError() != null)
        {
            ActivityManager ActMan = (ActivityManager) VuezoneModel.getContextforError().getSystemService(Context.ACTIVITY_SERVICE);
            if (ActMan != null)
            {
                List<ActivityManager.RunningTaskInfo> lAppTask = ActMan.getRunningTasks(Integer.MAX_VALUE);
                if (lAppTask != null)
                {
                    if (lAppTask.size() > 0)
                    {
                        ComponentName CompName = lAppTask.get(0).topActivity;
                        if (CompName != null)
                        {
                            if (CompName.getPackageName().toUpperCase()
                                    .contentEquals(VuezoneModel.getContextforError().getPackageName().toUpperCase()))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // Returns true only when it posted a popup. It logs and returns false when errors are blocked,
    // the debug message is blank, a popup is already flagged, createUIError has not run, or
    // another app's activity is on top. Only sDebugMessage reaches the popup as its content;
    // sMessage appears only in the log lines.
    public static boolean reportUIError(String sMessage, String sDebugMessage) {
        try {
            if (!VuezoneModel.GetBlockErrors()) {
                // check for empty or null messages
                if (sDebugMessage == null || sDebugMessage.trim().isEmpty()) {
                    Log.d("Error", "!!!!!Empty message");
                    return false;
                }
                synchronized (VuezoneModel.objErrorSynch) {
                    if (sMessage == null)
                        sMessage = "";
                    if (sDebugMessage == null)
                        sDebugMessage = "";
                    // If the running-task list cannot be read, the popup is still shown. Only a
                    // readable top activity from another package stops it.
                    if (VuezoneModel.bErrorDisplay == false && VuezoneModel.intentError != null && VuezoneModel.getContextforError() != null) {
                        // only show the error if our app is the top-most one
                        ActivityManager ActMan = (ActivityManager) VuezoneModel.getContextforError().getSystemService(Context.ACTIVITY_SERVICE);
                        if (ActMan != null) {
                            List<ActivityManager.RunningTaskInfo> lAppTask = ActMan.getRunningTasks(Integer.MAX_VALUE);
                            if (lAppTask != null) {
                                if (lAppTask.size() > 0) {
                                    ComponentName CompName = lAppTask.get(0).topActivity;
                                    if (CompName != null) {
                                        if (!CompName.getPackageName().toUpperCase()
                                                .contentEquals(VuezoneModel.getContextforError().getPackageName().toUpperCase())) {
                                            Log.d("Error", sMessage + ":" + sDebugMessage);
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                        // Set under the lock before posting, so concurrent callers see it and
                        // stop. It stays true until setBErrorDisplay(false).
                        VuezoneModel.bErrorDisplay = true;

                        // The activity start is posted to the main looper, so callers on
                        // background threads can report errors too.
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        ErrorRunnable runnable = new ErrorRunnable(sMessage, sDebugMessage, VuezoneModel.intentError);
                        uiHandler.post(runnable);

                        return true;
                    } else {
                        Log.d("Error", sMessage + ":" + sDebugMessage);
                        return false;
                    }
                }
            } else {
                Log.d("Error", sMessage + ":" + sDebugMessage);
                return false;
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG_LOG, "Error" + e.getMessage());
            return false;
        }
    }

    // Runs on the main thread and starts the shared error intent, putting the message in the
    // "content" extra. The single intentError object is reused, so each error overwrites the
    // extras of the previous one.
    private static class ErrorRunnable implements Runnable {
        private String title, content;
        private Intent intentEr;
        ErrorRunnable(String title, String content, Intent intentEr) {
            this.title = title;
            this.content = content;
            this.intentEr = intentEr;
        }

        @Override
        public void run() {
            if (intentEr != null) {

                if (content == null && title != null)
                    title = content;

                if (content == null || content.trim().isEmpty())
                    return; // ignore empty or null error messages

                intentEr.putExtra("content", content);
                // SINGLE_TOP lets a popup already on top receive the new intent instead of
                // stacking another copy. NEW_TASK is needed because the stored context may not be
                // an activity.
                intentEr.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentEr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                VuezoneModel.getContextforError().startActivity(intentEr);
            }
        }
    }

    // Broadcast action sent by closeUIError. It is not final because readObject reassigns it.
    public static String ERROR_CLOSE = "com.torvilor.android.utils.ERROR_CLOSE";

    private static String getDistributorModelId() {
        return distributorModelId;
    }

    private static Intent intentError = null;

    public static void setDistributorModelId(String distributorModelId) {
        VuezoneModel.distributorModelId = distributorModelId;
    }

    // Only the first call takes effect: it stores the given context and builds the intent for
    // PopupErrorActivity, and later calls keep that first context. reportUIError shows nothing
    // until this has run.
    public static void createUIError(Context contextC) {
        synchronized (VuezoneModel.objErrorSynch) {
            if (VuezoneModel.intentError == null) {
                VuezoneModel.setContextforError(contextC);
                VuezoneModel.intentError = new Intent(VuezoneModel.getContextforError(), PopupErrorActivity.class);
            }
        }
    }

    // Sends the ERROR_CLOSE broadcast through the stored context, and does nothing before
    // createUIError. It does not clear bErrorDisplay itself.
    public static synchronized void closeUIError() {
        synchronized (VuezoneModel.objErrorSynch) {
            if (VuezoneModel.getContextforError() != null) {
                Intent myIntent = new Intent(VuezoneModel.ERROR_CLOSE);
                VuezoneModel.getContextforError().sendBroadcast(myIntent);
            }
        }
    }

    public static boolean getBErrorDisplay() {
        synchronized (VuezoneModel.objErrorSynch) {
            return VuezoneModel.bErrorDisplay;
        }
    }

    public static void setBErrorDisplay(boolean bErrorDisplay) {
        synchronized (VuezoneModel.objErrorSynch) {
            VuezoneModel.bErrorDisplay = bErrorDisplay;
        }
    }

    public static void SetBlockErrors(boolean b) {
        synchronized (VuezoneModel.objErrorSynch) {
            bBlockErrors = b;
        }
    }

    private static boolean GetBlockErrors() {
        synchronized (VuezoneModel.objErrorSynch) {
            return bBlockErrors;
        }
    }

    // True when PaymentID and distributorModelId are both null or empty. Example: PaymentID ""
    // after reset() and no distributor id give true, while any non-empty payment id gives false.
    public static boolean isPureFriend() {
        return ((VuezoneModel.getPaymentID() == null || VuezoneModel.getPaymentID().length() == 0) &&
                (VuezoneModel.getDistributorModelId() == null || VuezoneModel.getDistributorModelId().length() == 0));

    }

    // Read and written only through the synchronized accessors below, which lock on the class.
    private static boolean bLoggingIn = false;

    public static synchronized boolean getLoggingIn() {
        return VuezoneModel.bLoggingIn;
    }

    public static synchronized void setLoggingIn(boolean bLoggingIn) {
        VuezoneModel.bLoggingIn = bLoggingIn;
    }

    public static synchronized boolean getRememberMeUsedToLogin() {
        return VuezoneModel.bRememberMe;
    }

    public static synchronized void setRememberMeUsedToLogin(boolean bIsRememberMe) {
        VuezoneModel.bRememberMe = bIsRememberMe;
    }

    // Restores the default timeouts and copies them into the working values, dropping per-session
    // changes and any values brought in by readObject.
    public static void initConstantsDefault() {
        CONNECTION_TIMEOUT = 40000;
        READ_TIMEOUT = 40000;
        PING_TIMEOUT = 30000;
        connectTimeout = CONNECTION_TIMEOUT;
        readTimeout = READ_TIMEOUT;
    }

    // One event source shared by all data-model listeners. The add, remove and trigger methods
    // below delegate to it.
    private static DataModelEventSource evtSource = new DataModelEventSource();

    public static DataModelEventSource getEventSource() {
        return evtSource;
    }

    public static void addDataModelListener(DataModelEventClassListener eventClassListener) {
        evtSource.addEventListener(eventClassListener);
    }

    public static void removeDataModelListener(DataModelEventClassListener eventClassListener) {
        evtSource.removeEventListener(eventClassListener);
    }

    public static void TriggerDataModelEvent(DataModelEventClass.ChangeType changeType) {
        evtSource.fireEvent(changeType);
    }

    // Passes an identifier of the changed item along with the change type.
    public static void TriggerDataModelEvent(DataModelEventClass.ChangeType changeType, String eventModelIdentifier) {
        evtSource.fireEvent( changeType, eventModelIdentifier );
    }

    // Set once by createUIError. It is used to start the popup, read running tasks and send the
    // close broadcast.
    private static Context contextforError = null;

    public static Context getContextforError() {
        return contextforError;
    }

    private static void setContextforError(Context contextforError) {
        VuezoneModel.contextforError = contextforError;
    }

    // Set by setTimeZones, cleared by reset(), and carried through serialization.
    private static List<NetgearTimeZone> listTimeZones;

    public static List<NetgearTimeZone> getTimeZones() {
        return listTimeZones;
    }

    public static void setTimeZones(List<NetgearTimeZone> listTimeZones) {
        VuezoneModel.listTimeZones = listTimeZones;
    }

    // Schedules the app's launch intent about 100 ms ahead with AlarmManager, then ends the
    // process with System.exit, so on success nothing after this call runs. A null context falls
    // back to the application context, and an Activity passed in is finished first. Any exception
    // is logged and the process keeps running.
    public static void restartApp(Context context) {
        Log.e(TAG_LOG, "Restarting app from login screen");
        if (context == null) {
            context = AppSingleton.getInstance().getApplicationContext();
            Log.e(TAG_LOG, "Activity NULL, using application context");
        }
        if (context != null) {
            try {
                SetCriticallyExiting(true);

                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }

                Intent restartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // The RESTART_APP extra lets the launch screen tell this start apart from a normal
                // one.
                restartIntent.putExtra("com.torvilor.android.RESTART_APP", true);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_CANCEL_CURRENT replaces any earlier pending restart with this one.
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(context, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                System.exit(0);
            } catch (Throwable ex) {
                Log.e(TAG_LOG, "Exception restarting app:");
                if(ex.getMessage() != null){
                    Log.e(TAG_LOG, ex.getMessage());
                }
            }
        } else {
            Log.e(TAG_LOG, "Failed restarting app NULL Activity passed");
        }
    }

    // Returns true when the activity may continue, otherwise calls restartApp and returns false.
    // Setup screens only need the SetupBase marker. Other screens need userEmail, a logged-in
    // state without a forced logout, and an unchanged font scale and locale.
    public synchronized static boolean CheckDataModelIntegrity(Activity currentActivity) {
        // Only an activity whose direct superclass is SetupBase counts as setup. A deeper subclass
        // is checked like a normal screen.
        boolean bWasInsetup = currentActivity != null
                && currentActivity.getClass() != null
                && currentActivity.getClass().getSuperclass() != null
                && currentActivity.getClass().getSuperclass() == SetupBase.class;
        Log.d(TAG_LOG, "Checking Data Model Integrity");
        // A missing email outside setup, or a setup screen whose SetupBase marker is null, is
        // treated as lost static state, and the app restarts from its launcher.
        if ((VuezoneModel.userEmail == null && !bWasInsetup) ||
                (bWasInsetup && SetupBase.hasNotBeenGarbageCollected == null))

        {
            try {
                Log.d(TAG_LOG, "Exiting System, bad data model!:  userEmail:" + VuezoneModel.userEmail + " bWasInsetup:" + String.valueOf(bWasInsetup) +
                        " isPureFriend():" + String.valueOf(isPureFriend()));
            } catch (Throwable e) {
                Log.e(TAG_LOG, "Error formating log string");
            }
            restartApp(currentActivity);
            return false;
        }
        if (bWasInsetup) {
            return true;
        } else {
            // A pending forced logout or a cleared login state also restarts the app, even when
            // userEmail is still set.
            if (GetForceLogoutNextActivate() || !isLoggedIn()) {
                Log.d(TAG_LOG, "Exiting System, bad data model!");
                restartApp(currentActivity);
                return false;
            } else {
                if (currentActivity != null) {
                    // The floats are compared exactly, so SetFontScale must have stored the value
                    // the configuration reports. Example: 1.0 recorded and 1.15 now, after a
                    // system font change, triggers a restart.
                    if (currentActivity.getResources().getConfiguration().fontScale != GetFontScale()) {
                        Log.d(TAG_LOG, "Font Size Changed, restarting App");
                        restartApp(currentActivity);
                        return false;
                    }
                    // Compared with the string given to SetlanguageLocale, so a system language
                    // change restarts the app.
                    String locale = LocaleUtils.getLocaleFromResources(currentActivity.getResources()).toString();
                    if (!locale.contentEquals(languageLocale)) {
                        Log.d(TAG_LOG, "Language Changed, restarting App");
                        restartApp(currentActivity);
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public static boolean getEmailIsConfirmed() {
        return bEmailIsConfirmed;
    }

    public static void setEmailIsConfirmed(boolean setTo) {
        bEmailIsConfirmed = setTo;
    }

    private static boolean GetForceLogoutNextActivate() {
        return bForceLogoutNextActivate;
    }

    // Uses the same preference key as setFcmRegistrationId. A value read from preferences is not
    // cached back into the field.
    public static String getFcmRegistrationIdFromMemoryOrPreferences() {
        if (fcmRegistrationId != null) {
            return fcmRegistrationId;
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance());
            return prefs.getString("com.torvilor.android.GCM_REGISTRATION_ID", null);
        }
    }

    public static void setFcmRegistrationId(String fcmRegistrationId) {
        VuezoneModel.fcmRegistrationId = fcmRegistrationId;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance());
        prefs.edit()
                .putString("com.torvilor.android.GCM_REGISTRATION_ID", fcmRegistrationId)
                .apply();
    }

    public static String getBaiduToken() {    return baiduToken;   }
    public static void setBaiduToken(String s) {    baiduToken = s;}

    // Returns the Baidu token when useBaidu() holds, otherwise the FCM id with its preference
    // fallback. The Baidu token has no stored copy, so it is null after a restart until it is set
    // again.
    public static String getActualPushToken() {
        String ret = null;

        if (VuezoneModel.useBaidu()) {
            ret = VuezoneModel.getBaiduToken();
        } else {
            ret = VuezoneModel.getFcmRegistrationIdFromMemoryOrPreferences();
        }

        return ret;
    }

    // False when the manager has no current smart device.
    public static boolean isPushNotificationsEnabled(){
        UserSmartDevice userSmartDevice = AppSingleton.getInstance().getSmartDevicesManager().getCurrentSmartDevice();
        return userSmartDevice != null && userSmartDevice.isPushNotificationEnabled();
    }

    public static boolean isVoIPPushNotificationsEnabled(){
        UserSmartDevice userSmartDevice = AppSingleton.getInstance().getSmartDevicesManager().getCurrentSmartDevice();
        return userSmartDevice != null && userSmartDevice.isVoipPushNotificationEnabled();
    }

    public static boolean isTimelineEducationalPopupShown() {
        return isTimelineEducationalPopupShown;
    }

    public static void setTimelineEducationalPopupShown(boolean tlEducationalPopupShown) {
        isTimelineEducationalPopupShown = tlEducationalPopupShown;
    }

    // Held between SetAddingRule and AddingRule() and cleared by reset(). The counters beside it
    // are only carried through writeObject and readObject in this class.
    private static BaseRule AddingRule = null;
    private static int numRecordingsNew = 0, numRecordingsUnprovisioned = 0, numRecordingsRecycle = 0, numRecordingsFavorite = 0, numRecordingsPurge = 0;

    // Styles only the first occurrence of the substring. When it is absent, the text is left
    // unchanged and an error is logged. Example: in "Upgrade to Premier now", "Premier" gets a
    // span from 11 to 18. EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge unstyled.
    public static void applyStyleSpan(Spannable spannable, String stringsToStyle, int style) {
        int startSubscrText = spannable.toString().indexOf(stringsToStyle);
        if (startSubscrText > -1) {
            spannable.setSpan(new StyleSpan(style),
                    startSubscrText,
                    startSubscrText + stringsToStyle.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            Log.e(TAG_LOG, "applyStyleSpan - such substring not found in provided string");
        }
    }

    // Same first-occurrence rule as applyStyleSpan. The color comes from the application's
    // resources, not from an activity theme.
    public static void applyColorSpan(Spannable spannable, String colorSpannableString, int colorResId) {
        int startSubscrText = spannable.toString().indexOf(colorSpannableString);
        if (startSubscrText > -1) {
            spannable.setSpan(new ForegroundColorSpan(AppSingleton.getInstance().getResources().getColor(colorResId)),
                    startSubscrText,
                    startSubscrText + colorSpannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            Log.e(TAG_LOG, "applyColorSpan - such substring not found in provided string");
        }
    }

    // Looks up the dialog's views and buttons, so it affects only those that exist when called,
    // and each missing one is skipped. It applies the regular typeface throughout and the green
    // accent color to the title, divider, neutral and positive buttons. The negative button keeps
    // its color.
    public static void setArloTheme(AlertDialog dialog) {
        Integer arloAccentColor = AppSingleton.getInstance().getResources().getColor(R.color.arlo_green);

        TextView messageTextView;
        messageTextView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageTextView != null) {
            messageTextView.setTypeface(AppTypeface.REGULAR);
        }

        // The title and divider ids are looked up by name at run time rather than through a
        // compiled R constant.
        int alertTitleResId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView titleTextView = (TextView) dialog.findViewById( alertTitleResId );
        if (titleTextView != null) {
            titleTextView.setTypeface(AppTypeface.REGULAR);
            titleTextView.setTextColor(arloAccentColor);
        }

        int dividerResId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View dividerView = dialog.findViewById(dividerResId);
        if (dividerView != null) {
            dividerView.setBackgroundColor(arloAccentColor);
        }

        android.widget.Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if(neutralButton != null) {
            neutralButton.setTypeface(AppTypeface.REGULAR);
            neutralButton.setTextColor(arloAccentColor);
        }

        android.widget.Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(negativeButton != null) {
            negativeButton.setTypeface(AppTypeface.REGULAR);
        }

        android.widget.Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(positiveButton != null) {
            positiveButton.setTextColor(arloAccentColor);
            positiveButton.setTypeface(AppTypeface.REGULAR);
        }
    }

    // Static methods, not the private per-instance hooks that Java serialization calls by itself,
    // so they run only when called directly with a stream. The order must match readObject field
    // for field. Moving or adding a value in one without the other misassigns the later values or
    // fails with a cast error.
    public static void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(TAG_LOG);
        out.writeInt(CONNECTION_TIMEOUT);
        out.writeInt(READ_TIMEOUT);
        out.writeInt(PING_TIMEOUT);
        out.writeInt(REPEAT);
        out.writeInt(MAX_CAMERAS_IN_LINE_LANDSCAPE);
        out.writeObject(BUILD);
        out.writeObject(BUILD_DATE);
        out.writeInt(connectTimeout);
        out.writeInt(readTimeout);
        out.writeObject(userName);
        out.writeObject(userEmail);
        out.writeObject(userPassword);
        out.writeObject(userPhone);
        out.writeObject(selectedPlanID);
        out.writeObject(userID);
        out.writeObject(countryCode);
        out.writeObject(userFirstName);
        out.writeObject(userLastName);
        out.writeObject(userCountry);
        out.writeObject(TOCLink);
        out.writeObject(TOCVersion);
        out.writeObject(PPLink);
        out.writeObject(PPVersion);
        out.writeObject(userLanguage);
        // A null bEnforceUpdate is written as false, so after readObject it is never null.
        out.writeBoolean(bEnforceUpdate != null && bEnforceUpdate);
        out.writeObject(updateLink);
        out.writeObject(latestVersion);
        out.writeBoolean(bEmailIsConfirmed);
        out.writeObject(PaymentID);
        out.writeObject(PaymentSessionId);
        out.writeObject(basicPlanID);
        out.writeObject(clientNumber);
        out.writeObject(sPaymentSessionURL);
        out.writeObject(fcmRegistrationId);
        out.writeBoolean(wasInSetup);
        out.writeObject(token);
        out.writeObject(awsELB);
        out.writeObject(JSessionID);
        out.writeObject(distributorModelId);
        // The recordings map, plan list and time zone list are written as whole objects, so their
        // elements must be Serializable too.
        out.writeObject(mapDayRecording);
        out.writeBoolean(bRememberMe);
        out.writeBoolean(isSettingsEducationalPopupShown);
        out.writeObject(lServicePlanModels);
        out.writeBoolean(bErrorDisplay);
        out.writeObject(ERROR_CLOSE);
        out.writeBoolean(bBlockErrors);
        out.writeObject(sUsedStorage);
        out.writeObject(sAllocatedStorage);
        out.writeObject(usedStorageRaw);
        out.writeObject(allocatedStorageRaw);
        out.writeObject(storagePercentageUsed);

        out.writeBoolean(isPureFriend);

        out.writeInt(numRecordingsNew);
        out.writeInt(numRecordingsUnprovisioned);
        out.writeInt(numRecordingsRecycle);
        out.writeInt(numRecordingsFavorite);
        out.writeInt(numRecordingsPurge);

        out.writeBoolean(bLoggingIn);
        out.writeObject(listTimeZones);
        out.writeBoolean(bForceLogoutNextActivate);
    }

    // Reads the values back in the order writeObject wrote them and assigns them straight to the
    // statics. This replaces the current session state, including defaults such as
    // CONNECTION_TIMEOUT and the log tag.
    @SuppressWarnings( "unchecked" )
    public static void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        TAG_LOG = (String) in.readObject();
        CONNECTION_TIMEOUT = in.readInt();
        READ_TIMEOUT = in.readInt();
        PING_TIMEOUT = in.readInt();
        REPEAT = in.readInt();
        MAX_CAMERAS_IN_LINE_LANDSCAPE = in.readInt();
        BUILD = (String) in.readObject();
        BUILD_DATE = (String) in.readObject();
        connectTimeout = in.readInt();
        readTimeout = in.readInt();
        userName = (String) in.readObject();
        userEmail = (String) in.readObject();
        userPassword = (String) in.readObject();
        userPhone = (String) in.readObject();
        selectedPlanID = (String) in.readObject();
        userID = (String) in.readObject();
        countryCode = (String) in.readObject();
        userFirstName = (String) in.readObject();
        userLastName = (String) in.readObject();
        userCountry = (String) in.readObject();
        TOCLink = (String) in.readObject();
        TOCVersion = (Integer) in.readObject();
        PPLink = (String) in.readObject();
        PPVersion = (Integer) in.readObject();
        userLanguage = (String) in.readObject();
        bEnforceUpdate = in.readBoolean();
        updateLink = (String) in.readObject();
        latestVersion = (String) in.readObject();
        bEmailIsConfirmed = in.readBoolean();
        PaymentID = (String) in.readObject();
        PaymentSessionId = (String) in.readObject();
        basicPlanID = (String) in.readObject();
        clientNumber = (Long) in.readObject();
        sPaymentSessionURL = (String) in.readObject();
        fcmRegistrationId = (String) in.readObject();
        wasInSetup = in.readBoolean();
        token = (String) in.readObject();
        awsELB = (String) in.readObject();
        JSessionID = (String) in.readObject();
        distributorModelId = (String) in.readObject();

        // Unchecked cast: a wrong element type inside the streamed map or list is not caught here,
        // only later when an element is used.
        mapDayRecording = (Map<Long, DayRecording>) in.readObject();

        bRememberMe = in.readBoolean();
        isSettingsEducationalPopupShown = in.readBoolean();
        lServicePlanModels = (ArrayList<ServicePlanModel>) in.readObject();
        bErrorDisplay = in.readBoolean();
        ERROR_CLOSE = (String) in.readObject();
        bBlockErrors = in.readBoolean();
        sUsedStorage = (String) in.readObject();
        sAllocatedStorage = (String) in.readObject();
        usedStorageRaw = (Long) in.readObject();
        allocatedStorageRaw = (Long) in.readObject();
        storagePercentageUsed = (Long) in.readObject();

        isPureFriend = in.readBoolean();

        numRecordingsNew = in.readInt();
        numRecordingsUnprovisioned = in.readInt();
        numRecordingsRecycle = in.readInt();
        numRecordingsFavorite = in.readInt();
        numRecordingsPurge = in.readInt();

        bLoggingIn = in.readBoolean();
        listTimeZones = (List<NetgearTimeZone>) in.readObject();
        bForceLogoutNextActivate = in.readBoolean();
    }

    // Baseline for the font-scale check in CheckDataModelIntegrity. Until it is set the value is
    // 0.
    public static void SetFontScale(float scale) {
        fontScale = scale;
    }

    private static float GetFontScale() {
        return fontScale;
    }

    // Baseline for the locale check in CheckDataModelIntegrity.
    public static void SetlanguageLocale(String locale) {
        languageLocale = locale;
    }

    public static boolean getDebugStrings() {
        return debugStrings;
    }

    public static void setDebugStrings(boolean isDebugStrings) {
        debugStrings = isDebugStrings;
    }

    private static boolean debugStrings = false;

    public static BaseRule AddingRule() {
        return AddingRule;
    }

    public static void SetAddingRule( BaseRule baseRule) {
        VuezoneModel.AddingRule = baseRule;
    }

    // Package-private, so classes in this package can tell that restartApp has begun shutting the
    // process down.
    static boolean IsCriticallyExiting() {
        return bIsCriticallyExiting;
    }

    private static void SetCriticallyExiting(boolean bCriticallExiting) {
        bIsCriticallyExiting = bCriticallExiting;
    }

    // Returns true when the system setting says 24-hour. Otherwise it falls back to the default
    // time pattern's form.
    public static boolean is24HourFormat()
    {
        boolean is24Hour = DateFormat.is24HourFormat(AppSingleton.getInstance().getBaseContext());

        if (!is24Hour)  // It might be a date format definitions issue - let's check
        {
            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getTimeInstance();
            String s = sdf.toPattern();

            // "a" is the AM/PM marker in SimpleDateFormat patterns, so a pattern without it is
            // 24-hour. Example: "HH:mm" gives true and "h:mm a" keeps false.
            if (!s.contains("a")) {
                is24Hour = true;
            }
        }

        return is24Hour;
    }

    // Removes the saved user id (putting null removes the key), so
    // getUserIDFromMemoryOrPreferences returns null once memory is empty. The in-memory userID is
    // left as it is.
    public static void cleanupUserIdPreference()
    {
        SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix",
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(Constants.PREFERENCES_NAMES.userId.name(), null).apply();
    }

    // Any Throwable from the logging call is swallowed, so a logging failure never reaches the
    // caller.
    public static void MyCrashlyticslog(String sLog)
    {
        try {
            Crashlytics.log(sLog);
        }
        catch (Throwable t) {
        }
    }

    // False when the flag was never saved.
    public static boolean isTouchIDEnabled() {
        Context context = AppSingleton.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(Constants.PREFERENCES_NAMES.touchIDEnabled.name(), false);
    }


    public static void setTouchIDEnabled(boolean touchIDEnabled) {
        Context context = AppSingleton.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.touchIDEnabled.name(), touchIDEnabled);
        editor.apply();
    }

    // Checks only the OS level (API 23, Marshmallow, or later), not whether the device has a
    // sensor or enrolled fingerprints.
    public static boolean isFingerprintAPIAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // apply() writes in the background, so the catch covers only exceptions raised while queuing
    // the write.
    public static void setTouchIDLoginUsedLast(boolean bLastLoginIsTouchId) {
        Context context = AppSingleton.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            editor.putBoolean(Constants.PREFERENCES_NAMES.touchIDLoginUsedLast.name(), bLastLoginIsTouchId);
            editor.apply();
        } catch (Exception ex) {
            Log.d(TAG_LOG, "Exception while setting touchIDLoginUsedLast: " + ex.getMessage());
        }
    }

    /** -------------BAIDU--------------- */
    public static boolean CHINA_BUILD = false;

    // Needs both CHINA_BUILD and a country code of CN in any case. A null country code gives
    // false.
    public static boolean useBaidu() {
        return VuezoneModel.CHINA_BUILD && (VuezoneModel.countryCode != null && VuezoneModel.countryCode.equalsIgnoreCase("CN"));
    }


    public static void addOnTrimMemoryEventListener(OnTrimMemoryEventListener onTrimMemoryEventListener)
    {
        mListOnTrimMemoryEventListeners.add( onTrimMemoryEventListener );
    }

    public static void removeOnTrimMemoryEventListener(OnTrimMemoryEventListener onTrimMemoryEventListener)
    {
        mListOnTrimMemoryEventListeners.remove( onTrimMemoryEventListener );
    }

    public static void notifyTrimMemoryEventListenersUIHidden()
    {
        // Collections.synchronizedSet requires this lock for iteration. The listeners are called
        // on a copy, since a listener removes itself from the set in its callback.
        synchronized (mListOnTrimMemoryEventListeners) {
            // Each listener runs while the set's lock is held, so a slow listener blocks add and
            // remove calls from other threads until the loop ends.
            for (OnTrimMemoryEventListener listener : new ArrayList<>(mListOnTrimMemoryEventListeners)) {
                listener.onTrimMemoryUIHidden();
            }
        }
    }

    // Sorts the cameras' non-null time zones by raw UTC offset and takes the last one, the zone
    // with the largest offset. Example: cameras at UTC-5 and UTC+1 give the UTC+1 zone. With no
    // camera zones, the device's default zone is returned. Daylight saving plays no part, since
    // only the raw offset is compared.
    public static TimeZone getEarliestTimezoneForAllCameras() {
        TimeZone tzDefault = TimeZone.getDefault();

        Optional<TimeZone> tzLatest = DeviceUtils.getInstance()
                .getDeviceStream()
                .select(CameraInfo.class)
                .map(CameraInfo::getActualTimeZone)
                .withoutNulls()
                .sorted((o1, o2) -> o1.getRawOffset() - o2.getRawOffset())
                .findLast();

        return tzLatest.orElse(tzDefault);
    }

    // True for any analytics plan, trial included. hasTrialAnalyticsPlan narrows this to the
    // TRIALANALYTICS type.
    public static boolean hasActiveAnalyticsPlans() {
        return (VuezoneModel.currentAnalyticsPlans != null);
    }

    public static AddonPlanModel getActiveAnalyticsPaidPlan() {
        return VuezoneModel.currentAnalyticsPlans;
    }

    // An exact match ignoring case, so only a plan type equal to TRIALANALYTICS counts.
    public static boolean hasTrialAnalyticsPlan() {
        if (VuezoneModel.currentAnalyticsPlans != null) {
            return VuezoneModel.currentAnalyticsPlans.getPlanType().equalsIgnoreCase("TRIALANALYTICS");
        }
        return false;
    }

    public static boolean isAnalyticsAvailable() {
        return analyticsAvailable;
    }

    // Account-form fields, each with a regex string resource for validation and a help message
    // resource shown when the regex fails. EMAIL and USERNAME share the same regex and message.
    public enum UserPropertyType {
        FIRST_NAME(0,
                R.string.regexpr_not_empty,
                R.string.personal_info_placeholder_first_name),
        LAST_NAME(1,
                R.string.regexpr_not_empty,
                R.string.personal_info_placeholder_last_name),
        EMAIL(2,
                R.string.regexpr_email,
                R.string.password_help_error_validation_input_username),
        PASSWORD(3,
                R.string.regexpr_password,
                R.string.info_registration_account_password),
        USERNAME(4,
                R.string.regexpr_email,
                R.string.password_help_error_validation_input_username);

        private Integer regExpression, helpMsg;
        private int value;

        UserPropertyType(int value, Integer regExpression, Integer helpMsg) {
            this.value = value;
            this.regExpression = regExpression;
            this.helpMsg = helpMsg;
        }

        public int getValue() {
            return value;
        }

        /**
         * Built from the constant name: LAST_NAME gives "LAST NAME". It is not localized.
         */
        public String getName()  {
            return (this.name()).replace("_", " ");
        }

        /**
         * Returns null when the input matches the field's regex, which is loaded from resources on
         * each call. Otherwise it returns the help text, or a generic invalid-field text when no
         * help message is set.
         */
        public String validateInput(String input) {
            if (regExpression != null && !ValidationUtils.isValidString(input, AppSingleton.getInstance().getResources().getString(regExpression))) {
                if (helpMsg != null) {
                    return AppSingleton.getInstance().getResources().getString(helpMsg);
                } else {
                    return AppSingleton.getInstance().getResources().getString(R.string.error_invalid_field);
                }
            }
            return null;
        }
    }


    public static String getTryAnalyticsTrialUrl() {
        return tryAnalyticsTrialUrl;
    }

    // Capitalize the first letter of a string without changing the rest of the case
    public static String capitalizeFirstChar(String message) {
        // Null and empty strings come back unchanged, and "hello World" becomes "Hello World".
        if(message == null || message.isEmpty()) return message;
        return message.substring(0, 1).toUpperCase() + message.substring(1);
    }

    // Null when no tone was ever saved.
    public static String getNotificationToneURIPreference() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .getString(Constants.PREFERENCES_NAMES.notificationToneUri.toString(), null);
    }

    public static void setNotificationToneURIPreference(String toneURI) {
        AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                .putString(Constants.PREFERENCES_NAMES.notificationToneUri.toString(), toneURI)
                .apply();
    }

    // Falls back to QRMManager.DEFAULT_LANGUAGE when nothing was saved.
    public static String getDefaultQRMLanguagePreference() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .getString(Constants.PREFERENCES_NAMES.defaultQRMlanguage.toString(), QRMManager.DEFAULT_LANGUAGE);
    }

    public static void setDefaultQRMLanguagePreference(String qrmLanguage) {
        AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                .putString(Constants.PREFERENCES_NAMES.defaultQRMlanguage.toString(), qrmLanguage)
                .apply();
    }

    // Vibration is on when the preference was never saved.
    public static boolean getNotificationVibratePreference() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .getBoolean(Constants.PREFERENCES_NAMES.notificationVibrate.toString(), true);
    }

    public static void setNotificationVibratePreference(boolean vibrate) {
        AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.PREFERENCES_NAMES.notificationVibrate.toString(), vibrate)
                .apply();
    }

    // Stored as the enum constant's name and defaults to medium. Callers get the name string back,
    // not the enum.
    public static String getNotificationLightFrequencyPreference() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .getString(Constants.PREFERENCES_NAMES.notificationLightFrequency.toString(), FCMUtils.LIGHT_FREQUENCY.medium.name());
    }

    public static void setNotificationLightFrequencyPreference(FCMUtils.LIGHT_FREQUENCY lightFrequency) {
        AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                .putString(Constants.PREFERENCES_NAMES.notificationLightFrequency.toString(), lightFrequency.name())
                .apply();
    }

    // Defaults to green and is stored by enum name, like the light frequency.
    public static String getNotificationLightColorPreference() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .getString(Constants.PREFERENCES_NAMES.notificationLightColor.toString(), FCMUtils.LIGHT_COLOR.green.name());
    }

    public static void setNotificationLightColorPreference(FCMUtils.LIGHT_COLOR lightColor) {
        AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                .putString(Constants.PREFERENCES_NAMES.notificationLightColor.toString(), lightColor.name())
                .apply();
    }

    // 0 when no length was ever saved.
    public static int getPasswordLengthPreference() {
        return AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .getInt(Constants.PREFERENCES_NAMES.passwordLength.toString(), 0);
    }

    public static void setPasswordLengthPreference(int length) {
        AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                .putInt(Constants.PREFERENCES_NAMES.passwordLength.toString(), length)
                .apply();
    }

    // The caller's processor sees the raw result first, and SUBSCRIPTION_CHANGE fires only on
    // success, after it. This method does not parse the response itself.
    static void refreshServicePlan(@Nullable IAsyncResponseProcessor responseProcessor) {
        HttpApi.getInstance().getCurrentServicePlanLevel((responseFlag, responseCode, response) -> {
            if (responseProcessor != null) {
                responseProcessor.onHttpFinished(responseFlag, responseCode, response);
            }
            if (responseFlag) {
                TriggerDataModelEvent(DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE);
            }
        });
    }

    // Public flag with accessors below. reset() returns it to false.
    public static boolean bStartedAddDevice = false;

    public static boolean isStartedAddDevice() {
        return bStartedAddDevice;
    }

    public static void setStartedAddDevice(boolean startedAddDevice) {
        bStartedAddDevice = startedAddDevice;
    }

    // Null until setAvailablePlans runs and again after reset(), so callers handle null.
    public static List<ServicePlanModel> getAvailablePlans() {
        return availablePlans;
    }

    public static void setAvailablePlans(List<ServicePlanModel> availablePlans) {
        VuezoneModel.availablePlans = availablePlans;
    }

    public static boolean isArloSmartPopupShown() {
        return isArloSmartPopupShown;
    }

    public static void setArloSmartPopupShown(boolean arloSmartPopupShown) {
        isArloSmartPopupShown = arloSmartPopupShown;
    }
}
