package com.torvilor.android.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.babycam.BabycamControlsListener;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.IEducationalLayerClickListener;
import com.torvilor.android.geo.OnGeoLocationStateChangedListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.smartanalytics.SmartActionsLayoutListener;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.IConnectionChangeListener;
import com.torvilor.android.utils.OnTrimMemoryEventListener;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.utils.SoundPlayer;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.BaseStationBridgeWidget;
import com.torvilor.android.widget.ChimeWidget;
import com.torvilor.android.widget.DeviceSectionView;
import com.torvilor.android.widget.DoorbellWidget;
import com.torvilor.android.widget.OnDeviceWidgetSettingsButtonClickListener;
import com.torvilor.android.widget.SirenCameraContainer;
import com.torvilor.android.widget.SirenWidget;
import com.torvilor.android.widget.light.LightWidget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.IjkPlayerController;
import tv.danmaku.ijk.media.widget.VideoViewLayout;

public class CameraViewFragment extends ArloFragment
        implements IjkPlayerController.IjkPlayerControllerActionListener, INotificationListener, VideoViewLayout.OnBtnNumRecordingsClickListener,
        DataModelEventClassListener, IConnectionChangeListener, IjkPlayerController.OnSnapshotRequestedListener,
        OnGeoLocationStateChangedListener, OnGeoNotificationDismissListener, OnTrimMemoryEventListener,
        IEducationalLayerClickListener, SirenWidget.OnSirenWidgetClickedListener,
        OnDeviceCapabilitiesReadyListener, BabycamControlsListener, VideoViewLayout.OnVideoViewActionButtonClickListener,
        IjkPlayerController.OnVideoPlayerControlClickListener, IjkPlayerSession.OnPlayerSessionChangeListener,
        LightWidget.OnLightWidgetSwitchedListener, OnDeviceWidgetSettingsButtonClickListener,
        VideoViewLayout.OnCVRButtonClickListener, StreamUtils.OnStreamSessionReplacedListener,
        LightWidget.OnLightWidgetAlertClickListener, LightWidget.OnLightWidgetUpdatingClickListener,
        DoorbellWidget.OnDoorbellAlertClickListener, ChimeWidget.OnChimeAlertClickListener, SmartActionsLayoutListener,
        BaseStationBridgeWidget.OnBaseStationBridgeWidgetClickedListener, VideoViewLayout.OnSpotlightSeekbarListener {

    private boolean isTablet;

    private GridLayout mGridLayout;
    private ArrayList<View> mViews = new ArrayList<>();
    /**
     * Keyed by device id. mVideoViewIdActivePTT and the player callbacks look up views with that
     * same key.
     */
    private HashMap<String, VideoViewLayout> mapVideoViewLayouts = new HashMap<>(2);
    private Set<SirenCameraContainer> setSirenContainers = new HashSet<>();
    private HashMap<String, SirenWidget> mapSirenWidgets = new HashMap<>();
    private HashMap<String, LightWidget> mapLightWidgets = new HashMap<>();
    private HashMap<String, ChimeWidget> mapChimeWidgets = new HashMap<>();
    private HashMap<String, DoorbellWidget> mapDoorbellWidgets = new HashMap<>();
    private HashMap<String, BaseDeviceWidget> mapWidgets = new HashMap<>();

    private SoundPlayer mSoundPlayer;

    private boolean isFullscreen;
    private String idFullScreen = null;
    private RelativeLayout mGridLayoutContainer;
    private BlockableScrollView mScrollView;
    private int mLastScrollViewTop = 0;
    private int mLastOrientation = -1;
    private String mVideoViewIdActivePTT = null;
    private boolean isSplitView = false;

    private boolean isOnCurrentTab = false;
    private boolean isSingleView = false;

    private VideoViewLayout createVideoView(CameraInfo cameraInfo, int index, int configOrientation, boolean isOnlyWidget) {
        VideoViewLayout res;
        boolean isHd = false;
        // An existing layout is reused so its player and listeners survive a rebuild. The map is
        // keyed by device id, while mapWidgets below uses the unique id.
        if (mapVideoViewLayouts.get(cameraInfo.getDeviceId()) != null) {
            res = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
        }
        else {
            res = new VideoViewLayout(getActivity(), cameraInfo, false, isHd, isOnlyWidget,
                    true);
            res.onOrientationChanged(configOrientation);
            res.setBabycamControlsListener(this);
            res.setOnVideoViewActionButtonClickListener(this);
            res.setOnCVRButtonClickListener(this);
            res.setOnSpotlightSeekbarListener(this);
            res.setOnBtnNumRecordingsClickListener(this);
            res.setDisplayedErrorLevel(1);

            //Set up the player controller and its callbacks
            IjkPlayerController playerController = new IjkPlayerController(res, false, false);
            playerController.setCameraInfo(cameraInfo);
            playerController.setOnInvalidateVideoViewListener(CameraViewFragment.this);

            playerController.setOnSnapshotRequestedListener(this);
            playerController.setOnVideoPlayerControlClickListener(this);
            res.setController(playerController);

            //Initialize views
            res.setId(cameraInfo.getDeviceId());
            res.setIndex(index);
            res.setSmartActionsLayoutListener(((MainScreenActivity) getContext()).getSmartActionsLayoutListener());
            res.setBlockableScrollView(mScrollView);
            res.setOnGeoNotificationDismissListener(this);
            mapVideoViewLayouts.put(cameraInfo.getDeviceId(), res);
            mapWidgets.put(cameraInfo.getUniqueId(), res);
        }
        if (isSingleView) {
            res.setSingleView(true);
        }
        return res;
    }

    private void addCameraWidgetWithContainer(CameraInfo cameraInfo,
                                              final int orientation, boolean isBidi, boolean isOnlyWidget) {
        addSirenCameraContainer(null, cameraInfo, orientation, null, isBidi, isOnlyWidget);
    }

    private SirenCameraContainer addSirenCameraContainer(SirenInfo sirenInfo, CameraInfo cameraInfo,
                                                         int orientation, List<SirenCameraContainer> list, boolean isBidi, boolean isOnlyVideoView) {
        // Returns null when there is neither a siren nor a camera, so callers must tolerate a null
        // result.
        if (sirenInfo == null && cameraInfo == null) {
            return null;
        }
        SirenCameraContainer container = new SirenCameraContainer(getActivity());
        container.setBigSirenWidgetAllowed(orientation == Configuration.ORIENTATION_LANDSCAPE);
        container.onOrientationChanged(orientation);
        if (sirenInfo != null) {
            SirenWidget sirenWidget = new SirenWidget(getActivity(),
                    sirenInfo,
                    sirenInfo.isOn() ? false : (cameraInfo == null));
            sirenWidget.onOrientationChanged(orientation);
            sirenWidget.setOnSirenClickListener(this);
            container.setSirenWidget(sirenWidget);

            mapSirenWidgets.put(sirenInfo.getDeviceId(), sirenWidget);
        }
        if (cameraInfo != null) {
            if (mapVideoViewLayouts.containsKey(cameraInfo.getDeviceId())) {
                VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(cameraInfo.getDeviceId());
                videoViewLayout.setCanBeActivated(isOnlyVideoView);

                // A reused video view may still sit in an older container. It is detached first
                // because adding a view that already has a parent throws.
                ViewGroup previousParent = (ViewGroup) videoViewLayout.getParent();
                if (previousParent != null) {
                    previousParent.removeView(videoViewLayout);
                }
                container.setVideoViewLayout(videoViewLayout);
            } else if (cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned || cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.synced) {
                container.setVideoViewLayout(createVideoView(cameraInfo, 0, orientation, isOnlyVideoView));
            }
            container.setSirenStubNeeded(isBidi);
        } else if (list != null && sirenInfo.isOn()){
                list.add(container);
        }
        mViews.add(container);
        setSirenContainers.add(container);
        return container;
    }

    @Override
    public void onPause() {
        // The flag is static, so it is shared by every instance of this fragment.
        bWasPaused = true;

        // Paired with the registration in onResume.
        AppSingleton.getInstance().getGeoLocationManager().removeGeoLocationStateChangedListener(this);

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player exists only between onStart and onStop. onStop releases it and sets it to
        // null.
        mSoundPlayer = new SoundPlayer();
        mSoundPlayer.prepare(getActivity(), R.raw.camera_shutter);

        DeviceCapabilities.addOnDeviceCapabilitiesReadyListener(this);
    }

    private boolean shouldShowArloBabyTour() {
        return Preferences.canShowArloBabyTourEducational() &&
                DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class).anyMatch(cameraInfo -> {
                    return cameraInfo.getModelId().equals("ABC1000") && cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned;
                });
    }

    private CameraInfo getFirstProvisionedBabycam() {
        // Returns null when no provisioned camera of this model exists.
        return (CameraInfo) DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class).filter(cameraInfo -> {
            return cameraInfo != null && cameraInfo.getModelId().equals("ABC1000") && cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned;
        }).sorted().findFirst().orElse(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSingleton.getInstance().getGeoLocationManager().addGeoLocationStateChangedListener(this);

        // If the data model check fails, widget refresh and tab selection are skipped. The geo
        // listener is still registered so the removal in onPause stays paired.
        if (!VuezoneModel.CheckDataModelIntegrity(null)) {
            return;
        }

        for (LightWidget lightSystemWidget : mapLightWidgets.values()) {
            lightSystemWidget.refresh();
        }
        for (ChimeWidget chimeWidget : mapChimeWidgets.values()) {
            chimeWidget.refresh();
        }
        for (DoorbellWidget widget : mapDoorbellWidgets.values()) {
            widget.refresh();
        }

        checkForUrgentBridgeFW();

        FragmentActivity activity = getActivity();
        // Tab selection runs only when the camera tab is current, while onStop always unselects.
        if(activity != null && activity instanceof MainScreenActivity && ((MainScreenActivity)activity).getCurrentTabType() == MainScreenActivity.TabType.CAMERA) {
            onTabSelected();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }

        DeviceCapabilities.removeOnDeviceCapabilitiesReadyListener(this);

        onTabUnselected();
    }

    @Override
    public void onDestroy() {
        // Every video view is fully released and the map cleared, so any later createVideoView
        // builds fresh layouts.
        super.onDestroy();
        ((MainScreenActivity) getActivity()).setSmartActionsLayoutListener(null);

        // Release all video views!
        if (mapVideoViewLayouts != null) {
            for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values()) {
                if (videoViewLayout != null) {
                    videoViewLayout.releaseFull();
                }
            }
            mapVideoViewLayouts.clear();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the support fragment's child fragment manager through reflection
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);
            } catch (NoSuchFieldException | IllegalAccessException e) {}
        }
    }

    // ----------------------------- UI load & refresh -------------------------------------

    private void refreshLayout() {
        // Every view in mViews is re-added on each call, and a view can have only one parent. All
        // children must be removed first, or addView throws.
        mGridLayout.removeAllViews();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final int margin;
        // Portrait, fullscreen and single view use one column with no margin. Landscape uses
        // several columns, with the margin dropped in split view.
        if (isPortrait || isFullscreen || isSingleView) {
            mGridLayout.setColumnCount(1);
            margin = 0;
        } else {
            mGridLayout.setColumnCount(VuezoneModel.MAX_CAMERAS_IN_LINE_LANDSCAPE);
            margin = isSplitView ? 0 : getResources().getDimensionPixelSize(R.dimen.device_widget_margin);
        }

        ArrayList<View> visibleViews = new ArrayList<>();

        for (View v : mViews) {
            if (v instanceof DeviceSectionView) {
                DeviceSectionView deviceSectionView = ((DeviceSectionView)v);
                // Section headers are hidden in fullscreen, split and single view. Bridge widgets
                // below stay visible in single view.
                if (isFullscreen || isSplitView || isSingleView) {
                    deviceSectionView.setVisibility(View.GONE);
                } else {
                    deviceSectionView.setVisibility(View.VISIBLE);
                }

                if(isPortrait) {
                    deviceSectionView.setBackgroundResource(R.color.arlo_light_gray_section);
                } else {
                    deviceSectionView.setBackgroundResource(android.R.color.white);
                }
            } else if (v instanceof BaseStationBridgeWidget) {
                BaseStationBridgeWidget bridgeWidget = ((BaseStationBridgeWidget)v);
                if (isFullscreen || isSplitView) {
                    bridgeWidget.setVisibility(View.GONE);
                } else {
                    bridgeWidget.setVisibility(View.VISIBLE);
                }
            } else if (v instanceof SirenCameraContainer) {
                SirenCameraContainer container = ((SirenCameraContainer) v);

                // In fullscreen only the container holding the fullscreen video is shown, with its
                // siren hidden so the video takes the whole cell.
                if (isFullscreen) {
                    VideoViewLayout videoViewLayout = container.getVideoViewLayout();
                    SirenWidget sirenWidget;
                    if (videoViewLayout != null && videoViewLayout.isFullscreen()) {
                        sirenWidget = container.getSirenWidget();
                        if (sirenWidget != null) {
                            sirenWidget.setVisibility(View.GONE);
                        }
                        container.resetWidth();
                        container.setVisibility(View.VISIBLE);
                    } else {
                        container.setVisibility(View.GONE);
                    }
                } else if (isSplitView) {
                    VideoViewLayout videoViewLayout = container.getVideoViewLayout();
                    SirenWidget sirenWidget;
                    if (videoViewLayout != null) {
                        sirenWidget = container.getSirenWidget();
                        if (sirenWidget != null) {
                            sirenWidget.setVisibility(View.GONE);
                        }
                        container.resetWidth();
                        container.setVisibility(View.VISIBLE);
                    } else {
                        container.setVisibility(View.GONE);
                    }
                } else {
                    // Normal mode brings back siren widgets hidden by an earlier fullscreen or
                    // split layout.
                    container.setVisibility(View.VISIBLE);
                    SirenWidget sirenWidget = container.getSirenWidget();
                    if (sirenWidget != null) {
                        sirenWidget.setVisibility(View.VISIBLE);
                    }
                }
            } else if (isFullscreen || isSplitView || isSingleView) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
            // Visibility is read after it was set above, so visibleViews holds exactly the views
            // placed in the grid.
            if (v.getVisibility() == View.VISIBLE) {
                visibleViews.add(v);
            }
        }

        Iterator<View> visibleIterator = visibleViews.iterator();

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        // The width left after margins is split evenly across columns. With a 1080 px screen, two
        // columns and a 16 px margin there are three margins: 1080 - 3 * 16 = 1032, and 1032 / 2 =
        // 516 px per widget. In portrait there is one column and no margin, so each widget gets
        // the full 1080.
        int screenWidthWithoutMarginsAndPadding = screenSize.x - (mGridLayout.getColumnCount() + 1) * margin;
        int recomendedWidth = screenWidthWithoutMarginsAndPadding / mGridLayout.getColumnCount();

        int x = 0;
        int y = 0;

        while (visibleIterator.hasNext()) {

            View v = visibleIterator.next();
            GridLayout.Alignment alignment = GridLayout.TOP;
            int colspan;

            // A lone last view (outside split view) and section headers span the whole row
            if ((x == 0 && !visibleIterator.hasNext() && !isSplitView) || (v instanceof DeviceSectionView)) {
                colspan = mGridLayout.getColumnCount();
                alignment = GridLayout.CENTER;
            } else {
                colspan = 1;
            }

            // A section header always starts a fresh row. If the previous row is partly filled,
            // the header moves down instead of sharing it.
            if (v instanceof DeviceSectionView) {
                alignment = GridLayout.LEFT;
                if (x != 0) {
                    y++;
                    x = 0;
                }
            }

            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.rowSpec = GridLayout.spec(y, GridLayout.TOP);
            layoutParams.columnSpec = GridLayout.spec(x, colspan, alignment);
            layoutParams.rightMargin = margin;
            layoutParams.bottomMargin = margin;
            // Only the first column gets a left margin and only the first row a top margin. Inner
            // gaps come from the right and bottom margins of the neighbouring cell, so each gap is
            // one margin wide, not two.
            if(x == 0){
                layoutParams.leftMargin = margin;
            } else {
                layoutParams.leftMargin = 0;
            }
            if(y == 0){
                layoutParams.topMargin = margin;
            } else {
                layoutParams.topMargin = 0;
            }
            v.setLayoutParams(layoutParams);

            // The column only moves when another view follows, so y ends on the last row actually
            // used and the row count below is y + 1, not one too many.
            if (visibleIterator.hasNext()) {
                x = x + colspan;
                if (x >= mGridLayout.getColumnCount()) {
                    y++;
                    x = 0;
                }
            }
        }

        mGridLayout.setRowCount(y + 1);

        for (View v : visibleViews) {
            mGridLayout.addView(v);
            if(v instanceof BaseDeviceWidget){
                ((BaseDeviceWidget)v).setMaxWidth(recomendedWidth);
                ((BaseDeviceWidget)v).onResize();
            }
        }

        // Resource 0 clears the background outside fullscreen.
        mGridLayoutContainer.setBackgroundResource(isFullscreen ? R.color.arlo_black : 0);
        ((RequestPermissionsCompatActivity) getActivity()).setFullscreen(isFullscreen || isSplitView);

        if (isSplitView && !isFullscreen) {
            RelativeLayout.LayoutParams mScrollParams = (RelativeLayout.LayoutParams) mGridLayout.getLayoutParams();
            mScrollParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            mGridLayout.setLayoutParams(mScrollParams);

            mScrollView.setBackgroundResource(R.color.arlo_black);
        } else if (isSingleView) {
            RelativeLayout.LayoutParams mScrollParams = (RelativeLayout.LayoutParams) mGridLayout.getLayoutParams();
            mScrollParams.width = screenSize.x;
            mScrollParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mGridLayout.setLayoutParams(mScrollParams);

            mScrollView.setBackgroundResource(android.R.color.white);

        } else {
            RelativeLayout.LayoutParams mScrollParams = (RelativeLayout.LayoutParams) mGridLayout.getLayoutParams();
            mScrollParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mGridLayout.setLayoutParams(mScrollParams);

            mScrollView.setBackgroundResource(android.R.color.white);
        }

        // Fullscreen and split view lock to landscape. Tablets follow the user's rotation, and
        // phones are held in portrait otherwise.
        if (isFullscreen || isSplitView) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (isTablet) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        for (View v : visibleViews) {
            if (v instanceof SirenCameraContainer) {
                SirenCameraContainer container = (SirenCameraContainer)v;
                if (container.getVideoViewLayout() != null) {
                    String cameraUniqueId = ((MainScreenActivity) getActivity()).getFocusCameraUniqueId();
                    if (cameraUniqueId != null && cameraUniqueId.equals(container.getVideoViewLayout().getCameraInfo().getUniqueId())) {
                        // The scroll is delayed so the container has been laid out and getTop()
                        // reflects its new grid position.
                        mScrollView.postDelayed(() -> mScrollView.smoothScrollTo(0, container.getTop()), 100);
                    }
                    container.getVideoViewLayout().refresh();
                }
            }
        }
    }

    /**
     * Sums child tops up the parent chain until the scroll view is reached. A child at 20 in a
     * container at 300 in a grid at 0 gives 320. It also stops at a null or non-View parent and
     * returns the partial sum.
     */
    private int getTopInScrollView(ScrollView scrollView, View child){
        int y = child.getTop();
        ViewParent currentParent = child.getParent();
        if (currentParent == null || currentParent == scrollView || !(currentParent instanceof View)){
            return y;
        } else {
            return y + getTopInScrollView(scrollView, (View)currentParent);
        }
    }

    /**
     * The scroll is posted so it runs after the pending layout pass. Any exception inside the
     * runnable, including one from a null view, is printed and swallowed.
     */
    private final void focusOnView(final ScrollView sv, final View v){
        sv.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int y = getTopInScrollView(sv, v);
                    sv.scrollTo(0, y);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private static boolean bWasPaused;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Changes are ignored while the camera tab is not current. mLastOrientation is then left
        // as it was, so the next change seen on this tab is compared with the older value.
        if (!isOnCurrentTab) {
            return;
        }
        boolean bShouldRefreshLayout = false;
        // mLastOrientation starts at -1, so the first change that reaches this point always
        // rebuilds the layout.
        if (newConfig.orientation != mLastOrientation) {
            mLastOrientation = newConfig.orientation;
            mLastScrollViewTop = 0;
            bShouldRefreshLayout = true;
        }

        for (View view : mViews){
            if (view instanceof SirenCameraContainer) {
                ((SirenCameraContainer)view).setBigSirenWidgetAllowed(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
            if (view instanceof BaseDeviceWidget) {
                ((BaseDeviceWidget)view).onOrientationChanged(newConfig.orientation);
            }
        }

        // While push-to-talk is active on a camera, its view is scrolled back into sight after the
        // rotation.
        if (mVideoViewIdActivePTT != null) {
            VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(mVideoViewIdActivePTT);
            focusOnView(mScrollView, videoViewLayout);
        }
        // Video views are re-oriented 50 ms later, after the configuration pass. Failures are only
        // logged so the rest of the change goes through.
        mGridLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    for (VideoViewLayout videoViewLayout : mapVideoViewLayouts.values()){
                        videoViewLayout.onOrientationChanged(newConfig.orientation);

                        //Toggle visibility to force the video view to redraw
                        if(videoViewLayout.getController() == null || videoViewLayout.getController().isPlaying()){
                            videoViewLayout.getVideoView().setVisibility(View.GONE);
                            videoViewLayout.getVideoView().setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e){
                    Log.e("CameraViewFragment", "Exception in runnable from onConfigurationChanged: " + e.getMessage());
                }
            }
        }, 50);

        // The full grid is rebuilt only when the orientation actually changed. Other configuration
        // changes just update the widgets above.
        if (bShouldRefreshLayout) {
            refreshLayout();
        }
    }

    // ----------------------------- Video player callbacks ------------------------------------
    @Override
    public void onVideoSizeChanged(String videoViewLayoutId, int width, int height) {
        VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(videoViewLayoutId);
        if (videoViewLayout != null) {
            videoViewLayout.onVideoSizeChanged(width, height);
        }
    }


    /**
     * An unknown id returns from inside the try before the final refreshLayout, so nothing
     * changes. Any other error is logged and the layout is still refreshed.
     */
    @Override
    public void onFullscreenRequest(final boolean bFullscreen, final String videoViewLayoutId) {
        try {
            final VideoViewLayout videoViewLayout = mapVideoViewLayouts.get(videoViewLayoutId);
            if(videoViewLayout == null){
                return;
            }
            if (bFullscreen) {
                isFullscreen = true;
                idFullScreen = videoViewLayoutId;
                videoViewLayout.toggleFullscreen(true);
            } else {

                // Leaving fullscreen refreshes the layout now and again 50 ms later. The second
                // refresh is followed by scrolling back to the camera that was fullscreen.
                isFullscreen = false;
                idFullScreen = null;
                videoViewLayout.toggleFullscreen(false);

                //Refresh layout
                if (getActivity() != null && getActivity() instanceof MainScreenActivity) {
                    mScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed refresh is skipped if the fragment has lost its activity
                            // in the meantime.
                            if (getActivity() == null) {
                                return;
                            }
                            refreshLayout();
                            focusOnView(mScrollView, mapVideoViewLayouts.get(videoViewLayoutId));
                        }
                    }, 50);
                }
            }
        }  catch (Throwable t){
          Log.e("CameraViewFragment", "Error onFullscreenRequest:" + t.getMessage());
        }
        refreshLayout();
    }

}
