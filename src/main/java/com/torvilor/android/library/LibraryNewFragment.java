/*
 * Shows recordings one month at a time, with a horizontal strip of days that have recordings, a
 * list or grid of the selected day's recordings, removable filter labels and a multi-select mode
 * that drives recording actions. updateMetadataForMonth downloads the month metadata,
 * refreshCalendar narrows it to the shown month's days and picks a day, onDateSelected loads that
 * day from the cache or the network, and refreshRecordings filters it into the adapter. The shown
 * month lives in the calendar field and the chosen day in currentSelected_yyyyMMdd. Four loading
 * flags feed refresh(), which sets the visibility of the spinner, the list, the empty text and the
 * failure view. onCreate has to run before onCreateView, because it builds the formatters and the
 * calendar that the views rely on.
 */
package com.torvilor.android.library;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.AutoLabelUISettings;
import com.dpizarro.autolabel.library.Label;
import com.torvilor.android.R;
import com.torvilor.android.activity.LibraryBaseActivity;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.activity.RecordingViewActivity;
import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.FeatureModel;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.asyncbitmaps.ImageFetcher;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.HistoryAdapter;
import com.torvilor.android.camera.LibFilter;
import com.torvilor.android.camera.Library;
import com.torvilor.android.camera.RecordActionHandler;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.recordings.DayRecording;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.smartanalytics.ArloSmartDialog;
import com.torvilor.android.smartanalytics.ArloSmartDonateDialogWizard;
import com.torvilor.android.timeline.HorizontalCalendarRecyclerViewAdapter;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.DateTimeUtils;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.RecordActionBar;
import com.torvilor.android.widget.dialog.ImageAlertDialogFragment;
import com.torvilor.android.widget.dialog.SmartIntelligentDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the adapter, filter, record-action, action-bar, notification and donation listener
 * interfaces, so all of these components call back into this one fragment, which keeps the shared
 * selection and loading state.
 */
public class LibraryNewFragment extends ArloFragment implements
	HorizontalCalendarRecyclerViewAdapter.OnDateSelectionListener, HistoryAdapter.OnRecordingClickListener,
	LibFilter.OnFilterUpdateListener, HistoryAdapter.OnSelectionChangeListener,
	HistoryAdapter.OnSmartObjectClickListener,
	RecordActionController.OnRecordingsChangedListener,
	RecordActionController.OnRecordingOperationsChangedListener,
	RecordActionController.OnRecordingOperationFinishedListener,
	RecordActionBar.OnActionButtonClickListener, INotificationListener,
	ArloSmartDonateDialogWizard.OnDonationApprovedListener {

	public static final String TAG = LibraryNewFragment.class.getName();

	/**
	 * The selected day's recordings before filtering. A successful load or a full reload replaces
	 * the reference, and a month change clears it; refreshRecordings filters a copy of it into
	 * items.
	 */
	ArrayList<DayRecordingItem> listAllDayRecordings = new ArrayList<>();
	/**
	 * The in-flight day download. It is non-null only while a request runs; another day selection,
	 * a month change or onDestroy cancels it, and its own callback sets it back to null.
	 */
	AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDayRecordingsTask = null;

	ImageView ivNextMonth, ivPreviousMonth;
	ArloTextView tvSelectedMonth, tvNoRecordings;

	//all items recycler view and adapter
	RecyclerView itemsRecyclerView;
	HistoryAdapter itemsAdapter;
	/**
	 * Created once in onCreateView and handed to HistoryAdapter; refreshRecordings clears and
	 * refills this same list object rather than replacing it.
	 */
	ArrayList<DayRecordingItem> items;

	View failedLoadingRecordingsView;
	/**
	 * Reloads the month metadata through onTryAgainClick.
	 */
	View tryAgainButton;
	
	//calendar recycler view and adapter
	LibraryCalendarRecyclerViewAdapter calendarAdapter;
	RecyclerView calendarView;
	
	RecyclerView.LayoutManager mLayoutManager;

	/**
	 * Set in onCreate. On phones it hides the selected-count header, and in portrait it switches
	 * the recordings to a single-column list with dividers.
	 */
	boolean isTablet = false;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	//libraryLayout
	Date currentSelectedDate;
	/**
	 * Both hold fixed-width yyyyMMdd strings, so plain string comparison orders them by date.
	 * current_yyyyMMdd is today in the earliest camera time zone; currentSelected_yyyyMMdd stays
	 * null until a day is chosen.
	 */
	String currentSelected_yyyyMMdd, current_yyyyMMdd;
	/**
	 * Today's year and zero-based Calendar.MONTH. onCreate and onStart recompute them, and they
	 * decide when the next-month arrow is hidden.
	 */
	int currentYear, currentMonth;
	/**
	 * -1 means no metadata has loaded yet; updateMetadataForMonth fills both fields only while
	 * they are still -1. With -1 in place, the previous-month test in updateCalendarControls is
	 * false, so that arrow stays visible.
	 */
	int firstMonthWithRecordings = -1;
	int firstYearWithRecordings = -1;

	private View mAutoLabelContainer;
	private AutoLabelUI mFilterAutoLabel;
	/**
	 * The month the screen shows. selectMonth and getCurrentMonthFromTo change its day of month,
	 * so it does not keep any particular day.
	 */
	private GregorianCalendar calendar;
	/**
	 * Both formatters use the earliest camera time zone. The yyyyMMdd one also uses Locale.US, so
	 * it writes ASCII digits that compare correctly as strings.
	 */
	SimpleDateFormat formatterMMMM, formatter_yyyyMMdd;

	//select mode items
	private boolean isSelectionMode = false;
	/**
	 * A set, so a repeated select event for the same recording does not raise the count shown by
	 * updateSelectedRecordingsNumTextView.
	 */
	HashSet<DayRecordingItem> setSelectedRecordings;
	private ArloTextView tvNumSelectedRecordings;
	private LinearLayout selectActionBarLayoutWrapper;
	private View numSelectedRecordingsLayout;
	/**
	 * The host activity if it implements the interface; otherwise it stays null after a logged
	 * ClassCastException, and selection changes are simply not forwarded.
	 */
	private HistoryAdapter.OnSelectionChangeListener activityOnSelectionModeChangeListener;


	private RecordActionController mRecordActionController;
	private RecordActionBar mRecordActionBar;
	private RelativeLayout cloudLayout;
	private TextView cloudDismissButton, cloudSignUpButton;
	/**
	 * Guards against adding the divider decoration twice, because setRecyclerViewAppearance runs
	 * on every configuration change and every tab selection.
	 */
	private boolean isItemDecoratorAdded = false;
	/**
	 * Built when the fragment object is constructed, from the application-wide resources, so it
	 * does not depend on an attached activity.
	 */
	private DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
		AppSingleton.getInstance().getResources().getDrawable(R.drawable.divider_recordings_list));

	/**
	 * The selection set is created here, so it exists before any lifecycle callback runs.
	 */
	public LibraryNewFragment() {
		this.setSelectedRecordings = new HashSet<DayRecordingItem>();
	}

	/**
	 * Called when the fragment is first created before its UI is displayed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the device type once. Every later layout decision uses this cached value.
		super.onCreate(savedInstanceState);

		isTablet = AppSingleton.getInstance().isTablet();

		///////////////////
		//set activity fields
		try {
			// If the host is not a LibraryBaseActivity, the cast fails, the error is logged, and
			// filter updates from the activity never reach this fragment.
			LibraryBaseActivity activity = (LibraryBaseActivity)getActivity();
			activity.setOnFilterUpdateListener(this);
		} catch (ClassCastException e) {
			Log.e(TAG, "Exception when casting class. Message: " + e.getMessage());
		}

		try {
			// A separate try, so a failed cast here does not undo the filter listener registered
			// just above.
			this.activityOnSelectionModeChangeListener = (HistoryAdapter.OnSelectionChangeListener) getActivity();
		} catch (ClassCastException e) {
			Log.e(TAG, "Exception when casting class. Message: " + e.getMessage());
		}

		///////////////////
		// Init date formatters
		TimeZone timezone = VuezoneModel.getEarliestTimezoneForAllCameras();
		// The month label follows a localized pattern from resources, while the day key format
		// stays fixed so that cache keys and metadata strings match.
		formatterMMMM = new SimpleDateFormat(getString(R.string.date_format_month), LocaleUtils.getDefaultFormatLocale());
		formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US);
		formatterMMMM.setTimeZone(timezone);
		formatter_yyyyMMdd.setTimeZone(timezone);

		// Get the current date
		currentSelectedDate = new Date();
		// Fixes "today" at creation time. onStart later refreshes only currentYear and
		// currentMonth, not this string.
		current_yyyyMMdd = formatter_yyyyMMdd.format(currentSelectedDate);

		// Set the calendar to the current date
		calendar = (GregorianCalendar) Calendar.getInstance();
		// The time zone is set before setTime, so the year and month fields are computed in the
		// camera zone rather than the device zone.
		calendar.setTimeZone(timezone);
		calendar.setTime(currentSelectedDate);

		// At this point the shown month in calendar and today's month are the same, so
		// updateCalendarControls hides the next-month arrow at first.
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The image fetcher is created lazily when another screen has cleared it, for example
		// after onDestroy closed its cache.
		final FragmentActivity activity = getActivity();
		//Init fields
		ImageFetcher imageFetcher = AppSingleton.getInstance().getImageFetcher();
		if(imageFetcher == null) {
			AppSingleton.getInstance().initImageFetcher(activity);
			imageFetcher = AppSingleton.getInstance().getImageFetcher();
		}
		// Resets the flags that other paths change: onRecordingClickListener marks the fetcher
		// shared before opening the player, and onDestroy closes it only while it is not shared.
		imageFetcher.setExitTasksEarly(false);
		imageFetcher.setShared(false);
		imageFetcher.setPauseWork(false);

		// history_layout has to be a RelativeLayout, because the cast and
		// showCloudStorageBannerIfNecessary both expect that type.
		final RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.history_layout, container, false);

		cloudLayout = (RelativeLayout) view.findViewById(R.id.library_cloud_layout);
		// cloudLayout has to be assigned first, because the banner method changes its visibility.
		showCloudStorageBannerIfNecessary(view);

		this.mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.history_layout_swipe_refresh_layout);
		this.mSwipeRefreshLayout.setColorSchemeResources(R.color.arlo_green);
		// Pull-to-refresh reloads the month. It lets refreshCalendar move to the latest day only
		// when today is selected, so a user reading an older day stays on that day.
		this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Select a date only if the selected day is today
				boolean isSelectedDayToday = currentSelected_yyyyMMdd != null && currentSelected_yyyyMMdd.equals(current_yyyyMMdd);
				updateMetadataForMonth(isSelectedDayToday);

			}
		});

		this.selectActionBarLayoutWrapper = (LinearLayout)view.findViewById(R.id.library_select_action_bar_wrapper_layout);
		this.numSelectedRecordingsLayout = view.findViewById(R.id.library_selected_recordings_relativelayout);
		this.tvNumSelectedRecordings = (ArloTextView)view.findViewById(R.id.library_selected_recordings_num_textview);
		this.tvNumSelectedRecordings.setTypeface(AppTypeface.BOLD);
		this.tvSelectedMonth = (ArloTextView) view.findViewById(R.id.history_layout_selected_month_textview);
		// The selected-count header is shown on tablets only.
		if(!this.isTablet) {
			this.numSelectedRecordingsLayout.setVisibility(View.GONE);
		}
		this.ivPreviousMonth = (ImageView) view.findViewById(R.id.history_layout_previous_month_imageview);
		// selectMonth moves calendar before the metadata request, so refreshCalendar filters days
		// for the new month. The list and the day strip are emptied first, so stale days never
		// appear under the new month label.
		this.ivPreviousMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMonth(-1);
				//Empty day recordings to instantly display that there are no recordings for that day
				listAllDayRecordings.clear();
				refreshRecordings(listAllDayRecordings);
				calendarAdapter.setDayItems(new ArrayList<String>());
				calendarAdapter.notifyDataSetChanged();
				//Update metadata
				updateMetadataForMonth(true);
			}
		});
		this.ivNextMonth = (ImageView) view.findViewById(R.id.history_layout_next_month_imageview);
		// This mirrors the previous-month handler with a step of +1. updateCalendarControls hides
		// this arrow on the current month, which keeps navigation from going past today.
		this.ivNextMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMonth(1);
				//Empty day recordings to instantly display that there are no recordings for that day
				listAllDayRecordings.clear();
				refreshRecordings(listAllDayRecordings);
				calendarAdapter.setDayItems(new ArrayList<String>());
				calendarAdapter.notifyDataSetChanged();
				//Update metadata
				updateMetadataForMonth(true);
			}
		});

		this.mAutoLabelContainer = view.findViewById(R.id.history_layout_filter_autolabel_container);
		this.mFilterAutoLabel = (AutoLabelUI) this.mAutoLabelContainer.findViewById(R.id.history_layout_filter_autolabel);
		// Filter labels get dark gray text on a rounded gray background.
		AutoLabelUISettings autoLabelUISettings = new AutoLabelUISettings.Builder()
			.withTextColor(getActivity().getResources().getColor(R.color.arlo_dark_gray))
			.withBackgroundResource(R.drawable.background_round_corners_gray)
			.build();
		this.mFilterAutoLabel.setSettings(autoLabelUISettings);
		mFilterAutoLabel.setPlacingMode(1);
		// Each label carries the filter value that refreshFilterUI passed to addLabel, so the
		// runtime type tells which filter set it belongs to; a String is a camera unique id. After
		// removal, the host activity is told so that the list and calendar refresh.
		mFilterAutoLabel.setOnRemoveLabelListener((viewParam, position) -> {
			Object associatedItem = ((Label) viewParam).getAssociatedItem();

			if (associatedItem != null) {
				LibFilter libFilter = AppSingleton.getInstance().getLibFilter();

				if(associatedItem instanceof LibFilter.RECORD_TYPE) {
					libFilter.removeRecordTypeToShow((LibFilter.RECORD_TYPE)associatedItem);
				} else if(associatedItem instanceof DayRecordingItem.RECORDING_TRIGGER_TYPE) {
					libFilter.removeTriggerTypeToShow((DayRecordingItem.RECORDING_TRIGGER_TYPE)associatedItem);
				} else if(associatedItem instanceof CameraInfo.ANALYTICS_OBJECT) {
					libFilter.removeSmartTypeToShow((CameraInfo.ANALYTICS_OBJECT)associatedItem);
				} else if(associatedItem instanceof String) {
					libFilter.removeCamera((String)associatedItem);
				}

				((LibraryBaseActivity)getActivity()).onFilterUpdate();
			}

		});

		//init calendar recycler view and its adapter
		this.calendarView = new RecyclerView(activity);

		//init record action controls
		this.mRecordActionBar = (RecordActionBar) view.findViewById(R.id.library_select_action_bar);
		// The controller needs the host to be a RequestPermissionsCompatActivity; with another
		// host this cast throws a ClassCastException and view creation fails.
		this.mRecordActionController = new RecordActionController((RequestPermissionsCompatActivity)this.getActivity());
		this.mRecordActionController.setOnRecordingsChangedListener(this);
		this.mRecordActionController.setOnRecordingOperationFinishedListener(this);
		this.mRecordActionController.setOnRecordingOperationsChangedListener(this);
		this.mRecordActionBar.setOnActionClickListener(this);

		final TimeZone timezone = VuezoneModel.getEarliestTimezoneForAllCameras();
		this.calendarAdapter = new LibraryCalendarRecyclerViewAdapter(timezone, 31);
		// Gives the adapter its RecyclerView so it can work with the strip.
		this.calendarAdapter.setRecyclerView(this.calendarView);
		this.calendarAdapter.setOnDateSelectionListener(this);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
		this.calendarView.setLayoutManager(layoutManager);

		this.calendarView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.left = 0;
				outRect.right = 0;
			}
		});
		this.calendarView.setAdapter(calendarAdapter);
		final int padding_value = PixelUtil.dpToPx(getActivity(), 5);
		// Adds 5 dp on both sides of every day cell in the horizontal strip.
		this.calendarView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.left = padding_value;
				outRect.right = outRect.left;
			}
		});
		// A result of -1 means the adapter has no cell for today, and in that case the strip keeps
		// its default scroll position.
		int currentDayPosition = this.calendarAdapter.getItemPosition(this.current_yyyyMMdd);
		if (currentDayPosition != -1) {
			this.calendarView.scrollToPosition(currentDayPosition);
		}
		((LinearLayout)view.findViewById(R.id.history_layout_calendar_layout)).addView(this.calendarView);

		//init items recycler view and its adapter
		this.itemsRecyclerView = (RecyclerView)view.findViewById(R.id.library_layout_recordings_recycler_view);
		// Items animate when notifyItemChanged is called, for example after feedback or a partial
		// reload.
		this.itemsRecyclerView.setItemAnimator(new DefaultItemAnimator());
		this.itemsRecyclerView.setClipToPadding(false);

		// The adapter reports taps, option clicks, selection changes and smart-object clicks back
		// to this fragment.
		this.items = new ArrayList<>();
		this.itemsAdapter = new HistoryAdapter(getActivity(), items);
		this.itemsAdapter.setOnRecordingOptionsClickListener(this);
		this.itemsAdapter.setOnSelectionModeChangeListener(this);
		this.itemsAdapter.setOnSmartObjectClickedListener(this);
		this.itemsAdapter.setRecyclerView(this.itemsRecyclerView);

		// Runs before setAdapter, so the layout manager and grid mode are in place when the first
		// items bind.
		setRecyclerViewAppearance();

		this.itemsRecyclerView.setAdapter(itemsAdapter);

		this.tvNoRecordings = (ArloTextView) view.findViewById(R.id.history_layout_no_recordings_textview);
		this.failedLoadingRecordingsView = view.findViewById(R.id.history_layout_failed_loading_recordings_layout);
		this.tryAgainButton = view.findViewById(R.id.history_layout_try_again_button);
		this.tryAgainButton.setOnClickListener(v -> onTryAgainClick());

		// Sets the calendar labels
		updateCalendarControls();
		// Check if there are recordings for the current month
		updateMetadataForMonth(true);

		refreshFilterUI();

		// Shows a one-time dialog, which needs the fragment manager of the now-attached activity.
		showCrossTriggerTutorial();

		return view;
	}

	/**
	 * Checks if cloud recordings are not available for a GEN5 camera owned by the user.
	 * @return boolean
	 */
	private boolean isCloudRecordingNotAvailableForAnyGen5Camera() {
		// Goes through the feature models, which are keyed by camera unique id, and returns true
		// at the first camera that has the hard-coded model id, belongs to the user as OWNER and
		// has no cloud recording. A missing model, features or map gives false.
		ArloSmartModel arloSmart = VuezoneModel.getArloSmart();
		if (arloSmart != null && arloSmart.getFeatures() != null && arloSmart.getFeatures().getModels() != null) {
			for (Map.Entry<String, FeatureModel> entry : arloSmart.getFeatures().getModels().entrySet()) {
				String uniqueId = entry.getKey();
				CameraInfo cameraInfo = DeviceUtils.getInstance().getCameraByUniqueId(uniqueId);

				// Calling equals on the constant string keeps a null model id from throwing.
				if (cameraInfo != null && "VMC5040".equals(cameraInfo.getModelId()) && USER_ROLE.OWNER.equals(cameraInfo.getUserRole())
					&& !ArloSmartUtils.isCloudRecordingAvailable(cameraInfo)) {

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Displays cloud banner if no cloud recordings are available
	 * for any GEN5 camera. Also configures the banner's buttons.
	 * @param view
	 */
	private void showCloudStorageBannerIfNecessary(RelativeLayout view) {
		// Both conditions must hold. The dismiss button writes the preference, so a dismissed
		// banner stays hidden in later sessions. The buttons are wired only when the banner is
		// shown.
		if (Preferences.canShowCloudStorageBanner() && isCloudRecordingNotAvailableForAnyGen5Camera()) {
			cloudLayout.setVisibility(View.VISIBLE);

			cloudDismissButton = (TextView) view.findViewById(R.id.library_cloud_dismiss_button);
			cloudDismissButton.setOnClickListener(v -> {
				cloudLayout.setVisibility(View.GONE);
				Preferences.setShowCloudStorageBanner(false);
			});

			cloudSignUpButton = (TextView) view.findViewById(R.id.library_cloud_signup_button);
			cloudSignUpButton.setOnClickListener(v -> {
				// The extra tells the settings screen to open directly at the subscription
				// settings.
				final Intent intent = new Intent(getActivity(), SettingsFragmentsActivity.class);
				intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
				startActivity(intent);
			});
		}
	}

	@Override
	public void onStart() {
		// Recomputes today's month in case the date changed while the fragment was stopped. The
		// local calendar shadows the field, so the shown month stays where it was.
		super.onStart();

		GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
		TimeZone timeZone = VuezoneModel.getEarliestTimezoneForAllCameras();
		calendar.setTimeZone(timeZone);
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);

		updateCalendarControls();
	}

	@Override
	public void onPause() {
		// Saves scroll context so that onResume can return the user to about the same recording
		// after new items arrive.
		super.onPause();

		// Save currently selected date to compare it with a new selected date on resume to determine if there is a need to scroll to nearest recording.
		savedSelectedDate = currentSelectedDate;
		// Save currently first visible recording's time to compare it with a nearest recording after update on resume.
		if(itemsRecyclerView != null && itemsRecyclerView.getLayoutManager() != null && itemsRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
			// The fetched position can be -1 when nothing is visible. Any out-of-range value
			// stores -1, which tells onResume not to scroll.
			GridLayoutManager layoutManager = (GridLayoutManager) itemsRecyclerView.getLayoutManager();
			int position = layoutManager.findFirstVisibleItemPosition();
			if (items != null && (position >= 0) && (position < items.size())) {
				savedRecordingTime = items.get(position).msecondsInDay;
			} else {
				savedRecordingTime = -1;
			}
		} else {
			savedRecordingTime = -1;
		}
	}

	@Override
	public void onResume() {
		// A time-zone change moves day boundaries, so the whole month is reloaded and the flag is
		// cleared so the reload is not repeated. Otherwise the cached day is shown and then
		// resynced if it is stale.
		super.onResume();

		// In case timezone was changed while any other fragment was being prompted, update library data if needed
		if(AppSingleton.getInstance().isTimezoneChanged()) {
			updateMetadataForMonth(true);
			AppSingleton.getInstance().setTimezoneChanged(false);
		} else {
			//Load selected day's recordings at the beginning, in case new ones have been added.
			ArrayList<DayRecordingItem> dayRecordings = getAllDayRecordings();
			// An empty cache does not clear the list here; it keeps what is already shown until
			// the sync finishes.
			if (dayRecordings != null && !dayRecordings.isEmpty() && this.currentSelected_yyyyMMdd != null) {
				refreshRecordings(dayRecordings);
			}
			// If the local cache is not up-to-date with the cloud then update the library data
			if (this.currentSelected_yyyyMMdd != null && !VuezoneModel.getLibrary().isDayInSync(this.currentSelected_yyyyMMdd))
				updateLibraryData(false);
		}

		FragmentActivity fragmentActivity = getActivity();
		// When the library is the active tab, onResume applies the tab-selection work itself.
		// Under a different host activity this step is skipped.
		if (fragmentActivity != null && fragmentActivity instanceof MainScreenActivity) {
			// If this is the current tab, then call this method manually.
			if (((MainScreenActivity) fragmentActivity).getCurrentTabType() == MainScreenActivity.TabType.LIBRARY) {
				onTabSelected();
			}
		}

		// Scroll to nearest recording if needed
		if(savedSelectedDate != null && currentSelectedDate != null && currentSelectedDate.equals(savedSelectedDate) && (savedRecordingTime >= 0)) {
			// Scrolls only when the same day is still selected and a valid first-visible time was
			// saved in onPause.
			scrollToNearestRecording();
		}

		// Restores the highlighted day and brings it into view in the strip after the activity
		// comes back.
		calendarAdapter.setSelectedDay(currentSelected_yyyyMMdd);
		calendarView.scrollToPosition(calendarAdapter.getSelected());

		// The banner is hidden once no qualifying camera is left, for example after a subscription
		// change in settings.
		if (!isCloudRecordingNotAvailableForAnyGen5Camera()) {
			cloudLayout.setVisibility(View.GONE);
		}
	}

	private void showCrossTriggerTutorial() {
		// The viewed flag is written only by the OK button's callback, so until the user taps it,
		// the dialog can appear again on later view creation.
		SharedPreferences preferences = getActivity().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
		if(Boolean.valueOf(preferences.getBoolean("com.torvilor.android.CROSS_TRIGGER_TUTORIAL_VIEWED", false)))
			return;

		// The tutorial is shown only when the user owns at least one provisioned light and at
		// least one provisioned camera.
		Set<LightInfo> lightInfoSet = DeviceUtils.getInstance().getProvisionedDevicesForOwner(LightInfo.class);
		Set<CameraInfo> cameraInfoSet =  DeviceUtils.getInstance().getProvisionedDevicesForOwner(CameraInfo.class);
		if (lightInfoSet == null || cameraInfoSet == null || lightInfoSet.isEmpty() || cameraInfoSet.isEmpty())
			return;

		ImageAlertDialogFragment dialog = SmartIntelligentDialogFragment.newInstance(
			getString(R.string.light_tutorial_automation_title),
			getString(R.string.light_tutorial_automation_text),
			R.drawable.ic_device_arlo_light_and_camera_big);

		dialog.setMainAlertButton(new AlertButton(getString(R.string.activity_ok_got_it), (dialog1, which) -> {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("com.torvilor.android.CROSS_TRIGGER_TUTORIAL_VIEWED", true);
			editor.apply();
		}));

		dialog.show(getFragmentManager(), "CROSS_TRIGGER_TUTORIAL");
	}

	//Returns a copy of all recordings for selected day. If none early exits.
	private ArrayList<DayRecordingItem> getAllDayRecordings(){
		// Returns a new list, so callers can filter or keep it without touching the cache. It is
		// empty when no day is selected or the day has no cached DayRecording.
		ArrayList<DayRecordingItem> allDayRecordings = new ArrayList<>();
		if(currentSelected_yyyyMMdd == null) {
			return allDayRecordings;
		}
		DayRecording dayRecording = VuezoneModel.getDayRecording(DateTimeUtils.getDate(this.currentSelected_yyyyMMdd).getTime());
		if(dayRecording!=null){
			allDayRecordings.addAll(dayRecording.getRecordingsList());
		}
		return allDayRecordings;
	}
	
	@Override
	public void onDestroy() {
		// Cancelling here keeps a late day response from calling back into a destroyed fragment.
		super.onDestroy();
		
		// These checks are being done here, because when clicking on a video thumbnail the fragment is getting paused and
		//	destroyed because another activity is being created. This way the recording view activity won't have to wait
		//	for the history activity to be destroyed in order to create the bitmaps
		if(this.getDayRecordingsTask != null) {
			this.getDayRecordingsTask.cancel(true);
			this.getDayRecordingsTask = null;
		}

		//ImageFetcher
		ImageFetcher imageFetcher = AppSingleton.getInstance().getImageFetcher();
		// A shared fetcher is still in use by the recording view, so its cache stays open;
		// otherwise it is closed and cleared, and onCreateView builds a new one.
		if (null != imageFetcher && !imageFetcher.isShared()) {
			imageFetcher.closeCache();
			AppSingleton.getInstance().setImageFetcher(null);
		}
		// Removes the adapter's reference to the RecyclerView.
		if (this.itemsAdapter != null){
			this.itemsAdapter.setRecyclerView(null);
		}
	}

	@Override
	public void onDateSelected(Date date, boolean forceDownloadEvenIfEmpty){
		// forceDownloadEvenIfEmpty is true for a user tap: re-tapping the selected day is ignored
		// and an event is sent. Calls from code pass false, so they reload even the same day,
		// which refreshCalendar and updateLibraryData rely on.
		String _yyyyMMdd = this.formatter_yyyyMMdd.format(date);

		//track date change if user interacted
		if(forceDownloadEvenIfEmpty) {
			if (this.currentSelected_yyyyMMdd != null && this.currentSelected_yyyyMMdd.equals(_yyyyMMdd)) {
				return;
			}

			AppSingleton.getInstance().sendEventGA("Library", "DayChange", null);
		}
		//stop current getDayRecordings task
		if(this.getDayRecordingsTask != null) {
			this.getDayRecordingsTask.cancel(true);
			this.getDayRecordingsTask = null;
		}

		//Reset actionbar view to default
		if(isSelectionMode) {
			turnOffSelectionMode();
			this.onSelectionModeChanged(false);
		}

		// A new day starts at the top of its list.
		itemsRecyclerView.scrollToPosition(0);
		
		this.currentSelectedDate = date;
		this.currentSelected_yyyyMMdd = _yyyyMMdd;

		this.tvSelectedMonth.setText(this.formatterMMMM.format(date));

		//Get the cached recordings for the selected date
		long dayId = DateTimeUtils.getDate(_yyyyMMdd).getTime();
		// The cache key is the millisecond time of DateTimeUtils.getDate for the day string, the
		// same key getAllDayRecordings uses.
		DayRecording dayRecording = VuezoneModel.getDayRecording(dayId);

		//Create new DayRecording if there is no chache for that day
		if (dayRecording == null) {
			// Creates and caches an empty day for all cameras, so the download has an object to
			// fill in and the result processor can read it back from the cache.
			dayRecording = new DayRecording(DeviceUtils.getInstance().getDevices(CameraInfo.class), DateTimeUtils.getDate(_yyyyMMdd), _yyyyMMdd);
			VuezoneModel.cacheDayRecording(dayId, dayRecording);
		} else if (!VuezoneModel.getLibrary().isDayInSync(_yyyyMMdd)) {
			// Clears a stale cached day, so the download repopulates it instead of mixing in old
			// entries.
			dayRecording.clearLibrary();
		}

		this.calendarAdapter.setSelectedDay(_yyyyMMdd);
		this.calendarView.scrollToPosition(this.calendarAdapter.getSelected());

		///////////////////
		// Get all recordings for the given day
		final AtomicBoolean bCloudRecordingsReady = new AtomicBoolean(false);
		// A final copy, so the anonymous callback below can pass it to the download.
		final DayRecording _dayRecording = dayRecording;

		// Create the function for handling day recordings download response
		final IAsyncResponseProcessor resultProcessor = new IAsyncResponseProcessor() {
			// Both branches run this on the UI thread: the cached branch calls it directly, and
			// the network branch posts it with runOnUiThread. On success it reloads the list from
			// the cache and marks the day in sync, so the next visit skips the network.
			@Override
			public void onHttpFinished(boolean bSuccess, int httpResponseCode, String errorMessage) {
				onUpdatingRecordings(false);

				if (bSuccess) {
					listAllDayRecordings = new ArrayList<>(getAllDayRecordings());
					refreshRecordings(listAllDayRecordings);
					VuezoneModel.getLibrary().setDayInSync(_yyyyMMdd, true);
				} else {
					onFailedLoadingRecordings();
				}

			}
		};

		// Use the cached recordings if the day is in sync with the cloud
		if (VuezoneModel.getLibrary().isDayInSync(_yyyyMMdd)) {
			// Update cloud results
			bCloudRecordingsReady.set(true);
			// Response code 0 and a null message only stand for this cache hit; the processor
			// reads just the success flag.
			resultProcessor.onHttpFinished(true, 0, null);
		} else {// Send a new date request
			// Turns the spinner on and hides the list until resultProcessor clears the flag.
			onUpdatingRecordings(true);
			getDayRecordingsTask = HttpApi.getInstance().getDayRecordings(getActivity(), _dayRecording, _yyyyMMdd,
					new IAsyncResponseProcessor() {
						@Override
						public void onHttpFinished(final boolean bSuccess, final int httpResponseCode, final String errorMessage) {
							// Clears the task reference first, so later code does not cancel a
							// finished task. When the fragment has no activity, the result is not
							// delivered.
							getDayRecordingsTask = null;
							bCloudRecordingsReady.set(true);
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										resultProcessor.onHttpFinished(bSuccess, httpResponseCode, errorMessage);
									}
								});
							}
						}
					}
			);
		}
	}

	@Override
	public void onRecordingClickListener(DayRecordingItem item) {
		//start view recording activity
		if (!ActivityManager.isUserAMonkey()) {
			// The player receives the selected day's start time and the recording unique id, so
			// currentSelected_yyyyMMdd must be set before any recording is clicked.
			Intent i = new Intent(getActivity(), RecordingViewActivity.class);
			i.putExtra("com.torvilor.android.RECORDING_START_TIME", DateTimeUtils.getDate(this.currentSelected_yyyyMMdd).getTime());
			i.putExtra("com.torvilor.android.RECORDING_UNIQUE_ID", item.getRecordingUniqueId());

			// Marking the fetcher shared stops this fragment's onDestroy from closing the cache
			// that the player still uses.
			AppSingleton.getInstance().getImageFetcher().setShared(true);

			getActivity().startActivity(i);
		}
	}
	
	@Override
	public void onRecordingOptionsClickListener(DayRecordingItem item){
		AppSingleton.getInstance().sendEventGA("Library", "Ellipsis", null);
		// Loads the single recording into the controller before the MENU operation, so the menu
		// acts on this item only.
		mRecordActionController.setSingleRecordingItem(item);
		mRecordActionController.initiateOperation(RecordActionHandler.Operation.MENU);
	}
	
	private ArrayList<DayRecordingItem> getFilteredRecordings(ArrayList<DayRecordingItem> recordings){
		// Always returns a new list. With no filter set it is a plain copy; otherwise a recording
		// is kept only when isFiltered reports false.
		ArrayList<DayRecordingItem> filteredRecordings = new ArrayList<>();
		LibFilter libFilter = AppSingleton.getInstance().getLibFilter();

		if(libFilter == null || !libFilter.isFilterSet()){
			filteredRecordings = new ArrayList<>(recordings);
		}else{
			for(DayRecordingItem recording:recordings){
				if (!libFilter.isFiltered(recording)) {
					filteredRecordings.add(recording);
				}
			}
		}
		
		return filteredRecordings;
	}
	
	@Override
	public void onHideFilter() {

	}

	@Override
	public void onShowFilter() {

	}

	@Override
	public void onFilterUpdate() {
		refreshFilterUI();

		refreshRecordings(listAllDayRecordings);
		// Refresh calendar to reflect recordings filtering
		refreshCalendar(true);

		// Get IDs of cameras that have not been filtered out
		ArrayList<String> uniqueCameraIds = VuezoneModel.getLibrary().getNotFilteredCamerasV2(AppSingleton.getInstance().getLibFilter());
		// reset media count for these cameras
		HttpApi.getInstance().resetLibraryMediaCount(uniqueCameraIds, null);
	}
	
	private void refreshRecordings(ArrayList<DayRecordingItem> filteredRecordings){
		// Locks on the list object that was passed in, which is listAllDayRecordings for most
		// callers, so concurrent refreshes of the same list run one at a time. Reassigning the
		// parameter does not change which lock is held.
		synchronized(filteredRecordings){
			//synch is required so that we don't set the visibility for a text view in a background thread when
			//	updateMetadataForMonth is called from a background thread (happened before the calendar was selected,
			//	so we didn't have any recordings to display)
			
			filteredRecordings = getFilteredRecordings(filteredRecordings);

			// Refills items in place and then calls refresh(), so the empty-list text follows the
			// new contents.
			this.items.clear();
			this.items.addAll(filteredRecordings);
			itemsAdapter.notifyDataSetChanged();

			onRecordingsChanged();
		}
	}

	private void refreshCalendar(boolean isSelectDayNeeded){
		// Refresh calendar to reflect recordings filtering
		Library library = VuezoneModel.getLibrary();
		ArrayList<String> metadata = library.getMetadataForFilter(AppSingleton.getInstance().getLibFilter());
		ArrayList<String> daysForRange = getDaysForRange(metadata, getCurrentMonthFromTo());
		try {
			// if the last day with recordings in the month is after today
			if (!daysForRange.isEmpty() && formatter_yyyyMMdd.parse(daysForRange.get(daysForRange.size() - 1)).after(formatter_yyyyMMdd.parse(current_yyyyMMdd))){
				// Set true only when the latest listed day parses as later than today; parse
				// errors are logged and leave this setting unchanged.
				calendarAdapter.setAddDayAndRefreshDays(true);
			} else {
				calendarAdapter.setAddDayAndRefreshDays(false);
			}
		} catch (Exception e){
			Log.e(TAG, "Exception in refreshCalendar. Message: " + e.getMessage());
		}
		calendarAdapter.setDayItems(daysForRange);
		calendarAdapter.notifyDataSetChanged();

		// With no matching days, the selection is cleared and the no-recordings text is shown
		// directly.
		if(daysForRange.size() == 0) {
			calendarAdapter.clearSelection();
			tvNoRecordings.setVisibility(View.VISIBLE);
		} else if(isSelectDayNeeded || ((currentSelected_yyyyMMdd != null) && !daysForRange.contains(currentSelected_yyyyMMdd))) {
			Collections.sort(daysForRange);
			// Show last available date recordings when there are no recordings for the currently selected date
			if (daysForRange.size() > 0){
				try {
					// Passes false so onDateSelected neither skips a day that is already selected
					// nor sends a user-interaction event.
					onDateSelected(formatter_yyyyMMdd.parse(daysForRange.get(daysForRange.size() - 1)), false);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else if(daysForRange.size() > 0 && currentSelected_yyyyMMdd != null) {
			// Keep the currently selected day
			calendarAdapter.setSelectedDay(currentSelected_yyyyMMdd);
		}
	}

	/**
	 * Inclusive yyyyMMdd bounds of the shown month; getDaysForRange compares them as strings.
	 */
	class DatesFromTo {
		public String dateFrom;
		public String dateTo;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// Stops any fling before the span count changes. If this runs before onCreateView, the
			// null view fields throw, and that exception is logged.
			this.itemsRecyclerView.stopScroll();
			//set views
			setRecyclerViewAppearance();
		} catch (Exception e) {
			Log.e(TAG, "Exception in onConfigurationChanged. Message: " + e.getMessage());
		}
	}
	
	@Override
	public void onTabSelected() {
		super.onTabSelected();

		// Follow the user's preferred orientation
		if(getActivity() != null){
			// The library follows the user's rotation setting; onTabUnselected restores the host's
			// default.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}


		AppSingleton.getInstance().sendViewGA("Library");
		
		// In case timezone was changed while any other fragment was being prompted, update library data if needed
		if(AppSingleton.getInstance().isTimezoneChanged()) {
			updateMetadataForMonth(true);
			AppSingleton.getInstance().setTimezoneChanged(false);
		} else {//if not then update library data
			updateLibraryData(false);
		}

		//set views
		setRecyclerViewAppearance();

		//listen for recordings uploaded to the cloud
		SseUtils.addSSEListener(this);
	}


	@Override
	public void onTabUnselected() {
		// Leaving the tab ends selection mode, so selected items and the action bar do not carry
		// over to the next visit.
		super.onTabUnselected();

		// Restore the default screen orientation
		FragmentActivity fragmentActivity = getActivity();

		if(fragmentActivity != null && fragmentActivity instanceof MainScreenActivity){
			((MainScreenActivity)getActivity()).setDefaultScreenOrientation();
		}

		if(isSelectionMode) {
			turnOffSelectionMode();
			onSelectionModeChanged(false);
		}

		//stop listening for recordings uploaded to the cloud
		SseUtils.removeSSEListener(this);
	}
	
	private void updateMetadataForMonth(final boolean bUpdateListView){
		// bUpdateListView true shows the spinner and lets refreshCalendar jump to the latest day.
		// False, as used by upload notifications and updateLibraryData, refreshes the data without
		// moving the selection.
		if(bUpdateListView) {
			onUpdatingMetadata(true);
		}

		final AtomicBoolean bCloudResultsReady = new AtomicBoolean(false);

		// Create the function for handling calendar download response
		final IAsyncResponseProcessor resultProcessor = new IAsyncResponseProcessor() {
			@Override
			public void onHttpFinished(boolean bHasMetadata, int httpResponseCode, String errorMessage) {
				onUpdatingMetadata(false);
				try {
					if (bHasMetadata) {
						Library library = VuezoneModel.getLibrary();
						LibFilter filter = AppSingleton.getInstance().getLibFilter();
						ArrayList<String> metadata = library.getMetadataForFilter(filter);
						
						// Set the first date with recordings the first time the metadata is successfully downloaded 
						if (firstMonthWithRecordings == -1) {
							// Sorting puts the earliest key at index 0 and the latest at the end;
							// this works because yyyyMMdd strings sort in date order.
							Collections.sort(metadata);
							if (metadata.size() > 0) {
								GregorianCalendar calendarTemp = (GregorianCalendar) Calendar.getInstance();
								calendarTemp.setTimeZone(VuezoneModel.getEarliestTimezoneForAllCameras());
								calendarTemp.setTime(formatter_yyyyMMdd.parse(metadata.get(0)));
								firstMonthWithRecordings = calendarTemp.get(Calendar.MONTH);
								firstYearWithRecordings = calendarTemp.get(Calendar.YEAR);
							} else {
								// With no recordings at all, the first month is today's month, so
								// updateCalendarControls hides the previous-month arrow.
								firstMonthWithRecordings = currentMonth;
								firstYearWithRecordings = currentYear;
							}
							
							// Go back to the current month if both it and the last recording are before the shown month
							if (bUpdateListView) {
								int newStartMonth = -1, lastMonth = -1, newStartYear = -1, lastYear = -1;
								
								GregorianCalendar progressCalendar = (GregorianCalendar) Calendar.getInstance();
								newStartMonth = progressCalendar.get(Calendar.MONTH);
								newStartYear = progressCalendar.get(Calendar.YEAR);
								
								int startMonth = calendar.get(Calendar.MONTH);
								int startYear = calendar.get(Calendar.YEAR);
								
								if (!metadata.isEmpty()) {
									GregorianCalendar lastCalendarDay = (GregorianCalendar) Calendar.getInstance();
									lastCalendarDay.setTimeZone(VuezoneModel.getEarliestTimezoneForAllCameras());
									lastCalendarDay.setTime(formatter_yyyyMMdd.parse(metadata.get(metadata.size() - 1)));
									
									lastMonth = lastCalendarDay.get(Calendar.MONTH);
									lastYear = lastCalendarDay.get(Calendar.YEAR);
								}
								
								// Steps back only when both today's month and the latest recording
								// month are earlier than the shown month. For example, with the
								// shown month 5, today 3 and the latest recording in 2 of the same
								// year, it moves back and reloads.
								if ((newStartYear < startYear || (newStartYear == startYear && newStartMonth < startMonth)) &&
									(lastYear < startYear || (lastYear == startYear && lastMonth < startMonth))) { 
									selectMonth(-1);
									currentMonth = newStartMonth;
									currentYear = newStartYear;
									// Empty day recordings to instantly display that there are no recordings for that day
									listAllDayRecordings.clear();
									refreshRecordings(listAllDayRecordings);
									calendarAdapter.setDayItems(new ArrayList<String>());
									calendarAdapter.notifyDataSetChanged();
									// The recursive reload requests metadata again for the new
									// month; return skips refreshCalendar for the month being
									// left.
									updateMetadataForMonth(true);
									updateCalendarControls();
									
									return;
								}
							}
							
							updateCalendarControls();
						}
						
						refreshCalendar(bUpdateListView);
					} else {
						// Failed metadata shows the retry view.
						onFailedLoadingRecordings();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		HttpApi.getInstance().getMetadataV2(getActivity(), new IAsyncResponseProcessor() {
			@Override
			public void onHttpFinished(final boolean bSuccess, final int httpResponseCode, final String errorMessage) {
				bCloudResultsReady.set(true);
				resultProcessor.onHttpFinished(bSuccess, httpResponseCode, errorMessage);
			}
		});
		
	}
	

	@Override
	public void onSmartObjectClicked(final DayRecordingItem item) {
		// Show feedback dialog if needed
		if(item.isSmartFeedbackRequired()){
			AppSingleton.getInstance().sendEventGA("Library", "VAQuestion", null);
			ArloSmartDialog dialog = ArloSmartDialog.newInstance(item);

			dialog.setCustomAsyncResponseProcessor(new IAsyncResponseProcessor() {
				@Override
				public void onHttpFinished(boolean status, int httpResponseCode, String errorMessage) {
					// If the feedback was sent, offer donation and refresh the recording
					if(status && itemsRecyclerView != null){
						new ArloSmartDonateDialogWizard((RequestPermissionsCompatActivity)getActivity(), item, LibraryNewFragment.this).start();
						//update recording
						itemsRecyclerView.post(new Runnable() {
							@Override
							public void run() {
								// Update it in the list and notify the adapter
								try{
									int position = itemsAdapter.getItems().indexOf(item);
									itemsAdapter.notifyItemChanged(position);
								} catch(Exception ex) {
									Log.e(TAG, "Exception when updating item after smart feedback provided");
									ex.printStackTrace();
								}
							}
						});
					}
				}
			});

			dialog.show(this.getFragmentManager(), "ARLO_SMART");
		}
	}

	@Override
	public void onRecordsChanged(final List<DayRecordingItem> recordings, boolean fullReload) {
		// A full reload rereads the cached day and resets the selection. The emptiness check uses
		// the newly assigned list, so a day that has become empty triggers a metadata refresh that
		// can move to another day.
		if(fullReload) {
			listAllDayRecordings = new ArrayList<>(getAllDayRecordings());
			itemsRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					refreshRecordings(listAllDayRecordings);

					//deselect all recordings
					deselectAll();
				}
			});
			if(listAllDayRecordings.isEmpty()){
				updateMetadataForMonth(true);
			}
		} else {
			// A partial change redraws only the rows of the given recordings, found with indexOf
			// in the adapter's items.
			itemsRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					//notifyItemChanged for each changed recording
					for(DayRecordingItem recording : recordings) {
						int position = itemsAdapter.getItems().indexOf(recording);
						itemsAdapter.notifyItemChanged(position);
					}
				}
			});
		}
	}
	
	@Override
	public void onRecordingOperationsChanged(Collection<RecordActionHandler.Operation> visibleOperations,
		Collection<RecordActionHandler.Operation> enabledOperations) {
		// The sets are applied right away; refresh is posted so it runs on the action bar's UI
		// loop after them.
		mRecordActionBar.setVisibleOperations(visibleOperations);
		mRecordActionBar.setEnabledOperations(enabledOperations);
		mRecordActionBar.post(new Runnable() {
			@Override
			public void run() {
				mRecordActionBar.refresh();
			}
		});
	}

	@Override
	public void onRecordingOperationFinished(List<DayRecordingItem> recordings, RecordActionHandler.Operation operation) {
		// After a delete, selection mode ends; a toast confirms a donation.
		if (operation == RecordActionHandler.Operation.DELETE) {
			//stop selection mode
			this.turnOffSelectionMode();
		} else if (operation == RecordActionHandler.Operation.DONATE) {
			Toast.makeText(getActivity(), R.string.lib_recording_video_donated, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onActionButtonClicked(RecordActionHandler.Operation operation) {
		// Every button in the action bar maps to one controller operation, acting on the
		// recordings the controller currently holds.
		mRecordActionController.initiateOperation(operation);
	}

	/**
	 * Refreshes the month metadata when a media upload notification arrives.
	 *
	 * @param notification An IBSNotification object.
	 */
	@Override
	public void onNotification(IBSNotification notification) {
		// Only media-upload device notifications count. The month reloads quietly on the UI
		// thread, without moving the selected day.
		if(getActivity() != null && notification instanceof DeviceNotification && ((DeviceNotification) notification).getType() == IBSNotification.NotificationType.mediaUploadNotification){
			getActivity().runOnUiThread(() -> updateMetadataForMonth(false));
		}
	}

	@Override
	public void onDonationApproved(final DayRecordingItem dayRecordingItem) {
		// The wait dialog is stopped whatever the result; only a success shows the toast.
		AppSingleton.getInstance().startWaitDialog(this.getContext());
		HttpApi.getInstance().donateVideo(dayRecordingItem, (bSuccess, httpResponseCode, errorMessage) -> {
			AppSingleton.getInstance().stopWaitDialog();

			if( bSuccess ){
				Toast.makeText(getActivity(), R.string.lib_recording_video_donated, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Label and adapter follow the shown month. The previous arrow is hidden at or before the
	 * first recording month; for example, with the first recordings in month 3, it is hidden while
	 * month 3 is shown and visible for month 4.
	 */
	private void updateCalendarControls() {
		//set month name
		tvSelectedMonth.setText(formatterMMMM.format(calendar.getTime()));
		calendarAdapter.setMonth(calendar.getTime());
		calendarAdapter.notifyDataSetChanged();
		// If we are on the current month, don't allow to see next month
		if (calendar.get(Calendar.YEAR) == currentYear && calendar.get(Calendar.MONTH) == currentMonth) {
			ivNextMonth.setVisibility(View.GONE);
		} else {
			ivNextMonth.setVisibility(View.VISIBLE);
		}
		
		// Allow to see last month if it won't be earlier than the month of the first recording
		if (calendar.get(Calendar.YEAR) < firstYearWithRecordings || 
			(calendar.get(Calendar.YEAR) == firstYearWithRecordings && calendar.get(Calendar.MONTH) <= firstMonthWithRecordings)) {
			ivPreviousMonth.setVisibility(View.GONE);
		} else {
			ivPreviousMonth.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Ends selection mode and any running day download, clearing its spinner flag. Day 10 exists
	 * in every month, so adding i months lands in the target month whatever day the calendar held
	 * before.
	 */
	private void selectMonth(int i){
		if(isSelectionMode) {
			turnOffSelectionMode();
			this.onSelectionModeChanged(false);
		}

		if(this.getDayRecordingsTask != null) {
			this.getDayRecordingsTask.cancel(true);
			this.getDayRecordingsTask = null;
			onUpdatingRecordings(false);
		}
		calendar.set(Calendar.DAY_OF_MONTH, 10);
		calendar.add(Calendar.MONTH, i);
		updateCalendarControls();
	}
	
	
	private DatesFromTo getCurrentMonthFromTo(){
		// Changes the shared calendar: it starts at day 1 for dateFrom and ends on the month's
		// last day. In a 30-day month, dateFrom ends in 01 and dateTo in 30; the calendar stays on
		// day 30.
		this.calendar.set(Calendar.DAY_OF_MONTH, 10);
		this.calendar.set(Calendar.DAY_OF_MONTH, 1);
		String dateFrom = this.formatter_yyyyMMdd.format(this.calendar.getTime());
		this.calendar.set(Calendar.DAY_OF_MONTH, this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		String dateTo = this.formatter_yyyyMMdd.format(this.calendar.getTime());
		DatesFromTo datesFromTo = new DatesFromTo();
		datesFromTo.dateFrom = dateFrom;
		datesFromTo.dateTo = dateTo;
		return datesFromTo;
	}
	
	private ArrayList<String> getDaysForRange(ArrayList<String> metadata, DatesFromTo dateFromTo){
		// Sorts the caller's list in place, then keeps the keys within the inclusive bounds, so
		// the result is in ascending date order.
		Collections.sort(metadata);
		ArrayList<String> dayItems = new ArrayList<>();
		for(String _yyyyMMdd : metadata){
			if (dateFromTo.dateFrom.compareTo(_yyyyMMdd) <= 0 && dateFromTo.dateTo.compareTo(_yyyyMMdd) >= 0) {
				dayItems.add(_yyyyMMdd);
			}
		}
		return dayItems;
	}

	private void updateLibraryData(boolean bByMetadataUpdate) {
		// Only a selected day that is out of sync triggers work: the day is reloaded and the month
		// metadata refreshed. Both calls in this file pass false.
		Library library = VuezoneModel.getLibrary();

		if (library != null && this.currentSelected_yyyyMMdd != null && !library.isDayInSync(this.currentSelected_yyyyMMdd)) {
			onDateSelected(DateTimeUtils.getDate(this.currentSelected_yyyyMMdd), false);
			updateMetadataForMonth(bByMetadataUpdate);
		}
	}

	public void turnOffSelectionMode() {
		// Turn off selection mode
		this.isSelectionMode = false;
		this.setSelectedRecordings.clear();
		// since we are setting this.adapter.getMultiSelector().setSelectable = false this will reset everything and remove selection if any
		HistoryAdapter.MultiSelector multiSelector = this.itemsAdapter.getMultiSelector();
		multiSelector.setSelectable(false);
		multiSelector.reset();
		this.selectActionBarLayoutWrapper.setVisibility(View.GONE);
		this.itemsAdapter.notifyDataSetChanged();
		mRecordActionController.setSingleRecording(true);
		mRecordActionController.clearRecordings();

		if( this.activityOnSelectionModeChangeListener != null ){
			this.activityOnSelectionModeChangeListener.onSelectionModeChanged(false);
		}
	}
	
	@Override
	public void onSelectionModeChanged(boolean isSelectionMode) {
		// We set this boolean to know when we are in selection mode and when we pressed back button to close
		// the dialog not to exit the screen
		this.isSelectionMode = isSelectionMode;
		this.setSelectedRecordings.clear();

		if(isSelectionMode) {
			this.selectActionBarLayoutWrapper.setVisibility(View.VISIBLE);
			//Set selection mode
			mRecordActionController.setSingleRecording(false);
			mRecordActionController.clearRecordings();
			updateSelectedRecordingsNumTextView();
		} else {
			mRecordActionController.setSingleRecording(true);
			mRecordActionController.clearRecordings();
		}

		if( activityOnSelectionModeChangeListener != null ){
			activityOnSelectionModeChangeListener.onSelectionModeChanged(isSelectionMode);
		}
	}
	
	@Override
	public void onRecordingSelected(DayRecordingItem recording, boolean isSelected) {
		if (isSelected) {
			AppSingleton.getInstance().sendEventGA("Library", "Select", null);
			setSelectedRecordings.add(recording);
		} else {
			setSelectedRecordings.remove(recording);
		}
		updateSelectedRecordingsNumTextView();
		mRecordActionController.setRecordings(new ArrayList<>(setSelectedRecordings));
	}

	public void selectAll() {
		// The event is sent even outside selection mode, but the selection changes only inside it;
		// every item in the adapter is then selected.
		AppSingleton.getInstance().sendEventGA("Library", "SelectAll", null);
		if(isSelectionMode) {
			//select all recordings
			itemsAdapter.getMultiSelector().selectAll();
			setSelectedRecordings.clear();
			setSelectedRecordings.addAll(itemsAdapter.getItems());
			mRecordActionController.setRecordings(new ArrayList<>(setSelectedRecordings));
			updateSelectedRecordingsNumTextView();

			//notify data change
			itemsAdapter.notifyDataSetChanged();
		}
	}

	public void deselectAll() {
		//de select all recordings
		itemsAdapter.getMultiSelector().deselectAll();
		setSelectedRecordings.clear();
		mRecordActionController.clearRecordings();
		updateSelectedRecordingsNumTextView();

		//notify data change
		itemsAdapter.notifyDataSetChanged();
	}

	private void updateSelectedRecordingsNumTextView() {
		// For example, three selections give "(3) " followed by the localized label.
		tvNumSelectedRecordings.setText("(" + setSelectedRecordings.size() + ") " + getString(R.string.label_day_and_recycle_selected));
	}

	private void setRecyclerViewAppearance() {

		//set itemsadapter and item decorator based on orientation
		//if not tablet and is in portrait
		if(!isTablet && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
			//make sure the list is not grid
			itemsAdapter.setGrid(false);

			//add separator between items
			if(!isItemDecoratorAdded) {
				itemsRecyclerView.addItemDecoration(dividerItemDecoration);
				isItemDecoratorAdded = true;
			}
		} else {
			itemsAdapter.setGrid(true);

			//remove separator between items
			if(isItemDecoratorAdded) {
				itemsRecyclerView.removeItemDecoration(dividerItemDecoration);
				isItemDecoratorAdded = false;
			}
		}

		//set recycler view for current span
		if(itemsRecyclerView.getLayoutManager() == null) {
			itemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.history_grid_columns_num)));
		} else {
			((GridLayoutManager)itemsRecyclerView.getLayoutManager()).setSpanCount(getResources().getInteger(R.integer.history_grid_columns_num));
		}
	}

	private void refreshFilterUI() {
		// Rebuilds every label from the current filter. Cameras that can no longer be found are
		// skipped, so they cannot be removed through a label.
		LibFilter libFilter = AppSingleton.getInstance().getLibFilter();

		if(libFilter == null || !libFilter.isFilterSet()){
			this.mAutoLabelContainer.setVisibility(View.GONE);
		} else {
			this.mAutoLabelContainer.setVisibility(View.VISIBLE);
			this.mFilterAutoLabel.clear();

			if(!libFilter.getCamerasShowFilter().isEmpty()) {
				ArrayList<String> cameraIds = libFilter.getCamerasShowFilter();
				CameraInfo cameraInfo;
				DeviceUtils deviceUtils = DeviceUtils.getInstance();

				for(String uniqueId:cameraIds){
					cameraInfo = deviceUtils.getCameraByUniqueId(uniqueId);
					if(cameraInfo != null){
						// The unique id is stored as the label's item, which the remove listener
						// recognizes as a String.
						this.mFilterAutoLabel.addLabel(cameraInfo.getDeviceName(), uniqueId);
					}
				}
			}

			if(!libFilter.getTriggerTypesToShow().isEmpty()){
				for(DayRecordingItem.RECORDING_TRIGGER_TYPE triggerType:libFilter.getTriggerTypesToShow()){
					String triggerTypeName = LibFilter.getFilterName(getActivity(), triggerType);
					this.mFilterAutoLabel.addLabel(triggerTypeName, triggerType);
				}
			}
			
			if(!libFilter.getRecordTypesToShow().isEmpty()){
				for(LibFilter.RECORD_TYPE recordType:libFilter.getRecordTypesToShow()){
					String recordTypeName = LibFilter.getFilterName(getActivity(), recordType);
					this.mFilterAutoLabel.addLabel(recordTypeName, recordType);
				}
			}

			if(!libFilter.getSmartTypesToShow().isEmpty()) {
				for (CameraInfo.ANALYTICS_OBJECT smartType : libFilter.getSmartTypesToShow()) {
					String smartTypeName = LibFilter.getFilterName(getActivity(), smartType);
					this.mFilterAutoLabel.addLabel(smartTypeName, smartType);
				}
			}
		}
	}

	private void scrollToNearestRecording() {
		// Uses savedRecordingTime from onPause; an empty list leaves the scroll position
		// unchanged.
		if (items == null || items.isEmpty()) {
			return;
		}

		// Binary search to find the nearest available recording
		int dayRecordingsStart = 0;
		int dayRecordingsEnd = items.size() - 1;
		int middle = 0;

		// Binary search that expects items ordered newest first, that is
		// msecondsInDay descending, which is why a smaller time moves the end down. Without an
		// exact match, middle keeps the last probed index, which is next to the saved time. For
		// example, with times 9000, 6000, 3000 and a saved 5000, it probes index 1 (6000, so start
		// becomes 2) and then index 2 (3000, so end becomes 1), then stops and scrolls to index 2.
		while(dayRecordingsStart <= dayRecordingsEnd) {
			middle = (dayRecordingsEnd + dayRecordingsStart) / 2;

			long currentRecordingTime = items.get(middle).msecondsInDay;

			if(currentRecordingTime == savedRecordingTime) {
				break;
			}
			else if(currentRecordingTime < savedRecordingTime) {
				dayRecordingsEnd = middle - 1;
			}
			else {
				dayRecordingsStart = middle + 1;
			}
		}

		itemsRecyclerView.scrollToPosition(middle);
	}

	private void onRecordingsChanged() {
		refresh();
	}

	private void onFailedLoadingRecordings() {
		// The failure flag stays set until the next metadata or day load starts.
		isFailedLoadingRecordings = true;
		refresh();
	}

	private void onUpdatingMetadata(boolean isUpdatingMetadata) {
		// Starting a load clears a previous failure, so the failure view disappears while loading.
		this.isUpdatingMetadata = isUpdatingMetadata;
		if(isUpdatingMetadata) {
			isFailedLoadingRecordings = false;
		}
		refresh();
	}

	private void onUpdatingRecordings(boolean isUpdatingRecordings) {
		this.isUpdatingRecordings = isUpdatingRecordings;
		if(isUpdatingRecordings) {
			isFailedLoadingRecordings = false;
		}
		refresh();
	}

	private void refresh() {
		// Runs the four visibility updates together on the UI thread, so they always agree. When
		// the fragment is detached, nothing is updated.
		FragmentActivity activity = getActivity();

		if(activity != null) {
			activity.runOnUiThread(() -> {
				refreshLoadingIndicatorVisibility();
				refreshRecyclerViewVisibility();
				refreshNoRecordingsMessageVisibility();
				refreshFailedMessageVisibility();
			});
		}
	}

	private void refreshLoadingIndicatorVisibility() {
		// The spinner is on while either metadata or a day is loading.
		boolean isVisible = isUpdatingMetadata || isUpdatingRecordings;
		mSwipeRefreshLayout.setRefreshing(isVisible);
	}

	private void refreshRecyclerViewVisibility() {
		// The list hides during any load or after a failure.
		boolean isVisible = !isUpdatingMetadata && !isUpdatingRecordings && !isFailedLoadingRecordings;
		itemsRecyclerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private void refreshNoRecordingsMessageVisibility() {
		// The empty text shows only when nothing is loading, nothing failed and the filtered items
		// are empty.
		boolean isVisible = !isUpdatingMetadata && !isUpdatingRecordings && !isFailedLoadingRecordings && items.isEmpty();
		tvNoRecordings.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private void refreshFailedMessageVisibility() {
		// Failure takes priority over the empty text, but it waits until both loads have finished.
		boolean isVisible = !isUpdatingMetadata && !isUpdatingRecordings && isFailedLoadingRecordings;
		failedLoadingRecordingsView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private void onTryAgainClick() {
		updateMetadataForMonth(true);
	}

	//region Restore state fields
	//Contains recording time of first visible recording in adapter.
	private long		savedRecordingTime = -1;
	//Contains the selected date saved in onPause(). Used for checking if browsed day has changed.
	private Date		savedSelectedDate = null;
	//Field used to display loading indicator. True while the month metadata is being loaded.
	private boolean		isUpdatingMetadata = false;
	//Field used to display loading indicator. True when loading videos.
	private boolean		isUpdatingRecordings = false;
	/**
	 * Set by onFailedLoadingRecordings and cleared when a new metadata or day load starts.
	 */
	private boolean		isFailedLoadingRecordings = false;
	//endregion

	public class DividerItemDecoration extends RecyclerView.ItemDecoration {
		/**
		 * Draws a divider between list rows, inset from the left edge.
		 */
		private Drawable mDivider;

		//offset between divider line and left screen edge. 10 dp
		private int mDividerLeft = PixelUtil.dpToPx(AppSingleton.getInstance(), 10);

		/**
		 * The drawable's intrinsic height sets both the gap and the line thickness.
		 */
		public DividerItemDecoration(Drawable divider) {
			mDivider = divider;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);

			//we want to set top offset only it this is not first item
			if (parent.getChildAdapterPosition(view) == 0) {
				//this is first item so don't set offset
				return;
			}

			outRect.top = mDivider.getIntrinsicHeight();
		}

		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
			// Draws the divider in the gap below each visible child except the last, from the left
			// inset to the full width of the RecyclerView.
			super.onDrawOver(c, parent, state);

			int right = parent.getWidth();
			int childCount = parent.getChildCount();

			for (int i = 0; i < childCount-1; i++) {
				android.view.View child = parent.getChildAt(i);

				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				// The line starts below the child's bottom margin and is as tall as the drawable's
				// intrinsic height, matching the offset reserved in getItemOffsets.
				int top = child.getBottom() + params.bottomMargin;
				int bottom = top + mDivider.getIntrinsicHeight();

				mDivider.setBounds(mDividerLeft, top, right, bottom);
				mDivider.draw(c);
			}
		}
	}
	
}
