/*
 * Collects app-wide constants in one holder. Most are string keys made of the package name and an
 * upper-case label; the rest are a few int codes and limits, enums whose constant names serve as
 * fixed identifiers, OAuth scope strings for YouTube, RSA and key-store parameters, and a calendar
 * factory. No field is reassigned anywhere in the code shown, so no call order or shared mutable
 * state needs managing beyond normal class loading. The only link to other app code is the
 * settings activity class that one enum constant carries.
 */
package com.torvilor.android.utils;

import android.app.Activity;

import com.torvilor.android.settings.SettingsFragmentsActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Every member is static, so callers reach it through the class name. No instance is ever needed,
 * and the class holds no per-instance data.
 */
public class Constants {
    /**
     * Each string constant below is a key, and only its text matters to code that compares it.
     * Renaming a Java field leaves the text, and so every match, unchanged. Editing the text makes
     * it stop matching anything written earlier under the old text, including values that were
     * persisted.
     */
    public static final String MEP_CODE = "com.torvilor.android.MEP_CODE";
    public static final String LOGIN_SSO_TOKEN = "com.torvilor.android.LOGIN_SSO_TOKEN";
    public static final String LOGIN_SSO_NO_ARLO_ACCOUNT = "com.torvilor.android.LOGIN_SSO_NO_ARLO_ACCOUNT";
    public static final String SHARED_DEVICES = "com.torvilor.android.SHARED_DEVICES";
    public static final String VIDEO_META_INFO = "com.torvilor.android.VIDEO_META_INFO";
    public static final String EDUCATIONAL_ITEMS_LAYOUT = "com.torvilor.android.EDUCATIONAL_ITEMS_LAYOUT";
    public static final String EDUCATIONAL_ITEMS_LIST = "com.torvilor.android.EDUCATIONAL_ITEMS_LIST";
    public static final String ARLO_SMART_TUTORIAL_ITEMS_LIST = "com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST";
    public static final String ARLO_SMART_TUTORIAL_ENABLE_AUTO_SCROLL= "com.torvilor.android.ARLO_SMART_TUTORIAL_ENABLE_AUTO_SCROLL";
    public static final String ARLO_SMART_TUTORIAL_AUTO_SCROLL_SECONDS= "com.torvilor.android.ARLO_SMART_TUTORIAL_AUTO_SCROLL_SECONDS";
    public static final String ARLO_SMART_CAMERA_ITEMS_LIST = "com.torvilor.android.ARLO_SMART_CAMERA_ITEMS_LIST";

    /**
     * Two related keys: a single notification and a collection of notification ids. A value put
     * under one cannot be read back under the other, so writer and reader must use the same
     * constant.
     */
    public static final String ARLO_SMART_NOTIFICATION = "com.torvilor.android.ARLO_SMART_NOTIFICATION";
    public static final String ARLO_SMART_NOTIFICATION_IDS = "com.torvilor.android.ARLO_SMART_NOTIFICATION_IDS";
    public static final String TOKEN = "com.torvilor.android.TOKEN";
    public static final String TITLE = "com.torvilor.android.TITLE";
    public static final String DESCRIPTION = "com.torvilor.android.DESCRIPTION";
    public static final String CATEGORY = "com.torvilor.android.CATEGORY";
    public static final String COUPON_CODE = "com.torvilor.android.COUPON_CODE";
    public static final String CALLBACK = "com.torvilor.android.CALLBACK";
    public static final String SUCCESS = "com.torvilor.android.SUCCESS";
    public static final String START_E911 = "com.torvilor.android.START_E911";
    public static final String SETUP_SCREEN = "com.torvilor.android.SETUP_SCREEN";
    public static final String GEO_WIZARD = "com.torvilor.android.GEO_WIZARD";
    public static final String GEO_ENTER = "com.torvilor.android.GEO_ENTER";
    public static final String GEO_FINISH = "com.torvilor.android.GEO_FINISH";
    public static final String GEO_HOME = "com.torvilor.android.GEO_HOME";
    public static final String SMART_FEEDBACK = "com.torvilor.android.SMART_FEEDBACK";
    public static final String ZOOMED = "com.torvilor.android.ZOOMED";
    public static final String BITMAP = "com.torvilor.android.BITMAP";
    public static final String BACKGROUND_IMAGE = "com.torvilor.android.BACKGROUND_IMAGE";
    public static final String LIVE = "com.torvilor.android.LIVE";
    public static final String EXTRA_FRAGMENT_BUNDLE = "com.torvilor.android.EXTRA_FRAGMENT_BUNDLE";
    public static final String VIDEO_URL = "com.torvilor.android.VIDEO_URL";
    public static final String THUMBNAIL_URL = "com.torvilor.android.THUMBNAIL_URL";
    public static final String RETURNED_DATA = "com.torvilor.android.RETURNED_DATA";
    public static final String PAYMENT_FLOW_TYPE = "com.torvilor.android.PAYMENT_FLOW_TYPE";
    public static final String SUBSCRIPTION_FLOW_TYPE = "com.torvilor.android.SUBSCRIPTION_FLOW_TYPE";
    public static final String KEY = "com.torvilor.android.KEY";
    public static final String VALUE = "com.torvilor.android.VALUE";
    public static final String REGION = "com.torvilor.android.REGION";
    public static final String ADDRESS = "com.torvilor.android.ADDRESS";
    public static final String MOTION_AND_AUDIO = "com.torvilor.android.MOTION_AND_AUDIO";
    public static final String DEVICE_TYPE = "com.torvilor.android.DEVICE_TYPE";
    public static final String BRIDGE = "com.torvilor.android.BRIDGE";
    public static final String BASESTATION = "com.torvilor.android.BASESTATION";
    public static final String CAMERA_INFO = "com.torvilor.android.CAMERA_INFO";
    public static final String FROM_EMAIL_VERIFICATION = "com.torvilor.android.FROM_EMAIL_VERIFICATION";
    public static final String FROM_REGISTRATION_SUCCESS = "com.torvilor.android.FROM_REGISTRATION_SUCCESS";
    public static final String FROM_REGISTRATION_EXISTING_ACCOUNT = "com.torvilor.android.FROM_REGISTRATION_EXISTING_ACCOUNT";
    public static final String GEOLOCATION = "com.torvilor.android.GEOLOCATION";
    public static final String SELECTION_OBJECT = "com.torvilor.android.SELECTION_OBJECT";
    public static final String SELECTION_OBJECT_LIST = "com.torvilor.android.SELECTION_OBJECT_LIST";
    public static final String SELECTION_OBJECT_LIST_TYPE = "com.torvilor.android.SELECTION_OBJECT_LIST_TYPE";
    public static final String SELECTION_OBJECT_LIST_REQUIRES_LOAD = "com.torvilor.android.SELECTION_OBJECT_LIST_REQUIRES_LOAD";
    public static final String SELECTION_BIRTH_MONTH_VALUE = "com.torvilor.android.SELECTION_BIRTH_MONTH_VALUE";
    public static final String SELECTION_BIRTH_YEAR_VALUE = "com.torvilor.android.SELECTION_BIRTH_YEAR_VALUE";
    public static final String SELECTION_WEIGHT_UNIT_TYPE = "com.torvilor.android.SELECTION_WEIGHT_UNIT_TYPE";
    public static final String SELECTION_WEIGHT_VALUE = "com.torvilor.android.SELECTION_WEIGHT_VALUE";
    public static final String CHOICES = "com.torvilor.android.CHOICES";
    public static final String CHOICES_TITLE = "com.torvilor.android.CHOICES_TITLE";
    public static final String CHOICES_CURRENT = "com.torvilor.android.CHOICES_CURRENT";
    public static final String CHOICES_ID = "com.torvilor.android.CHOICES_ID";
    public static final String CHOICES_SECTION = "com.torvilor.android.CHOICES_SECTION";
    public static final String ALERT_SETTINGS = "com.torvilor.android.ALERT_SETTINGS";
    public static final String HYBRID_MODE_TRANSITION = "com.torvilor.android.HYBRID_MODE_TRANSITION";
    public static final String SETUP_EMERGENCY_LOCATION_FROM_NSS = "com.torvilor.android.SETUP_EMERGENCY_LOCATION_FROM_NSS";
    public static final String START_ALARM = "com.torvilor.android.START_ALARM";
    public static final String SIREN = "com.torvilor.android.SIREN";
    public static final String DOORBELL = "com.torvilor.android.DOORBELL";
    public static final String LIGHT = "com.torvilor.android.LIGHT";
    /**
     * This key's text starts with a different prefix from the surrounding keys. A search for the
     * common package prefix will not find it, though it works as a key like the others.
     */
    public static final String LIGHTS_TUTORIAL = "com.netgeatr.android.lights.tutorial.LIGHTS_TUTORIAL";
    public static final String MULTI_COLOR_INDEX = "com.torvilor.android.MULTI_COLOR_INDEX";
    public static final String CHIME = "com.torvilor.android.CHIME";
    public static final String MODEL_ID = "com.torvilor.android.MODEL_ID";
    public static final String CANCELLED = "com.torvilor.android.CANCELLED";
    public static final String CAMERA_ID = "com.torvilor.android.CAMERA_ID";
    public static final String PLAN_ID = "com.torvilor.android.PLAN_ID";
    public static final String PRODUCT_TYPE = "com.torvilor.android.PRODUCT_TYPE";
    public static final String SCHEDULE_ITEM_ID = "com.torvilor.android.SCHEDULE_ITEM_ID";

    /**
     * Four separate date keys. Lookup is by exact text, so each reader must use the same constant
     * its writer used; the field names alone do not guarantee which text is stored.
     */
    public static final String PUSH_MESSAGE_CREATED_DATE = "com.torvilor.android.PUSH_MESSAGE_CREATED_DATE";
    public static final String CREATED_DATE = "com.torvilor.android.CREATED_DATE";
    public static final String UTC_CREATED_DATE = "com.torvilor.android.UTC_REATED_DATE";
    public static final String RECORDING_UTC_CREATED_DATE = "com.torvilor.android.RECORDING_UTC_CREATED_DATE";

    public static final String BIG_CONTENT_TITLE = "com.torvilor.android.BIG_CONTENT_TITLE";
    public static final String CONTENT_TEXT = "com.torvilor.android.CONTENT_TEXT";
    public static final String BIG_SUMMARY_TEXT = "com.torvilor.android.BIG_SUMMARY_TEXT";
    public static final String MODE_ID = "com.torvilor.android.MODE_ID";
    public static final String MODE_NAME = "com.torvilor.android.MODE_NAME";
    public static final String MODE_BASESTATION = "com.torvilor.android.MODE_BASESTATION";
    public static final String MODE_WIZARD = "com.torvilor.android.MODE_WIZARD";
    public static final String SCHEDULE_IS_ADDING_MODE = "com.torvilor.android.SCHEDULE_IS_ADDING_MODE";
    public static final String SCHEDULE_INDEX_DAY = "com.torvilor.android.SCHEDULE_INDEX_DAY";
    public static final String MODE_RULE_NAME = "com.torvilor.android.MODE_RULE_NAME";
    public static final String MODE_RULE_SAVE_ID = "com.torvilor.android.MODE_RULE_SAVE_ID";
    public static final String DAY_RECORDING_ITEM = "com.torvilor.android.DAY_RECORDING_ITEM";
    public static final String UNIQUE_ID = "com.torvilor.android.UNIQUE_ID";
    public static final String ADD_BABYCAM_SCREEN = "com.torvilor.android.ADD_BABYCAM_SCREEN";
    public static final String TRACK = "com.torvilor.android.TRACK";
    /**
     * The storage keys put an extra storage segment after the package prefix, so their text
     * differs in form from the field names. Code must refer to the constants, not rebuild the
     * strings from the names.
     */
    public static final String SD_STORAGE_CAPACITY = "com.torvilor.android.storage.SD_CAPACITY";
    public static final String SD_STORAGE_FREE_AMOUNT = "com.torvilor.android.storage.SD_FREE_AMOUNT";
    public static final String SD_STORAGE_STATUS = "com.torvilor.android.storage.SD_STATUS";
    public static final String SD_STORAGE_AUTOMATIC_OVERWRITE = "com.torvilor.android.storage.SD_AUTOMATIC_OVERWITE";
    public static final String USB_STORAGE_DEVICE_ID = "com.torvilor.android.storage.USB_DEVICEID";
    public static final String SD_STORAGE_DEVICE_ID = "com.torvilor.android.storage.SD_DEVICEID";
    public static final String RESETDATAMODEL = "com.torvilor.android.RESETDATAMODEL";
    public static final String USB_STORAGE_DEVICE_NUMBER = "com.torvilor.android.storage.USB_DEVICE_NUMBER";
    /**
     * The text here is lower-case and ends in a dotted path rather than the upper-case label the
     * field name suggests. Only the exact text below matches it.
     */
    public static final String CUSTOM_SPACES = "com.torvilor.android.spaces.custom";

    public static final String INTERFACE_VERSION = "com.torvilor.android.INTERFACE_VERSION";
    public static final String RESTART_APP = "com.torvilor.android.RESTART_APP";
    public static final String PUSH_MESSAGE_OPEN_LIBRARY = "com.torvilor.android.PUSH_MESSAGE_OPEN_LIBRARY";
    public static final String PUSH_MESSAGE_OPEN_MODES = "com.torvilor.android.PUSH_MESSAGE_OPEN_MODES";
    public static final String TRACK_MODE = "com.torvilor.android.TRACK_MODE";
    public static final String REASON = "com.torvilor.android.REASON";

    public static final String ACCOUNT_EMAIL = "com.torvilor.android.ACCOUNT_EMAIL";
    public static final String ACCOUNT_PASSWORD = "com.torvilor.android.ACCOUNT_PASSWORD";
    public static final String DEEPLINK_ARLO = "com.torvilor.android.DEEPLINK_ARLO";
    public static final String DEEPLINK_TARGET_PAGE = "com.torvilor.android.DEEPLINK_TARGET_PAGE";
    public static final String SETUP_CURRENT_PAGE = "com.torvilor.android.SETUP_CURRENT_PAGE";
    public static final String SETUP_CURRENT_PAGE_TYPE = "com.torvilor.android.SETUP_CURRENT_PAGE_TYPE";
    public static final String SETUP_URL = "com.torvilor.android.SETUP_URL";
    public static final String FROM = "com.torvilor.android.FROM";
    public static final String REGULAR_EXPRESSION = "com.torvilor.android.REGULAR_EXPRESSION";
    public static final String INPUT_TYPE = "com.torvilor.android.INPUT_TYPE";
    public static final String ACTION_DEVICE_ID = "com.torvilor.android.ACTION_DEVICE_ID";
    public static final String ACTIVITY_ZONE_ID = "com.torvilor.android.ACTIVITY_ZONE_ID";
    public static final String EMERGENCY_LOCATION_ID = "com.torvilor.android.EMERGENCY_LOCATION_ID";
    public static final String REQUEST_PERMISSION_GEOFENCING = "com.torvilor.android.REQUEST_PERMISSION_GEOFENCING";
    public static final String REQUEST_E911_CALL_CONFIRMATION = "com.torvilor.android.REQUEST_E911_CALL_CONFIRMATION";
    public static final String START_ADD_DEVICE_FLOW = "com.torvilor.android.START_ADD_DEVICE_FLOW";
    public static final String START_CALL_A_FRIEND = "com.torvilor.android.START_CALL_A_FRIEND";
    public static final String FAST_FORWARD_TO_MANAGE_CAMERAS = "com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS";
    /**
     * The next four fields use mixed-case names but hold ordinary key strings like the rest. The
     * naming style does not affect how the keys are compared or stored.
     */
    public static final String FastForwardToSDCARDSETTINGS = "com.torvilor.android.storage.GOTO_SD_CARD_SETTINGS";
    public static final String FastForwardToUSBSETTINGS = "com.torvilor.android.storage.GOTO_USB_SETTINGS";
    public static final String FastForwardToUSBSelectionSettings = "com.torvilor.android.storage.GOTO_USB_SELECTION_SETTINGS";
    public static final String FastForwardToDeviceSettings = "com.torvilor.android.settings.GOTO_DEVICE_SETTINGS";
    public static final String SETTINGS_FRAGMENT_FORWARD_TO_CAMERA_SETTINGS = "com.torvilor.android.SETTINGS_FRAGMENT_FORWARD_TO_CAMERA_SETTINGS";
    public static final String FAST_FORWARD_TO_MANAGE_AND_NOTIFICATIONS_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_MANAGE_AND_NOTIFICATIONS_SETTINGS";
    public static final String FAST_FORWARD_TO_PROFILE_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_PROFILE_SETTINGS";
    public static final String FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS";
    public static final String FAST_FORWARD_TO_BASE_STATION_BRIDGE_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_BASE_STATION_BRIDGE_SETTINGS";
    public static final String FAST_FORWARD_TO_CAF_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_CAF_SETTINGS";
    public static final String FAST_FORWARD_TO_AUDIO_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_AUDIO_SETTINGS";
    public static final String FAST_FORWARD_TO_VIDEO_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_VIDEO_SETTINGS";
    public static final String FAST_FORWARD_TO_E911_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_E911_SETTINGS";
    public static final String FAST_FORWARD_TO_ARLOSMART_DEVICES_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_ARLOSMART_DEVICES_SETTINGS";
    public static final String FAST_FORWARD_TO_ARLO_MOBILE_SUBSCRIPTION_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_ARLO_MOBILE_SUBSCRIPTION_SETTINGS";
    public static final String FAST_FORWARD_TO_ACTIVITY_ZONES_SETTINGS = "com.torvilor.android.FAST_FORWARD_TO_ACTIVITY_ZONES_SETTINGS";
    public static final String FAST_FORWARD_TO_MUTE_NOTIFICATIONS = "com.torvilor.android.storage.FAST_FORWARD_TO_MUTE_NOTIFICATIONS";

    public static final String ARLO_LOCATION = "com.torvilor.android.ARLO_LOCATION";
    public static final String RECORDING_START_TIME = "com.torvilor.android.RECORDING_START_TIME";
    public static final String RECORDING_UNIQUE_ID = "com.torvilor.android.RECORDING_UNIQUE_ID";
    public static final String VIDEO_EDIT_DATA = "com.torvilor.android.VIDEO_EDIT_DATA";
    public static final String PASSWORD_LENGTH = "com.torvilor.android.PASSWORD_LENGTH";
    public static final String ALLOW_E911_CALL_ACTIVITY_MINIMIZE = "com.torvilor.android.ALLOW_E911_CALL_ACTIVITY_MINIMIZE";
    /**
     * Login error codes are plain ints, and callers compare the numbers, not the names. The two
     * values must stay distinct; if both were 1, a check for the unverified-email case would also
     * fire for the missing-account case.
     */
    public static final int LOGIN_ERROR_EMAIL_NOT_VERIFIED = 2;
    public static final int LOGIN_ERROR_NO_ARLO_ACCOUNT = 1;
    public static final String AUTOMATION_EXTERNAL = "com.torvilor.android.AUTOMATION_EXTERNAL";
    public static final String APP_MODE = "com.torvilor.android.APP_MODE";
    /**
     * Unlike the keys around it, this is a bare name with no package prefix. Code that builds
     * prefixed keys should not treat it as one.
     */
    public static final String APP_NAME = "Phoenix";
    public static final String USE_REGISTER_CLAIM_V2 = "com.torvilor.android.USE_REGISTER_CLAIM_V2";
    public static final String RADIUS = "com.torvilor.android.RADIUS";
    public static final String NOTIFICATION_URI_NONE = "com.torvilor.android.NOTIFICATION_URI_NONE";
    /**
     * Action codes for the YouTube flow. Retry is 1 and upload is 2, so a receiver switching on
     * the int can tell them apart. Adding a third action needs a value different from both.
     */
    public static final int YOUTUBE_ACTION_RETRY = 1;
    public static final int YOUTUBE_ACTION_UPLOAD = 2;
    public static final String YOUTUBE_DEFAULT_KEYWORD = "Arlo";
    /**
     * Caps on how many cameras a split view shows. The online cap of 4 is double the offline cap
     * of 2, so a caller picks the cap by connectivity before laying out the grid.
     */
    public static final int MAX_CAMERAS_SPLIT_VIEW_ONLINE = 4;
    public static final int MAX_CAMERAS_SPLIT_VIEW_OFFLINE = 2;
    public static final String LOCATION = "com.torvilor.android.LOCATION";
    /**
     * The key text stays fixed even though the field is named differently. Code reading a stored
     * registration id must use this constant rather than a string built from the field name.
     */
    public static final String FCM_REGISTRATION_ID = "com.torvilor.android.GCM_REGISTRATION_ID";
    public static final String FCM_REGISTRATION_ID_APP_VERSION_NAME = "com.torvilor.android.GCM_REGISTRATION_ID_APP_VERSION_NAME";
    public static final String BAIDU_TOKEN = "com.torvilor.android.BAIDU_TOKEN";
    public static final String BAIDU_TOKEN_APP_VERSION_NAME = "com.torvilor.android.BAIDU_TOKEN_APP_VERSION_NAME";
    public static final String YOUTUBE_TOKEN = "com.torvilor.android.YOUTUBE_TOKEN";
    public static final String YOUTUBE_NOTIFICATION_ID = "com.torvilor.android.YOUTUBE_NOTIFICATION_ID";
    public static final String YOUTUBE_RECORDING = "com.torvilor.android.YOUTUBE_RECORDING";
    public static final String YOUTUBE_ACTION = "com.torvilor.android.YOUTUBE_ACTION";
    public static final String SETUP_REQUEST_APN = "com.torvilor.android.SETUP_REQUEST_APN";
    public static final String SETUP_WIFI_CHANGE_RESULT = "com.torvilor.android.SETUP_WIFI_CHANGE_RESULT";
    public static final String FILL_IN_ACCOUNT_CREDENTIALS = "com.torvilor.android.FILL_IN_ACCOUNT_CREDENTIALS";
    public static final String SENSOR_TIMELINE_FIRST_CHART = "com.torvilor.android.SENSOR_TIMELINE_FIRST_CHART";
    public static final String SETUP_PAGE_MODEL = "com.torvilor.android.SETUP_PAGE_MODEL";
    public static final String LAST_FW_TRIGGER_TIMESTAMP = "com.torvilor.android.LAST_FW_TRIGGER_TIMESTAMP";
    public static final String CROSS_TRIGGER_TUTORIAL_VIEWED = "com.torvilor.android.CROSS_TRIGGER_TUTORIAL_VIEWED";

    //lights tutorial
    public static final String LIGHTS_TUTORIAL_SCREEN_TYPE = "com.netgeatr.android.lights.tutorial.SCREEN_TYPE";
    /**
     * These three keys are short unprefixed words. They match only an exact equal string, and they
     * share their namespace with any other unprefixed key used in the same bundle or map.
     */
    public static final String YOUTUBE_VIDEO_NAME = "videoName";
    public static final String YOUTUBE_VIDEO_DESCRIPTION = "videoDescription";
    public static final String YOUTUBE_ACCOUNT_KEY = "accountName";
    public static final String LIB_FILTER = "com.torvilor.android.LIB_FILTER";


    /**
     * Preference identifiers. Each constant's name() gives its exact text; for example, email
     * yields the text email. If that text serves as a storage key, renaming a constant orphans
     * data saved under the old name. Reordering changes ordinal() values, so new entries are best
     * added at the end. The trailing comma after the last constant is legal Java and has no
     * effect.
     */
    public enum PREFERENCES_NAMES {
        email,
        url,
        setupCompleted,
        userId,
        showSettingsEducational,
        showLibraryEducational,
        alwaysRemind,
        showTimelineEducational,
        debugStrings,
        consoleDebug,
        showTouchIDOnboarding,
        touchIDEnabled,
        touchIDEmail,
        touchIDPassword,
        touchIDUserFirstName,
        touchIDUserLastName,
        touchIDLoginUsedLast,
        geoLocations,
        token,
        vuezoneUrl,
        lastReportedStates,
        displayedEducationalLayerSet,
        isResolveGooglePlayServicesRequired,
        notificationToneUri,
        notificationVibrate,
        notificationLightFrequency,
        notificationLightColor,
        recentColorList,
        showArloBabyTourEducational,
        showAirSensorTimelinesEducational,
        showSoundPlayerPlayListEducational,
        showAddSoundEducational,
        showAirQualityExplainedEducational,
        showEditSensorSettingsEducational,
        showCloudStorageBanner,
        appMode,
        addBabycamLCDShown,
        passwordLength,
        showGeofencingPermissionRequest,
        showSmartActionsLayout,
        customSpaces,
        atnt_setup_iccid,
        atnt_setup_imei,
        showNSPArloSmartUpdatedDialog,
        hasAccount,
        callSettingsLiveFeed,
        callSettingsSpeaker,
        callSettingsMute,
        audioStreamDisplayingDeviceIds,
        shownUltraIntro,
        defaultQRMlanguage,
    }

    /**
     * Event name identifiers whose name() keeps underscores exactly as written; for example,
     * Mode_Definition gives the text Mode_Definition with the underscore intact. Changing a name
     * changes the text any consumer of name() receives.
     */
    public enum GAEventsNames {
        Home,
        Mode,
        Library,
        Mode_Definition,
        Rules,
        Subscription,
        File_Management,
        Login,
        Setup,
        Clip
    }

    /**
     * Enum pairing each constant with an Activity class. It currently has a single constant,
     * settings, bound to the settings fragments activity. Adding a constant requires passing a
     * class to the constructor, because the only constructor takes one.
     */
    public enum HTTP_REQUESTS {
            settings(SettingsFragmentsActivity.class);

        /**
         * Assigned once per constant in the constructor and returned unchanged by the getter.
         * Nothing in the shown code writes it again.
         */
        private Class<? extends Activity> klass;

        /**
         * Enum constructors are implicitly private and run once for each constant when the enum
         * class is initialised. The class passed here becomes that constant's permanent activity.
         */
        HTTP_REQUESTS(Class<? extends Activity> settingsFragmentsActivityClass) {
            klass = settingsFragmentsActivityClass;

        }
        /**
         * Returns a Class object, not an activity instance. Any caller that wants the screen must
         * create or launch it itself; for settings this returns the settings fragments activity
         * class.
         */
        public Class<? extends Activity> getActivity(){
            return klass;
        }
    }

    /**
     * Named deep-link destinations. valueOf maps text such as library to the matching constant,
     * but it throws IllegalArgumentException for any unknown text and NullPointerException for
     * null. Code parsing external input needs to handle those cases, for instance by falling back
     * to none.
     */
    public enum DeeplinkTargets{
        login,
        newSystemSetup,
        addDevice,
        home,
        library,
        automation,
        settings,
        account,
        subscriptions,
        none;
    };

    /**
     * OAuth scopes requested together for YouTube access: the basic profile scope, general YouTube
     * account access and YouTube upload. The array is read as a unit, so adding or removing an
     * entry changes the permissions the user is asked to grant.
     */
    public static final String [] YOUTUBE_SCOPES = new String[]{
            "profile",
            "https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.upload"};

    /**
     * Cryptography parameters kept in one nested holder: provider names for the Android key store
     * and the platform OpenSSL provider, plus the RSA key size and cipher transformation used with
     * them.
     */
    public static class Security{

        /**
         * Provider names are matched exactly when passed to KeyStore, KeyPairGenerator or Cipher
         * getInstance calls. A misspelt name causes a NoSuchProviderException rather than a
         * fallback to another provider.
         */
        public static final String ANDROID_KEY_STORE_PROVIDER = "AndroidKeyStore";
        public static final String ANDROID_OPEN_SSL_PROVIDER = "AndroidOpenSSL";
        /**
         * Key size in bits. 4096 bits is a 512-byte modulus, so every RSA ciphertext produced with
         * such a key is exactly 512 bytes long.
         */
        public static final int RSA_SIZE = 4096;
        /**
         * The transformation string has the form algorithm/mode/padding. With PKCS#1 v1.5 padding,
         * one operation can encrypt at most the modulus size minus 11 bytes; with the 4096-bit key
         * above that is 512 minus 11, or 501 bytes. Longer input is rejected by the cipher, so
         * larger data must be split or encrypted another way.
         */
        public static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    }

    /** Used to get current calendar */
    public static Calendar getCalendar() {
        // Creates a fresh calendar on each call, set to the current time in the default time zone
        // and locale. Callers can change the result without affecting anyone else. Unlike
        // Calendar.getInstance, which can return a non-Gregorian calendar for some locales, this
        // always yields a Gregorian one.
        return new GregorianCalendar();
    }
}
