/*
 * Builds and drives the top-level settings menu. setup fills the shared items list with section
 * headers, separators and submenu entries, chosen from device ownership, service plan features,
 * Arlo Smart state and emergency-location status, and records in mapFragments which fragment class
 * each entry title opens. onCreateView binds an EntryAdapter to that same list, so later rebuilds
 * only clear and refill it, then publish it with notifyDataSetChanged. onItemClick handles a few
 * entries directly by title or identity and otherwise looks the title up in mapFragments, either
 * navigating at once or first running an HTTP GET whose completion, onHttpFinished, navigates
 * using the stored current selection. Base station notifications, data model events and mute timer
 * ticks all lead back to a rebuild; the data model listener is added in onResume and removed in
 * onStop, and the mute watcher runs from onStart to onStop.
 */
package com.torvilor.android.settings;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.account.Account;
import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.Engagement;
import com.torvilor.android.arlosmart.EngagementsPendingModel;
import com.torvilor.android.arlosmart.FeatureModel;
import com.torvilor.android.arlosmart.FeaturesModel;
import com.torvilor.android.arlosmart.mute.BaseMuteNotificationsBottomSheetDialog;
import com.torvilor.android.arlosmart.mute.MuteConfiguration;
import com.torvilor.android.arlosmart.mute.MuteNotificationTimeWatcher;
import com.torvilor.android.arlosmart.mute.OnMuteNotificationTimeLeftListener;
import com.torvilor.android.arlosmart.mute.format.SettingsMuteFinishTimeFormat;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.arlosmart.utils.StatusBitmapCreator;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.FriendLibrary;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.IHttpRunner;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.settings.arlosmart.SettingsArloSmartPackageDetectionFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.userdevices.SettingsMyDevicesFragment;
import com.torvilor.android.settings.userdevices.SettingsMyDevicesVisibilityPredicate;
import com.torvilor.android.settings.userdevices.SettingsSharedDevicesFragment;
import com.torvilor.android.settings.userdevices.SettingsSharedDevicesVisibilityPredicate;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.sip.DoorbellCallInfo;
import com.torvilor.android.sip.DoorbellCallsHolder;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.Dialer;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.notification.MuteNotificationBanner;
import com.torvilor.android.widget.notification.MuteNotificationController;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as list click listener, as the HTTP completion processor for entries that need a GET before
 * opening, as a data model listener and as a mute countdown listener; all of these paths read the
 * items list and mapFragments that setup fills.
 */
public class SettingsFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener, IAsyncResponseProcessor,
        DataModelEventClassListener, OnMuteNotificationTimeLeftListener {

    /**
     * Log tag used for most of the debug and error logging below.
     */
    public static final String TAG        = "SettingsFragment";
    public static final String TAG_LEFT   = "SettingsFragmentLeft";

    /**
     * Static, so one slot is shared by every instance; whenever it is set, onPause cancels it with
     * interruption allowed and clears the reference.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getServicePlanLevelTask = null;
    /**
     * Backing list of the adapter created in onCreateView; setup clears and refills this same
     * instance in place, so the adapter sees each rebuild once it is notified.
     */
    ArrayList<Item>                        items                 = new ArrayList<>();
    private       EntryAdapter             adapter;
    EntryItemSubmenu                       itemSubscription;
    EntryItemSubmenu itemFriends;
    /**
     * Reassigned to a fresh object on every setup call; onItemClick matches this entry and
     * itemMuteNotifications by identity, and the match works because the fields point at objects
     * in the current items list.
     */
    EntryItem                              itemBuyMore;
    EntryItemSubmenu itemMode;
    EntryItemSubmenu managecamerasItem;

    ListView                               listview              = null;

    /**
     * Pairs a list entry with a base station so updateBSNames can copy the station's current
     * device name into the entry title.
     */
    public class DeviceItemHolder {
        public DeviceItemHolder(EntryItem i, BaseStation b) {
            deviceItem = i;
            bs = b;
        }

        EntryItem   deviceItem;
        BaseStation bs;
    }

    /**
     * Read by updateBSNames, which walks every holder in it.
     */
    ArrayList<DeviceItemHolder> deviceItems = new ArrayList<>();

    /**
     * Created only when mute notifications are enabled and at least one owned or shared device
     * exists; clicking it opens the mute bottom sheet instead of a mapped fragment.
     */
    private EntryItemSubmenu itemMuteNotifications;


    /**
     * Controller and time watcher are built together in onCreateView only when an account exists;
     * onStart and onStop null-check them for the case where no account was present.
     */
    private MuteNotificationController                            muteController;
    private BaseMuteNotificationsBottomSheetDialog muteNotificationsDialog;
    private MuteNotificationTimeWatcher                                   muteTimeWatcher;

    /**
     * Keyed by the displayed entry title; onItemClick and onHttpFinished look up an entry's
     * getTitle() here, so each key must be the same resource string used as that entry's title.
     */
    private Map<String, SupportFragmentKlassBundle> mapFragments          = new HashMap<>(10);

    /**
     * The titles array places the back label on the left, the settings label in the middle and no
     * right command; a layout without the header view is left untouched.
     */
    @Override
    public void setupHeader(View view) {
        View settingsHeader = view.findViewById(R.id.settings_bar_fragment);
        if (settingsHeader == null) {
            return;
        }
        String titles[] = { getBackString(), getResourceString(R.string.navigation_label_settings), null };
        bar.setup(settingsHeader, titles, null, this);
    }

    @Override
    public void onTextCmdClick(String name) {
        // Only the back command is handled, matched against the same localized back string the
        // header was built with.
        if (name.equals(getBackString())) {
            onBack();
        }
    }

    /**
     * Camera-resource or device-level notifications rebuild on the UI thread, and any exception
     * there is only logged. Mode, active-mode or schedule notifications go through
     * updateScreenFragment, which posts to the main looper itself. A notification matching both
     * tests triggers two rebuilds.
     */
    @Override
    public void onNotification(IBSNotification bsNotification) {
        super.onNotification(bsNotification);
        if ((bsNotification.getResourceType() == HttpApi.BS_RESOURCE.cameras || bsNotification.getDeviceId() != null || bsNotification
                .getSmartDevice() != null)
                && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    updateScreenFragment();
                } catch (Exception e) {
                    Log.e("SettingsFragment", "Exception e while refreshing cameras items: " + e.getMessage());
                }
            });
        }
        if (bsNotification.getResourceType() == HttpApi.BS_RESOURCE.modes || bsNotification.getActiveMode() != null || bsNotification.getSchedule() != null) {
            updateScreenFragment();
        }

    }

    /**
     * Rebuilds the settings list on the main thread, if the fragment is visible.
     */
    public void updateScreenFragment() {

        // Visibility is checked on the calling thread before posting, so a request made while the
        // fragment is hidden is dropped, not deferred.
        if (!isVisible()) {
            return;
        }

        // Posting to the main looper lets callers on any thread ask for a rebuild; the rebuild
        // runs after the UI work already queued.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                updateFragment();
            }
        });
    }

    // handle notification, update notification of friends access rights
    void updateFragment() {
        // isAdded guards the rebuild because setup reads resources and the activity.
        // updateItemFriends must follow setup, since its notifyDataSetChanged is what makes the
        // refilled list visible.
        if (isAdded()) {
            setup(getView());
            updateItemFriends();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the menu in order: devices, mute notifications, account, Arlo Smart, then system
     * settings. It inflates views, so it runs on the main thread, and it never notifies the
     * adapter itself; callers follow it with updateItemFriends or notifyDataSetChanged.
     */
    private void setup(View view) {
        // Every rebuild starts from an empty list; the entry fields below are reassigned to new
        // objects as each one is created.
        items.clear();

        // Each predicate is tested against the whole device stream; the device section and the
        // mute section appear only when at least one of the two matches.
        boolean deviceHasOwnedCameraOrBasestation        = DeviceUtils.getInstance().getDeviceStream().anyMatch(new SettingsMyDevicesVisibilityPredicate());
        boolean deviceHasShareBasestationOrCameraBySomeone =DeviceUtils.getInstance().getDeviceStream().anyMatch(new SettingsSharedDevicesVisibilityPredicate());

        if (deviceHasOwnedCameraOrBasestation || deviceHasShareBasestationOrCameraBySomeone) {

            items.add(new SectionItem(getResourceString(R.string.base_station_settings_label_settings)));

            if (deviceHasOwnedCameraOrBasestation) {
                final EntryItemSubmenu entryItemSubmenu = new EntryItemSubmenu(
                        getResources().getString(R.string.system_settings_left_pane_title_my_devices), null);

                // The update badge uses the same predicate on the devices with an update, so My
                // Devices is flagged only when one of its own devices has an update; Shared
                // Devices below follows the same pattern.
                if (DeviceUtils.getInstance().getDevicesWithUpdateAvailable().anyMatch(new SettingsMyDevicesVisibilityPredicate())) {
                    View alertView = getAlertView(getString(R.string.system_settings_alert_label_update_available));
                    entryItemSubmenu.setView(alertView);
                }

                items.add(entryItemSubmenu);
                mapFragments.put(getResourceString(R.string.system_settings_left_pane_title_my_devices),
                        new SupportFragmentKlassBundle(null, SettingsMyDevicesFragment.class));

            }

            if (deviceHasShareBasestationOrCameraBySomeone) {
                final EntryItemSubmenu sharedDevicesSubmenu = new EntryItemSubmenu(getResources().getString(R.string.settings_label_shared_devices), null);

                if (DeviceUtils.getInstance().getDevicesWithUpdateAvailable().anyMatch(new SettingsSharedDevicesVisibilityPredicate())) {
                    View alertView = getAlertView(getString(R.string.system_settings_alert_label_update_available));
                    sharedDevicesSubmenu.setView(alertView);
                }

                items.add(sharedDevicesSubmenu);
                mapFragments.put(getResourceString(R.string.settings_label_shared_devices),
                        new SupportFragmentKlassBundle(null, SettingsSharedDevicesFragment.class));

            }
        }

        // The mute section needs both the feature flag and at least one owned or shared device.
        if(FeatureAvailability.isMuteNotificationsEnabled() && (deviceHasOwnedCameraOrBasestation || deviceHasShareBasestationOrCameraBySomeone)) {

            MuteConfiguration muteConfiguration = Account.current().getMuteConfiguration();

            // The finish date is formatted every time, but it is shown only when the configuration
            // reports muted.
            String finishDay = new SettingsMuteFinishTimeFormat( getContext() ).format( muteConfiguration.getFinishDate() );

            SectionItem muteNotificationsSection = new SectionItem(getResourceString(R.string.mode_wiz_tittle_notifications));

            items.add(new SeparatorItem());
            items.add(muteNotificationsSection);

            // Subtitle is the formatted finish time while muted and the plain "off" string
            // otherwise.
            itemMuteNotifications = new EntryItemSubmenu( getResourceString( R.string.a960bcc8824ddfd22a1a2958a3f740249 ),
                                    muteConfiguration.isMuted() ? getString( R.string.a140c2a4722e73e8c379031694916d0f1, finishDay ) :
                                    getString( R.string.common_word_cap_off ) );

            items.add( itemMuteNotifications );
        }
        
        /**
         * Account settings (in left pane)
         */
        SectionItem accountSettingsSection = new SectionItem(getResourceString(R.string.account_settings_label_title));
        items.add( new SeparatorItem() );
        items.add(accountSettingsSection);

        /*
         *  SUBSCRIPTION
         */
        if (!VuezoneModel.isPureFriend()) {
            // Pure friend accounts get no subscription entry and itemSubscription is not set here;
            // onResume and RefreshSubscriptionSettings check isPureFriend before touching it.
            itemSubscription = new EntryItemSubmenu(getResourceString(R.string.account_settings_label_subscription),
                    VuezoneModel.getFullCurrentServicePlanName());
            items.add(itemSubscription);

            // Both branches use the same title key: dealer plans open the dealer subscription
            // screen, and every other case, including no current plan, opens the standard one.
            if (VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isDealer()) {
                mapFragments.put(getResourceString(R.string.account_settings_label_subscription),
                        new SupportFragmentKlassBundle(null, SettingsDealerSubscriptionFragment.class));
            }else {
                mapFragments.put(getResourceString(R.string.account_settings_label_subscription),
                        new SupportFragmentKlassBundle(null, SettingsSubscriptionFragment.class));
            }
        }

        // Buy more has no mapFragments entry; onItemClick recognises it by identity and opens a
        // browser instead.
        itemBuyMore = new EntryItemSubmenu(getResources().getString(R.string.marketing_label_buy_more_camera), null);
        itemBuyMore.setTitleMultiline(true);
        items.add(itemBuyMore);

        /*
         *  Personal
         */
        EntryItemSubmenu itemPersonal = new EntryItemSubmenu(getResources().getString(R.string.account_settings_label_personal), null);
        // Inflates from the application context; the resulting views get no activity theme.
        LayoutInflater layoutInflater = (LayoutInflater) AppSingleton.getInstance().getApplicationContext().
                          getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set custom view with Non verified icon
        LinearLayout profileView = (LinearLayout)layoutInflater.inflate(R.layout.list_item_entry_custom_view_profile, null);
        // Once a custom view is set, the title has to be written into it explicitly, which the
        // next lines do.
        itemPersonal.setCustomView(profileView);
        ArloTextView title = (ArloTextView) profileView.findViewById(R.id.list_item_entry_title);
        title.setText( getResources().getString(R.string.account_settings_label_personal) );
        // Stored as whole pixels and applied with COMPLEX_UNIT_PX, so the size is not scaled a
        // second time; the call-a-friend title further down reuses this value.
        float textSize = getResources().getDimensionPixelSize( R.dimen.settings_text_size_medium );
        title.setTextSize( TypedValue.COMPLEX_UNIT_PX,  textSize );

        // check if email confirm , if not - change icon
        if ( !VuezoneModel.getEmailIsConfirmed() ) {
            // The alert icon and its text become visible only while the account email is
            // unconfirmed; otherwise the layout keeps its default visibility.
            ImageView alertImage = (ImageView) profileView.findViewById(R.id.alert_image);
            ArloTextView text = (ArloTextView) profileView.findViewById(R.id.list_item_entry_text);

            alertImage.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);

            // Caps the alert text at 110 dp converted to pixels and rounded: at density 2.0 that
            // is 110 × 2.0 + 0.5 = 220.5, cast to 220.
            if (AppSingleton.getInstance().isTablet())
                text.setMaxWidth((int) (110.0f * getResources().getDisplayMetrics().density + 0.5f));
        }

        items.add(itemPersonal);
        mapFragments.put(getResourceString(R.string.account_settings_label_personal),
                new SupportFragmentKlassBundle(null, SettingsPersonalFragment.class, null));

        /*
         *  Friends
         */

        if (!VuezoneModel.isPureFriend()) {
            FriendLibrary friendLibrary = AppSingleton.getInstance().getFriendLibrary();
            // This subtitle is replaced right after the rebuild by updateItemFriends, which writes
            // the friend count in parentheses, for example "(3)" for three friends.
            itemFriends = new EntryItemSubmenu(getResources().getString(R.string.account_settings_label_friends), "(" + friendLibrary + ")");

            // Expired access shows a plain alert icon here; updateItemFriends then swaps in a
            // labelled alert view or clears it.
            if (friendLibrary.hasExpired()) {
                ImageView alertImage = new ImageView(getContext());
                alertImage.setImageResource(R.drawable.ic_alert);
                itemFriends.setView(alertImage);
            }
            items.add(itemFriends);
            mapFragments.put(getResourceString(R.string.account_settings_label_friends),
                    new SupportFragmentKlassBundle(null, SettingsFriendsFragment.class));
        }

        /*
         *  Arlo Smart
         */
        boolean isPersonDetectionAvailable = (VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().hasPersonDetection())
                || ArloSmartUtils.isPersonDetectionEnabledForAnyFeature();
        // Person and package detection are offered when the plan includes them or when any device
        // feature already has them on; call-a-friend and E911 need the plan flag, and calling also
        // needs telephony hardware.
        boolean isPackageDetectionAvailable = (VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().hasPackageDetection())
                || ArloSmartUtils.isPackageDetectionEnabledForAnyFeature();
        boolean isCallAFriendAvailable = VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isCallAFriend();
        boolean isE911Available = VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isE911();
        boolean isPhoneAvailable = isCallAFriendAvailable && Dialer.hasTelephonyFeature(getActivity());

        // The Arlo Smart section, with its separator and header, appears only when at least one of
        // the four features is available.
        if (isPersonDetectionAvailable || isPackageDetectionAvailable || isE911Available || isPhoneAvailable) {

            items.add(new SeparatorItem());
            items.add(new SectionItem(getResourceString(R.string.system_settings_arlo_smart_title_arlo_smart)));

            // Get arlo smart status.
            ArloSmartModel arloSmart = VuezoneModel.getArloSmart();

            // All flags default to false, so a missing Arlo Smart model, pending-engagement model
            // or feature map shows entries as needing set-up and not new.
            boolean manageSmartPending = false;
            boolean packageDetectionPending = false;
            boolean manageSmartEnabled = false;
            boolean packageDetectionEnabled = false;

            if (arloSmart != null) {
                // Get pending engagements.
                EngagementsPendingModel pendingEngagements = arloSmart.getEngagementsPending();
                if (pendingEngagements != null) {
                    manageSmartPending = pendingEngagements.get(Engagement.MANAGE_SMART);
                    packageDetectionPending = pendingEngagements.get(Engagement.PACKAGE_DETECTION);
                }

                FeaturesModel features = arloSmart.getFeatures();
                if (features != null && features.getModels() != null) {
                    // Each flag latches once any feature sets it and the loop stops once both have
                    // latched. With feature A (smart true, package null) and feature B (smart
                    // false, package true), A sets manageSmartEnabled, B sets
                    // packageDetectionEnabled, then the loop breaks.
                    for (FeatureModel feature : features.getModels().values()) {
                        if (!manageSmartEnabled) {
                            // A null Boolean from the feature counts as false instead of being
                            // unboxed.
                            manageSmartEnabled = feature.getArloSmartEnabled() != null ? feature.getArloSmartEnabled() : false;
                        }
                        if (!packageDetectionEnabled) {
                            packageDetectionEnabled = feature.getSmartFeatures() != null
                                    && feature.getSmartFeatures().getPackageDetection() != null
                                    ? feature.getSmartFeatures().getPackageDetection() : false;
                        }

                        if (manageSmartEnabled && packageDetectionEnabled) {
                            break;
                        }
                    }
                }
            }

            if (isPersonDetectionAvailable) {
                // Smart notifications has no mapFragments entry; onItemClick recognises it by
                // title and opens the devices screen after clearing the back stack.
                final EntryItemSubmenu entryItemSubmenu
                        = new EntryItemSubmenu(getResourceString(R.string.system_settings_label_smart_notifications), null);
                LayoutInflater inflater
                        = (LayoutInflater) AppSingleton.getInstance().getApplicationContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // set custom view with set-up and "new" labels
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.list_item_entry_custom_view_profile, null);
                entryItemSubmenu.setCustomView(layout);
                entryItemSubmenu.setArrowVisible(true);
                ArloTextView itemText = (ArloTextView) layout.findViewById(R.id.list_item_entry_title);
                itemText.setText( getResourceString(R.string.system_settings_label_smart_notifications) );

                // The green "set up" subtitle appears while no device feature has smart
                // notifications enabled.
                if (!manageSmartEnabled ) {
                    ArloTextView newText = (ArloTextView) layout.findViewById(R.id.list_item_entry_text);
                    newText.setText(getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up));
                    newText.setTextColor(getResourceColor(R.color.arlo_green));
                    newText.setTextSize(12.0f);
                    newText.setVisibility(View.VISIBLE);
                }

                // The right-hand "new" badge marks an engagement the model still reports as
                // pending.
                if (manageSmartPending) {
                    ArloTextView newText = (ArloTextView) layout.findViewById(R.id.list_item_entry_title_right);
                    newText.setText(getResourceString(R.string.cw_new));
                    newText.setTextColor(Color.parseColor("#FAA402"));
                    newText.setTextSize(12.0f);
                    newText.setVisibility(View.VISIBLE);
                }

                items.add(entryItemSubmenu);
            }

            if (isPackageDetectionAvailable) {
                // Package detection is also handled by title in onItemClick, with no mapFragments
                // entry.
                final EntryItemSubmenu entryItemSubmenu
                        = new EntryItemSubmenu(getResourceString(R.string.system_settings_label_package_detection), null);

                LayoutInflater inflater
                        = (LayoutInflater) AppSingleton.getInstance().getApplicationContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // set custom view with beta badge, set-up and "new" labels
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.list_item_entry_custom_view_profile, null);
                entryItemSubmenu.setCustomView(layout);
                entryItemSubmenu.setArrowVisible(true);
                ArloTextView itemText = (ArloTextView) layout.findViewById(R.id.list_item_entry_title);

                // Two trailing spaces are appended and only the last one, from length - 1 to
                // length, is replaced by the beta image, so one plain space separates it from the
                // label.
                SpannableString itemTextSpan = new SpannableString(getResources().getString(R.string.system_settings_label_package_detection) + "  ");
                Bitmap betaImage = StatusBitmapCreator.createBeta(getActivity());
                itemTextSpan.setSpan(new ImageSpan(getActivity(), betaImage, ImageSpan.ALIGN_BASELINE), itemTextSpan.length() - 1, itemTextSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                itemText.setText(itemTextSpan);

                if (!packageDetectionEnabled ) {
                    ArloTextView newText = (ArloTextView) layout.findViewById(R.id.list_item_entry_text);
                    newText.setText( getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up) );
                    newText.setTextColor(getResourceColor(R.color.arlo_green));
                    newText.setTextSize(12.0f);
                    newText.setVisibility(View.VISIBLE);
                }

                if (packageDetectionPending) {
                    ArloTextView newText = (ArloTextView) layout.findViewById(R.id.list_item_entry_title_right);
                    newText.setText( getResourceString(R.string.cw_new) );
                    newText.setTextColor(Color.parseColor("#FAA402"));
                    newText.setTextSize(12.0f);
                    newText.setVisibility(View.VISIBLE);
                }

                items.add(entryItemSubmenu);
            }

            if (isE911Available) {
                EntryItemSubmenu entryItemSubmenu;
                String subtitle;
                boolean isEnabled;
                boolean withLocation = false;
                // E911 has three states: while locations load, the entry is disabled with a status
                // subtitle; with an owned location, the first one's address is the subtitle; with
                // none, the subtitle invites activation.
                if (E911LocationStorage.getInstance().isLoading()) {
                    subtitle = getString(R.string.status_label_getting_status);
                    isEnabled = false;
                } else if (!E911LocationStorage.getInstance().getOwnedEmergencyLocations().isEmpty()) {
                    // Takes whichever owned location the collection's iterator returns first; the
                    // unchecked cast assumes it holds EmergencyLocation objects.
                    subtitle = ((EmergencyLocation) E911LocationStorage.getInstance().getOwnedEmergencyLocations().iterator().next()).getAddress1();
                    isEnabled = true;
                    withLocation = true;
                } else {
                    subtitle = getString(R.string.activity_activate);
                    isEnabled = true;
                }

                entryItemSubmenu = new EntryItemSubmenu(getResourceString(R.string.account_settings_title_e911), subtitle);
                // While loading, the entry is disabled, and the mapping below still points at the
                // edit screen because withLocation stays false.
                entryItemSubmenu.setEnabled( isEnabled );
                entryItemSubmenu.setArrowVisible(true);

                if ( isEnabled && withLocation) {
                    // Only a real address is flagged sensitive; the status and activate strings
                    // are not.
                    entryItemSubmenu.setSubtitleSensitive(true);
                }
                // With no location, the plain subtitle is replaced by a custom view with an alert
                // icon and green text, the same layout the personal entry uses.
                if ( isEnabled && !withLocation) {
                    LinearLayout e911Layout = (LinearLayout)((LayoutInflater) AppSingleton.getInstance().getApplicationContext().
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_entry_custom_view_profile, null);

                    entryItemSubmenu.setCustomView(e911Layout);
                    ArloTextView itemTitle = (ArloTextView) e911Layout.findViewById(R.id.list_item_entry_title);
                    itemTitle.setText(getResources().getString(R.string.account_settings_title_e911));

                    ImageView alertImage = (ImageView) e911Layout.findViewById(R.id.alert_image);
                    ArloTextView itemText = (ArloTextView) e911Layout.findViewById(R.id.list_item_entry_text);
                    itemText.setText(subtitle);

                    alertImage.setVisibility(View.VISIBLE);
                    itemText.setVisibility(View.VISIBLE);
                    itemText.setTextColor(getResourceColor(R.color.arlo_green));
                    if (AppSingleton.getInstance().isTablet()) {
                        itemText.setMaxWidth((int) (110.0f * getResources().getDisplayMetrics().density + 0.5f));
                    }

                }
                items.add(entryItemSubmenu);

                // The same title opens the location editor when no owned location exists and the
                // E911 overview once one does; each rebuild overwrites the mapping.
                mapFragments.put(getResourceString(R.string.account_settings_title_e911),
                        new SupportFragmentKlassBundle(null, !withLocation ? SettingsEmergencyLocationEditFragment.class : SettingsE911Fragment.class));
            }

            if (isPhoneAvailable) {

                // The database controller is opened just for this read and closed right after,
                // before any view work.
                DatabaseModelController dataModelController = new DatabaseModelController();
                List<FriendContact> contactList = dataModelController.getFriendsContacts();
                dataModelController.CloseDatabase();

                // A null or empty contact list both count as empty and give the entry a "set up"
                // subtitle.
                boolean emptyContactList = contactList == null || contactList.size() == 0;

                EntryItemSubmenu itemNetgearphoneServiceinfo =
                        new EntryItemSubmenu(getResourceString(R.string.settings_nsp_caf_title), emptyContactList ? getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up) : null);

                LayoutInflater inflater = (LayoutInflater) AppSingleton.getInstance().getApplicationContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // set custom view with alert icon
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.list_item_entry_custom_view_profile, null);
                itemNetgearphoneServiceinfo.setCustomView(layout);
                ArloTextView itemTitle = (ArloTextView) layout.findViewById(R.id.list_item_entry_title);
                itemTitle.setText(getResources().getString(R.string.settings_nsp_caf_title));
                // Reuses the pixel size read for the personal entry, so both custom titles render
                // at the same size.
                itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


                // no contacts yet: show alert icon and set-up text
                if (!FriendContact.hasAtLeastOneContact()) {
                    ImageView alertImage = (ImageView) layout.findViewById(R.id.alert_image);
                    ArloTextView itemText = (ArloTextView) layout.findViewById(R.id.list_item_entry_text);
                    itemText.setText(R.string.settings_manage_arlo_smart_subtitle_set_up);

                    alertImage.setVisibility(View.VISIBLE);
                    itemText.setVisibility(View.VISIBLE);
                    itemText.setTextColor(getResourceColor(R.color.arlo_green));
                    if (AppSingleton.getInstance().isTablet())
                        itemText.setMaxWidth((int) (110.0f * getResources().getDisplayMetrics().density + 0.5f));
                }

                items.add(itemNetgearphoneServiceinfo);
            }
        }

        /**
         * System Settings (in left pane)
         */
        items.add( new SeparatorItem() );
        // The system section and its camera order, notifications, help and about entries are added
        // on every rebuild.
        SectionItem systemSettingsSection = new SectionItem( getResources().getString( R.string.system_settings_label_title ) );
        items.add( systemSettingsSection );

        final EntryItemSubmenu entryItemSubmenu_Reorder = new EntryItemSubmenu(getResourceString(R.string.system_settings_label_camera_order), null);
        items.add(entryItemSubmenu_Reorder);
        mapFragments.put(getResourceString(R.string.system_settings_label_camera_order),
                new SupportFragmentKlassBundle(null, SettingsCameraOrderFragment.class));

        /*
         * Manage Cameras
         */
        if (VuezoneModel.getCurrentServicePlan() != null) {

                // Manage cameras is offered only with a current plan and at least one camera this
                // user owns that is neither removed nor deactivated.
                boolean hasAtLeastOneOwnedCamera =
                        DeviceUtils.getInstance()
                                .getDeviceStream()
                                .select(CameraInfo.class)
                                .anyMatch(camera -> camera.getState() != ArloSmartDevice.DEVICE_STATE.removed
                                        && camera.getState() != ArloSmartDevice.DEVICE_STATE.deactivated
                                        && camera.getUserRole() == USER_ROLE.OWNER);

                // check if we need show managecamera :
                // if we have cameras that we are onwers and they aren't deactivated
                if (hasAtLeastOneOwnedCamera) {

                    managecamerasItem = new EntryItemSubmenu(
                            getResourceString(R.string.system_settings_label_manage_camera), null);
                    items.add(managecamerasItem);
                    mapFragments.put(getResourceString(R.string.system_settings_label_manage_camera),
                            new SupportFragmentKlassBundle(null, ManageCamerasFragment.class));
                }
            }

        /*
         * Notifications
         */
        final EntryItemSubmenu notifications = new EntryItemSubmenu(
                getResourceString(R.string.system_settings_notifications_title_notifications),
                null);
        // Notifications, help and about are mapped directly to their fragments with no extra
        // conditions.
        items.add(notifications);
        mapFragments.put(getResourceString(R.string.system_settings_notifications_title_notifications),
                new SupportFragmentKlassBundle(null, SettingsNotificationsFragment.class));

        EntryItemSubmenu help = new EntryItemSubmenu(getResourceString(R.string.help_settings), null);
        items.add(help);
        mapFragments.put(getResourceString(R.string.help_settings),
                new SupportFragmentKlassBundle(null, SettingsHelpFragment.class));

        EntryItemSubmenu about = new EntryItemSubmenu(getResourceString(R.string.system_settings_label_about), null);
        items.add(about);
        mapFragments.put(getResourceString(R.string.system_settings_label_about),
                new SupportFragmentKlassBundle(null, SettingsAboutFragment.class));

        if ("prod".equalsIgnoreCase("dev")) {
            items.add(new SeparatorItem());
            items.add(new EntryItemSubmenu("Test doorbell call", null));
        }
    }

    /**
     * Joins the given string and the station id with an underscore: "away" and station "ABC" give
     * "away_ABC".
     */
    String getMappingString(String mode, BaseStation bs) {
        return mode + "_" + bs.getDeviceId();
    }

    /**
     * Returns a new array holding every element of a followed by every element of b, so its length
     * is a.length + b.length; a null argument throws NullPointerException on the length read.
     */
    BaseStation[] concat(BaseStation[] a, BaseStation[] b) {
        int aLen = a.length;
        int bLen = b.length;
        BaseStation[] c = new BaseStation[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; the header is wired before the list so the back
        // command works as soon as the view is shown.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupHeader(view);

        // Without a current account no mute controller or watcher exists, and the banner stays
        // unmanaged.
        Account account = Account.current();
        if( account != null ) {
            MuteNotificationBanner banner = view.findViewById( R.id.mute_notification_banner );
            final MuteConfiguration muteConfiguration = account.getMuteConfiguration();

            muteController = new MuteNotificationController(  muteConfiguration, banner );
            muteTimeWatcher = new MuteNotificationTimeWatcher( muteConfiguration,this );
        }

        listview = view.findViewById(R.id.listView_settings);
        // The adapter wraps items before setup fills it; the later notifyDataSetChanged in
        // updateItemFriends publishes the first list.
        adapter = new EntryAdapter(getActivity(), items);
        listview.setDivider(null);
        listview.setDividerHeight(0);
        listview.setAdapter(adapter);
        // Clicks come back to onItemClick with positions into items.
        listview.setOnItemClickListener(this);

        setup(view);

        updateItemFriends();

        Log.d(TAG, "onCreateView()");
        return view;
    }

    @Override
    public void onResume() {

        Log.d(TAG, "SettingsFragment:onResume()");
        super.onResume();

        // When the integrity check fails, selection, subtitle refresh and listener registration
        // are all skipped for this resume.
        if (!VuezoneModel.CheckDataModelIntegrity(null)) {
            return;
        }

        // Restores the highlight for the activity's current selection after returning from another
        // screen.
        updateSelection();

        if (!VuezoneModel.isPureFriend()) {
            // The plan may have changed while this screen was paused, so the subtitle is reread.
            itemSubscription.setSubtitle(VuezoneModel.getFullCurrentServicePlanName());
        }


        // The data model listener is registered right after this and removed again in onStop.
        adapter.notifyDataSetChanged();

        // add data model change listener
        VuezoneModel.addDataModelListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Section headers, separators and non-submenu rows are ignored; the cast below relies on
        // this check.
        Item item = items.get(position);
        if (item.getType() != ITEM_TYPE.entryItem || !item.isSubmenu()) {
            return;
        }

        EntryItemSubmenu itemMenu = (EntryItemSubmenu) items.get(position);


        if (itemMenu.getTitle().equalsIgnoreCase("Test doorbell call")) {
            checkPermissionsAndRun("", new Runnable() {
                @Override
                public void run() {
                    DoorbellCallInfo doorbellCallInfo = new DoorbellCallInfo();
                    doorbellCallInfo.setId("1025");
                    doorbellCallInfo.setPassword("<SIP_PASSWORD>");
                    doorbellCallInfo.setDomain("203.0.113.38");
                    doorbellCallInfo.setDeviceName("Doorbell001");
                    doorbellCallInfo.setPort(5060);
                    DoorbellCallsHolder.getInstance().createAndShowIncomingCall(doorbellCallInfo);
                }
            }, () -> {

            }, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        } else if (itemMenu.getTitle().equalsIgnoreCase(getResourceString(R.string.settings_nsp_caf_title))) {

            // Call-a-friend opens only when the device can place calls; otherwise an info alert
            // explains why.
            if (Dialer.canMakeCall(getActivity())) {
                nextFragment(new SupportFragmentKlassBundle(
                             new Bundle(),
                             SettingsCallAFriendFragment.class) );
            }
            else {
                new Alert( getContext(), Alert.ALERT_TYPE.INFO ).show(
                        getResourceString( R.string.settings_nsp_caf_dialog_title_device_not_support ),
                        getResourceString( R.string.settings_nsp_caf_dialog_text_need_access_carrier ) );
            }
        } else if (itemMenu.getTitle()
                .equalsIgnoreCase(getResourceString(R.string.system_settings_label_smart_notifications))) {
            SupportFragmentKlassBundle fragmentBundle = new SupportFragmentKlassBundle(
                    null,  SettingsArloSmartDevicesFragment.class);

            // Navigation happens only while the activity window is active. Clearing the back stack
            // and starting the fragment are guarded separately, so a failed clear still tries to
            // start the fragment.
            if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().isActive()) {
                try {
                    ((SettingsFragmentsActivity) getActivity()).clearFragmentsBackStack();
                } catch (Throwable t) {
                    if (t.getMessage() != null) {
                        Log.e(TAG, t.getMessage());
                    }
                }

                try {
                    startNextFragment(fragmentBundle);
                } catch (Throwable t) {
                    if (t.getMessage() != null) {
                        Log.e(TAG, t.getMessage());
                    }
                }
            }
            return;
        } else if (itemMenu.getTitle()
                .equalsIgnoreCase(getResourceString(R.string.system_settings_label_package_detection))) {
            SupportFragmentKlassBundle fragmentBundle = new SupportFragmentKlassBundle(
                    null, SettingsArloSmartPackageDetectionFragment.class);

            // Package detection starts its fragment without clearing the back stack and without
            // the window check used above.
            startNextFragment(fragmentBundle);

            return;
        }

        if (itemMenu == itemBuyMore) {

            // Analytics event is sent before the URL is built, so it is recorded even if opening
            // the browser fails.
            AppSingleton.getInstance().sendEventGA("Settings", "BuyMoreCameras", null);

            String url;
            try {
                Locale locale = LocaleChangeReceiver.getLocale();

                // US locales get the US retailer link; any other country appends its code, so
                // Germany gives the general link plus "&cc=DE".
                if (locale.getCountry().equalsIgnoreCase("us")) {
                    url = getString(R.string.online_camera_us_retailers_uri);
                } else {
                    url = getString(R.string.online_camera_retailers_uri) + "&cc=" + locale.getCountry();
                }

                // No browser is launched while the system reports an automated monkey run.
                if (ActivityManager.isUserAMonkey() == false) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    getActivity().startActivityForResult(i, 0);
                }
            } catch (Throwable t) {
                if (t.getMessage() != null)
                    Log.d(TAG, t.getMessage());
            }

            return;
        }
        else if( itemMenu == itemMuteNotifications ) {
            // The mute entry opens the bottom sheet with the account's current mute configuration;
            // it has no mapped fragment.
            MuteConfiguration muteConfiguration = Account.current().getMuteConfiguration();
            BaseMuteNotificationsBottomSheetDialog.start( getContext(), muteConfiguration );
            return;
        }

        hideSoftKeyboard(getActivity());

        // Looks up the destination by title; a title with no mapping still updates the selection
        // below but navigates nowhere.
        SupportFragmentKlassBundle bundle = mapFragments.get(itemMenu.getTitle());

        // Outside phone portrait the old row is unhighlighted, if it is still in range and an
        // entry, and the clicked row is highlighted.
        Integer old = ((SettingsFragmentsActivity) getActivity()).getCurrentSelection();
        if (!AppSingleton.getInstance().isPhonePortrait() && (!Integer.valueOf(position).equals(old))) {
            if (old != null && old < items.size() && items.get(old).getType() == ITEM_TYPE.entryItem) {
                ((EntryItemSubmenu) items.get(old)).setSelected(false);
            }

            ((EntryItemSubmenu) items.get(position)).setSelected(true);
            adapter.notifyDataSetChanged();
        }
        ((SettingsFragmentsActivity) getActivity()).setCurrentSelection((position));

        if (bundle != null) {
            // Entries whose bundle carries a GET runner load data first; this fragment is passed
            // as the processor, so navigation continues in onHttpFinished.
            IHttpRunner httpRunner = bundle.getHttpGetRunner();
            if (httpRunner != null) {


                httpRunner.httpGet(getActivity(), this);
            } else {
                if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().isActive()) {
                    try {
                        ((SettingsFragmentsActivity) getActivity()).clearFragmentsBackStack();
                    } catch (Throwable t) {
                        if (t.getMessage() != null) {
                            Log.e(TAG, t.getMessage());
                        }
                    }

                    try {
                        startNextFragment(bundle);
                    } catch (Throwable t) {

                        if (t.getMessage() != null) {
                            Log.e(TAG, t.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onHttpFinished(boolean success, int httpResponseCode, String errorMessage) {
        // A failed request only logs its code and message; the user stays on the current screen.
        if (!success) {
            Log.e(TAG_LOG, "Settings Operation failed." + "Code:" + httpResponseCode + " Error:" + errorMessage);
            return;
        }

        try {
            /*
             * httpFinished: here we go back safely from httpGet response.
             */

            int position = ((SettingsFragmentsActivity) getActivity()).getCurrentSelection();
            // Uses the selection stored in onItemClick to find the entry again, assuming the list
            // has not been rebuilt in between so that position still holds it.
            EntryItem menuItem = (EntryItem) items.get(position);

            SupportFragmentKlassBundle bundle = mapFragments.get(menuItem.getTitle());
            if (bundle != null) {
                ((SettingsFragmentsActivity) getActivity()).clearFragmentsBackStack();
                // Goes through nextFragment, so fast-forward is reset before the new fragment
                // starts.
                nextFragment(bundle);
            }
        } catch (Throwable t) {
            // Any failure, such as the activity being gone by completion time, is logged with a
            // stack trace and navigation is dropped.
            if (t.getLocalizedMessage() != null)
                Log.e(TAG, t.getLocalizedMessage());
            t.printStackTrace();
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Describes this screen to the setup framework: the settings title and layout, hosted in
        // SettingsFragmentsActivity.
        return new SetupScreen(null, null, SettingsFragmentsActivity.class,
                R.string.navigation_label_settings, R.layout.settings, null, null);
    }

    /**
     * Rewrites the friends subtitle with the current count and shows the renew-access alert only
     * while the library reports expiry; it notifies the adapter even for pure friend accounts,
     * which is what publishes a rebuild.
     */
    public void updateItemFriends() {

        /*
         * show notification of friends if access have to be updated
         */
        if (!VuezoneModel.isPureFriend()) {
            FriendLibrary lib = AppSingleton.getInstance().getFriendLibrary();
            itemFriends.setSubtitle("(" + lib.getFriendsCount() + ")");

            itemFriends.setView(lib.hasExpired() ? getAlertView(getString(R.string.system_settings_alert_label_friend_renew_access)) : null);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Copies each paired station's current name into its entry when the two differ; it does not
     * notify the adapter, so a caller has to.
     */
    public void updateBSNames() {

        for (DeviceItemHolder holder : deviceItems) {
            if (!holder.deviceItem.getTitle().contentEquals(holder.bs.getDeviceName())) {
                holder.deviceItem.setTitle(holder.bs.getDeviceName());
            }
        }
    }

    /**
     * Sets or clears the highlight on the entry at the current selection, then redraws; it does
     * nothing in phone portrait or when no selection is stored.
     */
    public void updateCurrentSelection(boolean selected) {
        // selection is only shown when the menu is not in phone portrait mode
        if (!AppSingleton.getInstance().isPhonePortrait() && getCurrentSelection() != null) {
            Log.d(TAG, "Current selection " + getCurrentSelection() + " isSelected - " + selected);
            Item item = items.get(getCurrentSelection());
            if (item.isSubmenu()) {
                ((EntryItemSubmenu) item).setSelected(selected);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Highlights the stored selection when it is in range outside phone portrait; in every other
     * case it clears the highlight from all submenu entries instead.
     */
    public void updateSelection() {
        Integer currentSelection = getCurrentSelection();
        if (!AppSingleton.getInstance().isPhonePortrait() && currentSelection != null
                && currentSelection < items.size()) {
            Item item = items.get(getCurrentSelection());
            if (item != null && item.isSubmenu()) {
                ((EntryItemSubmenu) item).setSelected(true);
            }
        } else {
            for (Item item : items) {
                if (item.isSubmenu()) {
                    ((EntryItemSubmenu) item).setSelected(false);
                }
            }
        }
    }

    /**
     * Stops background work started for this screen: the shared plan-level task and any running
     * support-URL fetch.
     */
    @Override
    public void onPause() {
        super.onPause();

        //cancel getServicePlanLevelTask if it is currently running
        if (getServicePlanLevelTask != null) {
            getServicePlanLevelTask.cancel(true);
            getServicePlanLevelTask = null;
        }

        if(DeviceSupport.getInstance().isFetchingUrls())
            DeviceSupport.getInstance().stopFetchingUrls();

    }

    /**
     * Starts the mute countdown and redraws the banner each time the fragment becomes visible,
     * when the account existed at view creation.
     */
    @Override
    public void onStart(){
        super.onStart();

        if( muteTimeWatcher != null ) {
            muteTimeWatcher.start();
        }

        if( muteController != null ) {
            muteController.refresh();
        }

    }

    /**
     * Removes the data model listener added in onResume and stops the mute countdown, so no
     * callbacks reach a stopped fragment.
     */
    @Override
    public void onStop() {
        super.onStop();


        VuezoneModel.removeDataModelListener(this);

        if( muteTimeWatcher != null ) {
            muteTimeWatcher.stop();
        }

    }

    /**
     * Replays a click on the stored selection to reopen its screen with fresh data; onItemClick
     * never reads the view argument, so null is accepted. The subscription subtitle is refreshed
     * afterwards.
     */
    private void RefreshSubscriptionSettings() {
        Integer position = getCurrentSelection();
        if (position != null) {
            onItemClick(listview, null, position, 0);
        }

        if (!VuezoneModel.isPureFriend()) {
            itemSubscription.setSubtitle(VuezoneModel.getFullCurrentServicePlanName());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handleDataModelChange(EventObject event) {
        // Only two kinds of event are handled: refresh-selection replays the current click, and
        // subscription, mode, base station or settings changes rebuild the list; other types are
        // ignored.
        DataModelEventClass dmec = (DataModelEventClass) event;

        if (dmec.getEventType() == DataModelEventClass.ChangeType.REFRESH_SELECTION) {

            if (getActivity() != null) {
                // RefreshSubscriptionSettings touches views and the adapter, so off-main-thread
                // events are moved to the UI thread first.
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run()
                        {
                            RefreshSubscriptionSettings();
                        }
                    });

                }
                else {
                    RefreshSubscriptionSettings();
                }
            }
        }
        else if(dmec.getEventType() == DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE
                || dmec.getEventType() == DataModelEventClass.ChangeType.MODE_CHANGE
                || dmec.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE
                || dmec.getEventType() == DataModelEventClass.ChangeType.SETTINGS_UPDATE) {
            // Rebuilds only if the fragment is visible at this moment; see updateScreenFragment.
            updateScreenFragment();
        }
    }

    /**
     * Needs an attached activity for its base context. A null text, or a layout without the text
     * view, returns the alert view with its default label.
     */
    private View getAlertView(String text){
        View layout = LayoutInflater.from(getActivity().getBaseContext()).inflate(R.layout.settings_alert_view, null);

        if(text != null) {
            ArloTextView alertTitle = layout.findViewById(R.id.alert_text);
            if (alertTitle != null)
                alertTitle.setText(text);
        }

        return layout;
    }

    public void showAnalyticsTryTrialEducational() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The dialog's only content is a WebView; JavaScript is enabled because the trial page
        // drives the flow.
        final WebView analyticsTrialTryWebView = new WebView(getActivity());
        builder
                .setView(analyticsTrialTryWebView);

        AppSingleton.getInstance().sendViewGA("SettingsVATrial");

        // The dialog is shown before the client is set and the page loaded, so the listener is in
        // place before any page finishes.
        final AlertDialog alert = builder.show();

        WebSettings webSettings = analyticsTrialTryWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        analyticsTrialTryWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Closing is checked first, so a URL containing both markers only dismisses; a
                // subscription URL dismisses and opens plan change options.
                if (url.contains("dismissModalbox")) {
                    AppSingleton.getInstance().sendEventGA("SettingsVATrial", "SettingsVATrialLater", null);
                    alert.dismiss();
                } else if (url.contains("subscription")) {
                    AppSingleton.getInstance().sendEventGA("SettingsVATrial", "SettingsVATrialNow", null);
                    alert.dismiss();
                    // go to subscription change now
                    Bundle bundleSubMenuSelection = new Bundle(1);
                    bundleSubMenuSelection.putSerializable("com.torvilor.android.SUBSCRIPTION_FLOW_TYPE",
                            SettingsSubscriptionFragment.SUBSCRIPTION_FLOW_TYPE.changePlanOptions
                    );
                    nextFragment(new SupportFragmentKlassBundle(bundleSubMenuSelection, SettingsSubscriptionFragment.class));
                }

                super.onPageFinished(view, url);
            }
        });
        analyticsTrialTryWebView.loadUrl(VuezoneModel.getTryAnalyticsTrialUrl());
    }

    // define what kind of fragment we pass to fragment calling dialog
    private void nextFragment(SupportFragmentKlassBundle bundle) {
        ((SettingsFragmentsActivity) getActivity()).resetFastForward();
        // Runs after the activity's fast-forward is reset, so the new fragment opens as a normal
        // step.
        startNextFragment(bundle);
    }

    /**
     * Each countdown tick redraws the banner and rebuilds the list so the mute subtitle shows the
     * new state; muteController is created in onCreateView together with the watcher that drives
     * these ticks.
     */
    @Override
    public void onMuteNotificationTimeLeftChange( @NotNull MuteConfiguration configuration, long timeLeft) {
        muteController.refresh();
        updateFragment();
    }

    /**
     * Always asks the base class to show the left bar command for this screen.
     */
    @Override
    protected boolean shouldShowLeftBarCommand() {
        return true;
    }
}
