package com.torvilor.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.asyncbitmaps.ImageCache;
import com.torvilor.android.asyncbitmaps.ImageFetcher;
import com.torvilor.android.camera.BaseStationInfo;
import com.torvilor.android.camera.FriendLibrary;
import com.torvilor.android.camera.LibFilter;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.gcmutils.FCMUtils;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.GeoLocationManager;
import com.torvilor.android.geo.OnPushTokenAddedListener;
import com.torvilor.android.geo.SmartDevicesManager;
import com.torvilor.android.geo.location.LocationMode;
import com.torvilor.android.geo.location.LocationProviderReceiver;
import com.torvilor.android.logger.Log;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.main.MyLifecycleHandler;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.shareutils.SharerUtils;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.local.LocalStreamingUtils;
import com.torvilor.android.stream.sip.SipStreamingUtils;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.utils.notification.NotificationChannels;
import com.torvilor.android.widget.PixelUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application. Its onCreate sets up what the screens expect from the start (activity
 * tracking, the database, certificate pinning, fonts, notification channels, connectivity and the
 * geo location manager), and it holds the session-wide state and helpers the screens share: the
 * server URL, the wait dialog, the caches of the current session and the change flags.
 */
public class AppSingleton extends Application {

    private static final String TAG = AppSingleton.class.getSimpleName();

    private static AppSingleton instance;

    /**
     * Prefixes of the tags given to the live view's controls, see makeTag.
     */
    public enum Prefix {
        buffering, offline, startstream
    }

    /**
     * Reports the end of initializeSession. status is the device load's result; sessionCreated
     * tells whether the event stream was asked to start; errorMessage is null on success.
     */
    public interface OnSessionInitializedListener {
        void onSessionInitialized(boolean status, boolean sessionCreated, String errorMessage);
    }

    /**
     * This build lets the server URL be chosen (the environment dialog and the "url" preference),
     * which is how the program is pointed at a server other than production.
     */
    private static final boolean URL_EDITABLE = true;

    private String vuezoneUrl;

    private GeoLocationManager geoLocationManager;
    private SmartDevicesManager smartDevicesManager;
    private LocationProviderReceiver locationProviderReceiver;

    private Dialog waitDialog;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Session caches
    private BaseStationInfo baseStationInfo;
    private LibFilter libFilter = new LibFilter();
    private FriendLibrary friendLibrary = new FriendLibrary();
    private ImageFetcher imageFetcher;
    private ImageCache imageCache;
    private SharerUtils sharerUtils;
    private BaseRule tempRule;
    private BaseMode tempMode;
    private Drawable defaultDrawable;
    private String watermarkFilePath;
    private String certFilePath;

    // Change flags
    private boolean devicesChanged = false;
    private boolean timezoneChanged = false;
    private boolean shouldEndModeWizard = false;

    public static AppSingleton getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        VuezoneModel.initConstantsDefault();
        // The screens restart the program when the font scale or language changes from these.
        VuezoneModel.SetFontScale(getResources().getConfiguration().fontScale);
        VuezoneModel.SetlanguageLocale(LocaleUtils.getLocaleFromResources(getResources()).toString());

        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());

        TrustKitSocketFactoryProvider.initTrustKit(this);
        AppTypeface.initFonts();
        NotificationChannels.init(this);

        // Connectivity broadcasts reach only receivers registered at run time.
        registerSystemReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        smartDevicesManager = new SmartDevicesManager();
        geoLocationManager = new GeoLocationManager(this);

        AssetsReader.readAssets(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            VuezoneModel.notifyTrimMemoryEventListenersUIHidden();
        }
    }

    private void registerSystemReceiver(android.content.BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /////////////////// Server URL

    public boolean isUrlEditable() {
        return URL_EDITABLE;
    }

    /**
     * The URL chosen in this run, else the one saved under the "url" preference (only while the
     * URL is editable), else production. The URL in use is kept under "vuezoneUrl", which the
     * geofencing service and its boot receiver look for before they report without a screen.
     */
    public String getVuezoneUrl() {
        if (vuezoneUrl == null) {
            String url = null;
            if (isUrlEditable()) {
                url = getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                        .getString(Constants.PREFERENCES_NAMES.url.name(), null);
            }
            vuezoneUrl = (url == null || url.isEmpty()) ? getString(R.string.server_prod) : url;
            getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                    .putString(Constants.PREFERENCES_NAMES.vuezoneUrl.name(), vuezoneUrl).apply();
        }
        return vuezoneUrl;
    }

    /**
     * Used from now on, and kept under the "url" preference for the next start (and under
     * "vuezoneUrl" as the URL in use).
     */
    public void setVuezoneUrl(String url) {
        vuezoneUrl = url;
        getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                .putString(Constants.PREFERENCES_NAMES.url.name(), url)
                .putString(Constants.PREFERENCES_NAMES.vuezoneUrl.name(), url).apply();
    }

    /////////////////// Session

    /**
     * Back to the login screen with the data model reset. code tells MainActivity why, e.g.
     * R.id.action_logout logs out, 1000 shows message as the reason the session ended.
     */
    public void goLogin(int code, String message) {
        stopWaitDialog();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Constants.RETURNED_DATA, code);
        if (message != null) {
            intent.putExtra(Constants.REASON, message);
        }
        intent.putExtra(Constants.RESETDATAMODEL, 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Clears the state of the running session. With resetDataModel the account's data model and
     * the session caches go too, as on a logout.
     */
    public void reset(boolean resetDataModel) {
        stopWaitDialog();
        MainActivity.reset();
        StreamUtils.reset();
        SipStreamingUtils.reset();
        LocalStreamingUtils.reset();
        if (resetDataModel) {
            VuezoneModel.reset();
            ArloAutomationConfig.reset();
            baseStationInfo = null;
            libFilter = new LibFilter();
            friendLibrary = new FriendLibrary();
            tempRule = null;
            tempMode = null;
            devicesChanged = true;
            timezoneChanged = false;
            shouldEndModeWizard = false;
        }
    }

    /**
     * After a login: the event stream starts, the service plan (its change is told to the screens)
     * and the smart features are fetched, the emergency locations load (a notification's emergency
     * call reads them stored) and the screens hear LOGIN_FINISHED.
     */
    public void onLoginFinished() {
        SseUtils.startSse();
        VuezoneModel.refreshServicePlan(null);
        HttpApi.getInstance().getEmergencyLocations(null);
        HttpApi.getInstance().getArloSmartFeatures(null);
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.LOGIN_FINISHED);
        PhonePermissionManager.getInstance().onSessionStarted();
    }

    /**
     * The main screen starting afresh reloads the service plan and smart features kept from the
     * last session.
     */
    public void restoreDataOnSessionStart() {
        DatabaseModelController db = new DatabaseModelController();
        db.restoreServicePlan();
        db.restoreArloSmart();
        db.CloseDatabase();
    }

    /**
     * Loads the devices (and with them the session) again, starts the event stream and reports.
     */
    public void initializeSession(final OnSessionInitializedListener listener) {
        HttpApi.getInstance().getDevices(this, true, (success, errorCode, errorMessage) -> {
            if (success) {
                SseUtils.startSse();
            }
            if (listener != null) {
                listener.onSessionInitialized(success, success, success ? null : errorMessage);
            }
        });
    }

    public void resetStoredToken() {
        getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit()
                .remove(Constants.PREFERENCES_NAMES.token.name()).apply();
    }

    /////////////////// Push notifications

    /**
     * Gets the push token; the listener hears whether it is known.
     */
    public void registerForPushNotifications(Context context, OnPushTokenAddedListener listener) {
        FCMUtils.registerForPushNotifications(context, true, listener);
    }

    public void unregisterFromPushNotifications() {
        FCMUtils.unregisterFromPushNotifications(this);
    }

    /**
     * Run once the phone permission is settled: push registration, or geofencing alone where
     * there is no push service, as after a login.
     */
    public void initializePushServices() {
        if (isGooglePlayServicesAvailable()) {
            registerForPushNotifications(this, getGeoLocationManager());
        } else {
            getGeoLocationManager().startLoading();
        }
    }

    public void cancelNotification(int notificationId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notificationId);
        }
    }

    /////////////////// Geo location

    public GeoLocationManager getGeoLocationManager() {
        return geoLocationManager;
    }

    public void resetGeoLocationManager() {
        if (geoLocationManager != null) {
            geoLocationManager.reset();
        }
    }

    public SmartDevicesManager getSmartDevicesManager() {
        return smartDevicesManager;
    }

    /**
     * DISABLED when neither GPS nor the network provider is on, GPS_ONLY when only GPS is.
     */
    public LocationMode getCurrentLocationMode() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return LocationMode.DISABLED;
        }
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !network) {
            return LocationMode.DISABLED;
        }
        return network ? LocationMode.ENABLED : LocationMode.GPS_ONLY;
    }

    /**
     * Location provider changes reach LocationProviderReceiver's listeners while registered.
     * Registering twice changes nothing.
     */
    public void registerLocationProviderManager() {
        if (locationProviderReceiver == null) {
            locationProviderReceiver = new LocationProviderReceiver();
            registerSystemReceiver(locationProviderReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    public void unregisterLocationProviderManager() {
        if (locationProviderReceiver != null) {
            unregisterReceiver(locationProviderReceiver);
            locationProviderReceiver = null;
        }
    }

    public int getGeofenceRadiusInt(GeoLocation.GEOFENCE_RADIUS radius) {
        switch (radius) {
            case SMALL:
                return getResources().getInteger(R.integer.geo_radius_small);
            case MEDIUM:
                return getResources().getInteger(R.integer.geo_radius_medium);
            default:
                return getResources().getInteger(R.integer.geo_max_radius_meter);
        }
    }

    /**
     * Up to the small radius is SMALL, up to the medium one MEDIUM, anything larger LARGE.
     */
    public GeoLocation.GEOFENCE_RADIUS getGeofenceRadiusEnum(double radius) {
        if (radius <= getResources().getInteger(R.integer.geo_radius_small)) {
            return GeoLocation.GEOFENCE_RADIUS.SMALL;
        } else if (radius <= getResources().getInteger(R.integer.geo_radius_medium)) {
            return GeoLocation.GEOFENCE_RADIUS.MEDIUM;
        }
        return GeoLocation.GEOFENCE_RADIUS.LARGE;
    }

    /**
     * The radius row's label; the rows of R.array.geofencing_radius are SMALL, MEDIUM, LARGE.
     */
    public String getGeofenceRadiusText(GeoLocation.GEOFENCE_RADIUS radius) {
        return getResources().getStringArray(R.array.geofencing_radius)[radius.ordinal()];
    }

    /**
     * Feet and miles are used in the United States, Liberia and Myanmar.
     */
    public boolean isImperial() {
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "LR".equals(country) || "MM".equals(country);
    }

    public double convertMetersToFeet(double meters) {
        return meters / 0.3048;
    }

    public double convertFeetToMeters(double feet) {
        return feet * 0.3048;
    }

    /////////////////// Services and system

    public boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * When Play services are missing or out of date, the dialog that lets the user fix it is
     * shown.
     */
    public void checkGooglePlayServicesAvailableAndShowDialog(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS && availability.isUserResolvableError(result)) {
            Dialog dialog = availability.getErrorDialog(activity, result, 999);
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    @SuppressWarnings("deprecation")
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public ConnectionStatus getConnectionStatus() {
        return ConnectionChangeReceiver.getConnectionStatus();
    }

    /**
     * The SSID of the Wi-Fi network the phone is on, without the quotes the system adds, or null.
     */
    public String getWifiNetworkSSID() {
        String ssid = ConnectionChangeReceiver.getCurrentSsid(this);
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * A string meta-data value of the application from the manifest, or null.
     */
    public String getMetadata(String key) {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            return metaData != null ? metaData.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The phone's name as this device is shown to the account: maker and model.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null) {
            return manufacturer;
        }
        if (manufacturer == null || model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Whether the installed app is a debuggable build.
     */
    public boolean isDebug() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getApplicationVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. "2.10" is newer than "2.9". A part's
     * digits are read up to the first other character; a missing part counts as 0. Returns a
     * positive number when version1 is newer, 0 when equal, negative when older.
     */
    public int compareVersions(String version1, String version2) {
        String[] parts1 = version1 == null ? new String[0] : version1.split("\\.");
        String[] parts2 = version2 == null ? new String[0] : version2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int v1 = i < parts1.length ? leadingNumber(parts1[i]) : 0;
            int v2 = i < parts2.length ? leadingNumber(parts2[i]) : 0;
            if (v1 != v2) {
                return v1 < v2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        String trimmed = part.trim();
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(trimmed.substring(0, end));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Whether a screen should let go of itself at this memory level: only when the system is
     * about to end the process.
     */
    public boolean TrimMemoryCheck(int level) {
        return level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
    }

    /////////////////// Wait dialog

    public void startWaitDialog(Context context) {
        startWaitDialogWithTitleAndMessage(context, null, null);
    }

    /**
     * Shows a spinner that the user cannot dismiss over the given activity, replacing one that is
     * already shown. A context that is not a running activity gets none.
     */
    public void startWaitDialogWithTitleAndMessage(final Context context, final String title, final String message) {
        runOnMainThread(() -> {
            dismissWaitDialog();
            if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                Log.d(TAG, "No activity to show the wait dialog on");
                return;
            }
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(message != null ? message : getString(R.string.status_label_please_wait));
            try {
                dialog.show();
                waitDialog = dialog;
            } catch (Throwable t) {
                Log.e(TAG, "Wait dialog could not be shown: " + t.getMessage());
            }
        });
    }

    /**
     * Changes the texts of the wait dialog that is shown; a null text is left as it is.
     */
    public void updateWaitDialog(final String title, final String message) {
        runOnMainThread(() -> {
            if (waitDialog instanceof ProgressDialog && waitDialog.isShowing()) {
                if (title != null) {
                    waitDialog.setTitle(title);
                }
                if (message != null) {
                    ((ProgressDialog) waitDialog).setMessage(message);
                }
            }
        });
    }

    public void stopWaitDialog() {
        runOnMainThread(this::dismissWaitDialog);
    }

    private void dismissWaitDialog() {
        if (waitDialog != null) {
            try {
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            } catch (Throwable t) {
                // The activity it was shown on is gone.
                Log.w(TAG, "Wait dialog could not be dismissed: " + t.getMessage());
            }
            waitDialog = null;
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /////////////////// Analytics (no analytics service: events are logged)

    public void sendEventGA(String category, String action, String label) {
        Log.d(TAG, "GA event: " + category + " / " + action + " / " + label);
    }

    public void sendViewGA(String screenName) {
        Log.d(TAG, "GA view: " + screenName);
    }

    /////////////////// UI helpers

    /**
     * False, with the error shown, when the field is empty; the field then gets the focus.
     * fieldName, when given, titles the error.
     */
    public boolean CheckFieldForNullAndDisplayError(Context context, EditTextVerified field, String fieldName) {
        if (field == null) {
            return false;
        }
        if (field.getText() == null || field.getText().toString().trim().isEmpty()) {
            VuezoneModel.reportUIError(fieldName, getString(R.string.error_generic_field_cannot_be_blank));
            field.requestFocus();
            return false;
        }
        return true;
    }

    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * A 7-inch tablet: at least 600 dp but under 720 dp on its shortest side.
     */
    public boolean is7Inch() {
        int sw = getResources().getConfiguration().smallestScreenWidthDp;
        return sw >= 600 && sw < 720;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isPhonePortrait() {
        return !isTablet() && !isLandscape();
    }

    public int getPixelsForDp(int dp) {
        return PixelUtil.dpToPx(this, dp);
    }

    /**
     * The JSON object in a raw resource (an animation, for example), or null when it is unreadable.
     */
    public org.json.JSONObject getJSONFromRawResourceId(int rawResourceId) {
        try (java.util.Scanner scanner = new java.util.Scanner(getResources().openRawResource(rawResourceId), "UTF-8")) {
            return new org.json.JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
        } catch (org.json.JSONException e) {
            Log.e(TAG, "Raw resource " + rawResourceId + " is no JSON object");
            return null;
        }
    }

    /**
     * The medium text size in dp, to be used with TypedValue.COMPLEX_UNIT_DIP.
     */
    public static float getTextSizeMediumValue() {
        AppSingleton app = getInstance();
        return app.getResources().getDimension(R.dimen.text_size_medium) / app.getResources().getDisplayMetrics().density;
    }

    /**
     * The settings rows' title size in dp, to be used with TypedValue.COMPLEX_UNIT_DIP.
     */
    public int getSettingsTitleTextSize() {
        return (int) (getResources().getDimension(R.dimen.settings_text_size_medium) / getResources().getDisplayMetrics().density);
    }

    /**
     * The image shown until a camera's or clip's own image is loaded.
     */
    public Drawable getDefaultDrawable() {
        if (defaultDrawable == null) {
            defaultDrawable = new ColorDrawable(Color.DKGRAY);
        }
        return defaultDrawable;
    }

    /**
     * Tags a live-view control for UI automation with its prefix and the camera's place, e.g.
     * "startstream2".
     */
    public void makeTag(View view, Prefix prefix, Integer displayOrder) {
        if (view != null) {
            view.setTag(prefix.name() + (displayOrder != null ? displayOrder : ""));
        }
    }

    /**
     * With debug strings on, a long press on a text shows the names of the string resources
     * that have this text.
     */
    public void FindAndPopupStringLabel(MotionEvent event, String label) {
        if (!VuezoneModel.getDebugStrings() || label == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (Field field : R.string.class.getFields()) {
            try {
                if (label.equals(getString(field.getInt(null)))) {
                    names.add(field.getName());
                }
            } catch (Throwable ignored) {
                // not a string id
            }
        }
        String text = names.isEmpty() ? "No string resource: " + label : names.toString();
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /////////////////// Session caches

    public BaseStationInfo getBaseStationInfo() {
        return baseStationInfo;
    }

    public void setBaseStationInfo(BaseStationInfo baseStationInfo) {
        this.baseStationInfo = baseStationInfo;
    }

    public LibFilter getLibFilter() {
        return libFilter;
    }

    public void setLibFilter(LibFilter libFilter) {
        this.libFilter = libFilter;
    }

    public FriendLibrary getFriendLibrary() {
        return friendLibrary;
    }

    public void setFriendLibrary(FriendLibrary friendLibrary) {
        this.friendLibrary = friendLibrary;
    }

    public ImageFetcher getImageFetcher() {
        return imageFetcher;
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
    }

    /**
     * The library's thumbnail loader, made for the library screen's activity.
     */
    public void initImageFetcher(FragmentActivity activity) {
        imageFetcher = new ImageFetcher(activity);
    }

    /**
     * The disk cache of camera and clip images, shared by the whole app.
     */
    public ImageCache getImageCache() {
        if (imageCache == null) {
            imageCache = new ImageCache(this);
        }
        return imageCache;
    }

    public SharerUtils getSharerUtils() {
        if (sharerUtils == null) {
            sharerUtils = new SharerUtils();
        }
        return sharerUtils;
    }

    /**
     * The rule being edited in the mode wizard.
     */
    public BaseRule getTempRule() {
        return tempRule;
    }

    public void setTempRule(BaseRule tempRule) {
        this.tempRule = tempRule;
    }

    /**
     * The mode being edited in the mode wizard.
     */
    public BaseMode getTempMode() {
        return tempMode;
    }

    public void setTempMode(BaseMode tempMode) {
        this.tempMode = tempMode;
    }

    public String getWatermarkFilePath() {
        return watermarkFilePath;
    }

    public void setWatermarkFilePath(String watermarkFilePath) {
        this.watermarkFilePath = watermarkFilePath;
    }

    public void setCertFilePath(String certFilePath) {
        this.certFilePath = certFilePath;
    }

    /////////////////// Change flags

    public boolean isDevicesChanged() {
        return devicesChanged;
    }

    public void setDevicesChanged(boolean devicesChanged) {
        this.devicesChanged = devicesChanged;
    }

    public boolean isTimezoneChanged() {
        return timezoneChanged;
    }

    public void setTimezoneChanged(boolean timezoneChanged) {
        this.timezoneChanged = timezoneChanged;
    }

    public boolean shouldEndModeWizard() {
        return shouldEndModeWizard;
    }

    public void setShouldEndModeWizard(boolean shouldEndModeWizard) {
        this.shouldEndModeWizard = shouldEndModeWizard;
    }

    /**
     * Every view under view that is not a text field hides activity's soft keyboard when touched.
     */
    public void setupUI(View view, Activity activity) {
        KeyboardUtils.setHideOnTouch(view, activity);
    }
}
