/*
 * Runs the settings screen as a host for fragment pages, in either one pane or two. On tablets,
 * onCreate puts a SettingsFragment list tagged "SettingsFragmentLeft" in the left container and an
 * EmptyFragment placeholder in the right one. On phones, doConfigurationChanged hides the left
 * pane and shows the list in the right container. nextFragment pushes each detail page into the
 * right container on the back stack, and onBack unwinds that stack and restores the list or the
 * placeholder. onResume reads boolean extras on the launch intent to jump straight to one page,
 * then resets the extra so later resumes don't jump again. Leaving the subscription page reloads
 * the plan, features and devices, then relaunches this activity.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.account.Account;
import com.torvilor.android.arlosmart.mute.BaseMuteNotificationsBottomSheetDialog;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.MultipleAsyncResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.settings.activityzones.view.SettingsActivityZonesFragment;
import com.torvilor.android.settings.chime.SettingsChimeFragment;
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesFragment;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.userdevices.SettingsMyDevicesFragment;
import com.torvilor.android.settings.userdevices.SettingsSharedDevicesFragment;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.Dialer;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

public class SettingsFragmentsActivity extends RequestPermissionsCompatActivity implements IFragmentFlowListener, IActionClick, ISettingsContainer {
    /**
     * Log tag used by most log calls here; some calls use literal tags instead.
     */
    public final static String TAG = SettingsFragmentsActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult when UpdateDeviceList relaunches this same
     * activity.
     */
    public static final int RESULT_CODE = 547;


    float dpWidth;
    float dpHeight;
    /**
     * The launch intent, kept from onCreate so that onResume can read its fast-forward extras and
     * then overwrite them with false, making each jump happen once.
     */
    Intent myIntent = null;

    /**
     * Cleared by every nextFragment call and set by pages through setModifiedFlag; onBack only
     * logs it.
     */
    private boolean modifiedFlag = false;
    /**
     * The page last pushed by nextFragment, or the right-container fragment found after a pop;
     * null once the user is back at the root list.
     */
    private CommonFlowBaseFragment fCurrentFragment = null;
    /**
     * Class of the page opened through startFastForwardFragment. While an instance of it is
     * current, back finishes the activity instead of popping to the list, because the user arrived
     * there directly.
     */
    private Class<? extends Fragment> mFastForwardFragmentClass;
    /**
     * True until the end of the first onResume that passes the integrity check; it limits the
     * tablet default page to that one resume.
     */
    private boolean isFirstResume = true;

    /**
     * True when a SettingsFragment fills the right container (phone portrait) and false when the
     * EmptyFragment placeholder is there. onBack uses it to notice when the orientation changed
     * while a page was open.
     */
    private boolean isSettingsFragmentAdded;
    private boolean isTablet;

    /**
     * Null means no item is selected; onBack clears it when the user returns to the root.
     */
    private Integer currentSelection; //for 2-pane views, current selection index in left-side list

    ThreeActionsBar bar;
    private boolean showChangeNetworkDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // If the data model check fails, super.onCreate still runs, as Activity requires, but with
        // null state so nothing is restored, and no layout is set. onResume repeats the check and
        // also returns early.
        if (!VuezoneModel.CheckDataModelIntegrity(this)) {
            super.onCreate(null);
            return;
        }

        super.onCreate(savedInstanceState);
        AppSingleton.getInstance().sendViewGA("Settings");
        AppSingleton.getInstance().setShouldEndModeWizard(true);
        setContentView(R.layout.settings_activity_layout);

        isTablet = AppSingleton.getInstance().isTablet();
        // Initial fragments are added only on a fresh start. After recreation the FragmentManager
        // restores them itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            if (isTablet) {
                try {
                    FragmentManager fragmentmanager = getSupportFragmentManager();
                    fragmentmanager.beginTransaction().replace(R.id.settings_frgm_left_container, new SettingsFragment(), "SettingsFragmentLeft").commit();
                    fragmentmanager.beginTransaction().replace(R.id.settings_frgm_right_container, new EmptyFragment()).commit();
                    isSettingsFragmentAdded = false;
                } catch (Throwable ex) {
                    Log.e("fragment error", "Error committing fragment");
                    ex.printStackTrace();
                }
            }
            // Called by hand so the first layout gets the same pane setup as a later rotation. On
            // phones this hides the left pane and puts the list into the right container.
            Configuration config = getResources().getConfiguration();
            onConfigurationChanged(config);
        }

        // A touch anywhere on the content root closes the keyboard. Returning false leaves the
        // event unconsumed so child views still receive it.
        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

        myIntent = getIntent();

    }

    /**
     * Needs the focused view's window token. When nothing has focus there is nothing to hide and
     * the call is skipped.
     */
    public void hideSoftKeyboard(){
        InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    public void  onHelp(View view){


    }

    /**
     * Collapses to one pane on phones, or on a tablet when forceOrientation is true (nextFragment
     * does this for the subscription page). It sets the portrait weight sum, hides the left
     * container, removes the left SettingsFragment, and then lets updateRightFragmentContainer
     * fill the right side. Headers are refreshed on both paths.
     */
    public void doConfigurationChanged(Configuration config, boolean forceOrientation) {
        if (!isTablet || forceOrientation) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            LinearLayout settingsBaseMainLayout = findViewById(R.id.settings_activity_layout);
            settingsBaseMainLayout.setWeightSum(getResources().getInteger(R.integer.settings_weight_sum_phone_portrait));

            View flLeft = settingsBaseMainLayout.findViewById(R.id.settings_frgm_left_container);
            flLeft.setVisibility(View.GONE);

            if (fragmentManager.findFragmentByTag("SettingsFragmentLeft") != null) {
                try {
                    // commitAllowingStateLoss lets this run during a configuration change, after
                    // state may already be saved, without throwing.
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("SettingsFragmentLeft")).commitAllowingStateLoss();
                } catch (Throwable t) {
                    if (t.getLocalizedMessage() != null)
                        Log.e(TAG, t.getLocalizedMessage());
                    t.printStackTrace();
                }
            }
            updateRightFragmentContainer();

        }

        // Only a visible page is told about the orientation change; a detached or hidden one is
        // skipped.
        if (fCurrentFragment != null && fCurrentFragment.isVisible()) {
            fCurrentFragment.updateHeader();
            fCurrentFragment.onOrientationChange();
        }
        // On tablets the left list stays in place and only its header needs refreshing; on phones
        // it was removed above.
        if (isTablet) {
            SettingsFragment fragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag("SettingsFragmentLeft");
            if (fragment != null) {
                fragment.updateHeader();
            }
        }

    }

    /**
     * Passes false so that a tablet rotating keeps both panes. Only explicit callers force
     * single-pane.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
        doConfigurationChanged(config, false);

    }

    public void onTextCmdClick(String text) {
        // Compares against the localized back label, so the check follows the device language.
        if (text.equals(getResources().getString(R.string.activity_back))) {
            finish();
        }
    }

    public boolean getModifiedFlag(){
        return modifiedFlag;
    }

    /**
     * Acts only when the back stack is empty, meaning no detail page is open; otherwise the open
     * page stays. Outside phone portrait it shows the placeholder, and in phone portrait it shows
     * the list, unless a "SettingsFragment" is already there.
     */
    private void updateRightFragmentContainer(){
        FragmentManager fragmentmanager = getSupportFragmentManager();
        Log.d("updateRightContainer", "backStackEntryCount - " + fragmentmanager.getBackStackEntryCount());
        if(fragmentmanager.getBackStackEntryCount() == 0 ){
            AppSingleton appSingleton = AppSingleton.getInstance();

            if(!appSingleton.isPhonePortrait()){
                try{
                    // Phone in landscape, or tablet
                    getSupportFragmentManager().beginTransaction().replace(R.id.settings_frgm_right_container,new EmptyFragment()).commitAllowingStateLoss();
                }catch (Throwable t){
                    if (t.getLocalizedMessage()!=null)
                        Log.e(TAG, t.getLocalizedMessage());
                    t.printStackTrace();
                }
                isSettingsFragmentAdded = false;
            }
            else if(appSingleton.isPhonePortrait() && fragmentmanager.findFragmentByTag("SettingsFragment") == null){
                //Phone in portrait
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.settings_frgm_right_container,new SettingsFragment(),"SettingsFragment").commitAllowingStateLoss();
                }catch (Throwable t){
                    if (t.getLocalizedMessage()!=null)
                        Log.e(TAG, t.getLocalizedMessage());
                    t.printStackTrace();
                }
                // Set after the replace is queued, even if the commit threw. The flag then records
                // intent rather than confirmed state.
                isSettingsFragmentAdded = true;

            }
        }
    }

    /**
     * Reloads the device list and always stops the wait dialog. On success it fires a
     * REFRESH_SELECTION event, then starts a fresh copy of this activity and finishes the current
     * one. With fastForwardToManageCameras true, the new copy's onResume sees the extra and opens
     * ManageCamerasFragment.
     */
    private void UpdateDeviceList(boolean fastForwardToManageCameras)
    {
        HttpApi.getInstance().getDevices(this, true, (success, resultObject, errorMessage) -> {
            AppSingleton.getInstance().stopWaitDialog();

            if (!success) {
                Log.e(TAG, "Error Getting New Device List after Service Change");
            } else {
                try {
                    VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.REFRESH_SELECTION);
                    Intent intent = new Intent(SettingsFragmentsActivity.this, SettingsFragmentsActivity.class);
                    if(fastForwardToManageCameras){
                        intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS",true);
                    }
                    startActivityForResult(intent, RESULT_CODE);
                    finish();
                } catch (Throwable t) {
                    if (t.getMessage() != null)
                        Log.e(TAG, t.getMessage());
                }
            }
        });
    }

    public void UpdateSettingsAndFinish(boolean fastForwardToManageCameras) {

        // The combined callback only logs a failure and then goes on to UpdateDeviceList in every
        // case, so the activity is relaunched even when a refresh request failed.
        MultipleAsyncResponseProcessor processor = new MultipleAsyncResponseProcessor((success, resultObject, errorMessage) -> {
            try{
                if (!success)
                    Log.e(TAG, "Error getting service level for refresh");
                UpdateDeviceList(fastForwardToManageCameras);
            } catch (Throwable t) {
                if (t.getMessage() != null)
                    Log.e(TAG, t.getMessage());
            }
        });
        processor.setResultSuccessMode(MultipleAsyncResponseProcessor.ResultSuccessMode.CONJUNCTION);

        // Each request gets its own sub-callback from the processor; these only log, and the
        // combined callback above decides what happens next.
        HttpApi.getInstance().getCurrentServicePlanLevel(processor.addResponseProcessor((success, resultObject, errorMessage) -> {
            if (!success) {
                Log.d(TAG, "Failed getCurrentServicePlanLevel: " + errorMessage);
            }
        }));

        HttpApi.getInstance().getArloSmartFeatures(processor.addResponseProcessor((success, resultObject, errorMessage) -> {
            if (!success) {
                Log.d(TAG, "Failed getArloSmartFeatures: " + errorMessage);
            }
        }));
    }

    /**
     * The order matters. First the page may veto back, then it may consume it. Next come the
     * special exits for the subscription and fast-forward pages. Only after those does the
     * activity pop its own stack.
     */
    public void onBack()
    {
        // do not handle the request if the current fragment doesn't allow back press
        if((fCurrentFragment !=null) && !fCurrentFragment.allowBackPressed()) {
            return;
        }

        // if the current fragment handles the back button press, then don't go back
        if((fCurrentFragment !=null) && fCurrentFragment.onBackPressed()) {
            return;
        }

        FragmentManager fragmentmanager = getSupportFragmentManager();

        // Leaving the subscription page does not pop. It refreshes the plan, features and devices,
        // then relaunches the activity, carrying the page's fast-forward-to-cameras argument
        // along.
        if((fCurrentFragment != null) && (fCurrentFragment.getClass() == SettingsSubscriptionFragment.class)) {
            Bundle bundle = fCurrentFragment.getArguments();
            boolean fastForwardToManageCameras = false;

            if (bundle != null) {
                fastForwardToManageCameras = bundle.getBoolean("com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS", false);
            }
            UpdateSettingsAndFinish(fastForwardToManageCameras);
            return;
        }
        hideSoftKeyboard();

        // A page opened directly from the intent has no list page behind it to return to, so back
        // closes the activity.
        if ((fCurrentFragment != null) && (mFastForwardFragmentClass != null) &&
                mFastForwardFragmentClass.isInstance(fCurrentFragment) ) {
            Log.d(TAG, "Back pressed from the fast forward fragment. Finishing.");
            finish();
            return;
        }

        Log.d("SettingsActivity", "BackStack entry count is " + fragmentmanager.getBackStackEntryCount() + " settingsFragmentAdded - " + isSettingsFragmentAdded);

        AppSingleton appSingleton = AppSingleton.getInstance();
        // A count of 1 means popping would return to the root. The flag can be stale here because
        // updateRightFragmentContainer ignores rotations while a page is open. For example, a
        // phone opens in landscape (placeholder, flag false), the user opens a page and rotates to
        // portrait. A plain pop would bring back the placeholder, so this branch clears the stack
        // and shows the list instead.
        if(fragmentmanager.getBackStackEntryCount() == 1){
            fCurrentFragment = null;

            // outside phone portrait, going back deselects the left-side item
            if (!appSingleton.isPhonePortrait()) {
                SettingsFragment leftFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("SettingsFragmentLeft");
                if (leftFragment != null) {
                    leftFragment.updateCurrentSelection(false);
                }
            }
            setCurrentSelection(null);


            // The opposite case: the list was added in portrait and the device is now wider, so
            // the right side falls back to the placeholder.
            if(isSettingsFragmentAdded && !appSingleton.isPhonePortrait()){
                clearFragmentsBackStack();
                isSettingsFragmentAdded = false;
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.settings_frgm_right_container, new EmptyFragment()).commit();
                } catch (Throwable ex) {
                    Log.e("Fragment error", "Error commiting fragment");
                    ex.printStackTrace();
                }
                return;
            }else if(!isSettingsFragmentAdded && appSingleton.isPhonePortrait()){
                try {
                    clearFragmentsBackStack();
                    getSupportFragmentManager().beginTransaction().replace(R.id.settings_frgm_right_container, new SettingsFragment(), "SettingsFragment").commit();
                } catch (Throwable t) {
                    Log.e("fragment error", "Error commiting fragment");
                    t.printStackTrace();
                }
                isSettingsFragmentAdded = true;
                return;
            }
        }


        if(fragmentmanager.getBackStackEntryCount() > 0) {
            try {
                // The immediate pop makes the new top fragment findable right away. Only a
                // SettingsBaseFragment is kept as current; anything else, such as a list or
                // placeholder, leaves it null.
                fragmentmanager.popBackStackImmediate();

                //Get the top fragment and cast it to SettingsBaseFragment
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settings_frgm_right_container);

                if (fragment != null && fragment instanceof SettingsBaseFragment){
                    fCurrentFragment = (SettingsBaseFragment) fragment;
                }else
                    fCurrentFragment = null;
            } catch (Throwable t) {
                if (t.getMessage() != null) {
                    Log.e(TAG, t.getMessage());
                    Log.e(TAG, "Handled Exception in popBackStackImmediate()");
                }
            }
            Log.d(TAG, "modifiedFlag - " + modifiedFlag);
            if(!appSingleton.isPhonePortrait() && modifiedFlag){
                Log.d(TAG, "update items cameras!");
            }
        } else {
            try {
                finish();
            } catch (Throwable ex) {
                if (ex.getMessage() != null)
                    Log.e(TAG, ex.getMessage());
                Log.e(TAG, "Handled Exception in super.onBackPressed()");
            }
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void clearFragmentsBackStack() {
        try {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Throwable t) {
            if (t.getMessage() != null) {
                Log.e(TAG, t.getMessage());
                Log.e(TAG, "Handled Exception in clearFragmentsBackStack()");
            }
        }
    }

    @Override
    public void setModifiedFlag(boolean value){
        modifiedFlag = value;
    }

    //  ISettingsContainer, IFragmentFlowListener
    @Override
    public void nextFragment(SupportFragmentKlassBundle fragmentKlassBundle) {
        Class fragmentKlass = fragmentKlassBundle.getFragmentKlass();
        if (fragmentKlass == null) return;

        Bundle arguments = fragmentKlassBundle.getArgs();

        String tag = fragmentKlass.getName();
        CommonFlowBaseFragment fragment;

        try {
            fragment = (CommonFlowBaseFragment) fragmentKlass.newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        // A null bundle skips setArguments, so the page's getArguments stays null and callers may
        // pass null args.
        if (arguments != null) {
            fragment.setArguments(arguments);
        }

        modifiedFlag = false;

        try {
            // fCurrentFragment is set before the commit, so onBack sees the new page even if the
            // commit later fails.
            fCurrentFragment = fragment;

            // The subscription page always takes the full width. On a tablet this removes the left
            // list first, and with an empty stack updateRightFragmentContainer queues the
            // placeholder before this replace.
            if (fCurrentFragment != null && fCurrentFragment.getClass() == SettingsSubscriptionFragment.class) {
                doConfigurationChanged(getResources().getConfiguration(), true);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.settings_frgm_right_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        } catch (Throwable t) {
            Log.e("fragment error", "Error committing fragment");
            t.printStackTrace();
        }
    }

    /**
     * Records the class before pushing, so back from this page, or any page of the same class,
     * finishes the activity.
     */
    private void startFastForwardFragment(SupportFragmentKlassBundle fragmentKlassBundle) {
        mFastForwardFragmentClass = fragmentKlassBundle.getFragmentKlass();
        nextFragment(fragmentKlassBundle);
    }

    /**
     * After this, back from the directly opened page pops to the list in the normal way instead of
     * finishing.
     */
    public void resetFastForward() {
        mFastForwardFragmentClass = null;
    }

    @SuppressWarnings("ConstantConditions")
    void updateHeader()
    {
        // The header bar is shown only when a view with id listView_settings is in the current
        // hierarchy, that is, when the settings list is on screen.
        boolean showbar = findViewById(R.id.listView_settings) != null;

        findViewById(R.id.settings_bar_fragment).setVisibility(showbar ? View.VISIBLE : View.GONE);

    }

    @Override
    public Integer getCurrentSelection() {
        return currentSelection;
    }

    @Override
    public void setCurrentSelection(Integer currentSelection) {
        this.currentSelection = currentSelection;
    }

    @Override
    public void refreshSettingsItems() {

        Log.d(TAG, "Update displayed settings items");

        AppSingleton appSingleton = AppSingleton.getInstance();
        if (!appSingleton.isPhonePortrait()) {
            SettingsFragment leftFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag("SettingsFragmentLeft");
            if (leftFragment != null) {
                leftFragment.updateItemFriends();
                leftFragment.updateBSNames();
                leftFragment.updateSelection();
            }
        }

    }


    /**
     * Like refreshSettingsItems, this does nothing in phone portrait because the tagged left list
     * exists only in two-pane mode.
     */
    public void updateMainSettingsFragment() {
        AppSingleton appSingleton = AppSingleton.getInstance();

        if (appSingleton.isPhonePortrait()) {
            return;
        }
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("SettingsFragmentLeft");

        if (settingsFragment != null) {
            settingsFragment.updateFragment();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Only the first matching extra is handled on each resume, in the order written. Each
        // branch resets its own extra, so coming back from another screen does not reopen the
        // page.
        super.onResume();

        if (!VuezoneModel.CheckDataModelIntegrity(this))
            return;

        if (myIntent != null) {
            // The extra is reset only after the plan request succeeds. A failed request shows an
            // error, and the jump is tried again on the next resume.
            if(myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_ARLO_MOBILE_SUBSCRIPTION_SETTINGS",false))
            {
                AppSingleton.getInstance().startWaitDialog(this);
                HttpApi.getInstance().getCurrentServicePlanLevel((success, resultObject, errorMessage) -> {
                    AppSingleton.getInstance().stopWaitDialog();

                    if(success) {
                        myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_ARLO_MOBILE_SUBSCRIPTION_SETTINGS", false);
                        Bundle args = new Bundle();
                        args.putSerializable("com.torvilor.android.SUBSCRIPTION_FLOW_TYPE", SettingsSubscriptionFragment.SUBSCRIPTION_FLOW_TYPE.changeMobilePlan);
                        startFastForwardFragment(new SupportFragmentKlassBundle(args, SettingsSubscriptionFragment.class));

                    }else
                        VuezoneModel.reportUIError("", errorMessage);
                });
            }else if(myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS",false))
            {
                // Unlike the mobile-plan branch, this extra is reset before the request, so a
                // failed plan request does not retry on a later resume.
                myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS",false);
                AppSingleton.getInstance().startWaitDialog(this);
                HttpApi.getInstance().getCurrentServicePlanLevel((success, resultObject, errorMessage) -> {
                    AppSingleton.getInstance().stopWaitDialog();

                    if(success) {
                        Bundle args = myIntent.getBundleExtra("com.torvilor.android.EXTRA_FRAGMENT_BUNDLE");
                        if (args == null) args = new Bundle();
                        startFastForwardFragment(new SupportFragmentKlassBundle(args, SettingsSubscriptionFragment.class));
                    }else
                        VuezoneModel.reportUIError("", errorMessage);
                });

            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS", false)) {
                Bundle args = new Bundle();
                startFastForwardFragment(new SupportFragmentKlassBundle(args, ManageCamerasFragment.class));
                myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_CAMERAS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_AND_NOTIFICATIONS_SETTINGS", false)) {
                    // The bundle may be null here; nextFragment then opens the page without
                    // arguments.
                    Bundle args = myIntent.getBundleExtra("com.torvilor.android.EXTRA_FRAGMENT_BUNDLE");
                    startFastForwardFragment(new SupportFragmentKlassBundle(args, SettingsArloSmartAlertsFragment.class));
                    myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_MANAGE_AND_NOTIFICATIONS_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.SETTINGS_FRAGMENT_FORWARD_TO_CAMERA_SETTINGS", false)) {
                    String cameraId = myIntent.getStringExtra("com.torvilor.android.CAMERA_INFO");
                    CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(cameraId);
                    // With no known camera for the id, the activity finishes instead of opening an
                    // empty device page.
                    if (cameraInfo == null) {
                        Log.e(TAG, "You must provide cameraId!");
                        finish();
                        return;
                    }
                    startFastForwardFragment(SettingsDeviceCapabilitiesFragment.bundleForDevice(cameraInfo));
                    myIntent.putExtra("com.torvilor.android.SETTINGS_FRAGMENT_FORWARD_TO_CAMERA_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS",false))
            {
                // Extras are checked in the order camera, light, bridge, chime, and only the first
                // one present is used. The flag is reset even when none of them is present.
                if(myIntent.hasExtra("com.torvilor.android.CAMERA_INFO")){
                    String cameraId = myIntent.getStringExtra("com.torvilor.android.CAMERA_INFO");
                    CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(cameraId);
                    if (cameraInfo == null) {
                        Log.e("SettingsFragmentAct", "You must provide cameraId!");
                        finish();
                        return;
                    }
                    startFastForwardFragment(SettingsDeviceCapabilitiesFragment.bundleForDevice(cameraInfo));
                }
                else if(myIntent.hasExtra("com.torvilor.android.LIGHT")){
                    String mac = myIntent.getStringExtra("com.torvilor.android.LIGHT");
                    startFastForwardFragment(SettingsDeviceCapabilitiesFragment.bundleForDevice(DeviceUtils.getInstance().getLight(mac)));
                }
                else if(myIntent.hasExtra("com.torvilor.android.BRIDGE")){
                    String mac = myIntent.getStringExtra("com.torvilor.android.BRIDGE");
                    BridgeInfo bridge = DeviceUtils.getInstance().getBridge(mac);
                    startFastForwardFragment(SettingsDeviceCapabilitiesFragment.bundleForDevice(bridge));
                }
                else if(myIntent.hasExtra("com.torvilor.android.CHIME")){
                    String mac = myIntent.getStringExtra("com.torvilor.android.CHIME");
                    Bundle b = new Bundle();
                    b.putString("com.torvilor.android.CHIME", mac);
                    startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsChimeFragment.class));
                }
                myIntent.putExtra("com.torvilor.android.settings.GOTO_DEVICE_SETTINGS",false);

            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_ACTIVITY_ZONES_SETTINGS", false)) {
                String cameraId = myIntent.getStringExtra("com.torvilor.android.CAMERA_INFO");
                CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(cameraId);
                startFastForwardFragment(SettingsActivityZonesFragment.bundleForDevice(cameraInfo));
                myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_ACTIVITY_ZONES_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.storage.GOTO_SD_CARD_SETTINGS", false)) {
                Bundle b = new Bundle();
                b.putString("com.torvilor.android.storage.SD_DEVICEID", myIntent.getStringExtra("com.torvilor.android.storage.SD_DEVICEID"));
                b.putString("com.torvilor.android.CAMERA_INFO", myIntent.getStringExtra("com.torvilor.android.CAMERA_INFO"));
                startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsSDCardFragment.class));
                myIntent.putExtra("com.torvilor.android.storage.GOTO_SD_CARD_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.storage.GOTO_USB_SETTINGS", false)) {
                Bundle b = new Bundle();
                b.putString("com.torvilor.android.storage.USB_DEVICEID", myIntent.getStringExtra("com.torvilor.android.storage.USB_DEVICEID"));
                b.putString("com.torvilor.android.BASESTATION", myIntent.getStringExtra("com.torvilor.android.BASESTATION"));
                startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsUSBFragment.class));
                myIntent.putExtra("com.torvilor.android.storage.GOTO_USB_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.storage.GOTO_USB_SELECTION_SETTINGS", false)) {
                Bundle b = new Bundle();
                b.putString("com.torvilor.android.BASESTATION", myIntent.getStringExtra("com.torvilor.android.BASESTATION"));
                startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsUSBSelectionFragment.class));
                myIntent.putExtra("com.torvilor.android.storage.GOTO_USB_SELECTION_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_PROFILE_SETTINGS", false)) {
                Bundle b = new Bundle();
                // Uses nextFragment rather than startFastForwardFragment, so back from the profile
                // page returns to the list instead of closing the activity.
                nextFragment(new SupportFragmentKlassBundle(b, SettingsPersonalFragment.class));
                myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_PROFILE_SETTINGS", false);
            } else if (Intent.ACTION_VIEW.equals(myIntent.getAction()) && myIntent.getData() != null) {
                Uri uri = myIntent.getData();
                if (uri.getHost().equals("subscription")) {
                    startFastForwardFragment(new SupportFragmentKlassBundle(null, SettingsSubscriptionFragment.class));
                } else if (uri.getHost().equals("subscription_addon")) {
                    Bundle b = new Bundle(1);
                    b.putSerializable("com.torvilor.android.SUBSCRIPTION_FLOW_TYPE", SettingsSubscriptionFragment.SUBSCRIPTION_FLOW_TYPE.changePlanOptions);
                    startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsSubscriptionFragment.class));
                } else if (uri.getHost().equals("subscription_prequote")) {
                    Bundle b = new Bundle(3);
                    b.putSerializable("com.torvilor.android.SUBSCRIPTION_FLOW_TYPE", SettingsSubscriptionFragment.SUBSCRIPTION_FLOW_TYPE.subscriptionPrequote);
                    b.putString("com.torvilor.android.PLAN_ID", uri.getQueryParameter("planId"));
                    b.putString("com.torvilor.android.COUPON_CODE", uri.getQueryParameter("couponCode"));
                    startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsSubscriptionFragment.class));
                }
                myIntent.setData(null);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_VIDEO_SETTINGS", false)) {
                Bundle b = new Bundle();
                b.putString("com.torvilor.android.CAMERA_ID", myIntent.getStringExtra("com.torvilor.android.CAMERA_ID"));
                startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsCameraVideoFragment.class));
                myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_VIDEO_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_AUDIO_SETTINGS", false)) {
                Bundle b = new Bundle();
                b.putString("com.torvilor.android.CAMERA_ID", myIntent.getStringExtra("com.torvilor.android.CAMERA_ID"));
                startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsCameraAudioFragment.class));
                myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_AUDIO_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_CAF_SETTINGS", false)) {
                // The call-a-friend page opens only when Dialer.canMakeCall allows it. Otherwise
                // an alert is shown and the extra stays set, so the alert appears again on the
                // next resume.
                if (Dialer.canMakeCall(this)) {
                    Bundle b = new Bundle();
                    startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsCallAFriendFragment.class));
                    myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_CAF_SETTINGS", false);
                } else {
                    new Alert(this, Alert.ALERT_TYPE.INFO).show(getResources().getString(R.string.settings_nsp_caf_dialog_title_device_not_support), getResources().getString(R.string.settings_nsp_caf_dialog_text_need_access_carrier));
                }

            } else if (myIntent.getBooleanExtra("com.torvilor.android.storage.FAST_FORWARD_TO_MUTE_NOTIFICATIONS", false)) {
                // This jump opens a bottom-sheet dialog over the current screen rather than
                // pushing a page.
                BaseMuteNotificationsBottomSheetDialog.start(this, Account.current().getMuteConfiguration());
                myIntent.putExtra("com.torvilor.android.storage.FAST_FORWARD_TO_MUTE_NOTIFICATIONS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_E911_SETTINGS", false)) {
                Bundle b = new Bundle();
                b.putBoolean("com.torvilor.android.SETUP_EMERGENCY_LOCATION_FROM_NSS", false);
                startFastForwardFragment(new SupportFragmentKlassBundle(b, SettingsEmergencyLocationEditFragment.class));
                myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_E911_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_BASE_STATION_BRIDGE_SETTINGS", false)) {
                startFastForwardFragment(new SupportFragmentKlassBundle(null, SettingsBaseStationBridgesFragment.class));
                myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_BASE_STATION_BRIDGE_SETTINGS", false);
            } else if (myIntent.getBooleanExtra("com.torvilor.android.FAST_FORWARD_TO_ARLOSMART_DEVICES_SETTINGS", false)) {
                startFastForwardFragment(new SupportFragmentKlassBundle(null, SettingsArloSmartDevicesFragment.class));
                myIntent.putExtra("com.torvilor.android.FAST_FORWARD_TO_ARLOSMART_DEVICES_SETTINGS", false);
            }
            else if(isTablet && isFirstResume){
                if(DeviceUtils.getInstance().getDeviceStream().anyMatch(arloSmartDevice -> arloSmartDevice.getState() == ArloSmartDevice.DEVICE_STATE.provisioned
                        && arloSmartDevice.getUserRole() == USER_ROLE.OWNER))
                    startFastForwardFragment(new SupportFragmentKlassBundle(null, SettingsMyDevicesFragment.class));
                else if(DeviceUtils.getInstance().getDeviceStream().anyMatch(arloSmartDevice -> arloSmartDevice.getState() == ArloSmartDevice.DEVICE_STATE.provisioned
                        && arloSmartDevice.getUserRole() != USER_ROLE.OWNER && !(arloSmartDevice instanceof BaseStation) && !(arloSmartDevice instanceof BridgeInfo)))
                    startFastForwardFragment(new SupportFragmentKlassBundle(null, SettingsSharedDevicesFragment.class));
                else
                    startFastForwardFragment(new SupportFragmentKlassBundle(null, SettingsPersonalFragment.class));
            }
        }

        // Reached only when the integrity check passed, so the tablet default can still run on a
        // later resume if the first one returned early.
        isFirstResume = false;
    }
}
