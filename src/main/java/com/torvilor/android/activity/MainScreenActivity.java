/*
 * Runs the main tabbed screen. It has a camera tab and a library tab, plus a mode tab that
 * refreshTabs inserts at position 0 or removes as device and automation data change. Each tab's
 * fragment is driven by its own TabListener, and one shared TabLayoutFragmentListener passes
 * selections to the right listener. Extras on the launch intent and on onNewIntent decide which
 * tab opens, which camera gets focus, which dialogs appear and whether the add-device flow starts.
 * Data-model events rebuild the tabs and trigger permission requests and the marketing opt-in
 * dialog. Because inserting or removing the mode tab shifts positions, the cached tab indices are
 * recomputed after every change.
 */
package com.torvilor.android.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.account.Account;
import com.torvilor.android.account.AccountUtils;
import com.torvilor.android.account.UserAccountManager;
import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.Engagement;
import com.torvilor.android.arlosmart.mute.MuteConfiguration;
import com.torvilor.android.arlosmart.mute.MuteNotificationTimeWatcher;
import com.torvilor.android.arlosmart.utils.EngagementsPendingPredicate;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.HistoryAdapter;
import com.torvilor.android.camera.LibFilter;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.fragment.CameraViewFragment;
import com.torvilor.android.library.LibraryNewFragment;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.ILocationItemClicked;
import com.torvilor.android.modes.IModeWizardContainer;
import com.torvilor.android.modes.ModeTabFragment;
import com.torvilor.android.modes.ModeViewFragment;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.settings.IFragmentFlowListener;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.userdevices.SettingsDeviceVisibilityPredicate;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.smartanalytics.ArloDevicePushNotification;
import com.torvilor.android.smartanalytics.ArloSmartDialog;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.Dialer;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.PhonePermissionManager;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.utils.SwrveUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.tabs.TabLayoutFragmentListener;
import com.torvilor.android.utils.tabs.TabListener;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.light.LightTutorialDialog;
import com.torvilor.android.widget.notification.MuteNotificationBanner;
import com.torvilor.android.widget.notification.MuteNotificationController;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Main screen with tabs
 */

public class MainScreenActivity extends LibraryBaseActivity implements ComponentCallbacks2, IModeWizardContainer, IFragmentFlowListener, ILocationItemClicked,
        LibFilter.OnFilterUpdateListener, HistoryAdapter.OnSelectionChangeListener {

    public static final String TAG = MainScreenActivity.class.getName();
    /**
     * Intent extra key read as an int. 0, the default, means no action; the two constants below
     * are the handled values.
     */
    public static final String ARLO_SMART_ACTION = "com.torvilor.android.ARLO_SMART_ACTION";

    /**
     * Set to true while the fingerprint onboarding dialog is showing. Either of its buttons sets
     * it back to false.
     */
    private boolean bFingerprintOnboardingIsDisplayed = false;

    /**
     * Converted to pixels with PixelUtil in onCreate before it is applied to the tab bar.
     */
    private static final int TAB_LAYOUT_ELEVATION_DP = 5;

    private FingerprintManager mFingerprintManager;
    /**
     * The watcher and the controller exist only when Account.current() returned an account in
     * onCreate. Every use of them therefore checks for null first.
     */
    private MuteNotificationTimeWatcher muteTimeWatcher;
    private MuteNotificationController muteController;

    /**
     * Hides the whole tab bar in fullscreen and suppresses the mute banner so it cannot cover the
     * view. tabLayout is dereferenced without a check, so this must not run before onCreate has
     * built it.
     */
    @Override
    public void setFullscreen(boolean bEnabled) {
        super.setFullscreen(bEnabled);
        if (bEnabled) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }

        if (muteController != null) {
            muteController.setSuppressed(bEnabled);
        }
    }

    /**
     * Values carried in the ARLO_SMART_ACTION extra. FOCUS_CAMERA focuses and streams one camera,
     * and FEEDBACK opens the smart feedback dialog.
     */
    public static final int ARLO_SMART_ACTION_FOCUS_CAMERA = 1;
    public static final int ARLO_SMART_ACTION_FEEDBACK = 2;
    /**
     * Unique id of the camera named by a focus-camera notification. It is kept so the camera tab
     * can read it through getFocusCameraUniqueId once it is selected.
     */
    private String mFocusCameraUniqueId;

    private TabLayout tabLayout;
    private TabLayout.Tab tabLibrary;
    private TabLayout.Tab tabCamera;
    private TabLayout.Tab tabMode;
    private TabLayoutFragmentListener tabLayoutListener;
    private TabListener<LibraryNewFragment> libTabListener = null;
    private TabListener<CameraViewFragment> cameraTabListener = null;
    private TabListener<ModeTabFragment> modeTabListener = null;
    /**
     * Current positions of the tabs, where -1 means the tab is not in the layout. Inserting the
     * mode tab at 0 moves camera from 0 to 1 and library from 1 to 2, so refreshTabs rereads these
     * after every change.
     */
    private int libIndex = -1;
    private int cameraIndex = -1;
    private int modesIndex = -1;

    private ActionBar aBar;

    /**
     * True from onCreate or onResume until onPause. onTrimMemory only finishes the activity while
     * this is true.
     */
    private boolean m_bActivityRunning = false;
    private boolean isLightTutorialDisplayed = false;

    /**
     * Both flags come from push-message extras. bShouldOpenModes is cleared once refreshTabs has
     * selected the new mode tab.
     */
    private boolean bShouldOpenLibrary = false;
    private boolean bShouldOpenModes = false;
    /**
     * Tab position restored from the saved state. refreshTabs uses it on its first run and then
     * resets it to -1.
     */
    private int mSavedTabIndex = -1;

    /**
     * Checked in fragmentOnBackPressed. A null value lets the mode tab handle back without asking.
     */
    private SetupBaseFragment fCurrentFragment = null;
    public View vModesTab;

    private boolean modifiedFlag = false;

    /**
     * True only on a fresh launch. The first onResume then skips refreshTabs, because onCreate has
     * just run it, and sets this to false.
     */
    private boolean isStartingApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so any callback reached during base setup already sees the
        // activity as running.
        m_bActivityRunning = true;

        super.onCreate(savedInstanceState);

        if (null != getIntent().getExtras()) {
            Bundle extras = getIntent().getExtras();
            bShouldOpenLibrary = extras.getBoolean("com.torvilor.android.PUSH_MESSAGE_OPEN_LIBRARY", false);
            bShouldOpenModes = extras.getBoolean("com.torvilor.android.PUSH_MESSAGE_OPEN_MODES", false);
            // Starts the add-device flow when the intent asks for it. That flow waits for
            // DeviceSupport to initialize, so it may open the setup screen after this screen is
            // built.
            if (extras.getBoolean("com.torvilor.android.START_ADD_DEVICE_FLOW", false)) startAddDeviceFlow();
        }

        if (getIntent().getBooleanExtra("com.torvilor.android.REQUEST_PERMISSION_GEOFENCING", false)) {
            // Only records the request. onResume performs the actual permission prompt and clears
            // this flag.
            isGeofencingPermissionRequested = true;
        }

        setContentView(R.layout.activity_main_screen);

        // A null state means a fresh start: session data is restored and the fingerprint/tutorial
        // chain begins. On re-creation only the saved tab index is taken.
        if (savedInstanceState == null) {

            isStartingApp = true;

            AppSingleton.getInstance().restoreDataOnSessionStart();

            checkAndShowFingerprintID();

        } else {
            if (savedInstanceState.containsKey("selectedTabIndex"))
                mSavedTabIndex = savedInstanceState.getInt("selectedTabIndex");
        }

        // Without a current account no mute banner logic is wired up, and the banner view keeps
        // whatever state its layout gives it.
        Account account = Account.current();
        if (account != null) {
            MuteNotificationBanner banner = (MuteNotificationBanner) findViewById(R.id.mute_notification_banner);
            final MainScreenActivity activity = this;
            // Tapping the banner opens settings with an extra that jumps straight to the mute
            // notifications page.
            banner.setOnClickListener(view -> {
                Intent intent = new Intent(activity, SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.storage.FAST_FORWARD_TO_MUTE_NOTIFICATIONS", true);
                activity.startActivity(intent);
            });

            MuteConfiguration configuration = account.getMuteConfiguration();
            muteController = new MuteNotificationController(configuration, banner);
            // The callback ignores its pause arguments and just redraws the banner from the shared
            // configuration whenever the watcher reports a change.
            muteTimeWatcher = new MuteNotificationTimeWatcher(configuration,
                    (pause, pauseEndDate) -> activity.muteController.refresh());
        }

        aBar = getSupportActionBar();
        aBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.arlo_light_gray_section)));
        aBar.setElevation(0);
        aBar.setDisplayShowTitleEnabled(false);
        aBar.setDisplayUseLogoEnabled(true);
        aBar.setDisplayShowHomeEnabled(true);
        aBar.setIcon(R.drawable.img_header_arlologo);


        tabLayout = (TabLayout) findViewById(R.id.main_screen_tab_layout);
        tabLayout.setBackgroundResource(R.color.arlo_light_gray_section);
        // 5 dp becomes 10 px at density 2.0. The elevation separates the tab bar from the flat
        // action bar, whose own elevation is 0.
        tabLayout.setElevation(PixelUtil.dpToPx(this, TAB_LAYOUT_ELEVATION_DP));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // A single listener is registered with the TabLayout. setTabListener then maps each Tab to
        // the TabListener that attaches, detaches or reselects its fragment.
        tabLayoutListener = new TabLayoutFragmentListener(getSupportFragmentManager());
        tabLayout.addOnTabSelectedListener(tabLayoutListener);


        // Created up front but not attached to any tab. refreshTabs adds the mode tab only when at
        // least one base station or location allows switching modes.
        modeTabListener = new TabListener<>(this, ModeTabFragment.class.getSimpleName(), ModeTabFragment.class, R.id.tabcontent);

        //create camera tab
        tabCamera = tabLayout.newTab();
        tabCamera.setText(getString(R.string.navigation_label_cameras));
        // Camera tab listener that shows the multiple-action controls while the tab is selected or
        // reselected and hides them when it loses the selection.
        cameraTabListener = new TabListener<CameraViewFragment>(this, CameraViewFragment.class.getSimpleName(),
                CameraViewFragment.class, R.id.tabcontent) {
            @Override
            public void onTabSelected(TabLayout.Tab tab, FragmentTransaction ft) {
                super.onTabSelected(tab, ft);
                onShowMultipleAction();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab, FragmentTransaction ft) {
                super.onTabUnselected(tab, ft);
                onHideMultipleAction();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab, FragmentTransaction ft) {
                super.onTabReselected(tab, ft);
                onShowMultipleAction();
            }
        };
        // Add the tab listener to the tab layout
        tabLayoutListener.setTabListener(tabCamera, cameraTabListener);
        tabLayout.addTab(tabCamera);
        // The camera tab is added first, so it sits at 0 until refreshTabs inserts the mode tab in
        // front of it.
        cameraIndex = tabCamera.getPosition();
        createCustomTextViewForTab(tabCamera, getString(R.string.navigation_label_cameras));

        //create library tab
        tabLibrary = tabLayout.newTab();
        tabLibrary.setText(getString(R.string.navigation_label_library));
        // Library tab listener that shows the filter control while selected and hides it when the
        // tab loses the selection.
        libTabListener = new TabListener<LibraryNewFragment>(this, LibraryNewFragment.TAG, LibraryNewFragment.class, R.id.tabcontent) {
            @Override
            public void onTabSelected(TabLayout.Tab tab, FragmentTransaction ft) {
                super.onTabSelected(tab, ft);
                onShowFilter();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab, FragmentTransaction ft) {
                super.onTabUnselected(tab, ft);
                onHideFilter();
            }
        };
        // Add the tab listener to the tab layout
        tabLayoutListener.setTabListener(tabLibrary, libTabListener);
        tabLayout.addTab(tabLibrary);
        libIndex = tabLibrary.getPosition();
        createCustomTextViewForTab(tabLibrary, getString(R.string.navigation_label_library));

        // May insert the mode tab at 0, which moves camera to 1 and library to 2. If
        // bShouldOpenModes was set, it also selects that new tab.
        refreshTabs();

        // Library wins when asked for. Otherwise camera is selected, unless refreshTabs just
        // selected the mode tab, which would otherwise be overridden here.
        if (bShouldOpenLibrary) {
            Log.d(TAG, "APD - setTab to libraryTab in onCreate");
            tabLibrary.select();
        } else if (tabLayout.getSelectedTabPosition() != modesIndex) {   // the mode tab refreshTabs opened as asked stays
            Log.d(TAG, "APD - setTab to cameraTab in onCreate");
            tabCamera.select();
        }

        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        int iMemClass = am.getMemoryClass();
        Log.d(TAG, "memory Class (should use):" + Integer.toString(iMemClass));

        final long maxMemory = Runtime.getRuntime().maxMemory();
        // 1048576 is the number of bytes in one MB, so a 268435456-byte heap logs as 256.
        Log.d(TAG, "Memory Maximum MB (allowed to use):" + Long.toString(maxMemory / 1048576L));

        checkArloSmartFeedbackIntent(getIntent());
        checkArloDeeplinkIntent(getIntent());

        // A launch right after registration goes into the add-device flow. Only other launches
        // report to PhonePermissionManager that the devices are now displayed.
        if (!checkFromRegistrationIntent(getIntent())) {
            PhonePermissionManager.getInstance().onDevicesDisplayed();
        }

        // The notification extra is cast and used without a null check, so a focus action is
        // expected to always carry it. The stored id is picked up by the camera tab selected
        // above.
        if (getIntent().getIntExtra(ARLO_SMART_ACTION, 0) == ARLO_SMART_ACTION_FOCUS_CAMERA) {
            ArloDevicePushNotification notification = (ArloDevicePushNotification) getIntent().getSerializableExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION");
            mFocusCameraUniqueId = notification.getUniqueId();
        }


        AppSingleton.getInstance().checkGooglePlayServicesAvailableAndShowDialog(this);

        // The same check runs again on LOGIN_FINISHED and SUBSCRIPTION_CHANGE events, because
        // login state and subscription data may not be ready when the activity is created.
        if (shouldShowMarketingOptInDialog()) {
            showMarketingOptInDialog();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // No setIntent call is made here, so getIntent() and the shouldStart helpers below keep
        // reading the launch intent, not this one.
        super.onNewIntent(intent);
        // A geofencing request and a focus-camera action are handled as exclusive cases. Feedback
        // and deep-link extras are checked below in every case.
        if (intent.getBooleanExtra("com.torvilor.android.REQUEST_PERMISSION_GEOFENCING", false)) {
            isGeofencingPermissionRequested = true;
        } else if (intent.getIntExtra(ARLO_SMART_ACTION, 0) == ARLO_SMART_ACTION_FOCUS_CAMERA) {
            ArloDevicePushNotification notification = (ArloDevicePushNotification) intent.getSerializableExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION");
            mFocusCameraUniqueId = notification.getUniqueId();
            // If another tab is showing, selecting the camera tab lets its fragment find
            // mFocusCameraUniqueId itself. If the camera tab is already showing, the fragment is
            // told directly to hide its smart actions layout and stream that camera.
            if ((cameraIndex != tabLayout.getSelectedTabPosition())) {
                // switch to the camera tab, the camera gets focused from there
                tabCamera.select();
            } else {
                if (cameraTabListener.getFragmentInstance() != null) {
                    ((CameraViewFragment) cameraTabListener.getFragmentInstance()).updateSmartActionsLayout(false);
                    ((CameraViewFragment) cameraTabListener.getFragmentInstance()).focusAndStreamCamera(mFocusCameraUniqueId);
                }

            }
        }

        checkArloSmartFeedbackIntent(intent);

        checkArloDeeplinkIntent(intent);
    }

    /**
     * Turns a feedback notification into a DayRecordingItem, shows it in ArloSmartDialog, then
     * cancels the status-bar notification by its id so it does not stay after being handled.
     */
    private void checkArloSmartFeedbackIntent(Intent intent) {
        if (intent.getIntExtra(ARLO_SMART_ACTION, 0) == ARLO_SMART_ACTION_FEEDBACK) {
            ArloDevicePushNotification notification = (ArloDevicePushNotification) intent.getSerializableExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION");
            // display smart feedback section
            if (notification != null) {
                DayRecordingItem dri = new DayRecordingItem(notification.getUniqueId(), notification.getUtcCreatedDate(), notification.getCreatedDate(),
                        notification.getUnsureAnalyticsObject(), notification.getThumbnailUrl(), notification.getSmartRegion());
                ArloSmartDialog.newInstance(dri).show(getSupportFragmentManager(), "ARLO_SMART");
                AppSingleton.getInstance().cancelNotification(notification.getNotificationId());
            }
        }
    }

    /**
     * Returns true whenever the deep-link extra is present, even when its value matches no case.
     * Only the simActivationATT value starts anything: setup fast-forwarded to the onboarding
     * step.
     */
    private boolean checkArloDeeplinkIntent(Intent intent) {
        if (intent.hasExtra("com.torvilor.android.DEEPLINK_ARLO")) {
            String strLocation = intent.getStringExtra("com.torvilor.android.DEEPLINK_ARLO");

            switch (strLocation) {
                case "simActivationATT":
                    Intent iSetup = SetupActivity.fastForward(SetupActivity.ATNT_ONBOARDING, this, null);
                    startActivity(iSetup);
                    break;
            }
            return true;
        }
        return false;
    }

    private boolean checkFromRegistrationIntent(Intent intent) {
        if (intent.getBooleanExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS", false)) {
            // The extra is removed before the flow starts, so a later check of this same intent
            // object does not start the add-device flow a second time.
            intent.removeExtra("com.torvilor.android.FROM_REGISTRATION_SUCCESS");
            startAddDeviceFlow(true);
            return true;
        }
        return false;
    }


    @Override
    protected void onPause() {
        Log.d(TAG, "=============== OnPause MainScreenActivity =============");

        // Cleared so onTrimMemory no longer finishes the activity while it is in the background.
        m_bActivityRunning = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the data model fails its integrity check, the rest of resume, including the tab
        // refresh and permission prompts, is skipped.
        if (!VuezoneModel.CheckDataModelIntegrity(this)) {
            return;
        }

        final int position = tabLayout.getSelectedTabPosition();
        Log.d(TAG, "=============== onResume MainScreenActivity 1 =============" + " position:" + position);

        if (!m_bActivityRunning) {
            Log.d(TAG, "=============== onResume MainScreenActivity 2 =============");
            m_bActivityRunning = true;
        }

        // On every resume after the first, the tabs are rebuilt so the mode tab follows device
        // changes made while away.
        if (!isStartingApp) {
            refreshTabs();
        }

        NetworkUtils.getInstance().resetNetworkPreference();
        isStartingApp = false;

        // Because && binds tighter than ||, an explicit request alone is enough. Otherwise the
        // prompt needs tracked geolocations, an active manager, a missing location or phone
        // permission, and the preference still allowing the prompt.
        if (isGeofencingPermissionRequested || AppSingleton.getInstance().getGeoLocationManager().hasTrackedGeoLocations() && AppSingleton.getInstance().getGeoLocationManager().isActive() && !isPermissionsGranted(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE) && Preferences.shouldShowGeofencingPermissionRequest()) {
            isGeofencingPermissionRequested = false;
            // The preference is turned off before asking, so the automatic prompt appears at most
            // once whether or not the user grants it.
            Preferences.setShowGeofencingPermissionRequest(false);
            // Runtime permission requests exist only from API 23 (M). The message is filled in
            // with the display labels of the location and phone permission groups.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(String.format(getString(R.string.a331329b6a889f9a3288e90c864713139),
                        getPermissionLabels("android.permission-group.LOCATION", "android.permission-group.PHONE")),
                        new RequestPermissionsCompatActivity.OnPermissionRequestListener() {
                            @Override
                            public void onPermissionsGranted() {
                                AppSingleton.getInstance().getGeoLocationManager().startService();
                            }

                            @Override
                            public void onPermissionsDenied() {

                            }
                        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
            }
        }
    }

    /**
     * Detaching and re-attaching makes the fragment rebuild its view from fresh data. It is posted
     * to the main looper so network callbacks can call it, and failures, such as committing after
     * state was saved, are only logged.
     */
    private void updateFragment(final Fragment fragment) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
                } catch (Throwable ex) {
                    Log.d(TAG, "updateFragment Failed in MainScreenActivity but Caught");
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Save the current selected tab to a default one
     *
     * @param outState - the object that will be used to retrieve the default tab
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);

            // Read back in onCreate into mSavedTabIndex, which refreshTabs applies on its first
            // run.
            outState.putInt("selectedTabIndex", tabLayout.getSelectedTabPosition());
        } catch (Exception ex) {
            Log.e(TAG, "Exception in onSaveInstanceState(): " + ex.getMessage());
        }
    }

    /**
     * Walks the view tree depth first and collects only leaf views; nested ViewGroups are
     * descended into but never added themselves. An empty group returns an empty list.
     */
    public List<View> getAllChildren(ViewGroup v) {
        ArrayList<View> result = new ArrayList<View>();
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                final List<View> childResult = getAllChildren((ViewGroup) child);
                result.addAll(childResult);
            } else {
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        MenuItem settings = menu.findItem(R.id.action_settings);
        if (settings != null) {
            // mark the settings title with a dot while something needs attention
            if (!AppSingleton.getInstance().getFriendLibrary().hasExpired() && VuezoneModel.getEmailIsConfirmed()
                    && isAllServicesSetUp() && !new EngagementsPendingPredicate().test()
                    && !DeviceUtils.getInstance().getDevicesWithUpdateAvailable().anyMatch(new SettingsDeviceVisibilityPredicate())) {
                settings.setTitle(getString(R.string.settings_label_title));
            } else {
                settings.setTitle(new SpannableString(Html.fromHtml("<font color=\"#FFA500\">" + getString(R.string.settings_label_title) + " &bull;</font>")));
            }
        }
        return result;
    }

    /**
     * The call-a-friend part passes if there is no pending CALL_FRIEND engagement or the phone has
     * no telephony. Otherwise it needs at least one saved friend contact. Example: pending
     * engagement, telephony present and 0 contacts gives false.
     */
    private boolean isAllServicesSetUp() {
        ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
        boolean isCaFOk = !(arloSmartModel != null && arloSmartModel.getEngagementsPending() != null && arloSmartModel.getEngagementsPending().has(Engagement.CALL_FRIEND))
                || !Dialer.hasTelephonyFeature(this);
        if (!isCaFOk) {
            DatabaseModelController dbCtrl = new DatabaseModelController();
            List<FriendContact> friendContactList = dbCtrl.getFriendsContacts();
            isCaFOk = friendContactList != null && !friendContactList.isEmpty();
            dbCtrl.CloseDatabase();
        }

        // A service plan must exist. An E911 plan additionally needs at least one owned emergency
        // location.
        return isCaFOk
                && VuezoneModel.getCurrentServicePlan() != null
                && (!VuezoneModel.getCurrentServicePlan().isE911() || !E911LocationStorage.getInstance().getOwnedEmergencyLocations().isEmpty());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // LayoutInflater allows a factory to be set only once, so one is installed only when none
        // is present yet.
        if (getLayoutInflater() != null && getLayoutInflater().getFactory() == null) {
            getLayoutInflater().setFactory(new LayoutInflater.Factory() {
                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    // Only the platform's internal menu row view is intercepted, and it is matched
                    // by class name. Every other view returns null so the inflater builds it the
                    // usual way.
                    if (name
                            .equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView")) {
                        try {
                            Class<?> viewClass = context.getClassLoader().loadClass(name);

                            final ViewGroup view;
                            // Builds the view through reflection with the (Context, AttributeSet)
                            // constructor that inflated views are expected to have.
                            view = (ViewGroup) viewClass.asSubclass(ViewGroup.class).getConstructor(constructorSignature).newInstance(context, attrs);

                            // Posted because the row's children do not exist yet when the view is
                            // constructed. They are inflated afterwards, so this runs once they
                            // are there.
                            new Handler().post(new Runnable() {
                                public void run() {
                                    try {
                                        List<View> childs = getAllChildren(view);
                                        for (int i = 0; i < childs.size(); i++) {
                                            View v = childs.get(i);
                                            if (v instanceof TextView) {
                                                ((TextView) v).setTypeface(AppTypeface.REGULAR);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.i(TAG, "Caught Exception!", e);
                                    }
                                }
                            });

                            return view;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    return null;
                }
            });
        }

        // Returning true makes the menu shown. The menu items themselves are added by the base
        // class.
        return true;
    }

    /**
     * Signature of the standard two-argument View constructor used for the reflective creation
     * above.
     */
    static final Class<?>[] constructorSignature = new Class[]{Context.class, AttributeSet.class};

    /**
     * Asks the mode tab to reset its inner fragment stack. It is called before settings are opened
     * so the mode tab is not left deep in a wizard.
     */
    public void clearModesBackStack() {
        if (modeTabListener != null && modeTabListener.getFragmentInstance() != null) {
            ((ModeTabFragment) modeTabListener.getFragmentInstance()).onSettingsClicked();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            clearModesBackStack();
            Intent intent = new Intent(this, SettingsFragmentsActivity.class);
            // The same number 547 is compared with the result code in onActivityResult to detect a
            // request to open the library.
            startActivityForResult(intent, 547);
            return true;
        } else if (item.getItemId() == R.id.action_logout) {
            // Log Out
            AppSingleton.getInstance().sendEventGA("Logout", "Logout", null);
            showLogoutConfirmationDialog(item.getItemId());
            return true;
        } else if (item.getItemId() == R.id.action_sound_siren) {
            if (smartActionsLayoutListener != null) {
                // Opens the siren panel, as the multiple action does. Both do nothing without a
                // registered listener.
                smartActionsLayoutListener.onDisplaySoundSirenPanel(true);
            }
            return true;
        } else if (item.getItemId() == R.id.action_multiple) {
            if (smartActionsLayoutListener != null) {
                smartActionsLayoutListener.onDisplaySoundSirenPanel(true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Set only after the dialog was shown without an exception, so a failed attempt may be retried
     * by a later event.
     */
    private boolean marketingOptInShown = false;

    /**
     * subscriptionRefreshed is set only after a SUBSCRIPTION_CHANGE event that carried a non-null
     * plan. Because && short-circuits, getCurrentServicePlan() is dereferenced only once that has
     * happened. A started add-device flow also blocks the dialog.
     */
    public boolean shouldShowMarketingOptInDialog() {
        return AccountUtils.isInEuropeanUnion() &&
                VuezoneModel.getMailProgramChecked() == Boolean.FALSE &&
                VuezoneModel.isLoginRequestFinished() && !VuezoneModel.isStartedAddDevice() &&
                subscriptionRefreshed && VuezoneModel.getCurrentServicePlan().getPlanId() != null;
    }

    /**
     * synchronized together with the flag keeps concurrent triggers from onCreate and data-model
     * events from showing two dialogs. Either button sends the user's choice through AccountUtils.
     */
    private synchronized void showMarketingOptInDialog() {
        if (marketingOptInShown) {
            return;
        }
        try {
            Alert alert = new Alert(this, Alert.ALERT_TYPE.CONFIRM);
            alert.setPositiveButtonText(getString(R.string.activity_yes));
            alert.setNegativeButtonText(getString(R.string.activity_no));
            alert.setCancelable(false);
            alert.setCancelableOnTouchOutside(false);
            alert.show(null, getString(R.string.setup_acct_info_keep_me_updated),
                    (dialog, which) -> {
                        dialog.dismiss();
                        AccountUtils.sendMarketingOptIn(MainScreenActivity.this, true);
                    },
                    (dialog, which) -> {
                        dialog.dismiss();
                        AccountUtils.sendMarketingOptIn(MainScreenActivity.this, false);
                    });
            marketingOptInShown = true;
        } catch (Exception e) {
            Log.e(TAG, "Error showing dialog shouldShowMarketingOptInDialog. " + e.getMessage());
        }
    }

    // Logout confirmation dialog
    public void showLogoutConfirmationDialog(final int id) {

        try {
            new Alert(this, Alert.ALERT_TYPE.CONFIRM).show(null, getString(R.string.login_logout_conf_dialog_message),
                    (dialog, which) -> {
                        // Log out from server
                        AppSingleton.getInstance().startWaitDialog(MainScreenActivity.this);
                        UserAccountManager.getInstance().logout((success, responseCode, message) -> {
                            AppSingleton.getInstance().stopWaitDialog();
                            AppSingleton.getInstance().goLogin(id, null);
                        });
                    }, null);
        } catch (Throwable ex) {
            Log.e(TAG, "Error showing dialog ShowLogoutConfirmationDialog");

            if (ex.getMessage() != null)
                Log.e(TAG, ex.getMessage());

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (aBar != null) {
            // Hiding and showing again forces the action bar to redraw when the activity comes
            // back into view.
            aBar.hide();    //hide & show actionbar to refresh it
            aBar.show();
        }
        if (muteTimeWatcher != null) {
            // The watcher runs only while the activity is started and is stopped in onStop. The
            // banner is refreshed at once in case a mute period ended while the screen was hidden.
            muteTimeWatcher.start();
        }
        if (muteController != null) {
            muteController.refresh();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (muteTimeWatcher != null) {
            muteTimeWatcher.stop();
        }
    }

    void finishViewAndReturnCode(int iCode) {
        Intent intentResult = new Intent();
        intentResult.putExtra("com.torvilor.android.RETURNED_DATA", iCode);
        // When hosted inside a parent activity, the result has to be set on the parent to reach
        // the caller.
        if (getParent() == null)
            setResult(RESULT_OK, intentResult);
        else
            getParent().setResult(RESULT_OK, intentResult);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes this screen. It leaves fullscreen on the camera tab, lets the mode
        // tab pop its own stack, lets the base class end library selection mode, and otherwise
        // moves the task to the background.
        if (tabLayout.getSelectedTabPosition() == cameraIndex) {
            // The camera fragment is used without a null check, so the camera tab is assumed to
            // have created it by the time back is pressed.
            CameraViewFragment cameraFragment = (CameraViewFragment) cameraTabListener.getFragmentInstance();
            if (cameraFragment.getIsFullScreen()) {
                cameraFragment.onFullscreenRequest(false, cameraFragment.getIdFullScreen());
            } else {
                moveTaskToBack(true);
            }
        } else if (tabLayout.getSelectedTabPosition() == modesIndex) {
            if (!fragmentOnBackPressed()) {
                moveTaskToBack(true);
            }
        } else if (tabLayout.getSelectedTabPosition() == libIndex && isSelectionMode) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Setup finished: the plan level is reloaded, then billing, in a chain. Whatever either
        // call returns, devices are marked changed and the camera fragment is rebuilt.
        if (resultCode == SetupBase.FINISH_ME) {

            ((AppSingleton) getApplication()).startWaitDialog(this);

            HttpApi.getInstance().getCurrentServicePlanLevel(new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean bSuccess, int statusCode, String statusMsg) {
                    HttpApi.getInstance().getBillingInformation(MainScreenActivity.this, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean bSuccess, int statusCode, String statusMsg) {
                            ((AppSingleton) getApplication()).stopWaitDialog();
                            try {
                                AppSingleton.getInstance().setDevicesChanged(true);

                                if (cameraTabListener != null && cameraTabListener.getFragmentInstance() != null) {
                                    updateFragment(cameraTabListener.getFragmentInstance());
                                }

                            } catch (Throwable ex) {
                                Log.e(TAG, "Unable to restore cameras page");
                                if (ex.getMessage() != null)
                                    Log.e(TAG, ex.getMessage());
                            }

                        }
                    });
                }
            });


        } else if (resultCode == 547) {
            // Settings can close with the LIB_FILTER extra to show the library with its new filter
            // applied.
            if (data != null && data.getBooleanExtra("com.torvilor.android.LIB_FILTER", false)) {
                tabLibrary.select();
            }
        }
    }

    public void openLibraryPage() {
        // libIndex is -1 only before onCreate has added the library tab. Selection is posted so
        // this can be called from any thread.
        if (libIndex != -1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        tabLibrary.select();
                    } catch (Throwable ex) {
                        Log.e(TAG, "Unable to switch tabs");
                    }
                }
            });
        } else
            Log.e(TAG, "Library page cannot be opened");
    }

    @Override
    public void onTrimMemory(int level) {

        // AppSingleton decides whether this memory level calls for releasing the screen. Only a
        // running activity is finished.
        if (AppSingleton.getInstance().TrimMemoryCheck(level)) {
            if (m_bActivityRunning) {
                finish();
            }
        }
    }

    @Override
    public void nextFragment(SupportFragmentKlassBundle fragmentBundle) {
        // Forwards to the mode view fragment currently inside the mode tab. A missing fragment or
        // another fragment type throws, and the exception is caught and logged.
        try {
            if (modeTabListener != null) {
                ModeTabFragment fragment = (ModeTabFragment) modeTabListener.getFragmentInstance();
                ((ModeViewFragment) fragment.getCurrentFragment()).nextFragment(fragmentBundle);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in nextFragment. Message: " + e.getMessage());
        }
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void clearFragmentsBackStack() {
        // Empties the platform FragmentManager back stack. Support fragments such as the tab
        // contents are not affected.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Returns whether the mode tab consumed back. On false, onBackPressed moves the task to the
     * background.
     */
    public boolean fragmentOnBackPressed() {
        boolean bConsume = false;
        if (modeTabListener != null) {
            if (fCurrentFragment == null || fCurrentFragment.allowBackPressed()) {
                ModeTabFragment fragment = (ModeTabFragment) modeTabListener.getFragmentInstance();
                bConsume = fragment.onBackPressed();
            }
        }
        return bConsume;
    }

    @Override
    public void onLocationClicked(BaseLocation clickedLocation) {
        if (modeTabListener != null) {
            ModeTabFragment modeTabFragment = (ModeTabFragment) modeTabListener.getFragmentInstance();
            if (modeTabFragment != null) {
                modeTabFragment.onLocationClicked(clickedLocation);
            }
        }
    }

    /**
     * Create a custom TextView with SingleLine, Center Gravity and Bold Typeface
     *
     * @param tab  - tab in which the custom view will be added
     * @param text - text that will be added
     * @return customTextView - the created view
     */
    public View createCustomTextViewForTab(final TabLayout.Tab tab, final String text) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Tablets get 10 dp side margins so the label does not stretch to the full wide tab.
        if (AppSingleton.getInstance().isTablet()) {
            int padding = PixelUtil.dpToPx(this, 10);
            params.setMargins(padding, 0, padding, 0);
        } else {
            params.setMargins(0, 0, 0, 0);
        }

        ArloTextView customTextView = new ArloTextView(this);
        customTextView.setText(text);
        customTextView.setSingleLine();
        customTextView.setGravity(Gravity.CENTER);
        customTextView.setTypeface(AppTypeface.BOLD);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
        // second time.
        customTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        customTextView.setLayoutParams(params);
        tab.setCustomView(customTextView);
        return customTextView;
    }

    public void setIdAddModeTransaction(int transactionId) {
        if (modeTabListener != null && modeTabListener.getFragmentInstance() != null) {
            ((ModeTabFragment) modeTabListener.getFragmentInstance()).setIdAddModeTransaction(transactionId);
        }
    }

    @Override
    public void onModeWizardFinished() {
        if (modeTabListener != null && modeTabListener.getFragmentInstance() != null) {
            ((ModeTabFragment) modeTabListener.getFragmentInstance()).onModeWizardFinished();
        }
    }

    public void setIdGeoModeTransaction(int transactionId) {
        if (modeTabListener != null && modeTabListener.getFragmentInstance() != null) {
            ((ModeTabFragment) modeTabListener.getFragmentInstance()).setIdGeoModeTransaction(transactionId);
        }
    }

    public void onGeoModeWizardFinished() {
        if (modeTabListener != null && modeTabListener.getFragmentInstance() != null) {
            ((ModeTabFragment) modeTabListener.getFragmentInstance()).onGeoModeWizardFinished();
        }
        // The geolocation being edited is cleared even when the mode tab has no fragment to
        // notify.
        AppSingleton.getInstance().getGeoLocationManager().removeEditingGeoLocation();
    }

    /**
     * Adds or removes the mode tab at position 0 and then reselects a tab. Example: camera 0 and
     * library 1 become mode 0, camera 1 and library 2. If mode is later removed while selected,
     * the count falls from 3 to 2 and tab 0, camera, is reselected.
     */
    private void refreshTabs() {

        //Retain the number of tabs before processing
        int initialTabCount = tabLayout.getTabCount();

        // A restored index from onSaveInstanceState takes priority over the live selection, on the
        // first refresh only. It is only compared with 0 further down, to detect that the removed
        // mode tab was the selected one.
        int iNewSelectedTab = (mSavedTabIndex != -1) ? mSavedTabIndex : tabLayout.getSelectedTabPosition();
        // The restored index is consumed once, so later refreshes follow the live selection.
        mSavedTabIndex = -1;

        //Retain the initial selected tab, onResume can change it
        final TabLayout.Tab tabInitial = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        // Defaults to reselecting the tab that was selected, held by object because its position
        // may change below.
        TabLayout.Tab tabReselect = tabInitial;

        //disable listener for CameraTab
        cameraTabListener.setActive(false);
        // The camera and library listeners stay inactive while tabs are inserted or removed, and
        // they are turned back on before the final select().
        libTabListener.setActive(false);

        // A visible base station counts when it can switch modes, reports capabilities without the
        // automation capability, and has no automation location linked to its gateway id.
        boolean isStationReady = Stream.of(DeviceUtils.getInstance().getVisibleBaseStations()).anyMatch(new Predicate<BaseStation>() {
            @Override
            public boolean test(BaseStation value) {
                return value.getPermissions().canModesSwitch() && value.getDeviceCapabilities() != null && !value.getDeviceCapabilities().hasArloAutomation() && ArloAutomationConfig.getInstance().getLocationById(value.getLocationGatewayUniqueId()) == null;
            }
        });
        // Alternatively, any automation location that grants mode switching is enough.
        boolean isLocationReady = Stream.of(ArloAutomationConfig.getInstance().getLocations()).anyMatch(value -> value.getPermissions() != null && value.getPermissions().canModesSwitch());
        //Add Mode Tab
        if (DeviceUtils.getInstance().isDevicesReady() && (isStationReady || isLocationReady)) {
            // The tab is created only once. Repeated refreshes leave an existing mode tab
            // untouched.
            if (modesIndex == -1) {
                tabMode = tabLayout.newTab();
                tabMode.setText(getString(R.string.navigation_label_mode));
                tabLayoutListener.setTabListener(tabMode, modeTabListener);
                // Inserting at 0 moves the existing tabs one position up.
                tabLayout.addTab(tabMode, 0);
                modesIndex = tabMode.getPosition();
                vModesTab = createCustomTextViewForTab(tabMode, getString(R.string.navigation_label_mode));
                if (bShouldOpenModes) {
                    bShouldOpenModes = false;
                    // -1 keeps the removal check below from overriding the selection of the new
                    // mode tab.
                    iNewSelectedTab = -1;
                    tabReselect = tabMode;
                }
            }
        } else {
            // Removing the mode tab moves camera and library back down by one position.
            if (modesIndex != -1) {
                tabLayout.removeTab(tabMode);
                modesIndex = -1;
            }
        }

        //Refresh indices
        cameraIndex = tabCamera.getPosition();
        // Positions are reread from the tabs themselves, because the insert or removal above may
        // have moved them.
        libIndex = tabLibrary.getPosition();

        // the mode tab was removed while it was selected
        if (initialTabCount > tabLayout.getTabCount()) {
            // A fall in tab count means the mode tab, always at 0, was removed. Only when 0 was
            // the selected position is the tab now at 0 chosen instead.
            if (iNewSelectedTab == 0) {
                tabReselect = tabLayout.getTabAt(0);
            }
        }

        //enable  listener for CameraTab
        cameraTabListener.setActive(true);
        // Active again, so the select below hides the previous tab's content and shows the new
        // one, as a tap would.
        libTabListener.setActive(true);

        // with the listeners on, a tab that loses the selection here hides its content, as on a tap
        if (tabReselect != null) {
            tabReselect.select();
        }
    }

    @Override
    public void handleDataModelChange(EventObject event) {

        // Base handling runs first. Each event type below then adds this screen's own reaction.
        super.handleDataModelChange(event);

        DataModelEventClass dmEvent = (DataModelEventClass) event;
        if (dmEvent.getEventType() == DataModelEventClass.ChangeType.DEVICES_ADDED ||
                dmEvent.getEventType() == DataModelEventClass.ChangeType.DEVICES_REFRESHED ||
                dmEvent.getEventType() == DataModelEventClass.ChangeType.AUTOMATION_REFRESHED ||
                dmEvent.getEventType() == DataModelEventClass.ChangeType.CAPABILITIES_REFRESHED) {

            // Data-model events may arrive off the UI thread, and TabLayout must only be changed
            // on the main thread.
            runOnUiThread(() -> refreshTabs());


        } else if (dmEvent.getEventType() == DataModelEventClass.ChangeType.TRACKED_GEOLOCATIONS_CHANGE) {
            // Only the fine location permission is checked here. The preference is cleared after
            // asking, so this prompt also appears at most once.
            if (AppSingleton.getInstance().getGeoLocationManager().hasTrackedGeoLocations() && AppSingleton.getInstance().getGeoLocationManager().isActive() && !isPermissionsGranted(Manifest.permission.ACCESS_FINE_LOCATION) && Preferences.shouldShowGeofencingPermissionRequest()) {
                requestPermissions(getString(R.string.geo_label_permission_location_message), new RequestPermissionsCompatActivity.OnPermissionRequestListener() {
                    @Override
                    public void onPermissionsGranted() {
                        AppSingleton.getInstance().getGeoLocationManager().startService();
                    }

                    @Override
                    public void onPermissionsDenied() {

                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);
                Preferences.setShowGeofencingPermissionRequest(false);
            }
        } else if (dmEvent.getEventType() == DataModelEventClass.ChangeType.LOGIN_FINISHED) {
            if (shouldShowMarketingOptInDialog()) {
                showMarketingOptInDialog();
            }
        } else if (dmEvent.getEventType() == DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE) {
            // A change without a current plan is ignored, leaving subscriptionRefreshed false and
            // the opt-in dialog blocked.
            if (VuezoneModel.getCurrentServicePlan() != null) {
                subscriptionRefreshed = true;
                if (shouldShowMarketingOptInDialog()) {
                    showMarketingOptInDialog();
                }
            }
        }
    }

    public void startAddDeviceFlow() {
        startAddDeviceFlow(false);
    }

    /**
     * Runs once DeviceSupport is initialized, with a wait dialog while it loads. The started flag
     * is set only for a user-started flow, and while set it blocks the marketing opt-in dialog.
     */
    public void startAddDeviceFlow(final boolean fromRegistration) {

        DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
            @Override
            public void onLoadStarted() {
                AppSingleton.getInstance().startWaitDialog(MainScreenActivity.this);
            }

            @Override
            public void onLoadFinished() {
                AppSingleton.getInstance().stopWaitDialog();
            }

            @Override
            public void onLoadFailed(String msg) {
                VuezoneModel.reportUIError(null, msg);
            }

            @Override
            public void run() {
                VuezoneModel.setStartedAddDevice(!fromRegistration);
                Intent setupIntent = new Intent(MainScreenActivity.this, SetupActivity.class);
                setupIntent.putExtra(SetupActivity.FROM_ACCOUNT_CREATION, fromRegistration);
                startActivity(setupIntent);
            }
        });

    }

    private void displayTouchIDOnBoardingAlert() {
        SharedPreferences pref = getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The preference is written before the dialog shows, so onboarding is offered once even if
        // the dialog is closed some other way. commit() writes synchronously.
        editor.putBoolean(Constants.PREFERENCES_NAMES.showTouchIDOnboarding.name(), false);
        editor.commit();

        View v = getLayoutInflater().inflate(R.layout.alert_dialog_touch_id_onboard_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        // builder.show() both displays the dialog and returns it, so the buttons below can dismiss
        // it.
        final AlertDialog ad = builder.show();
        bFingerprintOnboardingIsDisplayed = true;

        // set actions on buttons to dismiss the alert
        v.findViewById(R.id.btnDialogEnableTouchID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling fingerprint unlock differs from skipping only in this call. Both
                // buttons then continue the startup chain: the light tutorial if requested,
                // otherwise the main menu event.
                VuezoneModel.setTouchIDEnabled(true);
                ad.dismiss();

                bFingerprintOnboardingIsDisplayed = false;

                if (shouldShowLightTutorial() && !isLightTutorialDisplayed) {
                    showLightTutorial();
                } else {
                    checkCloudAndSendSwrveMainMenuEvent();
                }
            }
        });
        v.findViewById(R.id.btnDialogSkipTouchID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();

                bFingerprintOnboardingIsDisplayed = false;

                if (shouldShowLightTutorial() && !isLightTutorialDisplayed) {
                    showLightTutorial();
                } else {
                    checkCloudAndSendSwrveMainMenuEvent();
                }
            }
        });
    }


    private boolean shouldDisplayTouchIDOnboardingAlert() {
        SharedPreferences pref = getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        // Defaults to true, so the onboarding shows on the first run until
        // displayTouchIDOnBoardingAlert stores false.
        return (pref.getBoolean(Constants.PREFERENCES_NAMES.showTouchIDOnboarding.name(), true));
    }

    /**
     * Runs the first-open chain from a fresh onCreate: fingerprint onboarding, then the light
     * tutorial, then the main menu event. Each step starts the next when it closes, so only one
     * dialog is up at a time.
     */
    public void checkAndShowFingerprintID() {

        if (VuezoneModel.isFingerprintAPIAvailable()) {
            mFingerprintManager = getSystemService(FingerprintManager.class);

            android.util.Log.d(TAG, "APD - Touch ID: checkSelfPermission: " + ContextCompat.checkSelfPermission(AppSingleton.getInstance(), Manifest.permission.USE_FINGERPRINT) + " PERMISSION_GRANTED value: " + PackageManager.PERMISSION_GRANTED);

            // show onboarding once on the first open if touchID is available
            if (ContextCompat.checkSelfPermission(AppSingleton.getInstance(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && mFingerprintManager != null && mFingerprintManager.isHardwareDetected() && shouldDisplayTouchIDOnboardingAlert()) {
                android.util.Log.d(TAG, "APD - displaying Fingerprint onboarding alert.");
                displayTouchIDOnBoardingAlert();
            } else {

                if (shouldShowLightTutorial() && !isLightTutorialDisplayed) {
                    showLightTutorial();
                } else {
                    checkCloudAndSendSwrveMainMenuEvent();
                }
            }
        } else {
            if (shouldShowLightTutorial() && !isLightTutorialDisplayed) {
                showLightTutorial();
            } else {
                checkCloudAndSendSwrveMainMenuEvent();
            }
        }
    }

    private void checkCloudAndSendSwrveMainMenuEvent() {
        // The custom.main_menu event is sent only when FeatureAvailability enables it.
        if (FeatureAvailability.isSwrveEnabled()) {
            SwrveUtils.event("custom.main_menu");
        }
    }

    private boolean shouldShowLightTutorial() {
        // Read from the launch intent with the key exactly as written. A missing extra means no
        // tutorial.
        return getIntent() != null && getIntent().getBooleanExtra("com.netgeatr.android.lights.tutorial.LIGHTS_TUTORIAL", false);
    }

    private void showLightTutorial() {
        // Set before showing so the chain cannot open a second tutorial. Dismissing it clears the
        // flag and sends the main menu event.
        isLightTutorialDisplayed = true;

        LightTutorialDialog tutorial = new LightTutorialDialog();
        tutorial.show(getFragmentManager(), "LIGHT_TUTORIAL");
        final MainScreenActivity activity = this;
        tutorial.setOnDismissListener(dialog -> {
            activity.isLightTutorialDisplayed = false;
            activity.checkCloudAndSendSwrveMainMenuEvent();
        });
    }

    public enum TabType {
        NONE,
        MODE,
        CAMERA,
        LIBRARY;
    }

    /**
     * Maps the selected position onto the cached indices. An absent tab's -1 never equals a valid
     * position, so with no mode tab, position 0 resolves to CAMERA.
     */
    public TabType getCurrentTabType() {
        if (tabLayout != null && tabLayout.getSelectedTabPosition() >= 0) {
            int position = tabLayout.getSelectedTabPosition();
            if (position == modesIndex) {
                return TabType.MODE;
            } else if (position == cameraIndex) {
                return TabType.CAMERA;
            } else if (position == libIndex) {
                return TabType.LIBRARY;
            } else {
                return TabType.NONE;
            }
        } else {
            return TabType.NONE;
        }
    }

    public String getFocusCameraUniqueId() {
        return mFocusCameraUniqueId;
    }

    public void setFocusCameraUniqueId(String mFocusCameraUniqueId) {
        this.mFocusCameraUniqueId = mFocusCameraUniqueId;
    }

    /**
     * These flags are read from the launch intent. Each reset removes its extra, so the caller
     * acts on it once per intent.
     */
    public boolean shouldStartE911() {
        return getIntent().getBooleanExtra("com.torvilor.android.START_E911", false);
    }

    public void resetShouldStartE911() {
        getIntent().removeExtra("com.torvilor.android.START_E911");
    }

    public boolean shouldStartCallFriend() {
        return getIntent().getBooleanExtra("com.torvilor.android.START_CALL_A_FRIEND", false);
    }

    public void resetShouldStartCallFriend() {
        getIntent().removeExtra("com.torvilor.android.START_CALL_A_FRIEND");
    }

    public boolean shouldStartAlarm() {
        return getIntent().getBooleanExtra("com.torvilor.android.START_ALARM", false);
    }

    public void resetStartAlarm() {
        getIntent().removeExtra("com.torvilor.android.START_ALARM");
    }

    public SmartActionsLayoutListener getSmartActionsLayoutListener() {
        return smartActionsLayoutListener;
    }

    /**
     * Stays null until a fragment registers one. Until then the siren and multiple-action menu
     * items do nothing.
     */
    private SmartActionsLayoutListener smartActionsLayoutListener = null;

    public void setSmartActionsLayoutListener(SmartActionsLayoutListener smartActionsLayoutListener) {
        this.smartActionsLayoutListener = smartActionsLayoutListener;
    }

    /**
     * Set from the launch or a new intent and cleared in onResume after the permission prompt is
     * started.
     */
    boolean isGeofencingPermissionRequested = false;
    /**
     * Becomes true on the first SUBSCRIPTION_CHANGE event that has a current plan, and it is what
     * allows shouldShowMarketingOptInDialog to read that plan.
     */
    private boolean subscriptionRefreshed = false;
}
