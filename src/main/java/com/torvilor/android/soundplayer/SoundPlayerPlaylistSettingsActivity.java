/*
 * Shows a base station's sound playlist and lets the user play or pause tracks, mark and delete
 * sounds, rename them, drag to reorder, and open the recorder or cloud library screens. onCreate
 * finds the base station from an intent extra and binds the adapter and draggable list to the
 * controller's playlist. refresh() rereads the controller state on the UI thread and recomputes
 * the storage line. Deletes, renames and reorders change the controller locally first, and then
 * the whole playlist is sent with HttpApi.setAudioPlaybackPlaylist. SSE notifications, registered
 * in onResume and removed in onPause, trigger a refresh or close the screen.
 */
package com.torvilor.android.soundplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.BabyCamTutorialDialogFragment;
import com.torvilor.android.educational.BabyCamTutorialItem;
import com.torvilor.android.educational.EducationalLayerItem;
import com.torvilor.android.educational.OnEducationalDialogActionListener;
import com.torvilor.android.listviewdraggable.DynamicListView;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.ThreeActionBarActivity;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.widget.ArloFloatingButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.InputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class SoundPlayerPlaylistSettingsActivity extends ThreeActionBarActivity implements IActionClick,
		INotificationListener, AdapterView.OnItemClickListener, View.OnClickListener,
		ArloFloatingButton.OnArloFloatingButtonClickListener,
		SoundPlayerPlaylistAdapter.OnSoundPlayerPlaylistActionListener {

	/**
	 * Boolean intent extra; when true the screen opens in edit mode and Back finishes the activity
	 * instead of only leaving edit mode.
	 */
	public static final String BUNDLE_IS_REMOVAL_ONLY = "com.torvilor.android.BUNDLE_IS_REMOVAL_ONLY";
	/**
	 * Duration for showing and hiding the floating buttons; the container fade uses it as
	 * milliseconds through ViewPropertyAnimator.
	 */
	private static final long ANIMATION_DURATION = 200;

	private DeviceCapabilities mCapabilities;
	private ArrayList<Sound> mSounds;
	/**
	 * Sounds ticked for deletion. The same list object is handed to the adapter in onCreate, and
	 * it is cleared whenever setEditMode runs and after each delete.
	 */
	private ArrayList<Sound> mSoundsForDelete                    = new ArrayList<>();
	private BaseStation      mBaseStation;
	SoundPlayerController mController;

	private DynamicListView             mListView;
	private ArloTextView                mStorageText;
	private ArloFloatingButton          mCloudLibraryButton;
	private ArloFloatingButton          mRecordButton;
	private ArloFloatingButton          mAddButton;
	private SoundPlayerPlaylistAdapter  mAdapter;
	private View                        mFABContainer;
	private BabyCamTutorialDialogFragment babyCamTutorialDialogFragment;

	private boolean isEditMode              = false;
	private boolean isRemovalOnly           = false;
	private boolean isAddOptionsVisible     = false;
	/**
	 * Set only by drag swaps. onBackPressed reads it to decide whether the new order must be
	 * uploaded.
	 */
	private boolean isPlaylistChanged       = false;

	final static String TAG = SoundPlayerPlaylistSettingsActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before anything else so the first setEditMode call below can open directly in edit
		// mode.
		isRemovalOnly = getIntent().getBooleanExtra(BUNDLE_IS_REMOVAL_ONLY, false);

		// The base station id extra is required; without it, or without a station that has a sound
		// player controller, the activity finishes. The return after finish() is needed because
		// finish() does not stop the rest of onCreate from running.
		String baseStationDeviceId = getIntent().getStringExtra("com.torvilor.android.BASESTATION");
		if (baseStationDeviceId != null) {
			mBaseStation = DeviceUtils.getInstance().getBaseStation(baseStationDeviceId);
		} else {
			finish();
			return;
		}

		if (mBaseStation == null || mBaseStation.getSoundPlayerController() == null) {
			finish();
			return;
		}

		mCapabilities = mBaseStation.getDeviceCapabilities();
		mController = mBaseStation.getSoundPlayerController();
		// mSounds is the controller's list, and it is also given to setItemsList so that drags
		// reorder the same entries.
		mSounds = mController.getPlaylist();

		mListView = findViewById(R.id.settings_list);
		mAdapter = new SoundPlayerPlaylistAdapter(this, 0, mSounds, mListView);
		mAdapter.setOnSoundPlayerPlaylistActionListener(this);
		mAdapter.setSoundForDelete(mSoundsForDelete);

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setItemsList(mSounds);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setLongClickable(false);
		mListView.setDynamicListViewListener(mDynamicListViewListener);

		mFABContainer = findViewById(R.id.sound_player_settings_fab_container);
		mFABContainer.setOnClickListener(this);
		mAddButton = findViewById(R.id.sound_player_settings_add_button);
		mAddButton.setOnArloFloatingButtonClickListener(this);

		mRecordButton = findViewById(R.id.sound_player_settings_record_button);
		mRecordButton.setOnArloFloatingButtonClickListener(this);

		mCloudLibraryButton = findViewById(R.id.sound_player_settings_library_button);
		mCloudLibraryButton.setOnArloFloatingButtonClickListener(this);

		mStorageText = findViewById(R.id.sound_player_settings_storage_text);
		mStorageText.setTypeface(AppTypeface.BOLD);

		// isEditMode is still false here, so edit mode is switched on only in removal-only mode.
		setEditMode(isEditMode || isRemovalOnly);

		refresh();
	}

	@Override
	public String[] getActionBarTexts() {
		return new String[] {
				getString(R.string.activity_back),
				getString(R.string.bbc_player_playlist_title_arlo_baby_nursery_sounds),
				getString(R.string.activity_edit),
		};
	}

	/**
	 * Wrapped in runOnUiThread so HTTP and SSE callbacks can call it directly. The playlist is
	 * fetched again each time in case the controller returns a different list.
	 */
	final void refresh() {
		runOnUiThread(() -> {
			mAddButton.setVisibility(isEditMode ? View.GONE : View.VISIBLE);

			mSounds = mController.getPlaylist();

			mAdapter.setPlaying(mController.isPlaying());
			mAdapter.setCurrentTrackId(mController.getTrackId());
			mAdapter.setSounds(mSounds);
			mAdapter.notifyDataSetChanged();

			// bytes
			float capacity = 0;
			if (mCapabilities != null && mCapabilities.getAudioPlayback() != null && mCapabilities.getAudioPlayback().getStorageSize() != null) {
				capacity = mCapabilities.getAudioPlayback().getStorageSize();
			}

			float bytesLeft = capacity - mController.getPlaylistBytes() ;
			mStorageText.setText(getString(R.string.bbc_player_playlist_subtitle_available_storage,
					String.format("%.1f", bytesLeft / 1048576f),
					String.format("%.1f", capacity / 1048576f)));
		});
	}

	@Override
	public void onTextCmdClick(String text) {
		// Commands are matched by their localized label. The right button's label switches between
		// Edit and Delete in setEditMode, so the same button either starts edit mode or deletes.
		if (text.equalsIgnoreCase(getString(R.string.activity_back))) {
			onBackPressed();
		} else if (text.equalsIgnoreCase(getString(R.string.activity_edit))) {
			setEditMode(true);
		} else if (text.equalsIgnoreCase(getString(R.string.select_bar_label_delete))) {
			// If any marked sound is a recording, the delete waits for a confirm dialog; otherwise
			// it runs immediately.
			boolean containsNonDeleteableSound = false;
			for (Sound sound : mSoundsForDelete) {
				if (sound.isRecording()) {
					containsNonDeleteableSound = true;
					break;
				}
			}

			final SoundPlayerPlaylistSettingsActivity        activity        = this;

			final Runnable deleteAction = () -> {
				// Checked before removeSound so that getCurrentSound still names the sound being
				// removed.
				boolean wasCurrentDeleted = false;
				for (Sound s : mSoundsForDelete) {
					if(mController.getCurrentSound() != null && mController.getCurrentSound().getId().equals(s.getId())){
						wasCurrentDeleted = true;
					}
					mController.removeSound(s.getId());
				}
				// Clearing the marks and disabling Delete stops a second tap from sending the same
				// removal again.
				mSoundsForDelete.clear();
				mBar.setRightEnabled(false);

				AppSingleton.getInstance().startWaitDialog(activity);
				final boolean finalWasCurrentDeleted = wasCurrentDeleted;
				HttpApi.getInstance().setAudioPlaybackPlaylist(
						mBaseStation,
						mController.getPlaylistJSONArray(),
						(success, status, responseErrorString) -> {
							// On failure only the wait dialog is stopped; the list is not
							// refreshed here.
							if (!success) {
								Log.d(TAG, "playlist change failed: " + responseErrorString);
								AppSingleton.getInstance().stopWaitDialog();
							} else if (finalWasCurrentDeleted) { // deleted sound was current
								HttpApi.getInstance().getAudioPlayback(mBaseStation,
										new IAsyncSSEResponseProcessor() {
											@Override
											public void parseJsonResponseObject(JSONObject object) {
												try {
													JSONObject properties = object.getJSONObject("properties");
													activity.mController.parseJsonResponseObject(properties);
													activity.refresh();
													AppSingleton.getInstance().stopWaitDialog();
												} catch (JSONException e) {
													e.printStackTrace();
													onHttpSSEFailed(false, 0, null, null);
												}
											}

											@Override
											public void parseJsonResponseArray(JSONArray array) {
												onHttpSSEFailed(false, 0, null, null);
											}

											@Override
											public void onHttpSSEFailed(boolean b, int i, String errorMessage, String secondString) {
												Log.d(TAG, "playlist update failed: " + errorMessage);
												activity.refresh();
												AppSingleton.getInstance().stopWaitDialog();
											}

											@Override
											public void onHttpFinished(boolean success, int responseCode, String responseError) {
												// Success is handled in parseJsonResponseObject, so
												// this callback acts only on failure.
												if (!success) {
													onHttpSSEFailed(false, 0, null, null);
												}
											}
										});
							} else {
								// refresh needed because we do updates locally instead of from server
								activity.refresh();
								AppSingleton.getInstance().stopWaitDialog();
							}
						}
				);
			};

			if (containsNonDeleteableSound) {
				Alert alert = new Alert(this, Alert.ALERT_TYPE.CONFIRM);
				alert.setPositiveButtonText(getString(R.string.bbc_player_playlist_delete_confirm_dialog_button_yes_delete));
				alert.show(
						getString(R.string.bbc_player_playlist_delete_confirm_dialog_title_about_to_delete),
						getString(R.string.library_label_confirm_delete_media),
						(dialog, which) -> deleteAction.run(),
						null
				);
			} else {
				deleteAction.run();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The check avoids registering twice across resumes. onPause removes the listener, so
		// notifications are handled only while the screen is in front.
		if (!SseUtils.isSSEListenerAdded(this)) {
			SseUtils.addSSEListener(this);
		}

		refresh();
		// The tour is posted 200 ms after the content view; any exception it throws is only
		// printed.
		findViewById(android.R.id.content).postDelayed(() -> {
			try {
				showArloBabyAddSoundEducational();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, 200);
	}

	@Override
	protected void onPause() {
		super.onPause();

		SseUtils.removeSSEListener(this);
	}

	@Override
	public void onNotification(IBSNotification notification) {
		// Notifications are accepted when they have no gateway device or come from this base
		// station. A basestation notification closes the screen unless the station is online, an
		// audioPlayback notification refreshes it, and other types are ignored.
		if (notification.getGatewayDevice() == null || (mBaseStation != null && notification.getGatewayDevice().getDeviceId().equals(mBaseStation.getDeviceId()))) {
			if (notification.getResourceType() == null) {
				return;
			}

			switch (notification.getResourceType()) {
				case basestation:
					if (mBaseStation.getConnectivityStatus() != GatewayArloSmartDevice.ConnectivityStatus.online) {
						finish();
					}
					break;
				case audioPlayback:
					refresh();
					break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// In edit mode taps are ignored, so rows act only as delete or rename targets. Tapping the
		// current track toggles play and pause, and tapping another track starts it; the toast
		// appears only when playback starts.
		if(isEditMode) {
			return;
		}
		Sound sound = mAdapter.getItem(position);
		if (sound != null) {
			if (sound.getId().equals(mController.getTrackId())) { // same track
				if (mController.isPlaying()) {
					mController.pause();
				} else {
					mController.play(null);
					showPlayingOnArloBabyNotification();
				}
			} else { // not the same track
				mController.playTrack(sound.getId());
				showPlayingOnArloBabyNotification();
			}

			refresh();
		}
	}

	private void showPlayingOnArloBabyNotification() {
		Toast.makeText(this, getString(R.string.bbc_player_playlist_popup_sound_is_playing), Toast.LENGTH_SHORT).show();
	}

	// View.OnClickListener
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.sound_player_settings_fab_container) {
			setAddOptionsVisible(false);
		}
	}

	/**
	 * Returns early when the menu is already in the requested state, so repeated calls do not
	 * restart the animations. The container and buttons are made invisible only after the fade-out
	 * ends, which keeps them visible while they animate.
	 */
	private void setAddOptionsVisible(boolean visible) {
		if (isAddOptionsVisible == visible) {
			return;
		}
		isAddOptionsVisible = visible;

		if (isAddOptionsVisible) {
			mFABContainer.setAlpha(0.f);
			mFABContainer.setVisibility(View.VISIBLE);

			mRecordButton.animateAppear(ANIMATION_DURATION, null);
			mCloudLibraryButton.animateAppear(ANIMATION_DURATION, null);
			mRecordButton.setVisibility(View.VISIBLE);
			mCloudLibraryButton.setVisibility(View.VISIBLE);

			mFABContainer.animate()
					.alpha(1.f)
					.setDuration(ANIMATION_DURATION)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animator) {
							mFABContainer.setAlpha(1.f);
						}
					});
		} else {
			mRecordButton.animateDisappear(ANIMATION_DURATION, null);
			mCloudLibraryButton.animateDisappear(ANIMATION_DURATION, null);

			mFABContainer.animate()
					.alpha(0.f)
					.setDuration(ANIMATION_DURATION)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animator) {
							mFABContainer.setAlpha(0.f);
							mFABContainer.setVisibility(View.INVISIBLE);
							mRecordButton.setVisibility(View.INVISIBLE);
							mCloudLibraryButton.setVisibility(View.INVISIBLE);
						}
					});
		}
	}

	/**
	 * Used to avoid stacking a second tour dialog on one that is already showing.
	 */
	private boolean isArloBabyTourVisible() {
		return babyCamTutorialDialogFragment != null && babyCamTutorialDialogFragment.getDialog() != null && babyCamTutorialDialogFragment.getDialog().isShowing();
	}

	// ArloFloatingButton.OnArloFloatingButtonClickListener
	@Override
	public void onArloFloatingButtonClick(View view) {

		// The add button toggles the menu. The record and library buttons close it first, then
		// open their screen with the same base station extra that onCreate reads.
		switch (view.getId()) {

			case R.id.sound_player_settings_add_button:
				setAddOptionsVisible(!isAddOptionsVisible);
				break;

			case R.id.sound_player_settings_record_button: {
				setAddOptionsVisible(false);
				Intent intent = new Intent(this, SoundRecorderActivity.class);
				intent.putExtra("com.torvilor.android.BASESTATION", mBaseStation.getDeviceId());
				startActivity(intent);
			}
			break;

			case R.id.sound_player_settings_library_button: {
				setAddOptionsVisible(false);
				Intent intent = new Intent(this, SoundPlayerCloudLibraryActivity.class);
				intent.putExtra("com.torvilor.android.BASESTATION", mBaseStation.getDeviceId());
				startActivity(intent);
			}
			break;
		}
	}

	// SoundPlayerPlaylistAdapter.OnSoundPlayerPlaylistActionListener
	@Override
	public void onSoundMarkedForDelete(Sound sound) {
		// Toggles the sound's membership in the delete list. Delete is enabled only while at least
		// one sound is marked.
		if (mSoundsForDelete.contains(sound)) {
			mSoundsForDelete.remove(sound);
		} else {
			mSoundsForDelete.add(sound);
		}

		mAdapter.notifyDataSetChanged();
		mBar.setRightEnabled(!mSoundsForDelete.isEmpty());
	}

	@Override
	public void onSoundTitleClicked(Sound sound) {
		// Preinstalled sounds get an error dialog instead of the rename dialog.
		if (sound.isPreinstalled()) {
			showCannotRenameDialog();
		} else {
			showRenameDialog(sound);
		}
	}

	/**
	 * The field is set at once, while the views are updated on the UI thread. Entering edit mode
	 * shows Delete, disabled until something is marked; leaving it shows Edit, enabled. Either way
	 * the marks are cleared and the add menu is closed.
	 */
	private void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
		runOnUiThread(() -> {
            mSoundsForDelete.clear();
            mAdapter.setEditMode(this.isEditMode);
            mListView.setLongClickable(this.isEditMode);
            mBar.setRightText(getString(this.isEditMode ? R.string.select_bar_label_delete : R.string.activity_edit));
            mBar.setRightEnabled(!this.isEditMode);

            setAddOptionsVisible(false);
            refresh();
        });
	}

	private void showCannotRenameDialog() {
		Alert alert = new Alert(this, Alert.ALERT_TYPE.CONFIRM);
		alert.show(
				null,
				getString(R.string.bbc_player_playlist_edit_rename_error_dialog_text_cannot_rename_cloud_file)
		);
	}

	private void showRenameDialog(Sound sound) {
		InputDialog dialog = InputDialog.newInstance(
				getString(R.string.bbc_player_playlist_edit_rename_dialog_title_rename_file),
				getString(R.string.bbc_player_playlist_edit_rename_dialog_text_enter_a_name),
				"",
				InputDialog.INPUT_TYPE.text,
				getString(R.string.regexpr_first_or_last_name),
				sound.getTitle());

		dialog.setCallback(((action, text) -> renameSound(sound, text)));
		dialog.setCancelVisible(true);
		dialog.show(getFragmentManager(), "INPUT_DIALOG");
	}

	/**
	 * The rename is applied to the controller first, and the playlist is uploaded only if the
	 * controller reports a change. The wait dialog is stopped on every path, and the list
	 * refreshes only after a successful upload.
	 */
	private void renameSound(Sound sound, String newName) {
		AppSingleton.getInstance().startWaitDialog(this);
		boolean renamed = mController.renameSound(sound.getId(), newName);
		if (renamed) {
			HttpApi.getInstance().setAudioPlaybackPlaylist(
					mBaseStation,
					mController.getPlaylistJSONArray(),
					(success, status, responseErrorString) -> {
						if (success) {
							refresh();
						} else {
							Log.d(TAG, "Rename failed for sound: " + sound.getId());
						}
						AppSingleton.getInstance().stopWaitDialog();
					}
			);
		} else {
			AppSingleton.getInstance().stopWaitDialog();
		}
	}

	/**
	 * Only records that a swap happened; the new order itself is already held in mSounds.
	 */
	private DynamicListView.DynamicListViewListener mDynamicListViewListener = new DynamicListView.DynamicListViewListener() {
		@Override
		public void onElementsSwapped(ArrayList list, int fromPosition, int toPosition) {
			isPlaylistChanged = true;
		}
	};

	/**
	 * Builds a two-page tour whose first page is anchored to the add button. It is shown only if
	 * the preference allows it and no tour is already visible. OK turns the preference off so the
	 * tour does not appear again, and every action unlocks the orientation that was locked while
	 * it showed.
	 */
	public void showArloBabyAddSoundEducational() {
		if (Preferences.canShowAddSoundEducational() && !isArloBabyTourVisible()) {
			ArrayList<BabyCamTutorialItem> tutorialItems = new ArrayList<>();

			BabyCamTutorialItem item;
			item = new BabyCamTutorialItem();
			item.imageResourceId = R.drawable.add_item;
			item.layoutId = R.layout.educational_babycam_tutorial_playlist_add_button;
			item.title = getString(R.string.bbc_tour_playlist_add_button_pg_title);
			item.description = getString(R.string.bbc_tour_playlist_add_button_pg_label_add_lullabies);
			item.buttonTitle1 = getString(R.string.bbc_tour_cta_next);
			item.type = EducationalLayerItem.EducationalLayerItemType.BBCAddSound;
			item.setMeasurementsForAnchor(mAddButton);
			tutorialItems.add(item);

			item = new BabyCamTutorialItem();
			item.imageResourceId = R.drawable.edit_item;
			item.layoutId = R.layout.educational_babycam_tutorial_playlist_edit_button;
			item.title = getString(R.string.bbc_tour_playlist_edit_button_pg_title_edit_sound);
			item.description = getString(R.string.bbc_tour_playlist_edit_button_pg_label_reorder);
			item.buttonTitle1 = getString(R.string.bbc_tour_cta_ok);
			item.type = EducationalLayerItem.EducationalLayerItemType.BBCEditSound;
			tutorialItems.add(item);

			Bundle educationArguments = new Bundle();
			educationArguments.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", tutorialItems);

			babyCamTutorialDialogFragment = BabyCamTutorialDialogFragment.newInstance(educationArguments);
			babyCamTutorialDialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener() {
				@Override
				public void onActionOk(boolean pIsOnlyListenerAttach) {
					Preferences.setShowAddSoundEducational(false);
					setOrientationLock(false);
				}

				@Override
				public void onActionCancel() {
					if (babyCamTutorialDialogFragment != null) {
						babyCamTutorialDialogFragment.dismiss();
					}
					setOrientationLock(false);
				}

				@Override
				public void onActionSkip() {
					setOrientationLock(false);
				}
			});
			babyCamTutorialDialogFragment.show(getSupportFragmentManager(), BabyCamTutorialDialogFragment.class.getName());
			setOrientationLock(true);
		}
	}

	@Override
	public void onBackPressed() {
		// In edit or removal-only mode, a pending reorder is uploaded first. Once the response
		// arrives, whether it succeeded or failed, the screen either finishes in removal-only mode
		// or leaves edit mode. The flag is cleared only on success, so the next Back tries the
		// upload again. Outside edit mode, Back simply finishes.
		if (isEditMode || isRemovalOnly) {
			if(isPlaylistChanged) {
				AppSingleton.getInstance().startWaitDialog(this);
				final SoundPlayerPlaylistSettingsActivity instance = this;
				HttpApi.getInstance().setAudioPlaybackPlaylist(mBaseStation, mController.getPlaylistJSONArray(), (success, status, responseErrorString) -> {
					if(success) {
						instance.isPlaylistChanged = false;
					} else {
						Log.d(TAG, "playlist change failed: " + responseErrorString);
					}

					AppSingleton.getInstance().stopWaitDialog();

					if(instance.isRemovalOnly) {
						instance.finish();
					} else {
						instance.setEditMode(false);
					}
				});
			} else {
				if(isRemovalOnly) {
					finish();
				} else {
					setEditMode(false);
				}
			}
		} else {
			finish();
		}
	}

	@Override
	public int getLayoutResource() { return R.layout.sound_player_playlist_settings; }
}
