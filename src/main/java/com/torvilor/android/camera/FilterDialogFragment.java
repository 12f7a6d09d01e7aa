/*
 * Lets the user edit the recordings-library filter in a dialog with two screens that share one
 * list view. One screen is the main filter list (camera count, smart detection types, favorite
 * state and recording triggers) and the other is a camera picker. updateView rebuilds either
 * screen from scratch, chosen by isCamerasView, and every tick goes through onCheckClick into
 * mNewFilter, a working filter taken from AppSingleton when the view is created. Changes reach
 * AppSingleton only when Done runs applyFilterChanges, which stores mNewFilter, calls the optional
 * update listener and dismisses.
 */
package com.torvilor.android.camera;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.annimon.stream.Collectors;
import com.torvilor.android.R;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.SettingsSubscriptionFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.AutoHeightListView;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Implements IActionClick to receive the header bar's text commands and ICheckClickedListener to
 * receive tick taps from the adapter.
 */
public class FilterDialogFragment extends DialogFragment implements IActionClick, ICheckClickedListener {
	public static final String TAG = FilterDialogFragment.class.getCanonicalName();

	/**
	 * Rows of whichever screen is showing. It is cleared and refilled on each rebuild and read by
	 * position in the click listeners, so it must stay in step with mAdapter.
	 */
	private ArrayList<Item> mListItems = new ArrayList<>();
	private EntryAdapter mAdapter;
	private AutoHeightListView mListView;
	/**
	 * Working filter that the dialog edits. It is only set in onCreateView, so every method
	 * touching it relies on onCreateView having run first.
	 */
	private LibFilter mNewFilter;
	private ThreeActionsBar bar = new ThreeActionsBar();
	private LibFilter.OnFilterUpdateListener onFilterUpdateListener;
	/**
	 * false shows the main filter list and true shows the camera picker; updateView, reset,
	 * onCheckClick and both back paths branch on it.
	 */
	private boolean isCamerasView = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.filter_fragment_layout, null, false);
		AppSingleton.getInstance().sendViewGA("Filter");

		setupHeader(view);

		mListView = (AutoHeightListView) view.findViewById(R.id.filter_listview);
		mListView.setBackground(null);
		((ArloButton) view.findViewById(R.id.filter_reset_button)).setOnClickListener(v -> {
			reset();
		});

		// Works on the result of copy(), or on a new filter when none is set yet, so ticks change
		// only mNewFilter until Done stores it.
		LibFilter filter = AppSingleton.getInstance().getLibFilter();
		if (filter == null) {
			mNewFilter = new LibFilter();
		} else {
			mNewFilter = filter.copy();
		}
		// With isCamerasView at its initial false, this builds the main filter list.
		updateView();

		return view;
	}

	private void showFilterItems() {
		mListItems.clear();
		Library library = VuezoneModel.getLibrary();
		// Because && binds tighter than ||, a camera counts if it is neither removed nor
		// deactivated and has smart enabled, or if the library holds recordings for it whatever
		// its state.
		boolean hasSmartCameras = DeviceUtils.getInstance().getDeviceStream()
				.select(CameraInfo.class)
				.anyMatch(camera -> camera.getState() != ArloSmartDevice.DEVICE_STATE.removed
						&& camera.getState() != ArloSmartDevice.DEVICE_STATE.deactivated
						&& ArloSmartUtils.isArloSmartEnabledForCamera(camera) || (library != null && library.doRecordingsExistForCameraV2(camera.getUniqueId())));

		// Smart tick rows appear when there are smart recordings, an active or trial analytics
		// plan, or a camera that qualified above.
		boolean showSmart = VuezoneModel.getLibrary().hasSmartRecordings() || VuezoneModel.hasActiveAnalyticsPlans() || VuezoneModel.hasTrialAnalyticsPlan() || hasSmartCameras;
		// Probe filter holding only the two audio types, used below to ask the library whether any
		// audio-detection recordings exist.
		LibFilter libFilter = new LibFilter();
		libFilter.addSmartTypeToShow(CameraInfo.ANALYTICS_OBJECT.otherAudio);
		libFilter.addSmartTypeToShow(CameraInfo.ANALYTICS_OBJECT.smokeAlarm);
		// Same precedence as above: an active camera with any audio detection enabled, or any
		// library metadata matching the probe filter, adds the smoke-alarm and other-audio rows.
		boolean hasAudioSmartCameras = DeviceUtils.getInstance().getDeviceStream()
                .select(CameraInfo.class)
                .anyMatch(camera -> camera.getState() != ArloSmartDevice.DEVICE_STATE.removed
                        && camera.getState() != ArloSmartDevice.DEVICE_STATE.deactivated
                        && ArloSmartUtils.isAnyOfAudioDetectionEnabledForCamera(camera) || (library != null && !library.getMetadataForFilterV2(libFilter).isEmpty()));

		mListItems.add(new SeparatorItem());
		// Summarises the camera filter: an empty set shows the "any" string, otherwise the count,
		// so three selected cameras show "3".
		EntryItem autoCompleteTextView = new EntryItem(getString(R.string.label_camera), mNewFilter.getCamerasShowFilter().isEmpty() ? getString(R.string.common_word_any) : "" + mNewFilter.getCamerasShowFilter().size());
		autoCompleteTextView.setArrowVisible(true);
		mListItems.add(autoCompleteTextView);

		// When analytics is available but showSmart is false, the section holds only the get-smart
		// row instead of the tick rows.
		if (showSmart || VuezoneModel.isAnalyticsAvailable()) {
			mListItems.add(new SectionItem(getString(R.string.filter_subtitle_arlo_smart_notifications)));
			if (showSmart) {
				// Each tick row carries its enum as item object, and onCheckClick uses that
				// object's type to choose which list of mNewFilter to change.
				ArrayList<CameraInfo.ANALYTICS_OBJECT> smartFilters = mNewFilter.getSmartTypesToShow();

				EntryItemCheck person = new EntryItemCheck(LibFilter.getFilterName(getActivity(), CameraInfo.ANALYTICS_OBJECT.person), null, smartFilters.contains(CameraInfo.ANALYTICS_OBJECT.person));
				person.setItemObject(CameraInfo.ANALYTICS_OBJECT.person);
				mListItems.add(person);

				EntryItemCheck packages = new EntryItemCheck(LibFilter.getFilterName(getActivity(),CameraInfo.ANALYTICS_OBJECT.packages), null,smartFilters.contains(CameraInfo.ANALYTICS_OBJECT.packages));
				packages.setItemObject(CameraInfo.ANALYTICS_OBJECT.packages);
				mListItems.add(packages);

				EntryItemCheck animal = new EntryItemCheck(LibFilter.getFilterName(getActivity(),CameraInfo.ANALYTICS_OBJECT.animal), null,smartFilters.contains(CameraInfo.ANALYTICS_OBJECT.animal));
				animal.setItemObject(CameraInfo.ANALYTICS_OBJECT.animal);
				mListItems.add(animal);

				EntryItemCheck vehicle = new EntryItemCheck(LibFilter.getFilterName(getActivity(),CameraInfo.ANALYTICS_OBJECT.vehicle), null,smartFilters.contains(CameraInfo.ANALYTICS_OBJECT.vehicle));
				vehicle.setItemObject(CameraInfo.ANALYTICS_OBJECT.vehicle);
				mListItems.add(vehicle);


                if (hasAudioSmartCameras) {
                    EntryItemCheck alarm = new EntryItemCheck(LibFilter.getFilterName(getActivity(), CameraInfo.ANALYTICS_OBJECT.smokeAlarm), null, smartFilters.contains(CameraInfo.ANALYTICS_OBJECT.smokeAlarm));
                    alarm.setItemObject(CameraInfo.ANALYTICS_OBJECT.smokeAlarm);
                    mListItems.add(alarm);
                }

                EntryItemCheck motion = new EntryItemCheck(LibFilter.getFilterName(getActivity(),CameraInfo.ANALYTICS_OBJECT.otherMotion), null,smartFilters.contains(CameraInfo.ANALYTICS_OBJECT.otherMotion));
				motion.setItemObject(CameraInfo.ANALYTICS_OBJECT.otherMotion);
				mListItems.add(motion);

				if (hasAudioSmartCameras) {
                    EntryItemCheck audio = new EntryItemCheck(LibFilter.getFilterName(getActivity(), CameraInfo.ANALYTICS_OBJECT.otherAudio), null, smartFilters.contains(CameraInfo.ANALYTICS_OBJECT.otherAudio));
                    audio.setItemObject(CameraInfo.ANALYTICS_OBJECT.otherAudio);
                    mListItems.add(audio);
                }
			} else {
				// The click listener recognises this row by its title, so the title and that
				// comparison must use the same string.
				EntryItem addSubscription = new EntryItem(getString(R.string.filter_label_get_arlo_smart), null);
				addSubscription.setText(getString(R.string.filter_label_add));
				addSubscription.setTextColorId(R.color.arlo_green);
				mListItems.add(addSubscription);
			}
		}

		mListItems.add(new SeparatorItem());
		ArrayList<LibFilter.RECORD_TYPE> recordTypesToShow = mNewFilter.getRecordTypesToShow();
		EntryItemCheck favorite = new EntryItemCheck(LibFilter.getFilterName(getActivity(), LibFilter.RECORD_TYPE.FAVORITE), null, recordTypesToShow.
				contains(LibFilter.RECORD_TYPE.FAVORITE));
		favorite.setItemObject(LibFilter.RECORD_TYPE.FAVORITE);
		mListItems.add(favorite);

		EntryItemCheck notFavorite = new EntryItemCheck(LibFilter.getFilterName(getActivity(), LibFilter.RECORD_TYPE.NON_FAVORITE), null, recordTypesToShow.
				contains(LibFilter.RECORD_TYPE.NON_FAVORITE));
		notFavorite.setItemObject(LibFilter.RECORD_TYPE.NON_FAVORITE);
		mListItems.add(notFavorite);

		mListItems.add(new SeparatorItem());

		ArrayList<DayRecordingItem.RECORDING_TRIGGER_TYPE> triggerTypesToShow = mNewFilter.getTriggerTypesToShow();
		EntryItemCheck motionTrigger = new EntryItemCheck(LibFilter.getFilterName(getActivity(), DayRecordingItem.RECORDING_TRIGGER_TYPE.motion), null, triggerTypesToShow.
				contains(DayRecordingItem.RECORDING_TRIGGER_TYPE.motion));
		motionTrigger.setItemObject(DayRecordingItem.RECORDING_TRIGGER_TYPE.motion);
		mListItems.add(motionTrigger);

		EntryItemCheck soundTrigger = new EntryItemCheck(LibFilter.getFilterName(getActivity(), DayRecordingItem.RECORDING_TRIGGER_TYPE.sound), null, triggerTypesToShow.
				contains(DayRecordingItem.RECORDING_TRIGGER_TYPE.sound));
		soundTrigger.setItemObject(DayRecordingItem.RECORDING_TRIGGER_TYPE.sound);
		mListItems.add(soundTrigger);

		EntryItemCheck manualTrigger = new EntryItemCheck(LibFilter.getFilterName(getActivity(), DayRecordingItem.RECORDING_TRIGGER_TYPE.manual), null, triggerTypesToShow.
				contains(DayRecordingItem.RECORDING_TRIGGER_TYPE.manual));
		manualTrigger.setItemObject(DayRecordingItem.RECORDING_TRIGGER_TYPE.manual);
		mListItems.add(manualTrigger);

		EntryItemCheck iftttTrigger = new EntryItemCheck(LibFilter.getFilterName(getActivity(), DayRecordingItem.RECORDING_TRIGGER_TYPE.ifttt), null, triggerTypesToShow.
				contains(DayRecordingItem.RECORDING_TRIGGER_TYPE.ifttt));
		iftttTrigger.setItemObject(DayRecordingItem.RECORDING_TRIGGER_TYPE.ifttt);
		mListItems.add(iftttTrigger);

		EntryItemCheck accepted = new EntryItemCheck(LibFilter.getFilterName(getActivity(), DayRecordingItem.RECORDING_TRIGGER_TYPE.acceptedCall), null, triggerTypesToShow.
				contains(DayRecordingItem.RECORDING_TRIGGER_TYPE.acceptedCall));
		accepted.setItemObject(DayRecordingItem.RECORDING_TRIGGER_TYPE.acceptedCall);
		mListItems.add(accepted);

		EntryItemCheck missed = new EntryItemCheck(LibFilter.getFilterName(getActivity(), DayRecordingItem.RECORDING_TRIGGER_TYPE.missedCall), null, triggerTypesToShow.
				contains(DayRecordingItem.RECORDING_TRIGGER_TYPE.missedCall));
		missed.setItemObject(DayRecordingItem.RECORDING_TRIGGER_TYPE.missedCall);
		mListItems.add(missed);

		// Set clickable and use tick icon
		for (Item item : mListItems) {
			if (item.isCheck()) {
				EntryItemCheck check = (EntryItemCheck) item;
				check.setClickable(true);
				check.setTickIcon(true);
				check.setDisplayGrayedEnabled(false);
			}
		}

		// A fresh adapter is made per rebuild; both its check listener and the row click below end
		// in onCheckClick.
		mAdapter = new EntryAdapter(getActivity(), mListItems);
		mAdapter.setOnCheckClickedListener(this);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener((parent, v, position, id) -> {
			Item itm = mListItems.get(position);
			if (itm.isCheck()) {
				EntryItemCheck item = (EntryItemCheck) itm;
				// A row tap flips the tick itself before calling onCheckClick, which reads
				// isSelected to choose between add and remove.
				item.setSelected(!item.isSelected());
				onCheckClick(item);
			} else if (itm instanceof EntryItem && ((EntryItem) itm).getTitle().equalsIgnoreCase(getString(R.string.filter_label_get_arlo_smart))) {
				Intent intent = new Intent(FilterDialogFragment.this.getActivity(), SettingsFragmentsActivity.class);
				intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
				Bundle b = new Bundle(1);
				b.putSerializable("com.torvilor.android.SUBSCRIPTION_FLOW_TYPE", SettingsSubscriptionFragment.SUBSCRIPTION_FLOW_TYPE.changePlanOptions);
				intent.putExtra("com.torvilor.android.EXTRA_FRAGMENT_BUNDLE", b);
				startActivityForResult(intent, 547);
			} else {
				// Any other row, such as the camera summary, switches to the camera picker.
				isCamerasView = true;
				updateView();
			}
		});

	}

	/**
	 * Lists cameras that are provisioned or synced, or that have recordings in the library, sorted
	 * by CameraInfo's natural ordering in the TreeSet. With no library the list stays empty.
	 */
	private void showCameraItems() {
		mListItems.clear();
		Library library = VuezoneModel.getLibrary();
		if (library != null) {
			TreeSet<CameraInfo> camerasWithRecordings
					= DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class).
							filter((camera) -> camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned || camera.getState() == ArloSmartDevice.DEVICE_STATE.synced
									|| library.doRecordingsExistForCameraV2(camera.getUniqueId()))
					.collect(Collectors.toCollection(TreeSet::new));

			for (CameraInfo camera : camerasWithRecordings) {
				EntryItemCheck cameraCheck = new EntryItemCheck(camera.getDeviceName(), null, mNewFilter.getCamerasShowFilter().contains(camera.getUniqueId()));
				// The item object is the unique id, which onCheckClick casts back to String while
				// isCamerasView is true.
				cameraCheck.setItemObject(camera.getUniqueId());
				cameraCheck.setClickable(true);
				cameraCheck.setTickIcon(true);
				cameraCheck.setDisplayGrayedEnabled(false);
				mListItems.add(cameraCheck);
			}
		}

		// Only tick rows react here; this listener replaces the one set by showFilterItems.
		mListView.setOnItemClickListener((parent, v, position, id) -> {
			Item itm = mListItems.get(position);
			if (itm.isCheck()) {
				EntryItemCheck item = (EntryItemCheck) itm;
				item.setSelected(!item.isSelected());
				onCheckClick(item);
			}
		});

		mAdapter = new EntryAdapter(getActivity(), mListItems);
		mAdapter.setOnCheckClickedListener(this);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the rows and the bar for the current screen: the picker gets a Back command and a
	 * disabled right slot, and the main list gets Done on the right.
	 */
	private void updateView() {
		if (isCamerasView) {
			showCameraItems();
			bar.changeWidget(ThreeActionsBar.COMMAND.LEFT, getString(R.string.activity_back), null);
			bar.changeWidget(ThreeActionsBar.COMMAND.RIGHT, null, null);
			bar.setRightEnabled(false);
		} else {
			showFilterItems();
			bar.changeWidget(ThreeActionsBar.COMMAND.LEFT, null, null);
			bar.changeWidget(ThreeActionsBar.COMMAND.RIGHT, getString(R.string.activity_done), null);
			bar.setRightEnabled(true);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// In the camera picker the back key returns to the main list instead of closing the
		// dialog.
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				if (isCamerasView) {
					isCamerasView = false;
					updateView();
				} else {
					super.onBackPressed();
				}
			}
		};
		// requestFeature throws when called after the window content is set; the failure is only
		// logged and the dialog is still returned.
		try {
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
		}
		return dialog;
	}

	public void setupHeader(View view) {

		// Without the bar view in the layout this returns before bar.setup runs.
		View barView = view.findViewById(R.id.bar_fragment_filter);
		if (barView == null) {
			return;
		}

		// Bar slots are left, title and right: the left is empty and the right reads Done.
		String[] mCmd = {null, getString(R.string.library_activity_filter), getString(R.string.activity_done)};
		bar.setup(barView, mCmd, null, this);

		// Phones get the smaller settings text size.
		if(!AppSingleton.getInstance().isTablet()){
			bar.setTextSize(getResources().getDimensionPixelSize(R.dimen.settings_text_size_small));
		}
	}

	@Override
	public void onTextCmdClick(String cmd) {
		if (getString(R.string.activity_done).equals(cmd)) {
			applyFilterChanges();
		} else if (getString(R.string.activity_back).equals(cmd)) {
			isCamerasView = false;
			updateView();
		}
	}

	/**
	 * In the camera picker only the camera selection is cleared; on the main list the whole
	 * working filter is reset. Both then rebuild so the ticks match the filter.
	 */
	private void reset() {
		if (isCamerasView) {
			mNewFilter.clearCamerasShowFilter();
		} else {
			mNewFilter.reset();
		}
		updateView();
	}

	public void setOnFilterUpdateListener(LibFilter.OnFilterUpdateListener onFilterUpdateListener) {
		this.onFilterUpdateListener = onFilterUpdateListener;
	}

	/**
	 * Stores mNewFilter before notifying the listener, so a listener that reads the shared filter
	 * sees the new one. dismissAllowingStateLoss lets this run even after the state was saved.
	 */
	private void applyFilterChanges() {

		AppSingleton.getInstance().sendEventGA("Filter", "Apply", null);

		AppSingleton.getInstance().setLibFilter(mNewFilter);

		if (onFilterUpdateListener != null) {
			onFilterUpdateListener.onFilterUpdate();
		}

		this.dismissAllowingStateLoss();
	}

	@Override
	public void onCheckClick(EntryItemCheck row) {
		if (isCamerasView) {
			if (row.isSelected()) {
				mNewFilter.addCamera((String) row.getItemObject());
			} else {
				mNewFilter.removeCamera((String) row.getItemObject());
			}
		} else {
			Object type = row.getItemObject();
			if (row.isSelected()) {
				if (type instanceof LibFilter.RECORD_TYPE) {
					mNewFilter.addRecordTypeToShow((LibFilter.RECORD_TYPE) type);
				} else if (type instanceof DayRecordingItem.RECORDING_TRIGGER_TYPE) {
					mNewFilter.addTriggerTypeToShow((DayRecordingItem.RECORDING_TRIGGER_TYPE) type);
				} else if (type instanceof CameraInfo.ANALYTICS_OBJECT) {
					mNewFilter.addSmartTypeToShow((CameraInfo.ANALYTICS_OBJECT) type);
				}
			} else {
				if (type instanceof LibFilter.RECORD_TYPE) {
					mNewFilter.removeRecordTypeToShow((LibFilter.RECORD_TYPE) type);
				} else if (type instanceof DayRecordingItem.RECORDING_TRIGGER_TYPE) {
					mNewFilter.removeTriggerTypeToShow((DayRecordingItem.RECORDING_TRIGGER_TYPE) type);
				} else if (type instanceof CameraInfo.ANALYTICS_OBJECT) {
					mNewFilter.removeSmartTypeToShow((CameraInfo.ANALYTICS_OBJECT) type);
				}
			}
		}
		// Redraws the rows so each shown tick follows its isSelected.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the subscription request rebuilds, which re-runs the smart checks; resultCode is
		// not consulted.
		if (requestCode == 547) {
			updateView();
		}
	}

}
