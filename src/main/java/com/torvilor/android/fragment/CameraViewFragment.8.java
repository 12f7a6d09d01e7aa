package com.torvilor.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import com.torvilor.android.R;
import com.torvilor.android.arlosmart.Engagement;
import com.torvilor.android.arlosmart.client.EngagementsPendingClient;
import com.torvilor.android.arlosmart.dialog.PremiumVideoDialogFragment;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.educational.BabyCamTutorialDialogFragment;
import com.torvilor.android.educational.BabyCamTutorialItem;
import com.torvilor.android.educational.EducationalLayerItem;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.educational.OnEducationalDialogActionListener;
import com.torvilor.android.geo.OnGeoLocationStateChangedListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.arlosmart.ArloSmartTutorialDialogFragment;
import com.torvilor.android.settings.arlosmart.ArloSmartTutorialItem;
import com.torvilor.android.settings.arlosmart.OnArloSmartDialogListener;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.OnTrimMemoryEventListener;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.BaseStationBridgeWidget;
import com.torvilor.android.widget.ChimeWidget;
import com.torvilor.android.widget.DoorbellWidget;
import com.torvilor.android.widget.OnDeviceWidgetSettingsButtonClickListener;
import com.torvilor.android.widget.SirenWidget;
import com.torvilor.android.widget.light.LightWidget;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import kotlin.collections.SetsKt;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

/**
 * Hosts the live video layouts, one per device id, and shows the first-run tours and upgrade
 * popups over them. Each implemented interface lets the fragment receive events from the player,
 * the widgets or the data model.
 */
public class CameraViewFragment extends ArloFragment implements IjkPlayerController.IjkPlayerControllerActionListener, INotificationListener, VideoViewLayout.OnBtnNumRecordingsClickListener, DataModelEventClassListener, IConnectionChangeListener, IjkPlayerController.OnSnapshotRequestedListener, OnGeoLocationStateChangedListener, OnGeoNotificationDismissListener, OnTrimMemoryEventListener, IEducationalLayerClickListener, SirenWidget.OnSirenWidgetClickedListener, OnDeviceCapabilitiesReadyListener, BabycamControlsListener, VideoViewLayout.OnVideoViewActionButtonClickListener, IjkPlayerController.OnVideoPlayerControlClickListener, IjkPlayerSession.OnPlayerSessionChangeListener, LightWidget.OnLightWidgetSwitchedListener, OnDeviceWidgetSettingsButtonClickListener, VideoViewLayout.OnCVRButtonClickListener, StreamUtils.OnStreamSessionReplacedListener, LightWidget.OnLightWidgetAlertClickListener, LightWidget.OnLightWidgetUpdatingClickListener, DoorbellWidget.OnDoorbellAlertClickListener, ChimeWidget.OnChimeAlertClickListener, SmartActionsLayoutListener, BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener, VideoViewLayout.OnSpotlightSeekbarListener
{
    public static final String TAG = "CameraViewFragment";
    /**
     * Device id to video layout. The baby cam tour reads the baby camera's layout from here to
     * place its pages over its controls.
     */
    private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<>(2);
    /**
     * True from the moment a baby cam tour starts until one of its exit callbacks clears it.
     * Skipping the first tour leaves it set, because the revisit tour that follows clears it.
     */
    private boolean isBabyCamTutorialDisplayed = false;
    /**
     * Overwritten by each tour method, so it holds the most recently built tour dialog. After a
     * skip, that is the revisit dialog, not the first one.
     */
    private BabyCamTutorialDialogFragment babyCamTutorialDialogFragment;

    /**
     * Shows the initial arlo baby device tour functionality
     */
    public void showArloBabyTour()
    {
        // Set before the dialog is built, so the flag is already true while the pages are
        // prepared.
        isBabyCamTutorialDisplayed = true;
        ArrayList<BabyCamTutorialItem> listEducationalItems = new ArrayList<>();
        BabyCamTutorialItem tutorialItem1 = new BabyCamTutorialItem();
        tutorialItem1.layoutId = R.layout.educational_babycam_tutorial_splash;
        tutorialItem1.imageResourceId = R.drawable.intro_illustration;
        tutorialItem1.title = getString(R.string.bbc_tour_splash_pg_title);
        // Only the splash page hides the navigation dot. The feature pages keep the default.
        tutorialItem1.canShowNavigationDot = false;
        tutorialItem1.description = getString(R.string.bbc_tour_splash_pg_label_discover_features);
        tutorialItem1.buttonTitle1 = getString(R.string.bbc_tour_cta_start);
        tutorialItem1.buttonTitle2 = getString(R.string.activity_skip);
        listEducationalItems.add(tutorialItem1);
        // With no provisioned baby cam, the tour is the splash page alone. Every feature page
        // needs that camera's layout to anchor to.
        CameraInfo babyCamera = getFirstProvisionedBabycam();

        if (babyCamera != null)
        {
            // The pages below call into this layout, so a provisioned baby cam is expected to have
            // an entry in the map under its device id.
            VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(babyCamera.getDeviceId());
            BabyCamTutorialItem tutorialItem2 = new BabyCamTutorialItem();
            tutorialItem2.layoutId = R.layout.educational_babycam_tutorial_settings;
            tutorialItem2.imageResourceId = R.drawable.ic_options;
            tutorialItem2.title = getString(R.string.bbc_tour_settings_pg_title_alert_device_settings);
            tutorialItem2.description = getString(R.string.bbc_tour_settings_pg_label_adjust_notification);
            tutorialItem2.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            // Points this page at the settings icon in the camera's header bar. The following
            // pages point at the speaker, night light, player and sensor controls, in that order.
            tutorialItem2.setMeasurementsForAnchor(videoViewLayout.getHeaderBar().getSettingsImageView());
            tutorialItem2.type = EducationalLayerItem.EducationalLayerItemType.BBCSettings;
            listEducationalItems.add(tutorialItem2);

            BabyCamTutorialItem tutorialItem3 = new BabyCamTutorialItem();
            tutorialItem3.layoutId = R.layout.educational_babycam_tutorial_always_listening;
            tutorialItem3.imageResourceId = R.drawable.ic_devices_alwayslisten_on;
            tutorialItem3.title = getString(R.string.bbc_tour_listening_pg_title_always_listening);
            tutorialItem3.description = getString(R.string.bbc_tour_listening_pg_label_turn_this_on);
            tutorialItem3.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            tutorialItem3.setMeasurementsForAnchor(videoViewLayout.getBabycamControls().getImageSpeaker());
            tutorialItem3.type = EducationalLayerItem.EducationalLayerItemType.BBCAlwaysListening;
            listEducationalItems.add(tutorialItem3);

            BabyCamTutorialItem tutorialItem4 = new BabyCamTutorialItem();
            tutorialItem4.layoutId = R.layout.educational_babycam_tutorial_night_light;
            tutorialItem4.imageResourceId = R.drawable.ic_bbc_nightlight;
            tutorialItem4.title = getString(R.string.bbc_tour_night_light_pg_title);
            tutorialItem4.description = getString(R.string.bbc_tour_night_light_pg_label_use_this);
            tutorialItem4.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            tutorialItem4.setMeasurementsForAnchor(videoViewLayout.getBabycamControls().getImageNightLight());
            tutorialItem4.type = EducationalLayerItem.EducationalLayerItemType.BBCNightLight;
            listEducationalItems.add(tutorialItem4);

            BabyCamTutorialItem tutorialItem5 = new BabyCamTutorialItem();
            tutorialItem5.layoutId = R.layout.educational_babycam_tutorial_nursery_sound;
            tutorialItem5.imageResourceId = R.drawable.ic_bbc_music_note;
            tutorialItem5.title = getString(R.string.bbc_tour_nursery_sounds_pg_title_music_player);
            tutorialItem5.description = getString(R.string.bbc_tour_nursery_sounds_pg_label_use_this);
            tutorialItem5.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
            tutorialItem5.setMeasurementsForAnchor(videoViewLayout.getBabycamControls().getImagePlayer());
            tutorialItem5.type = EducationalLayerItem.EducationalLayerItemType.BBCMusicPlayer;
            listEducationalItems.add(tutorialItem5);

            BabyCamTutorialItem tutorialItem6 = new BabyCamTutorialItem();
            tutorialItem6.layoutId = R.layout.educational_babycam_tutorial_environment_sensors;
            tutorialItem6.imageResourceId = R.drawable.ic_bbc_air_sensor;
            tutorialItem6.title = getString(R.string.bbc_tour_env_sensor_pg_title);
            tutorialItem6.description = getString(R.string.bbc_tour_env_sensor_pg_label_view_current);
            // The last feature page uses OK instead of Next, because it ends the tour.
            tutorialItem6.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
            tutorialItem6.setMeasurementsForAnchor(videoViewLayout.getBabycamControls().getImageSensors());
            tutorialItem6.type = EducationalLayerItem.EducationalLayerItemType.BBCAirSensors;
            listEducationalItems.add(tutorialItem6);
        }

        Bundle args = new Bundle();
        // The pages travel in the arguments as a serializable ArrayList. The revisit tour uses the
        // same key.
        args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", listEducationalItems);
        babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(args);
        babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener()
        {
            @Override
            public void onActionOk(boolean bDontShowAgain)
            {
                // Stores the dialog's don't-show-again value exactly as it is passed back.
                Preferences.setShowArloBabyTourEducational(bDontShowAgain);
                // Every exit path except skip clears the flag and releases the orientation lock
                // taken when the dialog was shown.
                isBabyCamTutorialDisplayed = false;
                ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
            }

            @Override
            public void onActionCancel()
            {
                isBabyCamTutorialDisplayed = false;
                // Cancel can arrive after the fragment has left its activity, so the dismiss and
                // the unlock only run while it is still attached.
                if (getActivity() != null)
                {
                    if (babyCamTutorialDialogFragment != null)
                        babyCamTutorialDialogFragment.dismiss();
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }
            }

            @Override
            public void onActionSkip()
            {
                // Skip leaves the flag set and the orientation still locked. The revisit tour
                // opens under the same lock, and its callbacks release both.
                showArloBabyRevisitTour();
            }
        });
        // The orientation is locked only after the dialog is shown. Each exit path must unlock it,
        // or the screen stays fixed in one orientation.
        babyCamTutorialDialogFragment.show(getActivity().getSupportFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
        ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(true);
    }

    /**
     * revisit tour
     */
    private void showArloBabyRevisitTour()
    {
        // A one-page tour shown after the first tour is skipped. It takes no orientation lock of
        // its own and relies on the one the first tour left in place.
        ArrayList<BabyCamTutorialItem> listEducationalItems = new ArrayList<>();

        BabyCamTutorialItem tutorialItem1 = new BabyCamTutorialItem();
        tutorialItem1.layoutId = R.layout.educational_babycam_tutorial_skip;
        tutorialItem1.title = getString(R.string.bbc_tour_splash_pg_skip_title_how_to_revisit);
        tutorialItem1.description = getString(R.string.bbc_tour_splash_pg_skip_label_turn_on_the_arlo);
        tutorialItem1.imageResourceId = R.drawable.ic_bbc_settings;
        tutorialItem1.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
        listEducationalItems.add(tutorialItem1);
        Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", listEducationalItems);
        babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(args);
        babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener()
        {
            @Override
            public void onActionOk(boolean bDontShowAgain)
            {
                // OK in the revisit tour writes the same value to the baby cam tour setting and to
                // the four related educational settings below. Cancel and skip write none of them.
                Preferences.setShowArloBabyTourEducational(bDontShowAgain);
                Log.d(TAG,"Action Skipped");
                Preferences.setShowAddSoundEducational(bDontShowAgain);
                Preferences.setShowSoundPlayerPlayListEducational(bDontShowAgain);
                Preferences.setShowAirSensorTimelinesEducation(bDontShowAgain);
                Preferences.setShowEditSensorSettingsEducational(bDontShowAgain);
                isBabyCamTutorialDisplayed = false;
                ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
            }

            @Override
            public void onActionCancel()
            {
                // Guarded like the first tour's cancel, because the fragment may already have left
                // its activity.
                isBabyCamTutorialDisplayed = false;
                if (getActivity() != null)
                {
                    ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
                }
            }

            @Override
            public void onActionSkip()
            {
                // Skip ends the revisit tour without storing any preference.
                isBabyCamTutorialDisplayed = false;
                ((RequestPermissionsCompatActivity) getActivity()).setOrientationLock(false);
            }
        });
        babyCamTutorialDialogFragment.show(getActivity().getSupportFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
    }

    /**
     * A four-page Arlo Smart welcome for new users. The primary button opens settings, jumping
     * straight to the Arlo Smart device settings.
     */
    private void showArloSmartWelcomeNewUser() {
        ArrayList<ArloSmartTutorialItem> listTutorialItems = new ArrayList<>();

        // dialog new user Page #1
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_arlo_can_identify) +
                        getString(R.string.a18f8a83104207054a069e2ad23f72db0),
                R.drawable.img_arlo_smart_welcome_new_user1,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        // dialog new user Page #2
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_be_prepared),
                R.drawable.img_arlo_smart_welcome_new_user2,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        // dialog new user Page #3
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_smart_notifications),
                R.drawable.img_arlo_smart_welcome_new_user3,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        // dialog new user Page #4
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_highlight_specific_area),
                R.drawable.img_arlo_smart_welcome_new_user4,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));

        Bundle args = new Bundle();
        // Same arguments key as the other Arlo Smart tutorials, with the pages held in a
        // serializable ArrayList.
        args.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST", listTutorialItems);
        ArloSmartTutorialDialogFragment tutorialDialogFragment = ArloSmartTutorialDialogFragment.newInstance(args);
        tutorialDialogFragment.setOnArloSmartListener(new OnArloSmartDialogListener()
        {
            @Override
            public void onPrimaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                // The dialog is dismissed before settings opens, so it is gone when the user comes
                // back.
                fragment.dismiss();

                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_ARLOSMART_DEVICES_SETTINGS", true);
                getActivity().startActivity(intent);
            }

            @Override
            public void onSecondaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();
            }
        });

        // Shown through this fragment's manager. The baby cam tours use the activity's support
        // manager.
        tutorialDialogFragment.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
        // The wait dialog covers the engagement update. The callback stops it whatever the
        // outcome, because it ignores updated, reason and statusCode.
        AppSingleton.getInstance().startWaitDialog(getContext());

        // Marks all four Arlo Smart popups as engaged together, both new-user and existing-user,
        // plain and smoke/CO, not only the new-user one.
        Set<Engagement> activeEngagements = SetsKt.setOf(new Engagement[]{Engagement.SMART_NEW_USER_POPUP,
                Engagement.SMART_EXISTING_USER_POPUP, Engagement.SMART_SMOKE_CO_NEW_USER_POPUP,
                Engagement.SMART_SMOKE_CO_EXISTING_USER_POPUP});
        EngagementsPendingClient client = new EngagementsPendingClient(VuezoneModel.getArloSmart().getEngagementsPending());
        // The dialog is already on screen before this update starts, so a failed update does not
        // stop the popup from showing.
        client.setEngaged(activeEngagements, (updated, reason, statusCode) -> AppSingleton.getInstance().stopWaitDialog());
    }

    /**
     * A one-page smoke/CO popup for existing users. Unlike the other popups, its primary button
     * opens the settings root with no fast-forward extra.
     */
    private void showArloSmartSmokeCOAlarmExistingUser() {
        ArrayList<ArloSmartTutorialItem> listTutorialItems = new ArrayList<>();
        // dialog existing user Smoke CO Page #1
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.a80ca95e53ddeceb7eb727a6d5cd39e02),
                getString(R.string.a30792f9068583f3ffb82f58dd16f5d6c),
                R.drawable.img_arlo_smart_enhanced_notification_alarm,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));

        Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST", listTutorialItems);
        ArloSmartTutorialDialogFragment tutorialDialogFragment = ArloSmartTutorialDialogFragment.newInstance(args);
        tutorialDialogFragment.setOnArloSmartListener(new OnArloSmartDialogListener()
        {
            @Override
            public void onPrimaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();
                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                getActivity().startActivity(intent);
            }

            @Override
            public void onSecondaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();
            }
        });
        tutorialDialogFragment.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
        AppSingleton.getInstance().startWaitDialog(getContext());

        // Only this one popup is marked engaged.
        Set<Engagement> activeEngagements = SetsKt.setOf(Engagement.SMART_SMOKE_CO_EXISTING_USER_POPUP);
        EngagementsPendingClient client = new EngagementsPendingClient(VuezoneModel.getArloSmart().getEngagementsPending());
        client.setEngaged(activeEngagements, (updated, reason, statusCode) -> AppSingleton.getInstance().stopWaitDialog());
    }

    /**
     * A three-page welcome for existing users. Its second page covers smoke/CO detection, and its
     * primary button jumps to the subscription settings, not the Arlo Smart device settings.
     */
    private void showArloSmartWelcomeExistingUser()
    {
        ArrayList<ArloSmartTutorialItem> listTutorialItems = new ArrayList<>();

        // dialog existing user Page #1
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_arlo_can_identify) +
                        getString(R.string.a18f8a83104207054a069e2ad23f72db0),
                R.drawable.img_arlo_smart_welcome_new_user1,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_onboarding_info_when_smoke_co_dectector),
                R.drawable.img_arlo_smart_enhanced_notification_alarm,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));
        // dialog existing user Page #3
        listTutorialItems.add(new ArloSmartTutorialItem(
                getString(R.string.smart_setup_tittle_welcome_to_arlo_smart),
                getString(R.string.smart_setup_welcome_info_smart_notifications),
                R.drawable.img_arlo_smart_welcome_new_user3,
                R.layout.settings_arlo_smart_tutorial_item,
                getString(R.string.settings_manage_arlo_smart_subtitle_set_up),
                getString(R.string.system_arlo_smart_dialog_button_got_it)));

        Bundle args = new Bundle();
        args.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST", listTutorialItems);
        ArloSmartTutorialDialogFragment tutorialDialogFragment = ArloSmartTutorialDialogFragment.newInstance(args);
        tutorialDialogFragment.setOnArloSmartListener(new OnArloSmartDialogListener()
        {
            @Override
            public void onPrimaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();

                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                getActivity().startActivity(intent);
            }

            @Override
            public void onSecondaryActionClick(ArloSmartTutorialDialogFragment fragment)
            {
                fragment.dismiss();
            }
        });

        tutorialDialogFragment.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
        AppSingleton.getInstance().startWaitDialog(getContext());
        // Only the existing-user popup is marked engaged, so the new-user and smoke/CO popups keep
        // their own state.
        Set<Engagement> activeEngagements = SetsKt.setOf(Engagement.SMART_EXISTING_USER_POPUP);
        EngagementsPendingClient client = new EngagementsPendingClient(VuezoneModel.getArloSmart().getEngagementsPending());
        client.setEngaged(activeEngagements, (updated, reason, statusCode) -> AppSingleton.getInstance().stopWaitDialog());

    }

    /**
     * Offers the 4K add-on. The anonymous listener captures the dialog so each button can dismiss
     * it.
     */
    private void showPremiumVideoDialog()
    {
        PremiumVideoDialogFragment fragment = new PremiumVideoDialogFragment();
        fragment.setActionListener(new PremiumVideoDialogFragment.OnPremiumVideoActionListener()
        {
            @Override
            public void onUpgradeNowClick()
            {
                fragment.dismiss();
                Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                // Started from this fragment rather than from its activity, with the same
                // subscription fast-forward extra as the existing-user welcome.
                CameraViewFragment.this.startActivity(intent);
            }

            @Override
            public void onMaybeLaterClick()
            {
                fragment.dismiss();
            }
        });

        fragment.show(getFragmentManager(), PremiumVideoDialogFragment.class.getSimpleName());
        // Same pattern as the Arlo Smart popups: show the dialog, then hold a wait dialog until
        // the engagement update calls back.
        AppSingleton.getInstance().startWaitDialog(getContext());
        // Marks only the 4K add-on popup as engaged.
        Set<Engagement> activeEngagements = SetsKt.setOf(Engagement.ADDON_4K_POPUP);
        EngagementsPendingClient client = new EngagementsPendingClient(VuezoneModel.getArloSmart().getEngagementsPending());
        client.setEngaged(activeEngagements, (updated, reason, statusCode) -> AppSingleton.getInstance().stopWaitDialog());
    }

}
