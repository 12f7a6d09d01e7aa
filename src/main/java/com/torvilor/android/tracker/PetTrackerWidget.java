/*
 * Shows one pet tracker as a card that switches between a compact list form and a full-screen
 * focused form, with a map whose marker is drawn from the tracker's photo and zone state.
 * setTrackerInfo stores the tracker, subscribes to be told when its photo is ready, and calls
 * refresh. refresh rewrites the labels and colors, shows or hides the focused-only views, and
 * places the marker once the map reports ready. Focus lives in isFocused and changes only through
 * setFocused, which rebuilds the map and refreshes; clicks only pass focus or action requests to
 * the two listeners. The host forwards lifecycle calls to the map, and release detaches the widget
 * from its tracker.
 */
package com.torvilor.android.tracker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.geo.location.Location;
import com.torvilor.android.geo.map.MapMarker;
import com.torvilor.android.geo.map.MapWidget;
import com.torvilor.android.geo.map.OnMapClickListener;
import com.torvilor.android.geo.map.OnMapReadyListener;
import com.torvilor.android.geo.map.UniversalMapWidget;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuAdapter;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItem;
import tv.danmaku.ijk.media.widget.popupmenu.PopupMenuItemText;

public class PetTrackerWidget extends BaseDeviceWidget implements View.OnClickListener, OnTrackerBitmapReadyListener, OnMapReadyListener, OnMapClickListener {

    private static final String TAG = PetTrackerWidget.class.getSimpleName();

    private View mContainer;
    /**
     * Null until setTrackerInfo and again after release; refresh does nothing while it is null.
     */
    private PetTrackerInfo mTrackerInfo;
    private RecyclerView mRecyclerView;
    private Context mContext;
    private View mHeaderBar;
    private ImageView mFocusedCloseButton;
    private View mBottomBar;
    private View mHeaderSensorContainer;
    private ArloTextView mNameTextView;
    private ArloTextView mStatusHeaderTextView;

    private OnTrackerFocusRequestedListener mFocusListener;
    private OnTrackerActionListener mActionListener;

    /**
     * Chooses between the compact and focused layouts, the marker map's touch mode, the size rules
     * and the background style. It is written only in setFocused.
     */
    private boolean isFocused = false;

    private View mFocusedBar;
    private ArloTextView mStatusFocusedTextView;
    private ImageView mPhotoFocusedImageView;
    private ArloTextView mNameFocusedTextView;
    private ArloTextView mTemperatureTextView;
    private ArloTextView mActivityTextView;
    private View mLiveTrackingButton;
    private ArloTextView mLiveTrackingTextView;
    private ImageView mLiveTrackingImageView;
    private View mMapButtonContainer;
    private ImageView mVirtualLeashImageView;
    private ImageView mRefreshImageView;
    private View mOptionsButton;
    private ListPopupWindow mOptionsPopupMenu;
    private PopupMenuAdapter mOptionsPopupMenuAdapter;
    private List<PopupMenuItem> mOptionsPopupMenuItems;

    private RelativeLayout mMapContainer;
    private MapWidget mMapWidget;
    /**
     * Created on the first ready-map setMarker call and reused afterwards; only its icon and
     * location change.
     */
    private MapMarker mMarker;

    /**
     * Sizes in bitmap pixels for the marker icon: a 70 px radius circle with a 10 px border, above
     * a 31 px wide, 24 px tall pointer.
     */
    private static final int MARKER_CIRCLE_RADIUS = 70;
    private static final int MARKER_CIRCLE_STROKE_WIDTH = 10;
    private static final int MARKER_TRIANGLE_HEIGHT = 24;
    private static final int MARKER_TRIANGLE_WIDTH = 31;

    public PetTrackerWidget(Context context) {
        super(context);
        setup(context);
    }

    public PetTrackerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Both constructors share this setup. The refresh at its end does nothing, because no tracker
     * has been set yet.
     */
    private void setup(Context context) {
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToRoot true, so the layout's views become children of this widget
        // and findViewById below can find them.
        inflater.inflate(R.layout.pet_tracker_widget, this, true);

        mContainer = findViewById(R.id.pet_tracker_container);

        setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        setPadding(0, 0, 0, 0);

        mHeaderBar = findViewById(R.id.pet_tracker_header);
        mHeaderBar.setOnClickListener(this);
        mBottomBar = findViewById(R.id.pet_tracker_bottom_bar);
        mHeaderSensorContainer = findViewById(R.id.header_bar_layout_sensor);

        mFocusedCloseButton = (ImageView) findViewById(R.id.pet_tracker_focused_close_button);
        mFocusedCloseButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.arlo_black));
        mFocusedCloseButton.setOnClickListener(this);
        mNameTextView = (ArloTextView) findViewById(R.id.pet_tracker_textview_name);
        mNameTextView.setTypeface(OpenSans.SEMIBOLD);
        mStatusHeaderTextView = (ArloTextView) findViewById(R.id.pet_tracker_textview_status_header);

        mFocusedBar = findViewById(R.id.pet_tracker_focused_bar);
        mStatusFocusedTextView = (ArloTextView) findViewById(R.id.pet_tracker_textview_status_focused);
        mPhotoFocusedImageView = (ImageView) findViewById(R.id.pet_tracker_photo_imageview);
        mNameFocusedTextView = (ArloTextView) findViewById(R.id.pet_tracker_textview_name_focused);
        mTemperatureTextView = (ArloTextView) findViewById(R.id.pet_tracker_temperature_text_view);
        mTemperatureTextView.setOnClickListener(this);
        mActivityTextView = (ArloTextView) findViewById(R.id.pet_tracker_activity_text_view);
        mActivityTextView.setOnClickListener(this);
        mLiveTrackingButton = findViewById(R.id.pet_tracker_live_tracking_button);
        mLiveTrackingButton.setOnClickListener(this);
        mLiveTrackingTextView = (ArloTextView) findViewById(R.id.pet_tracker_live_tracking_text_view);
        mLiveTrackingTextView.setTypeface(OpenSans.SEMIBOLD);
        mLiveTrackingImageView = (ImageView) findViewById(R.id.pet_tracker_live_tracking_imageview);
        mMapButtonContainer = findViewById(R.id.pet_tracker_map_button_container);
        mVirtualLeashImageView = (ImageView) findViewById(R.id.pet_tracker_virtual_leash_image_view);
        mVirtualLeashImageView.setOnClickListener(this);
        mRefreshImageView = (ImageView) findViewById(R.id.pet_tracker_refresh_image_view);
        mRefreshImageView.setOnClickListener(this);

        mOptionsButton = findViewById(R.id.pet_tracker_options_image_view);
        mOptionsButton.setOnClickListener(this);

        mMapContainer = (RelativeLayout) findViewById(R.id.pet_tracker_map_container);
        mMapContainer.setOnClickListener(this);

        // The map is built here with isFocused still false; setFocused later rebuilds it.
        createMap();

        refresh();

    }

    /**
     * Clears the container first, then unhooks both listeners and destroys the map, so the old
     * instance can no longer call back into refresh or request focus.
     */
    private void removeMap() {

        mMapContainer.removeAllViews();

        if (mMapWidget != null) {
            mMapWidget.removeOnMapReadyListener(this);
            mMapWidget.removeOnMapClickListener(this);
            mMapWidget.onDestroy();
            mMapWidget = null;
        }

    }

    /**
     * The constructor is the only place the inverse of isFocused reaches the map. A focus change
     * therefore needs a new map from removeMap followed by this method. The null check keeps a
     * second call from adding a duplicate.
     */
    private void createMap() {

        if (mMapWidget == null) {
            mMapWidget = new UniversalMapWidget(mContext, !isFocused);
            mMapWidget.addOnMapReadyListener(this);
            mMapWidget.addOnMapClickListener(this);
            mMapContainer.addView(mMapWidget, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // The new map is resumed at once, because the host's onResume may already have run for
            // the map it replaces.
            mMapWidget.onResume();
        }

    }

    /**
     * The result is 140 px wide and 154 px tall (140 - 10 + 24). It holds a white disc, the photo
     * cropped to that disc, a green or out-of-zone colored border, and a pointer whose tip sits at
     * the bottom center.
     */
    private Bitmap getMarkerBitmap() {

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        // The triangle starts inside the circle border, so it overlaps it by the stroke width
        Bitmap markerBitmap = Bitmap.createBitmap(2 * MARKER_CIRCLE_RADIUS, 2 * MARKER_CIRCLE_RADIUS - MARKER_CIRCLE_STROKE_WIDTH + MARKER_TRIANGLE_HEIGHT, conf);
        Canvas canvas = new Canvas(markerBitmap);
        // Fills the bitmap with fully transparent pixels, so everything outside the disc and
        // pointer stays see-through on the map.
        canvas.drawARGB(0, 0, 0, 0);

        Bitmap photo = mTrackerInfo.getBitmap();

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.WHITE);
        // The white disc must be drawn before the photo. The SRC_IN photo draw keeps only pixels
        // where the bitmap is already opaque.
        canvas.drawCircle(MARKER_CIRCLE_RADIUS, MARKER_CIRCLE_RADIUS, MARKER_CIRCLE_RADIUS, circlePaint);

        int borderColor = ContextCompat.getColor(mContext, mTrackerInfo.isInZone() ? R.color.arlo_green : R.color.pet_tracker_marker_out_of_zone);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (photo != null) {

            // Crops the photo to its centered square. For a 200x120 photo, minSize is 120 and the
            // source rect is (40, 0, 160, 120), which is then scaled into the 140x140 disc area.
            int minSize = Math.min(photo.getWidth(), photo.getHeight());
            Rect rectSrc = new Rect((photo.getWidth() - minSize) / 2, (photo.getHeight() - minSize) / 2, photo.getWidth() - (photo.getWidth() - minSize) / 2, photo.getHeight() - (photo.getHeight() - minSize) / 2);
            Rect rectDst = new Rect(0, 0, 2 * MARKER_CIRCLE_RADIUS, 2 * MARKER_CIRCLE_RADIUS);

            // SRC_IN keeps photo pixels only where the disc was painted, which clips the photo to
            // a circle. Without a photo the disc stays plain white.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(photo, rectSrc, rectDst, paint);
        }

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(borderColor);
        circlePaint.setStrokeWidth(MARKER_CIRCLE_STROKE_WIDTH);
        // Drawing at radius 70 - 5 = 65 with a 10 px stroke puts the border between radius 60 and
        // 70, fully inside the bitmap.
        canvas.drawCircle(MARKER_CIRCLE_RADIUS, MARKER_CIRCLE_RADIUS, MARKER_CIRCLE_RADIUS - circlePaint.getStrokeWidth() / 2, circlePaint);

        Point a, b, c;
        // With integer division 31 / 2 = 15, the pointer's base runs from (55, 130) to (85, 130)
        // and its tip is at (70, 154), the bitmap's bottom edge.
        a = new Point(MARKER_CIRCLE_RADIUS, 2 * MARKER_CIRCLE_RADIUS - MARKER_CIRCLE_STROKE_WIDTH + MARKER_TRIANGLE_HEIGHT);
        b = new Point(MARKER_CIRCLE_RADIUS - MARKER_TRIANGLE_WIDTH / 2, 2 * MARKER_CIRCLE_RADIUS - MARKER_CIRCLE_STROKE_WIDTH);
        c = new Point(MARKER_CIRCLE_RADIUS + MARKER_TRIANGLE_WIDTH / 2, 2 * MARKER_CIRCLE_RADIUS - MARKER_CIRCLE_STROKE_WIDTH);
        Path path = new Path();
        path.moveTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.lineTo(a.x, a.y);
        path.lineTo(b.x, b.y);

        path.close();
        Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setColor(borderColor);
        pathPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        // Rounds the pointer's corners by 4 px so its tip and the joins with the border look soft.
        pathPaint.setPathEffect(new CornerPathEffect(4));
        canvas.drawPath(path, pathPaint);

        return markerBitmap;

    }

    /**
     * Does nothing until the map is ready; onMapReady later calls refresh, which comes back here.
     * The icon is rebuilt only when the marker is new or redraw is true. Location, marker and
     * camera (zoom 15, no animation) are updated on every ready call.
     */
    private void setMarker(Location position, boolean redraw) {

        Log.d(TAG, "setMarker: " + position.toString());

        if (mMapWidget.isMapReady()) {

            if ((mMarker == null) || redraw) {

                if (mMarker == null) {
                    mMarker = new MapMarker();
                }

                mMarker.setBitmapIcon(getMarkerBitmap());

            }

            mMarker.setLocation(position);
            mMapWidget.setMarker(mMarker);
            mMapWidget.moveCamera(position, 15, false);

        }

    }

    /**
     * These four lifecycle calls go to whichever map setFocused last created. The host has to call
     * them for the map to run.
     */
    public void onLowMemory() {
        mMapWidget.onLowMemory();
    }

    public void onResume() {
        mMapWidget.onResume();
    }

    public void onPause() {
        mMapWidget.onPause();
    }

    public void onDestroy() {
        mMapWidget.onDestroy();
    }

    /**
     * Registers this widget for the tracker's photo-ready callback before refreshing, so a photo
     * that arrives later redraws the marker.
     */
    public void setTrackerInfo(PetTrackerInfo trackerInfo) {
        mTrackerInfo = trackerInfo;
        mTrackerInfo.addOnTrackerBitmapReadyListener(this);
        refresh();
    }

    @Override
    public void refresh() {

        if (mTrackerInfo != null) {

            mNameTextView.setText(mTrackerInfo.getDeviceName());
            mNameFocusedTextView.setText(mTrackerInfo.getDeviceName());
            mStatusHeaderTextView.setText(getStatusString());
            mStatusHeaderTextView.setTextColor(ContextCompat.getColor(mContext, mTrackerInfo.isInZone() ? R.color.arlo_gray_section_name : R.color.arlo_alert_red));
            mStatusFocusedTextView.setText(getStatusString());
            mStatusFocusedTextView.setTextColor(ContextCompat.getColor(mContext, mTrackerInfo.isInZone() ? R.color.arlo_gray_section_name : R.color.arlo_alert_red));

            // The header only opens focus, so it stops being clickable while focused.
            mHeaderBar.setClickable(!isFocused);

            mFocusedCloseButton.setVisibility(isFocused ? VISIBLE : GONE);
            mStatusHeaderTextView.setVisibility(isFocused ? GONE : VISIBLE);
            mHeaderSensorContainer.setVisibility(isFocused ? GONE : VISIBLE);
            LinearLayout.LayoutParams nameLayoutParams = (LinearLayout.LayoutParams) mNameTextView.getLayoutParams();
            nameLayoutParams.gravity = isFocused ? Gravity.CENTER : Gravity.LEFT;
            mNameTextView.setLayoutParams(nameLayoutParams);
            mFocusedBar.setVisibility(isFocused ? VISIBLE : GONE);
            mLiveTrackingButton.setVisibility(isFocused ? VISIBLE : GONE);

            RelativeLayout.LayoutParams mapButtonContainerLayoutParams = (RelativeLayout.LayoutParams) mMapButtonContainer.getLayoutParams();
            // The map buttons sit higher and further in when focused: 40 dp and 20 dp margins,
            // against 10 dp and 10 dp compact.
            mapButtonContainerLayoutParams.bottomMargin = PixelUtil.dpToPx(getContext(), isFocused ? 40 : 10);
            mapButtonContainerLayoutParams.rightMargin = PixelUtil.dpToPx(getContext(), isFocused ? 20 : 10);
            mMapButtonContainer.setLayoutParams(mapButtonContainerLayoutParams);

            if (mTrackerInfo.getGPS() != null) {
                setMarker(mTrackerInfo.getGPS().getLocation(), false);
            }

            if (mMapWidget != null) {
                // The map takes touches only when focused; in compact form a map click goes to
                // onMapClick instead.
                mMapWidget.setTouchable(isFocused);
            }

        }

    }

    public PetTrackerInfo getTrackerInfo() {
        return mTrackerInfo;
    }

    /**
     * The list that holds this widget.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /**
     * Lets go of the tracker, so a recycled widget no longer hears its photo arrive.
     */
    public void release() {
        if (mTrackerInfo != null) {
            mTrackerInfo.removeOnTrackerBitmapReadyListener(this);
            mTrackerInfo = null;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.pet_tracker_header:
                // The header can only ask to enter focus, and only from the compact form.
                if (!isFocused && (mFocusListener != null) && isFocusedModeAllowed()) {
                    mFocusListener.onTrackerFocusRequested(mTrackerInfo.getDeviceId(), true);
                }
                break;
            case R.id.pet_tracker_focused_close_button:
            case R.id.pet_tracker_map_container:
                // The close button and the map container both ask for the opposite of the current
                // state: leave when focused, enter when compact.
                if ((mFocusListener != null) && (isFocused || isFocusedModeAllowed())) {
                    mFocusListener.onTrackerFocusRequested(mTrackerInfo.getDeviceId(), !isFocused);
                }
                break;
            case R.id.pet_tracker_options_image_view:
                setOptionsPopupVisible(true);
                break;
            case R.id.pet_tracker_live_tracking_button:
                if (mActionListener != null) {
                    mActionListener.onTrackerLiveTrackingClicked(mTrackerInfo.getDeviceId());
                }
                break;
            case R.id.pet_tracker_virtual_leash_image_view:
                if (mActionListener != null) {
                    mActionListener.onTrackerVirtualLeashClicked(mTrackerInfo.getDeviceId());
                }
                break;
            case R.id.pet_tracker_refresh_image_view:
                if (mActionListener != null) {
                    mActionListener.onTrackerRefreshClicked(mTrackerInfo.getDeviceId());
                }
                break;
            case R.id.pet_tracker_temperature_text_view:
                if (mActionListener != null) {
                    mActionListener.onTrackerTemperatureClicked(mTrackerInfo.getDeviceId());
                }
                break;
            case R.id.pet_tracker_activity_text_view:
                if (mActionListener != null) {
                    mActionListener.onTrackerActivityClicked(mTrackerInfo.getDeviceId());
                }
                break;

        }

    }

    /**
     * Returns early when the state is unchanged, so repeated calls do not tear down and rebuild
     * the map.
     */
    public void setFocused(boolean focused) {

        if (focused == isFocused) return;

        isFocused = focused;

        // The old map must go before the new one is made, because createMap skips creation while
        // mMapWidget is set.
        removeMap();
        createMap();

        refresh();

    }

    public void exitFocusedMode() {
        setFocused(false);
    }

    public void setFocusListener(OnTrackerFocusRequestedListener focusListener) {
        mFocusListener = focusListener;
    }

    public void setActionListener(OnTrackerActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public void onTrackerBitmapReady(Bitmap bitmap) {
        setMarker(mTrackerInfo.getPosition(), true);
    }

    /**
     * Builds text such as the in-zone label followed by an age in parentheses. The age is the
     * number of seconds since getLastUpdated, which is taken as milliseconds, and the label picks
     * the largest whole unit.
     */
    private String getStatusString() {

        if (mTrackerInfo == null) return "";

        String result = "";

        result += mContext.getString(mTrackerInfo.isInZone() ? R.string.geo_setup_enabled_devices_pg_label_in_zone : R.string.geo_setup_enabled_devices_pg_label_out_of_zone);
        result += " (";

        // Examples: 45 s reads as just now, 150 s as 2 minutes, 7200 s as 2 hours, and 90000 s as
        // 1 day by integer division. A negative age from a future timestamp falls into just now.
        long timeFrom = (System.currentTimeMillis() - mTrackerInfo.getLastUpdated()) / 1000;
        if (timeFrom < 60) {
            result += AppSingleton.getInstance().getString(R.string.camera_time_lapsed_since_active_just_now);
        } else if (timeFrom < 60 * 60) {
            result += String.format(AppSingleton.getInstance().getString(R.string.camera_time_lapsed_since_active_in_minutes), String.valueOf(timeFrom / 60));
        } else if (timeFrom < 24 * 60 * 60) {
            result += String.format(AppSingleton.getInstance().getString(R.string.camera_time_lapsed_since_active_in_hours), String.valueOf(timeFrom / (60 * 60)));
        } else {
            result += String.format(AppSingleton.getInstance().getString(R.string.camera_time_lapsed_since_active_in_days), String.valueOf(timeFrom / (24 * 60 * 60)));
        }

        result += ")";

        return result;

    }

    @Override
    public void onOrientationChanged(int newOrientation) {

        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE && !isFocused) {
            setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
            setPadding(widgetMargin, widgetMargin, widgetMargin, widgetMargin);
        } else {
            setPadding(0, 0, 0, 0);
            setBackgroundResource(android.R.color.transparent);
        }

    }

    @Override
    protected int getWidthForHeight(int height) {
        // In compact form the map area keeps 16:9 below the bar. For example, a height of 180 plus
        // barHeight gives a width of 320.
        return isFocused ? -20 : (height - barHeight) * 16 / 9;
    }

    @Override
    protected int getHeightForWidth(int width) {
        // The inverse of getWidthForHeight: a width of 320 gives 180 + barHeight.
        return isFocused ? -20 : width * 9 / 16 + barHeight;
    }

    @Override
    public void onResize() {

        // In focused form the widget fills its parent instead of using the ratio sizing in the
        // base class. The orientation styling is then applied again so the background and padding
        // match the new size. This is skipped while the widget is hidden or not yet laid out.
        if (isFocused) {
            if (getLayoutParams() != null && getVisibility() != View.GONE) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(layoutParams);
                onOrientationChanged(getContext().getResources().getConfiguration().orientation);
            }
        } else {
            super.onResize();
        }

    }

    //region Options Popup Menu
    //===============================================================================================================
    public void setOptionsPopupVisible(boolean visible) {

        // Showing always rebuilds the items and width first. Hiding only dismisses a popup that
        // has already been created.
        if (visible) {
            setupOptionsMenu();
            mOptionsPopupMenu.show();
        } else if (mOptionsPopupMenu != null) {
            mOptionsPopupMenu.dismiss();
        }

    }

    private void setupOptionsMenu() {

        // The popup, its click handler and its adapter are created once and reused. Later calls
        // only go on to updateOptionsMenu.
        if (mOptionsPopupMenu == null) {

            mOptionsPopupMenu = new ListPopupWindow(getContext());
            mOptionsPopupMenu.setAnchorView(mOptionsButton);
            mOptionsPopupMenu.setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The negative offset of the button's height lifts the popup so it opens over the
            // button rather than below it. The height is read only once, when the popup is first
            // built.
            mOptionsPopupMenu.setVerticalOffset(-mOptionsButton.getHeight());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mOptionsPopupMenu.setDropDownGravity(Gravity.END);
            }

            mOptionsPopupMenu.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    // The popup is dismissed before the item is handled, so it closes even when
                    // the item matches no action.
                    mOptionsPopupMenu.dismiss();

                    PopupMenuItem item = (PopupMenuItem) mOptionsPopupMenuAdapter.getItem(position);
                    if (item != null && item instanceof PopupMenuItemText) {

                        PopupMenuItemText itemText = (PopupMenuItemText) item;

                        // Items are told apart by comparing their title, ignoring case, with the
                        // same strings updateOptionsMenu uses to build them.
                        if (itemText.getTitle().equalsIgnoreCase(getContext().getString(R.string.quick_alert_menu_item_label_device_settings))) {

                            if (mActionListener != null) {
                                mActionListener.onTrackerDeviceSettingsClicked(mTrackerInfo.getDeviceId());
                            }

                        } else if (itemText.getTitle().equalsIgnoreCase(getContext().getString(R.string.system_devices_widget_pet_tracker_label_track_history))) {

                            if (mActionListener != null) {
                                mActionListener.onTrackerHistoryClicked(mTrackerInfo.getDeviceId());
                            }

                        }

                    }
                }

            });

            mOptionsPopupMenuItems = new ArrayList<>();
            // The adapter is built over mOptionsPopupMenuItems itself, so updateOptionsMenu can
            // change the list in place and then notify the adapter.
            mOptionsPopupMenuAdapter = new PopupMenuAdapter(getContext(), mOptionsPopupMenuItems);
            mOptionsPopupMenu.setAdapter(mOptionsPopupMenuAdapter);

        }

        updateOptionsMenu();
    }

    private void updateOptionsMenu() {

        // Clearing first keeps repeated shows from adding the two entries more than once.
        mOptionsPopupMenuItems.clear();
        mOptionsPopupMenuItems.add(new PopupMenuItemText(getContext().getString(R.string.quick_alert_menu_item_label_device_settings)));
        mOptionsPopupMenuItems.add(new PopupMenuItemText(getContext().getString(R.string.system_devices_widget_pet_tracker_label_track_history)));

        // This is a little tricky: we need to
        // measure the contents of the menu to be shown under the anchor,
        // all items from the adapter are measured to obtain the best width
        // with which we can expand the menu.

        View itemView = null;
        int itemType = 0;

        ViewGroup measureParent = null;
        int maxWidth = 0;
        int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = mOptionsPopupMenuAdapter.getCount();
        for (int i = 0; i < count; i++) {

            final int positionType = mOptionsPopupMenuAdapter.getItemViewType(i);
            // A view made for one view type is not passed back for another type. Resetting it to
            // null makes the adapter inflate a new view.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            if (measureParent == null) {
                // The adapter gets one parent to inflate against, and it is created only once
                // across all items.
                measureParent = new FrameLayout(mContext);
            }
            itemView = mOptionsPopupMenuAdapter.getView(i, itemView, measureParent);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // UNSPECIFIED specs let each row report its natural width. The widest row, or 0 for an
            // empty list, becomes the popup's content width.
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }

        }

        mOptionsPopupMenu.setContentWidth(maxWidth);

        mOptionsPopupMenuAdapter.notifyDataSetChanged();

    }
    //===============================================================================================================
    //endregion

    private boolean isFocusedModeAllowed() {
        // Returns true, so the header and map-container checks pass whenever a focus listener is
        // set.
        return true;
    }

    @Override
    public void onMapReady() {
        refresh();
    }

    @Override
    public void onMapClick(Location location) {

        if (!isFocused && mFocusListener != null) {
            mFocusListener.onTrackerFocusRequested(mTrackerInfo.getDeviceId(), true);
        }

    }
}
