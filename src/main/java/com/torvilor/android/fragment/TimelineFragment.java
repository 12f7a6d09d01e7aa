/*
 * Shows one camera's recordings on a day-by-day timeline with a horizontal calendar, and plays
 * either recorded clips or the live stream through one player controller. onCreateView builds the
 * video view, controller, timeline and calendar, then fetches the days that have recordings and
 * selects today. Selecting a day in onDateSelected stops playback, clears the timeline, and loads
 * that day's playlists from the camera's cache or from the server. Playback state is held in
 * isLiveStreaming and the controller's current session, which only setSession swaps. Notifications
 * for this camera update live availability, and a one-minute timer re-fetches today's playlist
 * while today is shown.
 */
package com.torvilor.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.EducationalDialogFragment;
import com.torvilor.android.educational.EducationalItem;
import com.torvilor.android.educational.OnEducationalDialogActionListener;
import com.torvilor.android.logger.Log;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.service.AddonPlanModel;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.stream.IjkStreamSession;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.timeline.HorizontalCalendarRecyclerViewAdapter;
import com.torvilor.android.timeline.TimelineDayPlaylists;
import com.torvilor.android.timeline.TimelineView;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.SoundPlayer;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.MediaPlayerControl;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

/**
 * <p>
 *  Fragment for displaying a timeline for playlist and live streaming
 * </p>
 */
public class TimelineFragment extends ArloFragment implements HorizontalCalendarRecyclerViewAdapter.OnDateSelectionListener, TimelineView.OnTimelineActionListener, IjkPlayerController.IjkPlayerControllerActionListener,  INotificationListener, IjkPlayerController.OnSnapshotRequestedListener, IjkPlayerController.OnVideoPlayerControlClickListener, IjkPlayerSession.OnPlayerSessionChangeListener, IjkPlayerSession.OnPlayerSessionCompletedListener {
    public static final String TAG = TimelineFragment.class.getName();

    TimelineView timelineView;
    LinearLayout calendarViewLayout;
    RecyclerView calendarView;
    LinearLayout layoutCalendarButton;
    LinearLayout layoutClipButton;
    LinearLayout layoutControlsWrapper;
    RelativeLayout layoutOverlapping;

    ArloTextView textViewSelectedDate;
    ArloTextView textViewCurrentMonth;
    private SoundPlayer mSoundPlayer;
    ArloButton buttonDoneEducational;
    /**
     * Camera whose recordings and stream are shown, looked up by the id passed in the hosting
     * activity's intent.
     */
    CameraInfo camera;
    VideoViewLayout videoViewLayout;
    HorizontalCalendarRecyclerViewAdapter cvAdapter;
    /**
     * Periodic refresher of today's playlist; created only after today's playlist loads, and
     * cancelled when another day is selected or the fragment stops.
     */
    TimelineUpdaterTimer updater;
    /**
     * Set by onFullscreenRequest; onNotification reads it to leave fullscreen when the live stream
     * becomes unavailable.
     */
    private boolean isFullscreen = false;
    /**
     * All three formatters use the camera's time zone, so a yyyyMMdd key names the camera's local
     * day, not the phone's.
     */
    SimpleDateFormat formatterMMMMd;
    SimpleDateFormat formatterMMMM;
    SimpleDateFormat formatter_yyyyMMdd;
    /**
     * Today's key in the camera's time zone; only recomputed in onCreateView and refreshCalendar.
     */
    String current_yyyyMMdd;
    /**
     * Key of the day shown on the timeline; null until the first selection.
     */
    String currentSelected_yyyyMMdd;
    /**
     * Filled by the playlist metadata request with the keys of days that have recordings;
     * onDateSelected only requests playlists for days in this list.
     */
    ArrayList<String> listDays;
    /**
     * True while the user is in settings; makes onDateSelected reload even the same day, and makes
     * onResume restore savedDate.
     */
    private boolean isInSettings = false;
    private Date savedDate = null;

    ImageView imageViewInfo;
    private LinearLayout mContainer;
    View layoutEducational;

    private IjkPlayerController mController;
    /**
     * Last known streaming availability; onNotification compares the fresh value with it to detect
     * the camera becoming available.
     */
    private boolean isCameraAvailableForStreaming = false;
    /**
     * Set once any clip or the live stream has been requested; after that, onNotification no
     * longer auto-starts live when the camera comes back.
     */
    private boolean hasPlaybackTriggeredOnce = false;
    /**
     * Whether the controller's session is the live stream rather than a recorded clip; decides how
     * start, stop and pause behave and whether pausing or seeking is allowed.
     */
    private boolean isLiveStreaming = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.timeline_layout, null);

        String cameraInfoId = getActivity().getIntent().getStringExtra("com.torvilor.android.CAMERA_INFO");

        if(cameraInfoId != null)
            camera = DeviceUtils.getInstance().getCamera(cameraInfoId);

        Activity activity = this.getActivity();
        AppSingleton appSingleton = AppSingleton.getInstance();

        // The image fetcher is created lazily on the shared singleton if nothing has created it
        // yet.
        if(appSingleton.getImageFetcher() == null){
            appSingleton.initImageFetcher(getActivity());
        }
        // Formatters are built before any day key is computed, since current_yyyyMMdd depends on
        // the camera's zone.
        TimeZone timeZone = camera.getActualTimeZone();
        formatterMMMMd = new SimpleDateFormat(getString(R.string.date_format_month_day), LocaleUtils.getDefaultFormatLocale());
        formatterMMMM = new SimpleDateFormat(getString(R.string.date_format_month), LocaleUtils.getDefaultFormatLocale());
        formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US);
        formatterMMMMd.setTimeZone(timeZone);
        formatterMMMM.setTimeZone(timeZone);
        formatter_yyyyMMdd.setTimeZone(timeZone);
        current_yyyyMMdd = formatter_yyyyMMdd.format(new Date());

        layoutOverlapping = (RelativeLayout)v.findViewById(R.id.timeline_overlapping_layout);

        // Consume touches so they don't reach the views below the overlay
        layoutOverlapping.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        // The educational overlay also swallows touches, so the timeline cannot be used while it
        // is shown.
        layoutEducational = v.findViewById(R.id.timeline_educational_layout);
        layoutEducational.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        buttonDoneEducational = (ArloButton)v.findViewById(R.id.timeline_educational_done_button);
        buttonDoneEducational.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayEducationalLayout(false);
            }
        });


        mContainer = (LinearLayout)v.findViewById(R.id.timeline_content_layout);
        layoutControlsWrapper = (LinearLayout)v.findViewById(R.id.timeline_layout_controls_wrapper);

        videoViewLayout = new VideoViewLayout(activity, camera, false, true, true);
        videoViewLayout.setIndex(0);
        // The view takes the camera's device id as its id.
        videoViewLayout.setId(camera.getDeviceId());
        videoViewLayout.setTimelineActionListener(this);

        // The fragment listens to the controller for play and pause clicks, fullscreen requests
        // and snapshots; the controller and view are linked both ways.
        mController = new IjkPlayerController(videoViewLayout, false, true);
        mController.setOnVideoPlayerControlClickListener(this);
        mController.setCameraInfo(camera);
        mController.setActionListener(this);
        mController.setOnSnapshotRequestedListener(this);
        videoViewLayout.setController(mController);

        // Inserted at index 0 so the video sits above the layout's other children.
        mContainer.addView(videoViewLayout, 0);
        videoViewLayout.onOrientationChanged(this.getResources().getConfiguration().orientation);

        RelativeLayout controlsLayout = (RelativeLayout)v.findViewById(R.id.timeline_layout_controls);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        timelineView = new TimelineView(activity, camera.getActualTimeZone());
        AppseeUtils.markViewAsSensitive(timelineView);
        timelineView.setLayoutParams(params);
        timelineView.setParentScrollView((BlockableScrollView)v.findViewById(R.id.timeline_controls_scrollview));

        // Cached here so that later notifications can tell when availability changes.
        isCameraAvailableForStreaming = isCameraAvailableForStreaming();
        camera.getPropertiesData();

        // The live marker is offered only when the camera can stream and continuous recording is
        // on.
        timelineView.setLiveStreamingAvailable(isCameraAvailableForStreaming() && isReadyForCVR());

        layoutControlsWrapper.addView(timelineView);

        // Without continuous recording, only the overlay with a message is set up and the method
        // returns early. calendarViewLayout therefore stays null, which onResume and
        // onNotification use to detect that the recording state changed and the fragment must be
        // rebuilt.
        if(!camera.getCVREnabled()){
            layoutOverlapping.setVisibility(View.VISIBLE);
            controlsLayout.setVisibility(View.INVISIBLE);
            layoutOverlapping.findViewById(R.id.timeline_overlapping_progressbar).setVisibility(View.INVISIBLE);
            layoutOverlapping.findViewById(R.id.timeline_marketing_widget_layout).setVisibility(View.VISIBLE);
            ArloButton marketingButton = (ArloButton) layoutOverlapping.findViewById(R.id.timeline_marketing_button);
            // Owners see the upgrade button only when the current plan can be upgraded; everyone
            // else gets a not-accessible message and no button.
            if(camera.isOwnerRole()) {

                ServicePlanModel servicePlanModel = VuezoneModel.getCurrentServicePlan();
                if(servicePlanModel != null && servicePlanModel.isPlanUpgradeable()) {
                    marketingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dealer-managed plans get an information alert instead of the
                            // subscription settings screen.
                            if(VuezoneModel.getCurrentServicePlan() != null && VuezoneModel.getCurrentServicePlan().isDealer()) {
                                // Security Dealer
                                new Alert( activity,
                                        Alert.ALERT_TYPE.INFO)
                                        .show(null,
                                                AppSingleton.getInstance().getString(R.string.system_settings_dealer_label_contact_security_dealer),
                                                null,
                                                null);
                            } else {
                                Intent intent = new Intent(activity, SettingsFragmentsActivity.class);
                                intent.putExtra("com.torvilor.android.FAST_FORWARD_TO_SUBSCRIPTION_SETTINGS", true);
                                TimelineFragment.this.startActivity(intent);
                            }
                        }
                    });
                } else {
                    marketingButton.setVisibility(View.GONE);
                }
            } else {
                TextView messageText = (TextView) layoutOverlapping.findViewById(R.id.timeline_marketing_textview);
                messageText.setText(getResources().getString(R.string.camera_info_timeline_not_accessible));
                marketingButton.setVisibility(View.GONE);
            }
            return v;
        }


        // Timeline listeners and the media control are attached only in the continuous-recording
        // case.
        timelineView.setOnPlaylistSelectedListener(this);
        timelineView.setMediaPlayerControl(mMediaPlayerControl);

        imageViewInfo = (ImageView)v.findViewById(R.id.timeline_info_imageview);
        imageViewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayEducationalLayout(true);
            }
        });

        layoutClipButton = (LinearLayout)v.findViewById(R.id.timeline_clip_layout);

        calendarView = new RecyclerView(activity);

        // With a DVR add-on granting 30 access days, the adapter is given 31.
        AddonPlanModel currentAddonPlanModel = VuezoneModel.getCurrentDVRPlans();

        cvAdapter = new HorizontalCalendarRecyclerViewAdapter(camera.getActualTimeZone(),
                currentAddonPlanModel != null
                        ? currentAddonPlanModel.getCvrAccessDays()+1
                        : -1); // -1 when there is no DVR add-on plan

        cvAdapter.setRecyclerView(calendarView);
        cvAdapter.setOnDateSelectionListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL,
                false);
        calendarView.setLayoutManager(layoutManager);
        calendarView.setAdapter(cvAdapter);
        // 5 dp on each side of every calendar item.
        final int padding_value = PixelUtil.dpToPx(getActivity(), (int) 5);
        calendarView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = padding_value;
                outRect.right = outRect.left;
            }
        });

        // Starts scrolled to the end of the day list.
        calendarView.scrollToPosition(cvAdapter.getItemCount() -1);

        calendarViewLayout = (LinearLayout)v.findViewById(R.id.timeline_calendar_view_layout);
        calendarViewLayout.addView(calendarView);

        textViewSelectedDate = (ArloTextView)v.findViewById(R.id.timeline_calendar_selected_date_textview);
        textViewCurrentMonth = (ArloTextView)v.findViewById(R.id.timeline_current_month_textview);
        layoutCalendarButton = (LinearLayout)v.findViewById(R.id.timeline_calendar_layout);
        layoutCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateControlsVisibility(true);
            }
        });

        // The calendar starts collapsed, with the calendar button and time marker visible.
        updateControlsVisibility(false);

        // The metadata request fills listDays; the overlay covers the controls until it answers.
        listDays = new ArrayList<String>();
        layoutOverlapping.setVisibility(View.VISIBLE);

        // On success, the adapter gets its day count and day list on the UI thread, and today is
        // then selected. The overlay is hidden on success and failure alike.
        HttpApi.getInstance().getPlaylistMetadata(activity, listDays, camera, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int httpCode, String response) {
                try {
                    if (success) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cvAdapter.setMaxDaysToDisplay(calculateDaysToDisplay());
                                cvAdapter.setDayItems(listDays);
                                cvAdapter.notifyDataSetChanged();
                            }
                        });
                        onDateSelected(new Date(), false);
                    }

                    layoutOverlapping.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutOverlapping.setVisibility(View.GONE);
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shutter sound plays on snapshots and is released in onStop.
        mSoundPlayer = new SoundPlayer();
        mSoundPlayer.prepare(getActivity(), R.raw.camera_shutter);

        // Registers this camera as the one shown on a timeline; cleared in onStop.
        StreamUtils.getInstance().setTimelineId(camera.getDeviceId());
    }

    @Override
    public void onResume() {
        super.onResume();

        if(camera != null){
            // Leave the screen if the camera has been removed.
            if(camera.getState() == ArloSmartDevice.DEVICE_STATE.removed){
                getActivity().onBackPressed();
                return;
            }

            // calendarViewLayout is non-null exactly when the full recording UI was built. If that
            // no longer matches the camera's recording state, the activity swaps in a new
            // fragment.
            if((calendarViewLayout != null) != isReadyForCVR()){
                ((CameraTimelineActivity)getActivity()).replaceTimelineFragment();
                return;
            }

            if (isReadyForCVR()){

                // Back from settings: the selected day is reloaded, or today if the time zone
                // changed. isInSettings is still true here, so onDateSelected does not skip an
                // unchanged day; it is cleared only afterwards.
                if(isInSettings) {
                    // If timezone changed refresh the calendar
                    if(AppSingleton.getInstance().isTimezoneChanged()) {
                        refreshCalendar();
                        onDateSelected(new Date(), false);
                    } else {
                        onDateSelected(savedDate != null ? savedDate :new Date(), false);
                    }
                    isInSettings = false;
                }

                SharedPreferences settings = getActivity().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
                // The preference defaults to true. The model flag stops the dialog from showing
                // again once it has been shown.
                if (settings.getBoolean(Constants.PREFERENCES_NAMES.showTimelineEducational.name(), true) && !VuezoneModel.isTimelineEducationalPopupShown()){
                    showEducationalDialog();
                }
            }
        }

        // Reapplies the layout for the current configuration and starts receiving notifications;
        // the listener is removed in onStop.
        videoViewLayout.refresh();
        onConfigurationChanged(getActivity().getResources().getConfiguration());
        SseUtils.addSSEListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        videoViewLayout.createLastImageForRecordingIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();


        // Live streams the stream layer keeps always listening are left running; the session stays
        // attached unless going to settings.
        stop();

        if(isInSettings)
            setSession(null);

        timelineView.setLiveStreaming(false);
        if(updater != null){
            updater.cancel();
            updater = null;
        }

        if(mSoundPlayer != null){
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        StreamUtils.getInstance().setTimelineId(null);
        SseUtils.removeSSEListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any pending day-playlist request is cancelled before the views are released.
        if(getDVRPlaylistTask != null){
            getDVRPlaylistTask.cancel(true);
            getDVRPlaylistTask = null;
        }
        videoViewLayout.release();
        videoViewLayout.releaseFull();
        timelineView.resetData();
        timelineView.setMediaPlayerControl(null);
        timelineView.setParentScrollView(null);
    }

    /**
     * Expanding the calendar hides the time marker and turns the calendar button invisible (still
     * taking space); collapsing removes the calendar entirely and restores both.
     */
    private void updateControlsVisibility(boolean showCalendar){
        if(showCalendar){
            calendarViewLayout.setVisibility(View.VISIBLE);
            textViewCurrentMonth.setVisibility(View.VISIBLE);
            layoutCalendarButton.setVisibility(View.INVISIBLE);
            timelineView.setShouldDisplayTimeMarker(false);
            timelineView.requestLayout();
        }else{
            calendarViewLayout.setVisibility(View.GONE);
            textViewCurrentMonth.setVisibility(View.INVISIBLE);
            layoutCalendarButton.setVisibility(View.VISIBLE);
            timelineView.setShouldDisplayTimeMarker(true);
            timelineView.requestLayout();
        }
    }

    /**
     * Player commands from the timeline are routed here. Live streams cannot pause or seek, so
     * pausing live stops the stream (unless always listening) and detaches it. Without a session,
     * duration reports -1 and position and buffering report 0.
     */
    private final MediaPlayerControl mMediaPlayerControl = new MediaPlayerControl(){

        @Override
        public void start() {
            TimelineFragment.this.start();
        }

        @Override
        public void pause() {
            if(isLiveStreaming){
                if(!StreamUtils.getInstance().isAlwaysListening(camera.getDeviceId())){
                    StreamUtils.getInstance().stop(camera.getDeviceId());
                }
                setSession(null);
            }else if(mController.getSession() != null && mController.getSession().getState() == BasePlayerSession.State.PLAYING){
                ((IjkPlayerSession)mController.getSession()).pause();
            }

        }

        @Override
        public int getDuration() {
            return mController.getSession() != null ? ((IjkPlayerSession)mController.getSession()).getDuration() : -1;
        }

        @Override
        public int getCurrentPosition() {
            return mController.getSession() != null ?  ((IjkPlayerSession)mController.getSession()).getCurrentPosition() : 0;
        }

        @Override
        public void seekTo(long millis) {
            if(mController.getSession() != null) {
                ((IjkPlayerSession)mController.getSession()).seekTo(millis);
            }
        }

        @Override
        public boolean isPlaying() {
            return mController.getSession() != null && mController.getSession().getState() == BasePlayerSession.State.PLAYING;
        }

        @Override
        public int getBufferPercentage() {
            return mController.getSession() != null ? ((IjkPlayerSession)mController.getSession()).getBufferingPercent() : 0;
        }

        @Override
        public boolean canPause() {
            return !isLiveStreaming;
        }

        @Override
        public boolean canSeekBackward() {
            return !isLiveStreaming;
        }

        @Override
        public boolean canSeekForward() {
            return !isLiveStreaming;
        }
    };

    /**
     * Stops playback but leaves the session attached to the controller; a live stream is stopped
     * through the stream layer unless it is always listening.
     */
    private void stop(){
        if(isLiveStreaming){
            if(!StreamUtils.getInstance().isAlwaysListening(camera.getDeviceId())){
                StreamUtils.getInstance().stop(camera.getDeviceId());
            }
        }else if(mController.getSession() != null){
            mController.getSession().stop();
        }
    }

    /**
     * Live restarts the stream through the stream layer, and a recorded clip resumes. With no
     * session at all, it falls back to live selection, which switches to today first if another
     * day is shown.
     */
    private void start(){
        if(isLiveStreaming){
            setSession((IjkPlayerSession)StreamUtils.getInstance().start(camera.getDeviceId()));
        }else if(mController.getSession() != null){
            mController.getSession().start();
        }else{
            onLiveStreamSelected();
        }
    }

    /** HorizontalCalendarRecyclerViewAdapter.OnDateSelectionListener implementation **/

    @Override
    public void onDateSelected(Date date, boolean isPlaylist) {

        // Any selection collapses the calendar first.
        updateControlsVisibility(false);

        final String selectedDate = formatter_yyyyMMdd.format(date);

        // If the date is not changed do nothing..
        if(currentSelected_yyyyMMdd != null && selectedDate.equals(currentSelected_yyyyMMdd) && !isInSettings){
            layoutOverlapping.setVisibility(View.GONE);
            return;
        }

        // Update calendar adapter
        cvAdapter.setSelectedDay(selectedDate);
        calendarView.scrollToPosition(cvAdapter.getSelected());

        timelineView.setEnabled(true);
        // The old playback is stopped and detached and the timeline is cleared before the new
        // day's data arrives.
        stop();

        setSession(null);
        timelineView.resetData();

        currentSelected_yyyyMMdd = selectedDate;
        // Today is auto-played live when the camera can stream. Other days cancel the refresher,
        // since only today is refreshed.
        if(current_yyyyMMdd.equals(currentSelected_yyyyMMdd)){
            timelineView.setCurrentDay(true);

            videoViewLayout.setIsTimelineCurrentDay(true);

            if(isCameraAvailableForStreaming()){
                timelineView.setDisplayLiveMarkerAndUpdateLiveTimer(true);
                onLiveStreamSelected();
            }
        }else{
            timelineView.setCurrentDay(false);
            videoViewLayout.setIsTimelineCurrentDay(false);

            if(updater != null){
                updater.cancel();
                updater = null;
            }
        }

        videoViewLayout.refresh();

        // Label shows month and day in the camera's time zone, without the year.
        textViewSelectedDate.setText(DateUtils.formatDateRange(AppSingleton.getInstance().getApplicationContext(), new Formatter(new StringBuilder(50), Locale.getDefault()), date.getTime(), date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR, camera.getActualTimeZone().getID()).toString());
        textViewCurrentMonth.setText(formatterMMMM.format(date));
        TimelineDayPlaylists p = (TimelineDayPlaylists) camera.getMapTimelinePlaylists().get(selectedDate);

        // Past days already in the camera's cache are shown without a request; today is always
        // requested again.
        if(p != null && !(current_yyyyMMdd.equals(currentSelected_yyyyMMdd))) {
            layoutOverlapping.setVisibility(View.GONE);
            timelineView.setTimelineDayPlaylists(p, false);
            return;
        }

        if(listDays.contains(currentSelected_yyyyMMdd) == false)
            return;

        layoutOverlapping.setVisibility(View.VISIBLE);
        // Only one day request is kept; an earlier one is cancelled before a new one starts.
        if(getDVRPlaylistTask != null){
            getDVRPlaylistTask.cancel(true);
        }
        getDVRPlaylistTask = HttpApi.getInstance().getDVRPlaylist(getActivity(), currentSelected_yyyyMMdd, camera, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int httpCode, String response) {
                getDVRPlaylistTask = null;
                try {
                    if(success){
                        // The result is read from the camera's playlist map under the key selected
                        // when the response arrives.
                        timelineView.setTimelineDayPlaylists((TimelineDayPlaylists) camera.getMapTimelinePlaylists().get(currentSelected_yyyyMMdd), false);
                        if(currentSelected_yyyyMMdd.equals(current_yyyyMMdd)){
                            if (updater != null)
                                updater.cancel();
                            // Counts down once over 60000 ms; its onFinish re-fetches and restarts
                            // it, so today refreshes every minute until it is cancelled.
                            updater = new TimelineUpdaterTimer(60000L, 60000L);
                            updater.start();
                        }
                    }

                    layoutOverlapping.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutOverlapping.setVisibility(View.GONE);
                        }
                    });
                }catch (Exception e) {
                    Log.e(TAG, "Exception when processing getDVRPlaylist callback. Stack trace: ");
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Pending request for the selected day's playlist; cleared when it answers or on destroy.
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDVRPlaylistTask;

    @Override
    public void onPlaylistSelected(String id, int offset_seconds) {

        String dataSource = null;

        // Store the current playing data source. If playback starts from the same data source
        // we save a data source change
        if(!isLiveStreaming && mController.getSession() != null){
            dataSource = mController.getSession().getDataSource();
        }

        // Leaving live: the stream is stopped unless always listening and detached before
        // isLiveStreaming turns false.
        hasPlaybackTriggeredOnce = true;

        if(isLiveStreaming){
            if(!StreamUtils.getInstance().isAlwaysListening(camera.getDeviceId())){
                StreamUtils.getInstance().stop(camera.getDeviceId());
            }
            setSession(null);
            timelineView.setLiveStreaming(false);
        }

        isLiveStreaming = false;
        timelineView.setWaitingForLiveStream(false);

        // Same clip as the one loaded: resume if paused and seek within it, avoiding a new
        // session. Offsets are seconds, so 90 becomes seek position 90000 ms.
        if(dataSource != null && dataSource.equals(id)) {
            if(mController.getSession() != null) {

                // Check if Session is Paused.. if so then Start..
                if(mController.getSession().getState() == BasePlayerSession.State.PAUSED) {
                    this.mController.getSession().start();
                }

                ((IjkPlayerSession) mController.getSession()).seekTo(offset_seconds * 1000);
                videoViewLayout.setCVRAvailable(true);
            }
        } else {
            // A different clip gets a new session, seeking only for positive offsets;
            // isLiveStreaming is already false, so setSession adds the completion listener.
            videoViewLayout.setPlaybackMode(VideoViewLayout.PLAYBACK_MODE.cvr);

            IjkPlayerSession session = new IjkPlayerSession(id);
            session.start();
            if(offset_seconds > 0) {
                session.seekTo(offset_seconds * 1000);
            }
            this.setSession(session);
            videoViewLayout.setCVRAvailable(true);
        }

        videoViewLayout.refresh();
    }

    @Override
    public void onLiveStreamSelected() {
        // Live exists only for today; for another day, today is selected instead, and that
        // selection starts live itself when the camera can stream.
        if(!current_yyyyMMdd.equals(currentSelected_yyyyMMdd)) {
            try {
                onDateSelected(formatter_yyyyMMdd.parse(current_yyyyMMdd), false);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            return;
        }

        hasPlaybackTriggeredOnce = true;

        isLiveStreaming = true;
        videoViewLayout.setCVRAvailable(false);
        // An already attached live session is kept as it is.
        if(mController.getSession() != null && mController.getSession() instanceof  IjkStreamSession){
            return;
        }

        if(mController.getSession() != null){
            mController.getSession().stop();
            setSession(null);
        }

        videoViewLayout.setPlaybackMode(VideoViewLayout.PLAYBACK_MODE.live);
        // isLiveStreaming is set before setSession so the live session gets no completion
        // listener.
        timelineView.setWaitingForLiveStream(true);

        setSession((IjkStreamSession)StreamUtils.getInstance().start(camera.getDeviceId()));
    }

    @Override
    public void onStopRequest() {
        stop();
        setSession(null);

        // Today falls back to live mode without starting the stream. Other days allow the play
        // button only when another clip follows.
        if(current_yyyyMMdd.equalsIgnoreCase(currentSelected_yyyyMMdd)) {
            videoViewLayout.setPlaybackMode(VideoViewLayout.PLAYBACK_MODE.live);
            isLiveStreaming = true;
            videoViewLayout.setCVRAvailable(false);
        }
        else {
            videoViewLayout.setCVRAvailable(timelineView.hasNextClip());
        }

        videoViewLayout.refresh();
        timelineView.stopPlaybackTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both views can still be null before the view is built; the calendar keeps its expanded
        // or collapsed state.
        if(videoViewLayout != null)
            videoViewLayout.resetWidth();
        if(calendarViewLayout != null)
            updateControlsVisibility(calendarViewLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Only place the controller's session changes. Passing the current session does nothing. The
     * old session loses this fragment's listeners and is stopped, with live streams going through
     * the stream layer. A new session always gets the state listener, but the completion listener
     * only when isLiveStreaming is false, so callers set that flag first.
     */
    private void setSession(IjkPlayerSession session){

        if(mController.getSession() != null && mController.getSession().equals(session)){
            return;
        }

        if(mController.getSession() != null && !mController.getSession().equals(session)){
            mController.getSession().removeListener(this);

            if(mController.getSession() instanceof IjkPlayerSession){
                ((IjkPlayerSession)mController.getSession()).removeCompletedListener(this);
            }

            if(mController.getSession() instanceof IjkStreamSession){
                if(!StreamUtils.getInstance().isAlwaysListening(camera.getDeviceId())){
                    StreamUtils.getInstance().stop(camera.getDeviceId());
                }
            }else{
                mController.getSession().stop();
            }
        }

        if(session != null) {
            session.addListener(this);

            if(!isLiveStreaming) {
                session.addCompletedListener(this);
            }

            //Directly call the state change to refresh the UI
            //This is necessary since sometimes the session is playing when added!
            onPlayerSessionStateChanged(session, session.getState());
        }

        mController.setSession(session);
    }

    /**
     * The host activity adjusts its own layout. Fullscreen forces sensor landscape; leaving it
     * restores user rotation on tablets and portrait on phones.
     */
    private void setFullscreen(boolean isFullscreen){
        //Change orientation
        Activity activity = this.getActivity();
        if(activity instanceof CameraTimelineActivity)
            ((CameraTimelineActivity)activity).setFullscreen(isFullscreen);
        if(isFullscreen){
            //Set orientation to Landscape
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        }else{
            //Restore the default orientation
            int orientation = AppSingleton.getInstance().isTablet() ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            activity.setRequestedOrientation(orientation);

        }
    }

    /**
     * Fullscreen hides the timeline controls and info icon; the flag is stored only after the
     * layout has been reapplied.
     */
    @Override
    public void onFullscreenRequest(boolean isFullscreen, String source) {
        this.setFullscreen(isFullscreen);
        videoViewLayout.toggleFullscreen(isFullscreen);
        layoutControlsWrapper.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
        imageViewInfo.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
        onConfigurationChanged(getResources().getConfiguration());
        this.isFullscreen = isFullscreen;
    }

    /**
     *
     * @return True if is fullscreen mode, false otherwise
     */
    public boolean isFullscreen(){
        return isFullscreen;
    }

    private void displayEducationalLayout(boolean displayEducational){
        if(displayEducational){
            layoutEducational.setVisibility(View.VISIBLE);
        }else {
            layoutEducational.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog's OK stores its flag as the show-again preference. Setting the model flag after
     * showing keeps later resumes from opening it again.
     */
    private void showEducationalDialog() {
        Bundle args = new Bundle();
        ArrayList<EducationalItem> educationalItems = new ArrayList<>();
        educationalItems.add(new EducationalItem(R.drawable.ic_educational_timeline_drag, getString(R.string.camera_info_timeline_drag_marker_to_navigate_recordings)));
        educationalItems.add(new EducationalItem(R.drawable.ic_educational_timeline_zoom, getString(R.string.camera_info_timeline_pinch_zoom_for_more_details)));
        args.putSerializable("com.torvilor.android.EDUCATIONAL_ITEMS_LIST", educationalItems);

        EducationalDialogFragment dialogFragment = new EducationalDialogFragment();
        dialogFragment.setShowSecondaryButton(false);
        dialogFragment.setArguments(args);
        dialogFragment.setOnEducationalActionListener(new OnEducationalDialogActionListener() {
            @Override
            public void onActionOk(boolean isDialogShown) {
                try {
                    SharedPreferences preferences = getActivity().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(Constants.PREFERENCES_NAMES.showTimelineEducational.name(), isDialogShown);
                    editor.commit();
                }catch (Exception e){
                    Log.e(TAG, "Exception when committing showTimelineEducational to SharedPreferences. Message: " + e.getMessage());
                }
            }

            @Override
            public void onActionCancel() {

            }

            @Override
            public void onActionSkip() {

            }
        });
        dialogFragment.show(getActivity().getFragmentManager(), EducationalDialogFragment.TAG);
        VuezoneModel.setTimelineEducationalPopupShown(true);
    }

    /** INotificationListener implementation **/

    @Override
    public void onNotification(IBSNotification ibsNotification) {
        try {
            // Notifications are ignored while the fragment is hidden or detached.
            if (!isVisible() || getActivity() == null) {
                Log.d(TAG, "--notification ignored for non visible fragment--");
                return;
            }
            // Matches on the notification's device id or on its smart device's id.
            boolean isNotificationForThisCamera = ((ibsNotification.getDeviceId() != null) && ibsNotification.getDeviceId().equals(camera.getDeviceId())) || (ibsNotification.getSmartDevice() != null && ibsNotification.getSmartDevice().getDeviceId().equals(camera.getDeviceId()));
            if (isNotificationForThisCamera) {
                // Same recording-state check as onResume: a change rebuilds the fragment.
                if ((calendarViewLayout != null) != isReadyForCVR()) {
                    ((CameraTimelineActivity) getActivity()).replaceTimelineFragment();
                    return;
                }

                // Availability is computed now and applied later on the UI thread.
                final boolean isCameraAvailable = isCameraAvailableForStreaming();
                //TODO: This makes these changes getting queued. That's a good thing generally but there's a risk that this can be executed long after the fragment is destroyed. This needs investigation
                timelineView.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean isToday = current_yyyyMMdd.equals(currentSelected_yyyyMMdd);

                        timelineView.setLiveStreamingAvailable(isCameraAvailable);
                        timelineView.setDisplayLiveMarkerAndUpdateLiveTimer(isToday && isCameraAvailable);

                        //Check if the device timezone changed
                        try {
                            // Raw offsets are compared, so only a change of base offset triggers
                            // it, e.g. 3600000 ms against 7200000 ms; the calendar is rebuilt and
                            // the selection restored.
                            if (camera.getActualTimeZone().getRawOffset() != formatter_yyyyMMdd.getTimeZone().getRawOffset()) {
                                refreshCalendar();
                                cvAdapter.setSelectedDay(currentSelected_yyyyMMdd != null ? currentSelected_yyyyMMdd : current_yyyyMMdd);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception when checking for timezone changes");
                            e.printStackTrace();
                        }
                        // The camera just became available for today and nothing has been played
                        // yet, so live starts. Losing availability while live stops the stream and
                        // leaves fullscreen.
                        if (isCameraAvailable && !isCameraAvailableForStreaming && isToday && videoViewLayout != null) {
                            if (!hasPlaybackTriggeredOnce) {
                                onLiveStreamSelected();
                            }
                        } else if (!isCameraAvailable && isLiveStreaming) {
                            stop();

                            //If the video is fullscreen, navigate back to the portrait screen
                            if (isFullscreen) {
                                onFullscreenRequest(false, null);
                            }
                        }
                        isCameraAvailableForStreaming = isCameraAvailable;
                    }
                });

                videoViewLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        videoViewLayout.refresh();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in TimelineFragment's onNotification");
            e.printStackTrace();
        }
    }

    /**
     * Every condition must hold: connected, no privacy mode, no urgent update on the camera or its
     * base station, base station not updating, network up, neither one restricted, and mobile data
     * use under 100%. Any exception counts as unavailable.
     */
    private boolean isCameraAvailableForStreaming(){
        try {
            CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
            if(propertiesData.getConnectionState() == IBSNotification.ConnectionState.available
                    && !propertiesData.isPrivacyActive()
                    && !camera.isUrgentUpdateRequired()
                    && (camera.getParentBasestation() == null || !camera.getParentBasestation().isUrgentUpdateRequired())
                    && (camera.getParentBasestation() == null
                        || (camera.getParentBasestation().getActivityState() != IBSNotification.ActivityState.updatePending
                            && camera.getParentBasestation().getActivityState() != IBSNotification.ActivityState.upgradeInProgress))
                    && NetworkUtils.getInstance().isNetworkAvailable()
                    && !camera.isRestricted()
                    && (camera.getParentBasestation() == null || !camera.getParentBasestation().isRestricted())
                    && (!camera.isArloMobilePlan() || camera.getArloMobileStatistics() == null || camera.getArloMobileStatistics().getPercentUsed() < 100)) {
                // These models can only stream while connected to AC power
                if((camera.getModelId().equalsIgnoreCase("VMC4030p") || camera.getModelId().equalsIgnoreCase("VMC5040"))
                        && camera.getPropertiesData().isConnectedToACPower() != Boolean.TRUE) {
                    return false;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onVideoPlayerPlayClicked(IjkPlayerController controller) {
        mMediaPlayerControl.start();
    }

    @Override
    public void onVideoPlayerPauseClicked(IjkPlayerController controller) {
        mMediaPlayerControl.pause();
    }

    /** IjkPlayerSession.OnPlayerSessionChangeListener implementation **/

    @Override
    public void onPlayerSessionStateChanged(BasePlayerSession session, BasePlayerSession.State state) {

        // The timeline marks live playback only while a live session is PLAYING.
        if (state == BasePlayerSession.State.PLAYING) {
            timelineView.setLiveStreaming(isLiveStreaming);
        } else {
            timelineView.setLiveStreaming(false);
        }

        // Starts the playback timer when a recorded session is attached and the timer is idle; in
        // every other case a running timer is stopped.
        if(mController.getSession() != null && !isLiveStreaming && (timelineView.isPlaybackTimerRunning() == false)) {
            timelineView.startPlaybackTimer();
        } else if(timelineView.isPlaybackTimerRunning()){
            timelineView.stopPlaybackTimer();
        }
    }

    @Override
    public void onPlayerSessionBufferingUpdate(BasePlayerSession session, boolean updating) {
    }

    @Override
    public void onPlayerSessionError(BasePlayerSession session, @NonNull com.torvilor.android.stream.error.Error error) {
    }

    @Override
    public void onVideoSizeChanged(String dataSource, int width, int height) {

    }

    /** IjkPlayerSession.OnPlayerSessionCompletedListener implementation **/

    @Override
    public void onPlayerSessionCompleted(IjkPlayerSession session) {
        //Check if the next clip is available to continue playback
        //If this is not available and the camera is streaming live then tap on the live button,
        //else default back to stopped state
        boolean hasNextClip = timelineView.hasNextClip();
        // The play button stays enabled only when another clip follows.
        videoViewLayout.setCVRAvailable(hasNextClip);
        if(hasNextClip){
            timelineView.goToNextClip();
        }else if(isCameraAvailableForStreaming() && current_yyyyMMdd.equals(currentSelected_yyyyMMdd)){
            onLiveStreamSelected();
        }else{
            onStopRequest();
        }
    }

    @Override
    public void onPTTRequest(boolean enableAudio, String source) {
    }

    @Override
    public void onTouchEvent() {
        // Touching the timeline collapses the calendar.
        updateControlsVisibility(false);
    }

    /**
     * Waits one interval, then re-fetches today's playlist with the flag set to true and restarts
     * itself, giving one refresh per interval until cancelled. It always fetches today, not the
     * selected day.
     */
    private class TimelineUpdaterTimer extends CountDownTimer{
        public TimelineUpdaterTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            HttpApi.getInstance().getDVRPlaylist(getActivity(), current_yyyyMMdd, camera, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int httpCode, String response) {
                    if(success) {
                        timelineView.setTimelineDayPlaylists((TimelineDayPlaylists) camera.getMapTimelinePlaylists().get(current_yyyyMMdd), true);
                    }
                }
            });
            start();
        }
    }

    @Override
    public void snapshotRequested() {
        // Only plays between onStart and onStop, while the sound player exists.
        if(mSoundPlayer != null){
            mSoundPlayer.play();
        }
    }

    public void setIsInSettingsAndSaveCurrentDate(boolean isInSettings) {
        this.isInSettings = isInSettings;

        try {
            // Stored as midnight of that day in the camera's time zone; onResume reselects it.
            savedDate = formatter_yyyyMMdd.parse(currentSelected_yyyyMMdd != null ? currentSelected_yyyyMMdd : current_yyyyMMdd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the calendar to be based on the device's new timezone.
     */
    private void refreshCalendar(){
        // Formatters are rebuilt so day keys and today's key follow the new zone; the adapter and
        // timeline are then moved to it.
        TimeZone timeZone = camera.getActualTimeZone();
        formatterMMMMd = new SimpleDateFormat(getString(R.string.date_format_month_day), LocaleUtils.getDefaultFormatLocale());
        formatterMMMM = new SimpleDateFormat(getString(R.string.date_format_month), LocaleUtils.getDefaultFormatLocale());
        formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US);
        formatterMMMMd.setTimeZone(timeZone);
        formatterMMMM.setTimeZone(timeZone);
        formatter_yyyyMMdd.setTimeZone(timeZone);
        current_yyyyMMdd = formatter_yyyyMMdd.format(new Date());

        // Update the calendar's timezone and days.
        cvAdapter.setTimezone(timeZone);
        cvAdapter.refreshDays();
        cvAdapter.notifyDataSetChanged();

        // Update the timeline timezone.
        timelineView.setTimeZone(timeZone);
    }
    /**
     * Calculates the number of days to display as scrollable days in the calendar.
     * @return the number of days from the earliest day with recordings up to today, or 31 if unknown
     */
    private int calculateDaysToDisplay() {
        // Sorts listDays in place; yyyyMMdd keys sort chronologically, so index 0 is the earliest
        // day. Rounding absorbs 23- or 25-hour days: an earliest day 20 days back gives 20 + 1 =
        // 21. An empty list or a parse failure gives 31.
        if(listDays.isEmpty() == false) {
            try {
                Date todayDate = formatter_yyyyMMdd.parse(current_yyyyMMdd);
                Collections.sort(listDays);
                String earliestDay = listDays.get(0);
                Date earliestDatePlaylistsArentNull = formatter_yyyyMMdd.parse(earliestDay);
                return (int) Math.round((todayDate.getTime() - earliestDatePlaylistsArentNull.getTime()) / (1000.0 * 60 * 60 * 24)) + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 31;
    }

    /**
     * Returns true if the device satisfies the requirements to have Continuous Video Recording capabilities.
     * If this returns true, the Timeline interface is supposed to be shown along with the calendar.
     * @return true if the device satisfies the above mentioned conditions, false otherwise.
     */
    private boolean isReadyForCVR(){
        // Also false while the camera is unknown.
        return this.camera != null && this.camera.getCVREnabled();
    }

}
