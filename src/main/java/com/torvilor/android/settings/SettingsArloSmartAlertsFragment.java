/*
 * Shows a per-camera list of smart alert switches, grouped under a motion header and an audio
 * header, built from the cached smart features model of the camera whose id arrives in the
 * fragment arguments. refresh() rebuilds the items list that the adapter shares, and a tap on a
 * row or switch goes through onSwitchClick, which refuses to leave every switch off and otherwise
 * sends the change through saveChange, refetches the features and rebuilds the list. Server
 * notifications for this camera, received only between onResume and onPause, also rebuild the
 * list. Paged tutorial dialogs open from the header help entry, from a pending engagement flag
 * when the screen starts, and after an audio feature is switched on, and two of these paths clear
 * their pending flag on the server once shown.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.annimon.stream.Stream;
import com.google.api.client.util.StringUtils;
import com.torvilor.android.R;
import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.Engagement;
import com.torvilor.android.arlosmart.EngagementsPendingModel;
import com.torvilor.android.arlosmart.SmartFeaturesModel;
import com.torvilor.android.arlosmart.client.EngagementsPendingClient;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.arlosmart.ArloSmartEnhancedNotificationsDialogFragment;
import com.torvilor.android.settings.arlosmart.ArloSmartTutorialDialogFragment;
import com.torvilor.android.settings.arlosmart.ArloSmartTutorialItem;
import com.torvilor.android.settings.arlosmart.OnArloSmartDialogListener;
import com.torvilor.android.settings.arlosmart.OnArloSmartEnhancedNotificationsDialogListener;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.ArloSmartArticles;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setupnew.widgets.PopupWebSupportDialog;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertCreator;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsArloSmartAlertsFragment extends SettingsBaseFragment implements ISwitchClicked, AdapterView.OnItemClickListener
{
	public static final String LOG_TAG = "com.torvilor.android.settings.SettingsArloSmartAlertsFragment";

	/**
	 * Camera whose features are listed, looked up in onCreate from the CAMERA_ID argument;
	 * refresh, saveChange and showEnhancedDialog all read its unique id or pass it to requests.
	 */
	private CameraInfo mCameraInfo;

	/**
	 * The same list instance is handed to the adapter in onCreateView, so refresh must clear and
	 * refill it in place and then notify the adapter rather than assign a new list.
	 */
	private ArrayList<Item> items = new ArrayList<>();
	private EntryAdapter mAdapter;
	private ListView mListView = null;

	/**
	 * Row references kept so onSwitchClick can tell by identity which feature a tapped row stands
	 * for; each refresh replaces them with new rows, so they always match the rows now in items.
	 */
	private EntryItemSwitch mItemPeople;
	private EntryItemSwitch mItemVehicle;
	private EntryItemSwitch mItemAnimal;
	private EntryItemSwitch mItemPackage;
	private EntryItemSwitch mItemOtherMotion;
	private EntryItemSwitch mItemSmoke;
	private EntryItemSwitch mItemOtherAudio;

	@Override
	public SetupScreen getSetupScreen()
	{
		return new SetupScreen(null, null, null,
				R.string.system_settings_arlo_smart_alerts_pg_title_smart_alerts, R.layout.settings_arlo_smart_alerts, null, new SetupField[0]);
	}

	@Override
	public void setupHeader( View v )
	{

		View bar = v.findViewById( R.id.settings_bar );
		if ( bar == null )
			return;

		// The third header entry has empty text and only a help icon; onTextCmdClick relies on
		// that empty text to tell a help tap from a back tap.
		String[] texts = new String[] { getBackString(), getResourceString( R.string.system_settings_arlo_smart_alerts_pg_title_smart_alerts ), "" };
		Integer[] images = new Integer[] { null, null, R.drawable.ic_help_gray };
		this.bar.setup( bar, texts, images, this );

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with the removal in onPause, so onNotification is only delivered while the screen
		// is in the foreground.
		SseUtils.addSSEListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SseUtils.removeSSEListener(this);
	}

	@Override
	public void onTextCmdClick( String text )
	{
		// The back label is checked first; any empty text can only come from the help icon entry
		// set up in setupHeader, which opens the enhanced notifications dialog.
		if ( text.equals( getBackString() ) )
			onBack();
		else if (TextUtils.isEmpty(text))
			showEnhancedDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//restore the most important variable, id of opened camera
		if ((this.getArguments() != null) && (this.getArguments().containsKey("com.torvilor.android.CAMERA_ID"))) {
			mCameraInfo = DeviceUtils.getInstance().getCamera(this.getArguments().getString("com.torvilor.android.CAMERA_ID"));
		} else
			onBack();

		// Reports the screen view to analytics under a fixed screen name.
		AppSingleton.getInstance().sendViewGA("VADeviceSettings");
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mListView = (ListView) view.findViewById(R.id.settings_listview);

		// The adapter must exist before refresh is called, because refresh ends by notifying it.
		mAdapter = new EntryAdapter(getActivity(), items);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mAdapter.setOnSwitchClickedListener(this);

		refresh();

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// On first display, the tutorial opens only when the model is loaded and its pending
		// engagements flag the manage screen as not yet seen; showTutorialDialog then clears that
		// flag on the server.
		ArloSmartModel arloSmart = VuezoneModel.getArloSmart();
		if (arloSmart != null){
			EngagementsPendingModel pendingEngagements = arloSmart.getEngagementsPending();
			if (pendingEngagements != null && pendingEngagements.get(Engagement.MANAGE_SMART))
				showTutorialDialog();
		}
	}

	/**
	 * Rebuilds the rows from the cached features of this camera, with no network call.
	 */
	private void refresh()
	{
		items.clear();

		ArloSmartModel arloSmart = VuezoneModel.getArloSmart();
		// Any missing link in the chain from model to this camera's smart features leaves the list
		// empty, since items was already cleared above, and the adapter is still notified so stale
		// rows disappear.
		if (arloSmart == null || arloSmart.getFeatures() == null || arloSmart.getFeatures().getModels() == null || arloSmart.getFeatures().getModels().get(mCameraInfo.getUniqueId()) == null || arloSmart.getFeatures().getModels().get(mCameraInfo.getUniqueId()).getSmartFeatures() == null) {
			mAdapter.notifyDataSetChanged();
			return;
		}

		SmartFeaturesModel features = arloSmart.getFeatures().getModels().get(mCameraInfo.getUniqueId()).getSmartFeatures();

		// For each feature, a non-null value means the camera supports it and gets a row, and the
		// value itself sets the switch; a null value hides the row, so a supported feature that is
		// off still shows with its switch off.
		boolean person = features.getPersonDetection() != null;
		boolean personOn = features.getPersonDetection() != null && features.getPersonDetection();

		boolean vehicle = features.getVehicleDetection() != null;
		boolean vehicleOn = features.getVehicleDetection() != null && features.getVehicleDetection();

		boolean animal = features.getAnimalDetection() != null;
		boolean animalOn = features.getAnimalDetection() != null && features.getAnimalDetection();

		//package detection is read but not listed
		boolean packageOn = features.getPackageDetection() != null && features.getPackageDetection();

		boolean otherMotion = features.getOtherVideo() != null;
		boolean otherMotionOn = features.getOtherVideo() != null && features.getOtherVideo();

		boolean smoke = features.getSmokeCOAlarm() != null;
		boolean smokeOn = features.getSmokeCOAlarm() != null && features.getSmokeCOAlarm();

		boolean otherAudio = features.getOtherAudio() != null;
		boolean otherAudioOn = features.getOtherAudio() != null && features.getOtherAudio();

		// A section header is added only when at least one of its rows will follow, so for example
		// a camera with only smoke and other audio features shows just the audio header and two
		// rows.
		if ( person || vehicle || animal || otherMotion)
		{
			items.add( new SectionItem(getResourceString(R.string.smart_settings_label_motion_alerts)) );
			if ( person )
			{
				mItemPeople = new EntryItemSwitch(this.getString(R.string.system_settings_arlo_smart_alerts_pg_label_people), null);
				mItemPeople.setClickable( true );
				mItemPeople.setSwitchOn( personOn );
				items.add( mItemPeople );
			}
			if ( vehicle )
			{
				mItemVehicle = new EntryItemSwitch( getResourceString( R.string.system_settings_arlo_smart_alerts_pg_label_vehicles ), null );
				mItemVehicle.setClickable( true );
				mItemVehicle.setSwitchOn( vehicleOn );
				items.add( mItemVehicle );
			}
			if ( animal )
			{
				mItemAnimal = new EntryItemSwitch( getResourceString( R.string.system_settings_arlo_smart_alerts_pg_label_animals ), null );
				mItemAnimal.setClickable( true );
				mItemAnimal.setSwitchOn( animalOn );
				items.add( mItemAnimal );
			}
			if ( otherMotion )
			{
				mItemOtherMotion = new EntryItemSwitch(this.getString(R.string.smart_onboarding_tittle_all_other_motion), null);
				mItemOtherMotion.setClickable( true );
				mItemOtherMotion.setSwitchOn( otherMotionOn );
				items.add( mItemOtherMotion );
			}
		}

		if ( smoke || otherAudio)
		{
			items.add( new SectionItem(getResourceString(R.string.smart_settings_label_audio_alerts)) );
			if ( smoke )
			{
				mItemSmoke = new EntryItemSwitch(getResourceString(R.string.smart_settings_label_smoke_co_alarm), null);
				mItemSmoke.setClickable( true );
				mItemSmoke.setSwitchOn( smokeOn );
				items.add( mItemSmoke );
			}
			if ( otherAudio )
			{
				mItemOtherAudio = new EntryItemSwitch(this.getString(R.string.smart_setup_tittle_all_other_audio), null);
				mItemOtherAudio.setClickable( true );
				mItemOtherAudio.setSwitchOn( otherAudioOn );
				items.add( mItemOtherAudio );
			}
		}

		// Notifies even when no row was added, so an empty features model still clears the screen.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Expects clickedItem to already hold its new state; onItemClick flips it before calling here.
	 */
	@Override
	public void onSwitchClick(EntryItemSwitch clickedItem) {
		// If the flip left every switch in the list off, the clicked switch is turned back on and
		// nothing is sent. Example: with only People on, turning People off finds no switch on, so
		// People is restored and the alert explains that one type must stay on.
		if (Stream.of(items).select(EntryItemSwitch.class).noneMatch(EntryItemSwitch::isSwitchOn)){
			clickedItem.setSwitchOn(true);
			mAdapter.notifyDataSetChanged();

			showLastSwitchAlert();
			return;
		}

		// Defaults to person detection when the clicked row matches none of the kept row
		// references.
		CameraInfo.SMART_FEATURES feature = CameraInfo.SMART_FEATURES.personDetection;
		// The row's state after the tap is the value sent, so true asks the server to enable the
		// feature.
		boolean setOn = clickedItem.isSwitchOn();


		if (clickedItem == mItemPeople) {
			feature = CameraInfo.SMART_FEATURES.personDetection;
		} else if (clickedItem == mItemVehicle) {
			feature = CameraInfo.SMART_FEATURES.vehicleDetection;
		} else if (clickedItem == mItemAnimal) {
			feature = CameraInfo.SMART_FEATURES.animalDetection;
		} else if (clickedItem == mItemPackage) {
			feature = CameraInfo.SMART_FEATURES.packageDetection;
		} else if (clickedItem == mItemOtherMotion) {
			feature = CameraInfo.SMART_FEATURES.otherVideo;
		} else if (clickedItem == mItemSmoke) {
			feature = CameraInfo.SMART_FEATURES.smokeCOAlarm;
		} else if (clickedItem == mItemOtherAudio) {
			feature = CameraInfo.SMART_FEATURES.otherAudio;
		}

		saveChange(feature, setOn);
	}

	/**
	 * One-button alert whose button has no handler, so it only dismisses.
	 */
	private void showLastSwitchAlert() {
		AlertModel alert = new AlertModel();
		alert.setMessage(getString(R.string.system_settings_arlo_smart_alerts_pg_dialog_notification_type_needed));
		alert.setPositiveButton(new AlertButton(getString(R.string.activity_ok_got_it), null));

		new AlertCreator(alert).createAndShowAlert(getActivity());
	}

	/**
	 * Sends one feature change for the camera, then refetches the features whatever the result, so
	 * the rebuilt list reflects the server's state; a failed change therefore shows its switch
	 * back in the stored position.
	 */
	private void saveChange(CameraInfo.SMART_FEATURES feature, boolean setOn) {

		// Stopped only inside the inner callback, after the refetch finishes, so the wait dialog
		// covers both requests.
		AppSingleton.getInstance().startWaitDialog(getActivity());

		// Captured so the callbacks, which may run off the UI thread, can check whether the
		// fragment still has an activity before posting work to it.
		final SettingsArloSmartAlertsFragment fragment = this;

		HttpApi.getInstance().setSmartAlerts(mCameraInfo, feature, setOn, (success, errorCode, errorTxt) -> {
			HttpApi.getInstance().getArloSmartFeatures((success1, errorCode1, errorTxt1) -> {
				AppSingleton.getInstance().stopWaitDialog();
				if (fragment.getActivity() != null)
					fragment.getActivity().runOnUiThread(() -> fragment.refresh());

				// Follow-up dialogs run only when the change succeeded and turned a feature on,
				// and only if the fragment is still added when the posted task runs.
				if (success && setOn && fragment.getActivity() != null){
					fragment.getActivity().runOnUiThread(() -> { if (fragment.isAdded()) fragment.onFeatureEnabled(feature); });
				}
			});

			// This error report runs in the outer callback, alongside the refetch above rather
			// than after it; an empty or missing server message is replaced by the generic
			// unexpected error text.
			if ( !success )
			{
				VuezoneModel.reportUIError("", errorTxt == null || errorTxt.length() < 1 ? fragment.getString(R.string.error_unexpected) : errorTxt);
			}
		});
	}

	/**
	 * Header rows are ignored; a tap anywhere on a switch row toggles it the same way as tapping
	 * the switch itself.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int index, long id)
	{
		Item it = items.get( index );
		if (it.isSwitch())
		{
			EntryItemSwitch is = ((EntryItemSwitch) it);
			// The flip happens before onSwitchClick, which reads the new state and may undo it if
			// it would leave every switch off.
			is.setSwitchOn( !is.isSwitchOn() );
			onSwitchClick( is );

			// Called after onSwitchClick so the list shows either the toggled state or the state
			// restored by the last-switch rule.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onNotification(IBSNotification notification)
	{
		super.onNotification(notification);

		//If we got notification for this device update the list
		if ((mCameraInfo == null) || (this.getActivity() == null)) return;
		// The notification counts as this camera's when either its smart device id or its plain
		// device id equals the camera's device id, ignoring case.
		if ((notification.getSmartDevice() != null && notification.getSmartDevice().getDeviceId().equalsIgnoreCase(mCameraInfo.getDeviceId())) ||
				 (notification.getDeviceId() != null) && notification.getDeviceId().equalsIgnoreCase(mCameraInfo.getDeviceId())){
			// The posted refresh checks again when it runs: the user may have left the screen meanwhile.
			this.getActivity().runOnUiThread(() -> { if (getActivity() != null) refresh(); });
		}
	}

	/**
	 * Five-page tutorial of person, animal, vehicle, alarm and general detection whose pages carry
	 * only the set-up subtitle and no second button label.
	 */
	private void showTutorialDialog() {
		ArrayList<ArloSmartTutorialItem> tutorialItemList = new ArrayList<>();

		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_onboarding_tittle_person_detection),
				getResourceString(R.string.smart_onboarding_info_person_detection),
				R.drawable.img_arlo_smart_enhanced_notification_person,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up),
				null)
		);
		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_onboarding_tittle_animal_detection),
				getResourceString(R.string.smart_onboarding_info_animal_detection),
				R.drawable.img_arlo_smart_enhanced_notification_animal,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up),
				null)
		);

		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_onboarding_tittle_vehicle_detection),
				getResourceString(R.string.smart_onboarding_info_vehicle_detection),
				R.drawable.img_arlo_smart_enhanced_notification_vehicle,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up),
				null)
		);

		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_onboarding_tittle_alarm_detection),
				getResourceString(R.string.smart_onboarding_info_when_smoke_co_dectector),
				R.drawable.img_arlo_smart_enhanced_notification_alarm,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up),
				null)
		);

		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_onboarding_tittle_general_detection),
				getResourceString(R.string.smart_onboarding_info_general_detection),
				R.drawable.img_arlo_smart_enhanced_notification_general,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.settings_manage_arlo_smart_subtitle_set_up),
				null)
		);

		Bundle bundle = new Bundle();
		bundle.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST",tutorialItemList);
		ArloSmartTutorialDialogFragment dialogFragment = ArloSmartTutorialDialogFragment.newInstance(bundle);
		// Primary action just closes; the secondary action closes and then opens the support
		// article for the manage screen, waiting until device support data is initialized.
		dialogFragment.setOnArloSmartListener(new OnArloSmartDialogListener() {
			@Override
			public void onPrimaryActionClick(ArloSmartTutorialDialogFragment dialog) {
				dialog.dismiss();
			}

			@Override
			public void onSecondaryActionClick(ArloSmartTutorialDialogFragment dialog) {
				dialog.dismiss();
				DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
					@Override
					public void run() {
						PopupWebSupportDialog.newInstance(null,
								DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.MANAGE_ARLO_SMART.toString())).show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
					}
				});
			}
		});
		// Showing the dialog and clearing the flag happen together: the flag is sent as false
		// right away, whether or not the user reads the tutorial.
		dialogFragment.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);

		// set this pending view to false
		AppSingleton.getInstance().startWaitDialog(getContext());
		JSONObject popUpJSON = new JSONObject();
		try {
			// put only throws on an invalid name or value, so the catch merely logs and the
			// request is still sent.
			popUpJSON.put("manageArloSmart", false);
		} catch (JSONException ex) {
			Log.e("JSONException", ex.getMessage());
		}
		HttpApi.getInstance().updateArloSmartEngagements(popUpJSON, new IAsyncResponseProcessor() {
			@Override
			public void onHttpFinished(boolean success, int resultCode, String errorMessage) {
				// The wait dialog ends once the engagement update finishes, success or not; the
				// features refetch that follows runs without it.
				AppSingleton.getInstance().stopWaitDialog();
				HttpApi.getInstance().getArloSmartFeatures(new IAsyncResponseProcessor() {
					@Override
					public void onHttpFinished(boolean success, int resultCode, String errorMessage) {
						// Checked because the user may have left the screen while the two requests
						// ran; getActivity is non-null while the fragment is added.
						if (SettingsArloSmartAlertsFragment.this.isAdded()){
							SettingsArloSmartAlertsFragment.this.getActivity().runOnUiThread(() -> SettingsArloSmartAlertsFragment.this.refresh());
						}
					}
				});
			}
		});
	}

	/**
	 * Passes the camera's unique id in the bundle and routes the dialog's four actions: close
	 * dismisses, learn more opens the manage article, and motion or audio close this dialog before
	 * opening the matching tutorial.
	 */
	private void showEnhancedDialog() {
		Bundle bundle = new Bundle();
		bundle.putString("uniqueId", mCameraInfo.getUniqueId());

		ArloSmartEnhancedNotificationsDialogFragment dialog = ArloSmartEnhancedNotificationsDialogFragment.newInstance(bundle);
		dialog.setOnActionListener(new OnArloSmartEnhancedNotificationsDialogListener() {
			@Override
			public void onCloseClick(ArloSmartEnhancedNotificationsDialogFragment dialog) {
				dialog.dismiss();
			}

			@Override
			public void onLearnMoreClick(ArloSmartEnhancedNotificationsDialogFragment dialog) {
				dialog.dismiss();
				DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
					@Override
					public void run() {
						PopupWebSupportDialog.newInstance(null,
								DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.MANAGE_ARLO_SMART.toString())).show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
					}
				});
			}

			@Override
			public void onMotionClick(ArloSmartEnhancedNotificationsDialogFragment dialog) {
				dialog.dismiss();
				showMotionDialog();
			}

			@Override
			public void onAudioClick(ArloSmartEnhancedNotificationsDialogFragment dialog) {
				dialog.dismiss();
				showAudioDialog();
			}
		});

		dialog.show(getFragmentManager(), ArloSmartEnhancedNotificationsDialogFragment.TAG);
	}

	/**
	 * Four-page audio tutorial, each page with got-it and learn-more labels; only the first page
	 * also gets the two-part highlighted text from createAdditionalInfo.
	 */
	private void showAudioDialog() {
		ArrayList<ArloSmartTutorialItem> tutorialItemList = new ArrayList<>();

		ArloSmartTutorialItem item1 = new ArloSmartTutorialItem(getResourceString(R.string.smart_setup_tittle_alarm_audio_detection),
				getResourceString(R.string.a2c5047cf5337a507a110848993093ed8),
				R.drawable.img_arlo_smart_alarm_audio_detection5,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.system_arlo_smart_dialog_button_got_it),
				getResourceString(R.string.activity_learn_more));
		item1.setAdditionalInfo(createAdditionalInfo());
		tutorialItemList.add(item1);
		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_setup_tittle_alarm_audio_detection),
				getResourceString(R.string.a2eb713e5c413d6a425e3b87cde145c37),
				R.drawable.img_arlo_smart_alarm_audio_detection6,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.system_arlo_smart_dialog_button_got_it),
				getResourceString(R.string.activity_learn_more))
		);

		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_setup_tittle_alarm_audio_detection),
				getResourceString(R.string.a10d32d0c27fb2b33af82f31f7647809f),
				R.drawable.img_arlo_smart_alarm_audio_detection2,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.system_arlo_smart_dialog_button_got_it),
				getResourceString(R.string.activity_learn_more))
		);

		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_setup_tittle_all_other_audio),
				getResourceString(R.string.a76ee1f8397ff72ab3e0f8feaac04c516),
				R.drawable.img_arlo_smart_alarm_audio_detection4,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.system_arlo_smart_dialog_button_got_it),
				getResourceString(R.string.activity_learn_more))
		);

		Bundle bundle = new Bundle();
		bundle.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST",tutorialItemList);
		// The auto-scroll setting is passed only for this tutorial, so the motion and manage
		// tutorials do not get it.
		bundle.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_AUTO_SCROLL_SECONDS", 5);
		ArloSmartTutorialDialogFragment dialogFragment = ArloSmartTutorialDialogFragment.newInstance(bundle);
		dialogFragment.setOnArloSmartListener(new OnArloSmartDialogListener() {
			@Override
			public void onPrimaryActionClick(ArloSmartTutorialDialogFragment dialog) {
				dialog.dismiss();
			}

			@Override
			public void onSecondaryActionClick(ArloSmartTutorialDialogFragment dialog) {
				dialog.dismiss();
				DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
					@Override
					public void run() {
						// The learn-more action here opens the other-audio article rather than the
						// manage article.
						PopupWebSupportDialog.newInstance(null,
								DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.OTHER_AUDIO.toString())).show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
					}
				});
			}
		});
		dialogFragment.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
	}

	/**
	 * Joins two resource strings with the platform line separator and colors only the second part.
	 */
	private SpannableStringBuilder createAdditionalInfo() {
		String part1 = getResourceString(R.string.aac5764ce0d09256f97bb7e533a6b363c);
		String part2 = getResourceString(R.string.ad087d232ce52b93c81c42170867fa6a5);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(part1)
				.append(StringUtils.LINE_SEPARATOR)
				.append(part2);
		// The span starts where part2 begins, found by counting back from the end. Example: with a
		// 10-character part1, a one-character separator and a 5-character part2, the text has 16
		// characters and the span covers positions 11 to 16, so part1 and the separator stay
		// uncolored.
		ssb.setSpan(new ForegroundColorSpan(getResourceColor(R.color.arlo_highlight_orange)), ssb.length() - part2.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * Four-page motion tutorial of person, animal, vehicle and other motion; its learn-more action
	 * opens the other-video article.
	 */
	private void showMotionDialog() {
		ArrayList<ArloSmartTutorialItem> tutorialItemList = new ArrayList<>();

		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_onboarding_tittle_person_detection),
				getResourceString(R.string.smart_onboarding_info_person_detection),
				R.drawable.img_arlo_smart_enhanced_notification_person,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.system_arlo_smart_dialog_button_got_it),
				getResourceString(R.string.activity_learn_more))
		);
		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_onboarding_tittle_animal_detection),
				getResourceString(R.string.smart_onboarding_info_animal_detection),
				R.drawable.img_arlo_smart_enhanced_notification_animal,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.system_arlo_smart_dialog_button_got_it),
				getResourceString(R.string.activity_learn_more))
		);

		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_onboarding_tittle_vehicle_detection),
				getResourceString(R.string.smart_onboarding_info_vehicle_detection),
				R.drawable.img_arlo_smart_enhanced_notification_vehicle,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.system_arlo_smart_dialog_button_got_it),
				getResourceString(R.string.activity_learn_more))
		);

		tutorialItemList.add(new ArloSmartTutorialItem(getResourceString(R.string.smart_onboarding_tittle_all_other_motion),
				getResourceString(R.string.smart_onboarding_info_all_other_motion),
				R.drawable.img_arlo_smart_enhanced_notification_other,
				R.layout.settings_arlo_smart_tutorial_item,
				getResourceString(R.string.system_arlo_smart_dialog_button_got_it),
				getResourceString(R.string.activity_learn_more))
		);

		Bundle bundle = new Bundle();
		bundle.putSerializable("com.torvilor.android.ARLO_SMART_TUTORIAL_ITEMS_LIST",tutorialItemList);
		ArloSmartTutorialDialogFragment dialogFragment = ArloSmartTutorialDialogFragment.newInstance(bundle);
		dialogFragment.setOnArloSmartListener(new OnArloSmartDialogListener() {
			@Override
			public void onPrimaryActionClick(ArloSmartTutorialDialogFragment dialog) {
				dialog.dismiss();
			}

			@Override
			public void onSecondaryActionClick(ArloSmartTutorialDialogFragment dialog) {
				dialog.dismiss();
				DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
					@Override
					public void run() {
						PopupWebSupportDialog.newInstance(null,
								DeviceSupport.getInstance().getSmartKbArticle(ArloSmartArticles.OTHER_VIDEO.toString())).show(getFragmentManager(), PopupWebSupportDialog.class.getSimpleName());
					}
				});
			}
		});
		dialogFragment.show(getFragmentManager(), ArloSmartTutorialDialogFragment.TAG);
	}

	/**
	 * Called only after a successful change that turned a feature on; only the two audio features
	 * lead to a dialog, and motion features do nothing here.
	 */
	private void onFeatureEnabled(CameraInfo.SMART_FEATURES feature) {
		switch (feature){
			case smokeCOAlarm:
			case otherAudio:
				showAudioDialogOnAudioEnabled();
				break;
			default:
				break;
		}
	}

	private void showAudioDialogOnAudioEnabled() {
		ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
		// The audio tutorial shows only while its pending engagement flag is set and the model and
		// its pending engagements are loaded; any missing piece ends the method quietly.
		if (arloSmartModel == null || arloSmartModel.getEngagementsPending() == null || !arloSmartModel.getEngagementsPending().get(Engagement.SMART_SMOKE_CO_SETTINGS_POPUP)) return;

		// The dialog opens before the flag is cleared, so it still shows even if the request below
		// fails.
		showAudioDialog();

		// Marks only this one engagement as done, so later audio enables skip the dialog once the
		// pending flag is no longer set.
		new EngagementsPendingClient(arloSmartModel.getEngagementsPending()).setEngaged(Collections.singleton(Engagement.SMART_SMOKE_CO_SETTINGS_POPUP), (success, errorCode, errorTxt) -> {
			//result is ignored
		});
	}

}
