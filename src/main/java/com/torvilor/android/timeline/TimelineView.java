/*
 * Draws and drives a horizontally scrollable, pinch-zoomable day timeline for recorded and live
 * video. It shows dashes and time labels along the bottom, bars for recordings, sound and motion
 * with thumbnails, a centered time box, a live marker and a live trigger button, or two clip
 * handles in clip mode. Every element is placed with one mapping: screen x = left_padding +
 * x_start + fraction * total_content_width, where the fraction is a timeline second over
 * total_seconds and total_content_width grows with scaleFactor. Touch handling picks a mode on
 * ACTION_DOWN and routes later moves by it, changing x_start, scaleFactor or the clip fractions
 * before redrawing. On release, the second under the center goes to the listener either as a
 * playlist URL with an offset or as a stop request. setTimelineDayPlaylists must run first for
 * real data, because it sets total_seconds and the coordinates the drawing reads; two
 * self-restarting CountDownTimers then keep the playback and live seconds moving the view.
 */
package com.torvilor.android.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.asyncbitmaps.ImageWorker;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.ViewUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.PixelUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import tv.danmaku.ijk.media.widget.MediaPlayerControl;

public class TimelineView extends View {

	public static final String TAG = "com.torvilor.android.timeline.TimelineView";


	//region - Variables
    //region -- CONSTANTS
    static final int MIN_CLIP_SECONDS = 200;
    /**
     * Clip length limits in seconds. The handle drag handlers accept only lengths strictly between
     * these two values, while getClipData clamps its result into the closed range.
     */
    static final int MAX_CLIP_SECONDS = 2000;
    //endregion

    /**
     * Minimum zoom level
     */
    private static float MIN_ZOOM = 1.0f;
    /**
     * Maximum zoom level
     */
    private static float MAX_ZOOM = 360f;

    /**
     * Zoom multiplier applied to the default dash spacing, kept between MIN_ZOOM and MAX_ZOOM by
     * onPinchEvent. At 1, a 86400 second day is 120 default dashes wide.
     */
    float    scaleFactor      = 1f;

    /**
     * Horizontal scroll offset in pixels. The screen x of timeline second 0 is left_padding +
     * x_start, so 0 puts second 0 under the center line and negative values bring later seconds
     * into view.
     */
    float x_start = 0;
    /**
     * Pixel width of extra_seconds at the current zoom, set by recalculateSizes. The drag and
     * pinch bounds let the center reach this far before second 0.
     */
    float left_diff = 0;

    /**
     * padding on the left for starting position of 00:00
     */
    float left_padding;

    /**
     * Pixel width of the whole total_seconds span, computed as total_seconds / default_interval *
     * dash_distance. For 86400 seconds and a 30 px dash spacing that is 120 * 30 = 3600 px.
     */
    float total_content_width;

    /**
     * Rectangle of the time box, rebuilt by drawSelectionMarker on every draw and read back by
     * isMarkerSelected for hit testing.
     */
    RectF  selectionMarkerRect      = new RectF();
    /**
     * Top y of the clip handle lines, computed in drawClipMarkers. isClipAreaSelected depends on
     * the value left by the latest draw.
     */
    float clip_marker_top_y;

    /**
     * Finger spacing in pixels below which a two-finger gesture is not treated as a pinch. It also
     * keeps the scale ratio away from a near-zero divisor.
     */
    static final float MIN_PINCH_SPACING = 2f;

    /**
     * x_value of the floating selection marker, 0-1
     */
    float x_selection_marker_floating = 0.5f;


    /**
     * x_value of the clip marker, 0-1
     */
    float x_clip_marker_left = 0.5f;
    /**
     * Right clip handle as a 0-1 fraction of total_seconds. setClipMode resets both handles and
     * puts this one MAX_CLIP_SECONDS after the left handle.
     */
    float x_clip_marker_right = 0.53f;

    /**
     * x value of the middle of the view
     */
    float x_middle = 0;

    /**
     * Timeline second of the video being played. It feeds the time box while the playback timer
     * runs, and updateXStart centers the view on it.
     */
    int currentPlaybackSecond = 3600;
    /**
     * True while the playback polling timer is active. During that time drawSelectionMarker shows
     * currentPlaybackSecond instead of the position under the center.
     */
    private boolean isCVRPlayback = false;

    /**
     * In clip mode, onDraw draws the clip handles instead of the action bars and time box, and
     * ACTION_DOWN tests the handles.
     */
    boolean isClipMode = false;

    /**
     * Alpha transparency for the timeline dashes in range and out of range
     */
    int  dashes_alpha = 160;
    /**
     * Alpha for dashes and labels outside 0..total_seconds; dashes_alpha is used for those inside.
     */
    int dashes_out_alpha = 50;


    //Region - playlist data
    /**
     * Playlists for the current day
     */
    TimelineDayPlaylists timelineDayPlaylists;

    /**
	 * total seconds of the displayed timeline
	 */
    int total_seconds = 24 * 60 * 60;

	/**
	 * extra seconds the be added on the left side of the timeline
	 */
	int extra_seconds = 0;

    /**
     * Defines the intervals between the time dashes
     */
    int default_interval = 60 * 12;
    /**
     * default_interval is 720 seconds per main dash, so five dashes make one hour. One twelfth of
     * a dash is 60 seconds, which is why drawDashes labels minute dashes with minute_interval * j.
     */
    int minute_interval = 60; // seconds

    /**
     * Unzoomed pixel spacing of one default_interval dash, read from resources. dash_distance is
     * this value times scaleFactor.
     */
    float dash_distance_default;
    float dash_distance;
    float dash_height;
    float action_height;
    float action_padding;
    float selection_marker_height;
    float selection_marker_width;
    float selection_marker_vertical_padding;
    float clip_marker_vertical_padding;
    /**
     * Extra margin in pixels added around the clip handles and the time box when hit testing, so a
     * touch slightly outside the drawn shape still counts.
     */
    float x_clip_marker_touch_interval;
    float clip_marker_size;
    float clip_marker_circle_size;

    float live_marker_height;
    float live_marker_width;
    float round_rect_radius;
    float live_trigger_button_height;
    float live_trigger_button_width;
    float live_trigger_button_triangle_length;

    /**
     * y coordinate of the start of the live marker
     */
    float live_marker_top_y;

    /**
     * Thumbnails share the live marker's height and use a 16:9 frame, both set in init.
     */
    float thumbnail_height;
    float thumbnail_width;
    /**
     * Size of the space between thumbnails
     */
    float thumbnail_padding;
    /**
     * Pixel width of one frame inside a playlist's thumbnail strip bitmap. drawThumbnails cuts
     * frames out of the strip in steps of this size.
     */
    private int thumbnail_size_px = 32;

    //Region - Modes for onTouchEvent functions
    static final int NONE = 0;
    /**
     * Touch modes stored in mode. They are chosen on ACTION_DOWN (live marker, trigger button,
     * clip handles), on pointer down (PINCH) or on the first real drag (MOVE), routed in
     * ACTION_MOVE, and reset to NONE on ACTION_UP.
     */
    static final int PINCH = 1;
    static final int MOVE = 2;
    static final int MOVE_MARKER = 3;
    static final int MOVE_CLIP_MARKER_LEFT = 4;
    static final int MOVE_CLIP_MARKER_RIGHT = 5;
    static final int MOVE_CLIP_AREA = 6;
    static final int LIVE_MARKER_TOUCH = 7;
    static final int LIVE_TRIGGER_BUTTON_TOUCH = 8;
    /**
     * Set when a finger leaves the live marker or trigger button it pressed. The rest of that
     * gesture then neither scrolls nor triggers live streaming on release.
     */
    static final int IGNORE_MOVE = 9;

    /**
     * Finger spacing at the last pinch step. onPinchEvent divides the new spacing by it and then
     * stores the new value, so each move scales relative to the previous one.
     */
    float oldDist;
    float oldSpacing;
    float prevScaleFactor = 1f;
    int  mode          = NONE;
    PointF midPoint      = new PointF();

    /**
     * Last x and y seen by the move handlers. Each handler turns the new x minus this x into a
     * delta, then stores the new x.
     */
    PointF     prevPoint       = new PointF();
    PointF     downPoint       = new PointF();
    /**
     * Minimum horizontal travel, 2 dp, before a plain drag starts scrolling, so a tap that jitters
     * slightly still counts as a tap.
     */
    float move_min_interval;

    Paint paintDashes;
    int color_white;
    int color_white_with_transparency;
    Paint paintSound;
    Paint paintMotion;
    Paint paintRecording;
    Paint paintBlack;
    Paint paintRect;
    Paint paintText;
    Paint paintLiveMarker;

    Bitmap bitmapClipLeft, bitmapClipRight;

    /**
     * Parent scroll container. Its scrolling is turned off while a finger is down on the timeline
     * and turned back on at ACTION_UP, so it does not take horizontal drags.
     */
    private BlockableScrollView parentScrollView;

	private OnTimelineActionListener mTimelineActionListener;
    //endregion

    SimpleDateFormat timeFormatHour= new SimpleDateFormat("h a", LocaleUtils.getDefaultFormatLocale());

    /**
     * Used for minute and half labels and for the time box. init replaces both with fixed 24-hour
     * patterns when is24HourFormat() is true; otherwise they keep the platform's default short and
     * medium styles.
     */
    DateFormat timeShortFormat = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
    DateFormat timeMediumFormat = DateFormat.getTimeInstance(SimpleDateFormat.MEDIUM);
    DateFormat dateFormat;
    private TimeZone timeZone;
    /**
     * Shared calendar. recalculateAndSetSecondForCalendar overwrites its hour, minute and second
     * fields before each label or time box text is formatted.
     */
    Calendar calendar;
    /**
     * used for detecting if the timeline spans after the 00:00:00 in current TZ.
     */
    long dayUtcStartTime = -1;

    //live streaming
    private boolean isLiveStreamingAvailable = false;
    private boolean shouldDisplayLiveMarker = false;
    private boolean isLiveMarkerVisible = false;
    private boolean isLiveStreaming = false;
    private boolean isWaitingForLiveStream = false;
    /**
     * Upper-cased label drawn inside both the live marker and the trigger button.
     */
    String strLive = getResources().getString(R.string.label_live).toUpperCase();
    private boolean isCurrentDay = true;

    /**
     * Guards isLiveStreaming between its getter, its setter and the live timer's onFinish.
     */
    private Object lockLiveStreaming = new Object();

    private MediaPlayerControl mPlayerControl;

    /**
     * Timeline second of the live position. It is seeded by getInitialLiveSecond, advanced by one
     * per second by UpdateLivePlaybackTimeTimer, and is -1 until seeded.
     */
    int currentLiveSecond = -1;
    /**
     * End of the last playlist in its zone's seconds, set in setTimelineDayPlaylists.
     */
    int startSecondCurrentTimezone = -1;
    /**
     * Start second of the playlist being played. The playback timer adds the player position to it
     * to get currentPlaybackSecond.
     */
    int selectedPlaylistStartSecond = 0;
    /**
     * When false, onMeasure collapses the time box height to 0, the box is not drawn, and the
     * first ACTION_DOWN calls the listener's onTouchEvent.
     */
    private boolean shouldDisplayTimeMarker = true;

    /**
     * The zone is needed for live features; setDisplayLiveMarkerAndUpdateLiveTimer refuses to show
     * the live marker while it is null.
     */
    public TimelineView(Context context, TimeZone timeZone) {
        super(context);
        this.timeZone = timeZone;
        init();
    }

    /**
     * Source of the player position polled by the playback timer. Without it the timer keeps
     * running but never moves currentPlaybackSecond.
     */
    public void setMediaPlayerControl(MediaPlayerControl mPlayerControl){
        this.mPlayerControl = mPlayerControl;
    }

    /**
     * Reduces a localized 12-hour short time pattern to an hour-plus-marker pattern that keeps the
     * marker on the same side. "h:mm a" gives "h a", "a h:mm" gives "a h", "a K:mm" gives "a K"
     * and "K:mm a" gives "K a". A pattern without 'a', or with 'a' but neither 'h' nor 'K', falls
     * back to "h a".
     */
    private String get12FormatHourPattern(String t){
        String result = "h a";
        if (!t.contains("a")) {
            return result;
        } else {
            if (t.contains("h")) {
                if (t.indexOf("a") < t.indexOf("h")) {
                    result = "a h";
                }
            } else if (t.contains("K")) {
                if (t.indexOf("a") < t.indexOf("K")) {
                    result =  "a K";
                } else {
                    result =  "K a";
                }
            }
        }
        return result;
    }

    /**
     * Sets up the formats, the sizes from resources and dp values, the paints and the clip
     * bitmaps. recalculateSizes runs before the action paints are built because their stroke width
     * reads action_height, which it sets.
     */
    private void init() {

        DateFormat timeShortFormatLocal = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        String localPattern = ((SimpleDateFormat)timeShortFormatLocal).toPattern();
        // 24-hour mode uses fixed patterns. Otherwise the hour label follows the locale's short
        // pattern, falling back to "H" when that pattern has no am/pm marker.
        if (VuezoneModel.is24HourFormat()) {
            timeFormatHour = new SimpleDateFormat("HH");
            timeShortFormat = new SimpleDateFormat("HH:mm");
            timeMediumFormat =  new SimpleDateFormat("HH:mm:ss");
        } else {
            if (timeShortFormatLocal instanceof SimpleDateFormat && localPattern.contains("a")) {
                timeFormatHour = new SimpleDateFormat(get12FormatHourPattern(localPattern));
            } else {
                timeFormatHour = new SimpleDateFormat("H");
            }
        }

        Resources resources = getResources();

        dash_distance_default = resources.getDimension(R.dimen.timeline_dash_distance);

        AppSingleton app = AppSingleton.getInstance();

        selection_marker_height = resources.getDimension(R.dimen.timeline_selection_marker_height);
        selection_marker_width = PixelUtil.dpToPx(getContext(), 120);
        selection_marker_vertical_padding = resources.getDimension(R.dimen.timeline_selection_marker_vertical_padding);
        clip_marker_vertical_padding = PixelUtil.dpToPx(getContext(), 30);
        x_clip_marker_touch_interval = PixelUtil.dpToPx(getContext(), 10);
        clip_marker_size = PixelUtil.dpToPx(getContext(), 20);
        clip_marker_circle_size = PixelUtil.dpToPx(getContext(), 2);

        live_marker_width = PixelUtil.dpToPx(getContext(), 45);
        live_marker_height = PixelUtil.dpToPx(getContext(), app.is7Inch() ? 30 : 35);
        // Places the live marker and thumbnails so their bottom edge meets the top y of the action
        // bars, selection_marker_height + selection_marker_vertical_padding. onMeasure repeats
        // this once the time box height is known.
        live_marker_top_y = selection_marker_height + selection_marker_vertical_padding - live_marker_height;

        thumbnail_height = live_marker_height;
        // At 16:9, a 35 dp tall slot is about 62 dp wide.
        thumbnail_width = thumbnail_height * (16f / 9f);
        thumbnail_padding = PixelUtil.dpToPx(getContext(), 2);

        bitmapClipLeft = BitmapFactory.decodeResource(getResources(), R.drawable.ic_calendar_next);
        bitmapClipRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_calendar_back);

        round_rect_radius = PixelUtil.dpToPx(getContext(), 2) * 1.5f;

        move_min_interval = PixelUtil.dpToPx(getContext(), 2);

        // Must run before the paints below are built, since it sets action_height, which their
        // stroke widths read.
        recalculateSizes();

        color_white = resources.getColor(android.R.color.white);
        color_white_with_transparency = Color.parseColor("#33FFFFFF");

        paintDashes = new Paint();
        paintDashes.setColor(color_white);
        paintDashes.setAlpha(dashes_alpha);

        paintSound = new Paint();
        paintSound.setColor(resources.getColor(R.color.arlo_action_sound));
        paintSound.setStrokeWidth(action_height);

        paintMotion = new Paint();
        paintMotion.setColor(resources.getColor(R.color.arlo_green));
        paintMotion.setStrokeWidth(action_height);

        paintRecording = new Paint();
        paintRecording.setColor(resources.getColor(R.color.arlo_action_recording));
        paintRecording.setStrokeWidth(action_height);

        paintBlack = new Paint();
        paintBlack.setColor(resources.getColor(android.R.color.black));
        paintBlack.setStrokeWidth(action_height);

        paintRect = new Paint();
        paintRect.setColor(color_white);
        paintRect.setStyle(Paint.Style.STROKE);

        paintText = new Paint();
        paintText.setColor(color_white);
        paintText.setTypeface(AppTypeface.REGULAR);
        paintText.setTextSize(resources.getDimension(R.dimen.timeline_text_size));

        paintLiveMarker = new Paint();
        paintLiveMarker.setColor(resources.getColor(R.color.arlo_green));
        paintLiveMarker.setAntiAlias(true);

        dateFormat = DateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, LocaleUtils.getDefaultFormatLocale());

        calendar = (GregorianCalendar) Calendar.getInstance();
        calendar.setTime(new Date());

        dash_height = resources.getDimension(R.dimen.timeline_dash_height);

        live_trigger_button_width = PixelUtil.dpToPx(getContext(), 65);
        live_trigger_button_height = PixelUtil.dpToPx(getContext(), 25);

        live_trigger_button_triangle_length = PixelUtil.dpToPx(getContext(), 10);

    }

    /**
     * Handles recalculating all the sizes
     */
    private void recalculateSizes() {
        AppSingleton.getInstance();
        // Call after any change to scaleFactor, total_seconds, extra_seconds, x_start or the view
        // width. Every width derived here, and the live marker visibility, depend on those values.
        dash_distance = dash_distance_default * scaleFactor;

        action_height = PixelUtil.dpToPx(getContext(), 2);
        action_padding = action_height * 2;

        // Example: extra_seconds 1440, default_interval 720 and dash_distance 30 give left_diff =
        // 2 * 30 = 60 px.
        left_diff = (float) extra_seconds / default_interval * dash_distance;
        total_content_width = (float) total_seconds / default_interval * dash_distance;

        //the live marker is visible while it starts inside the view's width
        isLiveMarkerVisible = getLiveMarkerXCoord() < getWidth();
    }

    /**
     *
     * @param second - the calculated second
     * @param isRounded  - if true, seconds close to a full hour or minute are rounded up (used for labels).
     */
    private void recalculateAndSetSecondForCalendar(int second, boolean isRounded) {
        // Maps a timeline second to a wall-clock second and writes it into calendar. It uses the
        // first playlist, in list order, that ends at or after the second. Past the last playlist
        // it extrapolates from that playlist's UTC end, and with no playlists the second is used
        // unchanged.
        if (timelineDayPlaylists != null) {
            for (TimelinePlaylistItem item : timelineDayPlaylists.getListPlaylists())
                if (second <= item.getStartTime() + item.getDuration()) {
                    if (isRounded && second == default_interval * 10) second++;

                    //convert second UTC to second in timeZone
                    int realSecond = second;
                    // With a known day UTC start, the second becomes a UTC instant (the playlist's
                    // UTC start plus the offset in milliseconds) and the item converts it.
                    // Otherwise a plain offset from the item's start in its zone is added.
                    if (dayUtcStartTime != -1) {
                        //calculate UTC time for second
                        //it is possible to have another utcTime result of converting "second" to time in the TZ
                        //of when the timestamp second belongs to a different playlist. This is fine, because
                        //per playlist, everything is synced.
                        long secondUtcTime = item.getUtcTime() + ((second - item.getStartTime()) * 1000);
                        //getSecond in current TZ
                        realSecond = item.getRealSecondInTimeZone(secondUtcTime);
                    } else {
                        realSecond = item.getStartTimeInTimeZone() + second - item.getStartTime();
                    }

                    if (isRounded) {
                        // Example: realSecond 7198 is 3598 seconds into its hour, so it becomes
                        // 7200 and the label shows the full hour instead of the second before it.
                        int timeInHour = realSecond % (60*60);
                        if (timeInHour >= 3600 - 2) {
                            //round up to the full hour
                            realSecond += (3600 - timeInHour);
                        }
                        //don't let a second 59s show up. will jump from xx:xx:58 directly to xx:xy:00.
                        if (realSecond % 60 == 59) realSecond ++;
                    }
                    setSecondForCalendar(realSecond);
                    return;
                }
            //convert second UTC to second in timeZone, after 00:00:00 has been reached
            TimelinePlaylistItem lastPlaylistItem = timelineDayPlaylists.getLastDayPlaylist();

            // For seconds beyond the last playlist's end, the instant is extrapolated from that
            // playlist's UTC start. It is read in the view's zone on the current day and in the
            // playlist's zone otherwise, and half a second or more rounds up.
            if (second > lastPlaylistItem.getStartTime() + lastPlaylistItem.getDuration()) {
                if (dayUtcStartTime != -1) {
                    //calculate UTC time for second
                    long secondUtcTime = lastPlaylistItem.getUtcTime() + ((second - lastPlaylistItem.getStartTime()) * 1000);
                    //getSecond in current TZ
                    if (liveCalendar == null) liveCalendar = (GregorianCalendar) Calendar.getInstance();
                    liveCalendar.setTimeInMillis(secondUtcTime);
                    liveCalendar.setTimeZone(isCurrentDay ? timeZone : lastPlaylistItem.getTimeZone());
                    // Example: 01:02:03.600 in that zone gives 3723 seconds, then 3724 after
                    // rounding.
                    second = (liveCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (liveCalendar.get(Calendar.MINUTE) * 60) + liveCalendar.get(Calendar.SECOND);
                    int millisecond = liveCalendar.get(Calendar.MILLISECOND);
                    if (millisecond >= 500) {
                        //round up second if millisecond is >= .5
                        second++;
                    }
                } else {
                    second = lastPlaylistItem.getStartTimeInTimeZone() + second - lastPlaylistItem.getStartTime();
                }
            }
            setSecondForCalendar(second);
        } else {
            setSecondForCalendar(second);
        }
    }

    /**
     * Reused for the extrapolation above and created on first use.
     */
    Calendar liveCalendar;

    /**
     * sets the second param of the calendar
     * @param second
     */
    private void setSecondForCalendar(int second) {
        // Example: 45296 splits into hour 12, minute 34 and second 56. A value of 86400 or more
        // gives an hour above 23, which a lenient calendar (the default) rolls into the next day.
        int hour = second / 3600;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        int minute = (second % 3600) / 60;
        calendar.set(Calendar.MINUTE, minute);
        int seconds = second % 60;
        calendar.set(Calendar.SECOND, seconds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Full repaint in a fixed order so later elements cover earlier ones: black background,
        // dashes, then either clip handles or action bars plus time box, then the live marker and
        // trigger button on top.
        canvas.drawColor(getResources().getColor(android.R.color.black));

        drawDashes(canvas);

        // Without playlists and without a live marker, only the dashes are drawn.
        if (shouldDisplayLiveMarker || timelineDayPlaylists != null) {

            if (isClipMode) {
                drawClipMarkers(canvas);
            } else {
                if (timelineDayPlaylists != null)
                    drawActions(canvas);

                if (shouldDisplayTimeMarker)
                    drawSelectionMarker(canvas);
            }

            //live marker is displayed when there's live streaming available
            if (shouldDisplayLiveMarker) {
                drawLiveMarker(canvas);
            }

            // The trigger button appears only while live streaming is available but neither
            // running nor pending, and only when the live marker is off or off screen. This
            // matches the hit test in isLiveTriggerButtonClicked.
            if (isLiveStreamingAvailable && !isLiveStreaming && !isWaitingForLiveStream
                    && (!shouldDisplayLiveMarker || !isLiveMarkerVisible)) {
                //live trigger marker is displayed only when no live streaming has been triggered
                drawLiveTriggerButton(canvas);
            }
        }

    }

    /**
     * Draws the scale in up to five passes: dimmed dashes before second 0, full dashes with labels
     * inside 0..total_seconds, dimmed dashes after the end, then minute dashes and 10-second
     * dashes when zoomed in. Main dashes are 720 s apart and every fifth (an hour) is taller and
     * carries the hour label. Zoom thresholds add half dashes at 6, short labels at 16, half
     * labels at 24, minute dashes at 32, minute labels at 100 and 10-second dashes at 130.
     */
    private void drawDashes(Canvas canvas) {

        int width = getWidth();
        float y = getHeight() - clip_marker_vertical_padding;

        boolean shouldShowShortLabels = scaleFactor >= 16f;
        boolean halfDashes = scaleFactor >= 6f;
        boolean halfLabels = scaleFactor >= 24f;
        boolean twelfth = scaleFactor >= 32;
        boolean tenSecondDashes = scaleFactor >= 130;
        //first dash to drawText
        int i = (int) ((-x_start - left_padding) / dash_distance);
        //last dash to drawText
        int maxI = (int) ((float) width / dash_distance + i) + 10;
        //top of the dash lines
        float yTop = y - dash_height * 3;

        // Index of the last in-range dash: 86400 / 720 = 120. The first visible index i is
        // negative when second 0 is right of the left edge. For example, x_start 0, left_padding
        // 540 and dash_distance 30 give i = -18, so 18 dimmed dashes fill the left half.
        int maxLimit = total_seconds / default_interval;

        //draw dash line out of range
        paintDashes.setAlpha(dashes_out_alpha);
        paintText.setAlpha(dashes_out_alpha);

        // Dimmed dashes left of second 0 keep the hourly rhythm through j % 5. In Java the
        // remainder of a negative multiple of 5 is 0, so -5 and -10 still get tall dashes.
        float limitX = left_padding + x_start + (dash_distance * i);
        for (int j = i; j < 0; j++) {
            if (j % 5 == 0) {
                canvas.drawLine(limitX, yTop, limitX, y - dash_height, paintDashes);
                if (halfDashes) {
                    canvas.drawLine(limitX - dash_distance / 2, yTop, limitX - dash_distance / 2, y - dash_height * 2, paintDashes);
                }
                limitX += dash_distance;
            } else {
                canvas.drawLine(limitX, yTop, limitX, y - dash_height * 2, paintDashes);
                if (halfDashes) {
                    canvas.drawLine(limitX - dash_distance / 2, yTop, limitX - dash_distance / 2, y - dash_height * 2, paintDashes);
                }
                limitX += dash_distance;
            }
        }

        //draw dash line within range
        paintDashes.setAlpha(dashes_alpha);
        paintText.setAlpha(dashes_alpha);

        int d = Math.max(i, 0);
        float x = left_padding + x_start + (dash_distance * d);

        // The in-range pass stops at whichever comes first, the last visible dash or maxLimit. x
        // keeps running so the trailing pass continues from where this one stops.
        int maxInRange = Math.min(maxI, maxLimit);
        for (d = Math.max(i, 0); d <= maxInRange; d++) {
            if (d % 5 == 0) {
                canvas.drawLine(x, yTop, x, y - dash_height, paintDashes);
                if (halfDashes) {
                    // The half dash left of dash 0 lies before second 0, so it is drawn dimmed and
                    // full alpha is restored right after.
                    if (d == 0) {
                        paintDashes.setAlpha(dashes_out_alpha);
                    }
                    canvas.drawLine(x - dash_distance / 2, yTop, x - dash_distance / 2, y - dash_height * 2, paintDashes);
                    if(d == 0) {
                        paintDashes.setAlpha(dashes_alpha);
                    }
                }

                //draw bigger center text
                recalculateAndSetSecondForCalendar(default_interval * d, true);
                // Each label first rewrites calendar through recalculateAndSetSecondForCalendar
                // with rounding, so the text shows the zone-adjusted wall time at that dash.
                String text = timeFormatHour.format(calendar.getTime());
                canvas.drawText(text, x - paintText.measureText(text) / 2, y, paintText);

                //draw smaller edge text
                if (halfLabels) {
                    // At dash 0 the half label would fall at a negative second, so it is drawn
                    // fully transparent.
                    if(d == 0) {
                        paintText.setAlpha(0);
                    }
                    // (d - 0.5) * 720 is the second at the half dash; dash 3, for example, gives
                    // 1800.
                    recalculateAndSetSecondForCalendar((int) ((d - 0.5) * default_interval), true);
                    String textShort = timeShortFormat.format(calendar.getTime());
                    canvas.drawText(textShort, x - dash_distance / 2 - paintText.measureText(textShort) / 2, y, paintText);
                    if(d == 0) {
                        paintText.setAlpha(dashes_alpha);
                    }
                }
                x += dash_distance;
            } else {
                canvas.drawLine(x, yTop, x, y - dash_height * 2, paintDashes);
                if (shouldShowShortLabels) {

                    recalculateAndSetSecondForCalendar(default_interval * d, true);
                    String textShort = timeShortFormat.format(calendar.getTime());
                    canvas.drawText(textShort, x - paintText.measureText(textShort) / 2, y, paintText);
                }
                if (halfDashes) {
                    canvas.drawLine(x - dash_distance / 2, yTop, x - dash_distance / 2, y - dash_height * 2, paintDashes);
                }
                if (halfLabels) {
                    recalculateAndSetSecondForCalendar((int) ((d - 0.5f) * default_interval), true);
                    String textShort = timeShortFormat.format(calendar.getTime());
                    canvas.drawText(textShort, x - dash_distance / 2 - paintText.measureText(textShort) / 2, y, paintText);
                }
                x += dash_distance;
            }
        }

        //draw dash line out of range
        paintDashes.setAlpha(dashes_out_alpha);
        paintText.setAlpha(dashes_out_alpha);

        // Continues from the x where the in-range loop stopped. j starts past maxLimit, the last
        // in-range dash.
        for (int j = maxLimit + 1; j < maxI; j++) {
            if (j % 5 == 0) {
                canvas.drawLine(x, yTop, x, y - dash_height, paintDashes);
                if (halfDashes) {
                    canvas.drawLine(x - dash_distance / 2, yTop, x - dash_distance / 2, y - dash_height * 2, paintDashes);
                }
                x += dash_distance;
            } else {
                canvas.drawLine(x, yTop, x, y - dash_height * 2, paintDashes);
                if (halfDashes) {
                    canvas.drawLine(x - dash_distance / 2, yTop, x - dash_distance / 2, y - dash_height * 2, paintDashes);
                }
                x += dash_distance;
            }
        }

        // Minute pass: each step is dash_distance / 12, which is 60 s. Indices with j % 6 == 0 are
        // skipped because they coincide with full and half dashes (multiples of 6 minutes). Alpha
        // switches per dash between in range (0..maxI12) and dimmed.
        if (twelfth) {
            boolean displayTwelfthTime = scaleFactor >= 100;

            paintDashes.setAlpha(dashes_out_alpha);
            paintText.setAlpha(0);

            int maxI12 = maxLimit * 12;
            // i12 and maxI12F bound the visible minute indices the same way i and maxI bound the
            // main dashes.
            int i12 = (int) ((-x_start - left_padding) / (dash_distance / 12));
            int maxI12F = (int) (i12 + (float) width / (dash_distance / 12)) + 10;

            for (int j = i12; j < maxI12F; j++) {
                if (j % 6 != 0) {
                    if (j >= 0 && j <= maxI12) {
                        paintDashes.setAlpha(dashes_alpha);
                        paintText.setAlpha(dashes_alpha);
                    } else {
                        paintDashes.setAlpha(dashes_out_alpha);
                        paintText.setAlpha(dashes_out_alpha);
                    }

                    float xx = left_padding + x_start + ((float) j / 12) * dash_distance;
                    canvas.drawLine(xx, yTop, xx, y - dash_height * 2, paintDashes);
                }
            }

            // Labels are drawn in a second loop so they sit over all minute dashes. Out-of-range
            // labels get alpha 0 rather than the dimmed alpha.
            if (displayTwelfthTime) {
                //draw time texts
                paintDashes.setAlpha(dashes_out_alpha);
                paintText.setAlpha(dashes_out_alpha);
                for (int j = i12; j < maxI12F; j++) {
                    if (j % 6 != 0) {
                        if (j >= 0 && j <= maxI12) {
                            paintDashes.setAlpha(dashes_alpha);
                            paintText.setAlpha(dashes_alpha);
                        } else {
                            paintDashes.setAlpha(dashes_out_alpha);
                            paintText.setAlpha(0);
                        }

                        float xx = left_padding + x_start + ((float) j / 12) * dash_distance;
                        recalculateAndSetSecondForCalendar(minute_interval * j, true);

                        String text = timeShortFormat.format(calendar.getTime());
                        canvas.drawText(text, xx - paintText.measureText(text) / 2, y, paintText);
                    }
                }
            }
        }

        // Ten-second pass: 720 / 72 gives 10 s per step, and j % 6 == 0 skips the minute
        // positions. These dashes end half a dash height below the top, shorter than the minute
        // dashes.
        if (tenSecondDashes) {
            paintDashes.setAlpha(dashes_out_alpha);
            paintText.setAlpha(0);

            int maxI72 = maxLimit * 72;
            int i72 = (int) ((-x_start - left_padding) / (dash_distance / 72));
            int maxI72F = (int) (i72 + (float) width / (dash_distance / 72)) + 10;

            for (int j = i72; j < maxI72F; j++) {
                if (j % 6 != 0) {
                    if (j >= 0 && j <= maxI72) {
                        paintDashes.setAlpha(dashes_alpha);
                        paintText.setAlpha(dashes_alpha);
                    } else {
                        paintDashes.setAlpha(dashes_out_alpha);
                        paintText.setAlpha(0);
                    }
                    float xx = left_padding + x_start + ((float) j / 72) * dash_distance;
                    canvas.drawLine(xx, yTop, xx, y - dash_height * 2.5f, paintDashes);
                }
            }
        }

        //reset state
        paintDashes.setAlpha(dashes_alpha);
        // Alpha is restored because paintDashes and paintText are shared with the other draw
        // methods.
        paintText.setAlpha(dashes_alpha);
    }

    /**
     * Draws three rows of bars below the live marker line: sound at the top y, motion one row
     * lower and recordings two rows lower. Rows are action_height + action_padding apart (2 dp + 4
     * dp). When the live marker is shown, bars starting at or after it are skipped and longer bars
     * are cut at it. Thumbnails are drawn only for recordings that overlap the screen.
     */
    private void drawActions(Canvas canvas) {
        float y = selection_marker_height + selection_marker_vertical_padding;
        float width = getWidth();
        float yRecording = y + (action_height + action_padding) * 2;

        float liveMarkerXCoord = getLiveMarkerXCoord();

        if (timelineDayPlaylists != null)
            for (TimelinePlaylistItem item : timelineDayPlaylists.getListPlaylists()) {
                float recordingStartX = left_padding + x_start + (item.getStartCoord() * total_content_width);
                if (shouldDisplayLiveMarker && recordingStartX >= liveMarkerXCoord) {
                    //don't draw actions after live marker. this may be in the case when the
                    //current timestamp entry had still playing after a new day has started.
                    continue;
                }

                float recordingEndX = left_padding + x_start + (item.getEndCoord() * total_content_width);
                if (shouldDisplayLiveMarker && recordingEndX > liveMarkerXCoord) {
                    recordingEndX = liveMarkerXCoord;
                }
                canvas.drawLine(recordingStartX, yRecording, recordingEndX, yRecording, paintRecording);
                //draw the thumbnails
                if (recordingStartX < width && recordingEndX > 0)
                    drawThumbnails(canvas, item);
            }

        for (TimelineEvent sound : timelineDayPlaylists.getListAudioEvents()) {
            float recordingStartX = left_padding + x_start + (sound.getStartCoord() * total_content_width);
            if (shouldDisplayLiveMarker && recordingStartX >= liveMarkerXCoord) {
                //don't draw actions after live marker. this may be in the case when the
                //current timestamp entry had still playing after a new day has started.
                continue;
            }
            // Short events still show as at least one pixel, since at low zoom a few seconds map
            // to less than a pixel.
            float lengthPortion = Math.max(1f, sound.getLengthPortion() * total_content_width);
            if (shouldDisplayLiveMarker && recordingStartX + lengthPortion > liveMarkerXCoord) {
                lengthPortion = liveMarkerXCoord - recordingStartX;
            }
            canvas.drawLine(recordingStartX, y + 1, recordingStartX + lengthPortion, y + 1, paintSound);
        }

        for (TimelineEvent motion : timelineDayPlaylists.getListMotionEvents()) {
            float recordingStartX = left_padding + x_start + (motion.getStartCoord() * total_content_width);
            if (shouldDisplayLiveMarker && recordingStartX >= liveMarkerXCoord) {
                //don't draw actions after live marker. this may be in the case when the
                //current timestamp entry had still playing after a new day has started.
                continue;
            }
            float lengthPortion = Math.max(1f, motion.getLengthPortion() * total_content_width);
            if (shouldDisplayLiveMarker && recordingStartX + lengthPortion > liveMarkerXCoord) {
                lengthPortion = liveMarkerXCoord - recordingStartX;
            }
            canvas.drawLine(recordingStartX, y + action_height + action_padding, recordingStartX + lengthPortion,
                    y + action_height + action_padding, paintMotion);
        }
    }

    /**
     * Draws the thumbnails of the given playlist above its recording line.
     * @param timelinePlaylistItem
     */
    private void drawThumbnails(Canvas canvas, TimelinePlaylistItem timelinePlaylistItem) {
        // Lays fixed-size 16:9 slots left to right across the recording's span. Each slot shows
        // one 32 px frame cut from the item's thumbnail strip, and the remaining gap is filled
        // with a cropped last frame.
        float x = left_padding + x_start + (timelinePlaylistItem.getStartCoord() * total_content_width);

        float xEnd = left_padding + x_start + (timelinePlaylistItem.getEndCoord() * total_content_width);

        int width = getWidth();

        //draw thumbnail rectangle
        if (timelinePlaylistItem.getThumbnails() != null) {

            Bitmap thumbnails = timelinePlaylistItem.getThumbnails();

            //how many pixels can fit in the given portion of the action
            int totalWidth = thumbnails.getWidth();

            float totalInterval = xEnd - x;
            // Example: a 300 px span with 53 px slots and 2 px padding fits 5 whole slots.
            int thumbnails_visible_count = (int) (totalInterval / (thumbnail_width + thumbnail_padding));

            // Number of frames in the strip. The int division truncates, so a 330 px strip holds
            // 10 frames.
            float frameCount = totalWidth / thumbnail_size_px;

            float liveMarkerXCoord = getLiveMarkerXCoord();
            if(shouldDisplayLiveMarker && x > liveMarkerXCoord) {
                //thumbnail is totally after the live marker, so don't do anything
                return;
            }

            float thumbnailEndX = thumbnail_width + x;

            if(shouldDisplayLiveMarker && thumbnailEndX > liveMarkerXCoord) {
                //adjust thumbnailEndX to not go after live marker
                thumbnailEndX = liveMarkerXCoord;
            }

            for (int i = 0; i < thumbnails_visible_count; i++) {
                // Slots wholly off screen or past the live marker are stepped over without
                // creating a bitmap.
                if ((x < 0 && thumbnailEndX < 0) || x > width || (shouldDisplayLiveMarker && x > liveMarkerXCoord)) {
                    x += thumbnail_width + thumbnail_padding;
                    thumbnailEndX += thumbnail_width + thumbnail_padding;
                    continue;
                }

                if(shouldDisplayLiveMarker && thumbnailEndX > liveMarkerXCoord) {
                    //adjust thumbnailEndX to not go after and exceed the live marker
                    thumbnailEndX = liveMarkerXCoord;
                }

                RectF r = new RectF(x, live_marker_top_y, thumbnailEndX, live_marker_top_y + thumbnail_height);

                //how many pixels should be taken from the bitmap to display for this rectangle.
                int thumbWidthPx = (int) (r.width() * thumbnail_size_px / thumbnail_width);

                // Frames are spread evenly over the slots. With 10 frames and 5 slots, slot 2
                // takes frame 2/5 * 10 = 4, starting at bitmap x 128.
                int bitmapXStart = (int) ((i / (float) thumbnails_visible_count) * frameCount) * thumbnail_size_px;

                Bitmap thumbnail;
                int bitmapWidth = bitmapXStart + thumbnail_size_px < totalWidth ? thumbnail_size_px:
                                                totalWidth - bitmapXStart;

                // When a slot is clipped at the live marker, fewer source pixels are taken, so the
                // frame is cropped rather than squeezed into the narrower rectangle.
                bitmapWidth = bitmapWidth > thumbWidthPx ? thumbWidthPx : bitmapWidth;
                if (bitmapWidth > 0) {
                    thumbnail = Bitmap.createBitmap(thumbnails, bitmapXStart, 0, bitmapWidth, thumbnails.getHeight());

                    canvas.drawBitmap(thumbnail, null, r, null);

                    x += thumbnail_width + thumbnail_padding;
                    thumbnailEndX += thumbnail_width + thumbnail_padding;
                }
            }

            //draw last segment
            totalInterval = xEnd - x;
            //draw final rectangle
            if(shouldDisplayLiveMarker && x > liveMarkerXCoord) {
                //thumbnail is totally after the live marker, so don't do anything
                return;
            }

            // The leftover span after the whole slots shows the strip's last frame, cut to the
            // fraction of a slot the gap covers.
            thumbnailEndX = x + totalInterval;

            if(shouldDisplayLiveMarker && thumbnailEndX > liveMarkerXCoord) {
                //adjust thumbnailEndX to not go after live marker
                thumbnailEndX = liveMarkerXCoord;
            }
            RectF r = new RectF(x, live_marker_top_y, thumbnailEndX, live_marker_top_y + thumbnail_height);

            //how many pixels should be taken from the bitmap to display for this rectangle.
            int thumbWidthPx = (int) (r.width() * thumbnail_size_px / thumbnail_width);

            int bitmapXStart = totalWidth - thumbnail_size_px;

            Bitmap thumbnail;
            // Example: a 26.5 px gap with 53 px slots takes half a frame, about 16 px.
            int bitmapWidth = (int) ((totalInterval / thumbnail_width) * thumbnail_size_px);
            if (bitmapXStart + bitmapWidth > totalWidth) {
                bitmapWidth  = totalWidth - bitmapXStart;
            }

            if (bitmapWidth > 0 && bitmapXStart + bitmapWidth <= totalWidth) {
                bitmapWidth = bitmapWidth <= thumbWidthPx ? bitmapWidth : thumbWidthPx;
                if (bitmapWidth > 0) {
                    thumbnail = Bitmap.createBitmap(thumbnails, bitmapXStart, 0, bitmapWidth, thumbnails.getHeight());

                    canvas.drawBitmap(thumbnail, null, r, null);
                }
            }
        }
    }

    /**
     * Chooses the time shown in the box: the live second while streaming, the polled playback
     * second while the playback timer runs, and otherwise the second under the center. During a
     * drag (MOVE) the center position always wins, so the label follows the finger.
     */
    private void drawSelectionMarker(Canvas canvas) {
        if(isLiveStreaming && mode != MOVE) {
            recalculateAndSetSecondForCalendar(currentLiveSecond, false);
        }
        else if(isCVRPlayback && mode != MOVE) {
            recalculateAndSetSecondForCalendar(currentPlaybackSecond, false);
        } else {
            recalculateAndSetSecondForCalendar(getCurrentSelectedTime(), false);
        }

        selectionMarkerRect.left = x_middle - selection_marker_width/2;
        selectionMarkerRect.right = selectionMarkerRect.left + selection_marker_width;
        selectionMarkerRect.top = 1;
        selectionMarkerRect.bottom = selection_marker_height;

        // The box border is thicker only in MOVE_MARKER mode; a stroke width of 0 draws a
        // hairline.
        paintRect.setStrokeWidth(mode == MOVE_MARKER ? action_height : 0);
        canvas.drawRect(selectionMarkerRect, paintRect);


        // The center line fades from white to color_white_with_transparency along its height. The
        // shader is removed afterwards because paintDashes is shared with drawDashes.
        paintDashes.setShader(new LinearGradient(x_middle, selection_marker_height, x_middle, getHeight() - clip_marker_vertical_padding, color_white,
                color_white_with_transparency, Shader.TileMode.MIRROR));
        canvas.drawLine(x_middle, selection_marker_height, x_middle, getHeight() - clip_marker_vertical_padding, paintDashes);
        paintDashes.setShader(null);

        //draw time texts
        String timeText = timeMediumFormat.format(calendar.getTime());

        //draw text centered
        canvas.drawText(timeText, selectionMarkerRect.left + selection_marker_width / 2 - paintText.measureText(timeText) / 2,
                selectionMarkerRect.top + selection_marker_height / 2, paintText);
    }

    /**
     * Draw clipper markers
     * @param canvas
     */
    private void drawClipMarkers(Canvas canvas) {

        // Draws a faint fill between the two handles over the dash area, and a vertical line per
        // handle that turns thicker and opaque while that handle or the whole area is dragged. It
        // also draws a dot at the top of each line and a bitmap under each line.
        float x_clip_marker_left_coord = left_padding + x_start + (x_clip_marker_left * total_content_width);
        float x_clip_marker_right_coord = left_padding + x_start + (x_clip_marker_right * total_content_width);

        //draw rect
        paintMotion.setAlpha(40);
        paintMotion.setStrokeWidth(0);
        canvas.drawRect(new RectF(x_clip_marker_left_coord, getHeight() - clip_marker_vertical_padding - dash_height*4, x_clip_marker_right_coord,
                getHeight() - clip_marker_vertical_padding), paintMotion);



        paintMotion.setAlpha(160);
        // Stored for isClipAreaSelected: a touch below this y and between the handles starts an
        // area drag.
        clip_marker_top_y = getHeight() - clip_marker_vertical_padding - dash_height*4 - action_height * 3;
        if(mode == MOVE_CLIP_MARKER_LEFT || mode == MOVE_CLIP_AREA) {
            paintMotion.setStrokeWidth(action_height);
            paintMotion.setAlpha(255);
        }
        //draw left vertical line
        canvas.drawLine(x_clip_marker_left_coord, clip_marker_top_y, x_clip_marker_left_coord, getHeight(), paintMotion);

        if(mode == MOVE_CLIP_MARKER_RIGHT || mode == MOVE_CLIP_AREA) {
            paintMotion.setStrokeWidth(action_height);
            paintMotion.setAlpha(255);
        } else {
            paintMotion.setStrokeWidth(0);
            paintMotion.setAlpha(160);
        }
        //draw right vertical line
        canvas.drawLine(x_clip_marker_right_coord, clip_marker_top_y, x_clip_marker_right_coord, getHeight(), paintMotion);

        //draw circles on top lines
        paintMotion.setStrokeWidth(0);

        paintMotion.setStrokeWidth(action_height);
        paintMotion.setAlpha(255);
        canvas.drawCircle(x_clip_marker_left_coord, clip_marker_top_y, clip_marker_circle_size, paintMotion);
        canvas.drawCircle(x_clip_marker_right_coord, clip_marker_top_y, clip_marker_circle_size, paintMotion);

        //draw bottom bitmaps
        canvas.drawBitmap(bitmapClipLeft, null, new RectF(x_clip_marker_left_coord - clip_marker_size / 2,
                getHeight() - clip_marker_size, x_clip_marker_left_coord + clip_marker_size / 2, getHeight()), null);

        canvas.drawBitmap(bitmapClipRight, null, new RectF(x_clip_marker_right_coord - clip_marker_size / 2,
                getHeight() - clip_marker_size, x_clip_marker_right_coord + clip_marker_size / 2, getHeight()), null);
    }

    /**
     * The marker's left edge sits at the live position, so the marker extends to its right, and it
     * turns darker while pressed. The typeface switches to bold for the label and back to regular
     * because paintText is shared.
     */
    private void drawLiveMarker(Canvas canvas) {

        float liveXCoord = getLiveMarkerXCoord();
        paintLiveMarker.setColor(getResources().getColor(mode == LIVE_MARKER_TOUCH ? R.color.arlo_dark_green : R.color.arlo_green));
        canvas.drawRoundRect(new RectF(liveXCoord, live_marker_top_y, liveXCoord + live_marker_width,
                        live_marker_top_y + live_marker_height),
                round_rect_radius, round_rect_radius, paintLiveMarker);

        //draw "Live" text in it
        paintText.setTypeface(AppTypeface.BOLD);
        canvas.drawText(strLive, liveXCoord + live_marker_width/2 - paintText.measureText(strLive) / 2,
                live_marker_top_y + live_marker_height*5/8, paintText);
        paintText.setTypeface(AppTypeface.REGULAR);
    }

    /**
     * Drawn at the bottom right as a rounded rectangle body plus a path forming a rounded arrow
     * tip, live_trigger_button_triangle_length long and pointing right. The label is centered on
     * the body only.
     */
    private void drawLiveTriggerButton(Canvas canvas) {
        //displayed in bottom, right corner
        float xButton = getWidth() - live_trigger_button_width - dash_height*2;
        float yButton = getHeight() - live_trigger_button_height;

        paintLiveMarker.setColor(getResources().getColor(mode == LIVE_TRIGGER_BUTTON_TOUCH? R.color.arlo_dark_green : R.color.arlo_green));
        canvas.drawRoundRect(new RectF(xButton, yButton,
                        xButton + live_trigger_button_width - live_trigger_button_triangle_length,
                        yButton + live_trigger_button_height),
                round_rect_radius, round_rect_radius, paintLiveMarker);

        //attach a triangle pointing to right
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // The tip starts slightly inside the body's rounded corner so the two shapes overlap
        // without a gap.
        float fromTriangleX = xButton + live_trigger_button_width - live_trigger_button_triangle_length - round_rect_radius*1.1f;
        float toTriangleX = xButton + live_trigger_button_width;
        path.moveTo(fromTriangleX, yButton);
        path.lineTo(fromTriangleX, getHeight() + 1);
        path.quadTo(fromTriangleX + round_rect_radius*2.2f, getHeight(), toTriangleX, yButton + live_trigger_button_height/2);
        path.quadTo(fromTriangleX + round_rect_radius*2.5f, yButton, fromTriangleX, yButton);
        path.close();

        canvas.drawPath(path, paintLiveMarker);

        //draw "Live" text in it
        paintText.setTypeface(AppTypeface.BOLD);
        canvas.drawText(strLive, xButton + (live_trigger_button_width - live_trigger_button_triangle_length)/2 - paintText.measureText(strLive) / 2,
                yButton + live_trigger_button_height*5/8, paintText);
        paintText.setTypeface(AppTypeface.REGULAR);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is the sum of the stacked parts: dash rows, action rows, time box and paddings;
        // width comes from the parent. Hiding the time marker removes its height before the sum.
        selection_marker_height = shouldDisplayTimeMarker ? getResources().getDimension(R.dimen.timeline_selection_marker_height) : 0;
        live_marker_top_y = selection_marker_height + selection_marker_vertical_padding - live_marker_height;

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (dash_height*3 + action_height*3 + action_padding*2 + selection_marker_height + selection_marker_vertical_padding
                + clip_marker_vertical_padding);
        setMeasuredDimension(width, height);

        // Because left_padding equals half the width, x_start 0 puts second 0 under the center
        // line. getCurrentSelectedTime and updateXStart rely on this.
        x_middle = (float)width/2;
        left_padding = x_middle;

        recalculateSizes();

        invalidate();
    }


    /**
     * Handled moves and ACTION_UP return false. ACTION_DOWN falls through to return true, which is
     * what makes Android deliver the rest of the gesture to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle touch events here

        //We need to handle pinch-to-zoom
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // Only the first two fingers can start a pinch; a pointer with index 2 or higher is
            // ignored.
            if (event.getActionIndex() > 1) {
                return false;
            }
            oldDist = ViewUtils.spacing(event);
            // Pinch mode starts only when the fingers are more than 2 px apart.
            if (oldDist > MIN_PINCH_SPACING) {
                ViewUtils.midPoint(midPoint, event);
                mode = PINCH;
            }
        }

        // getAction equals ACTION_UP only when the last finger lifts, because a lifting extra
        // pointer reports ACTION_POINTER_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (parentScrollView != null)
                parentScrollView.setScrollable(true);

            //seek video on action up, if in move mode
            if(mode == MOVE || mode == NONE) {
                // A drag or a plain tap selects the second under the center. Inside or before a
                // playlist, playback starts from there; otherwise playback stops and the marker
                // keeps that second.
                int selectedTime = getCurrentSelectedTime();
                if(isPlaylistSelected(selectedTime)) {
                    //seek to the right second / playlist
                    onTimeSelected(selectedTime);
                } else {
                    //stop playback
                    currentPlaybackSecond = selectedTime;
                    onStopRequest();
                }
            }

            if(mode == LIVE_MARKER_TOUCH || mode == LIVE_TRIGGER_BUTTON_TOUCH) {
                //tell the owner to trigger the live stream
                if(mTimelineActionListener != null) mTimelineActionListener.onLiveStreamSelected();

                if(mode == LIVE_TRIGGER_BUTTON_TOUCH) {
                    //scroll to the live point on the timeline
                    scrollToLiveMarker();
                }
            }

            // mode goes back to NONE so the next ACTION_DOWN starts from a clean state, and the
            // redraw removes the press highlights.
            mode = NONE;
            invalidate();
            prevPoint.x = 0;
            prevPoint.y = 0;
            return false;
        }

        // Hit tests run in priority order: live marker, trigger button, then clip handles and the
        // clip area. A touch on none of them leaves mode at NONE until a drag turns it into MOVE.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(!shouldDisplayTimeMarker && mTimelineActionListener != null) {
                //time marker not visible, play event listener on first touch
                mTimelineActionListener.onTouchEvent();
            }

            if (parentScrollView != null)
                parentScrollView.setScrollable(false);

            prevPoint.x = event.getX();
            prevPoint.y = event.getY();


            downPoint.x = event.getX();
            downPoint.y = event.getY();
            //check if clicked on live marker
            if(isLiveMarkerClicked(event)) {
                mode = LIVE_MARKER_TOUCH;
                invalidate();
            } else if(isLiveTriggerButtonClicked(event)) {
                mode = LIVE_TRIGGER_BUTTON_TOUCH;
                invalidate();
            } else if (isClipMode) {
                if (isClipLeftMarkerSelected(event)) {
                    mode = MOVE_CLIP_MARKER_LEFT;
                } else if (isClipMode && isClipRightMarkerSelected(event)) {
                    mode = MOVE_CLIP_MARKER_RIGHT;
                } else if (isClipMode && isClipAreaSelected(event)) {
                    mode = MOVE_CLIP_AREA;
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mode == PINCH) {
                onPinchEvent(event);
                return false;
            } else if (mode == MOVE_MARKER) {
                onMoveMarkerEvent(event);

                return false;
            }

            //handle clip angles
            else if (mode == MOVE_CLIP_MARKER_LEFT) {
                onMoveClipMarkerLeftEvent(event);
                return false;
            } else if (mode == MOVE_CLIP_MARKER_RIGHT) {
                onMoveClipMarkerRightEvent(event);
                return false;
            } else if (mode == MOVE_CLIP_AREA) {
                onMoveClipAreaEvent(event);
                return false;
            } else if(mode == LIVE_MARKER_TOUCH) {
                //ignore any other moves
                if(!isLiveMarkerClicked(event)) {
                    //clicked, but has moved away from live marker
                    mode = IGNORE_MOVE;
                }
                return false;
            } else if(mode == LIVE_TRIGGER_BUTTON_TOUCH) {
                //ignore any other moves
                if(!isLiveTriggerButtonClicked(event)) {
                    //clicked, but has moved away from live trigger button
                    mode = IGNORE_MOVE;
                }
                return false;
            } else if(mode == IGNORE_MOVE) {
                //ignore any moves
                return false;
            }
            //end clip angle

            float dx = event.getX() - prevPoint.x;
            //ignore tiny moves until the timeline is being dragged
            if (mode != MOVE && Math.abs(dx) < move_min_interval) {
                return false;
            }
            // The first move past 2 dp switches to MOVE; from then on every move scrolls, however
            // small.
            onMoveDefaultEvent(event);
            return false;
        }
        return true;
    }



    /**
     * Zooms around the center line. The factor is the ratio of finger spacings since the last
     * step, nudged by 1.5% above zoom 100 and limited so scaleFactor stays within
     * MIN_ZOOM..MAX_ZOOM. Example: at scaleFactor 4, a ratio of 0.2 is raised to 1 / 4 = 0.25,
     * giving scaleFactor 1.
     */
    private void onPinchEvent(MotionEvent event) {
        float newDist = ViewUtils.spacing(event);
        if (newDist > MIN_PINCH_SPACING) {
            float scale = newDist / oldDist;

            //at high zoom levels the scale change is amplified
            if (scaleFactor > 100f) {
                //we need to zoom in depending on our finger's direction
                if (scale > 1f) {
                    //We must zoom in!
                    scale *= 1.015f;
                } else if (scale < 1f) {
                    //We must zoom out!
                    scale *= 0.985f;
                }
            }

            float minScale = MIN_ZOOM / scaleFactor;
            float maxScale = MAX_ZOOM / scaleFactor;
            if (scale < minScale) {
                scale = minScale;
            } else if (scale > maxScale) {
                scale = maxScale;
            }

            prevScaleFactor = scaleFactor;
            scaleFactor = scaleFactor * scale;
            PointF point = new PointF();
            point.x = getWidth() / 2;

            // Keeps the second under the center fixed. The center is dif px right of second 0, and
            // scaling moves that second by dif * (scale - 1). Example: dif 300 and scale 2 would
            // move it 300 px right, so x_start drops by 300.
            float dif = point.x - x_start - left_padding;
            float change = dif * (scale - 1);
            x_start -= change;
            if (scaleFactor < MIN_ZOOM) {
                scaleFactor = MIN_ZOOM;
            } else if (scaleFactor > MAX_ZOOM) {
                scaleFactor = MAX_ZOOM;
            } else {

                // Sizes are recomputed before the bounds checks because those checks read the new
                // left_diff and total_content_width.
                recalculateSizes();

                // Bounds: the center may sit at most extra_seconds before second 0, not past
                // total_seconds, and not to the right of a shown live marker.
                if (x_start + left_padding - left_diff > x_middle) {
                    x_start = x_middle - left_padding + left_diff;
                } else if (x_start + total_content_width + left_padding < x_middle) {
                    x_start = x_middle - total_content_width - left_padding;
                } else if(shouldDisplayLiveMarker && getWidth() / 2 > getLiveMarkerXCoord()) {
                    //live marker has to stay at all costs on screen, so the center should not be before
                    x_start += getWidth() / 2 - getLiveMarkerXCoord();
                }
            }

            oldDist = newDist;
            recalculateSizes();

            invalidate();
        }
    }

    /**
     * Moves the floating marker fraction by the drag delta over the content width and keeps it in
     * [0, 1). It scrolls the content when the marker box would leave the screen.
     */
    private void onMoveMarkerEvent(MotionEvent event) {
        float dx = (event.getX() - prevPoint.x);
        prevPoint.x = event.getX();
        x_selection_marker_floating += dx / total_content_width;

        if (x_selection_marker_floating < 0) {
            x_selection_marker_floating = 0;
        } else if (x_selection_marker_floating >= 1) {
            // One second before the end; with 86400 seconds that is 1 - 1/86400.
            x_selection_marker_floating = 1 - 1 / (float) total_seconds;
        }

        float x = x_start + (total_content_width * x_selection_marker_floating) - selection_marker_width/2;
        float xx = x_start + (total_content_width * x_selection_marker_floating) + selection_marker_width/2;
        if (x < 0 || xx > getWidth()) {
            //need to move the content of the timelineview to the left and right
            if (x < 0) {
                dx = -x;
            } else if (xx > getWidth()) {
                dx = getWidth() - xx;
            }

            x_start += dx;
            //check bounds
            if (x_start > 0) {
                x_start = 0;
            } else if (x_start + total_content_width + left_padding < getWidth()) {
                x_start = getWidth() - total_content_width - left_padding;
            }

            recalculateSizes();

        }

        invalidate();
    }

    /**
     * A drag of dx px moves the handle by dx / total_content_width of the timeline. The move is
     * kept only if the handle stays left of the right handle and the clip stays strictly between
     * MIN_CLIP_SECONDS and MAX_CLIP_SECONDS; otherwise the handle stays put. Example: with 3600 px
     * for 86400 s, 10 px is 240 s.
     */
    private void onMoveClipMarkerLeftEvent(MotionEvent event) {
        float dx = (event.getX() - prevPoint.x);
        prevPoint.x = event.getX();
        float x_clip_left_new = x_clip_marker_left + dx / total_content_width;

        float newInterval = (x_clip_marker_right - x_clip_left_new) * total_seconds;
        if(x_clip_left_new < x_clip_marker_right && newInterval > MIN_CLIP_SECONDS && newInterval < MAX_CLIP_SECONDS) {
            x_clip_marker_left = x_clip_left_new;
        }

        invalidate();
    }

    /**
     * Mirror of the left handle: the right handle must stay right of the left one, with the same
     * length limits.
     */
    private void onMoveClipMarkerRightEvent(MotionEvent event) {
        float dx = (event.getX() - prevPoint.x);
        prevPoint.x = event.getX();
        float x_clip_right_new = x_clip_marker_right + dx / total_content_width;
        float newInterval = (x_clip_right_new - x_clip_marker_left) * total_seconds;
        if(x_clip_right_new > x_clip_marker_left && newInterval > MIN_CLIP_SECONDS && newInterval < MAX_CLIP_SECONDS) {
            x_clip_marker_right = x_clip_right_new;
        }

        invalidate();
    }

    /**
     * Moves both handles by the same fraction, keeping the clip length. The move is refused as a
     * whole if the left handle would go below 0 or the right would reach 1.
     */
    private void onMoveClipAreaEvent(MotionEvent event) {
        float dx = (event.getX() - prevPoint.x);
        prevPoint.x = event.getX();
        float x_clip_left_new = x_clip_marker_left + dx / total_content_width;
        float x_clip_right_new = x_clip_marker_right + dx / total_content_width;

        if(x_clip_left_new >= 0 && x_clip_right_new < 1) {
            x_clip_marker_left = x_clip_left_new;
            x_clip_marker_right = x_clip_right_new;
            invalidate();
        }
    }

    /**
     * Scrolls by the finger's x delta and clamps with the same three bounds as onPinchEvent. The
     * center never goes more than extra_seconds before second 0, past the end, or past a shown
     * live marker.
     */
    private void onMoveDefaultEvent(MotionEvent event) {
        float dx = (event.getX() - prevPoint.x);
        mode = MOVE;

        x_start += dx;

        if (x_start + left_padding - left_diff > x_middle) {
            x_start = x_middle - left_padding + left_diff;
        } else if (x_start + total_content_width + left_padding < x_middle) {
            x_start = x_middle - total_content_width - left_padding;

        } else if(shouldDisplayLiveMarker && getWidth() / 2 > getLiveMarkerXCoord()) {
            //live marker has to stay at all costs on screen, so the center should not be before
            x_start += getWidth() / 2 - getLiveMarkerXCoord();
        }

        recalculateSizes();

        invalidate();
        prevPoint.x = event.getX();
        prevPoint.y = event.getY();
    }


    /**
     * Checks if the touch is on the selection marker
     * @param event
     * @return
     */
    private boolean isMarkerSelected(MotionEvent event) {
        // The hit box is the time box widened by the touch margin on the sides and bottom; the top
        // edge has no margin.
        float x = event.getX();
        float y = event.getY();

        if (x > selectionMarkerRect.left - x_clip_marker_touch_interval
                && x < selectionMarkerRect.right + x_clip_marker_touch_interval
                && y > selectionMarkerRect.top
                && y < selectionMarkerRect.bottom + x_clip_marker_touch_interval) {

            return true;
        }
        return false;
    }

    /**
     * Entering clip mode puts the left handle at the floating marker and the right one
     * MAX_CLIP_SECONDS later; at 0.5 of 86400 s the right handle lands at 0.5 + 2000 / 86400 ≈
     * 0.5231. Leaving clip mode keeps the handle values.
     */
    public void setClipMode(boolean isClipMode) {
        this.isClipMode = isClipMode;
        if(isClipMode) {
            x_clip_marker_left = x_selection_marker_floating;
            x_clip_marker_right = x_clip_marker_left + (float)MAX_CLIP_SECONDS / (float)total_seconds;
        }
    }

    public boolean isClipMode() {
        return isClipMode;
    }

    /**
     * The hit area is the handle bitmap at the bottom, widened by the touch margin to the left,
     * right and above; the line above the bitmap is not included.
     */
    private boolean isClipLeftMarkerSelected(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float x_clip_marker_left_coord = left_padding + x_start + (x_clip_marker_left * total_content_width);

        if(x > x_clip_marker_left_coord - clip_marker_size/2 - x_clip_marker_touch_interval &&
                x < x_clip_marker_left_coord + clip_marker_size/2 + x_clip_marker_touch_interval  &&
                y > getHeight() - clip_marker_size - x_clip_marker_touch_interval &&
                y < getHeight()) {

            return true;
        }
        return false;
    }

    private boolean isClipRightMarkerSelected(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float x_clip_marker_right_coord = left_padding + x_start + (x_clip_marker_right * total_content_width);

        if(x > x_clip_marker_right_coord - clip_marker_size/2 - x_clip_marker_touch_interval &&
                x < x_clip_marker_right_coord + clip_marker_size/2 + x_clip_marker_touch_interval  &&
                y > getHeight() - clip_marker_size - x_clip_marker_touch_interval &&
                y < getHeight()) {

            return true;
        }
        return false;
    }

    /**
     * True for a touch strictly between the handles and below clip_marker_top_y, as stored by the
     * latest drawClipMarkers.
     */
    private boolean isClipAreaSelected(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float x_clip_marker_left_coord = left_padding + x_start + (x_clip_marker_left * total_content_width);
        float x_clip_marker_right_coord = left_padding + x_start + (x_clip_marker_right * total_content_width);

        if(x > x_clip_marker_left_coord && x < x_clip_marker_right_coord
                && y > clip_marker_top_y) {

            return true;
        }
        return false;
    }


    /**
     * Return the point containing the seconds for the clip.
     * x will contain the start time and y the end time.
     * @return
     */
    public Point getClipData() {
        // Returns (0, 0) outside clip mode. Otherwise the fractions become whole seconds by
        // truncation, the range is clamped to 0..total_seconds, and the end is moved so the length
        // is at most MAX_CLIP_SECONDS and at least MIN_CLIP_SECONDS. Example: 0.5 and 0.5231 of
        // 86400 give about 43200 and 45200.
        Point  clip = new Point();
        if(isClipMode) {
            //calculate the seconds according to left and right markers position
            int startSecond = (int) (total_seconds *  x_clip_marker_left);
            int endSecond = (int) (total_seconds *  x_clip_marker_right);
            //make sure to check clip limits
            if (startSecond < 0) {
                startSecond = 0;
            }
            if (endSecond > total_seconds) {
                endSecond = total_seconds;
            }
            if (endSecond - startSecond > MAX_CLIP_SECONDS) {
                endSecond = startSecond + MAX_CLIP_SECONDS;
            }
            int originalLength = endSecond - startSecond;
            if (originalLength < MIN_CLIP_SECONDS) {
                endSecond = startSecond + MIN_CLIP_SECONDS;
            }
            clip.x = startSecond;
            clip.y = endSecond;
        }
        return clip;
    }

    /**
     *
     * @param timelineDayPlaylists
     * @param skipJumpToPoint - if true, keeps the current position instead of selecting a starting point.
     */
    public void setTimelineDayPlaylists(TimelineDayPlaylists timelineDayPlaylists, boolean skipJumpToPoint) {
        // Order matters. total_seconds, and extra_seconds set inside getTotalSeconds, must be
        // updated before recalculateSizes and before the items compute their 0-1 coordinates
        // against total_seconds. The live second is computed afterwards, from the new last
        // playlist.
        this.timelineDayPlaylists = timelineDayPlaylists;

        //we've just added new data, we must recalculate lots of values according to new data, if the
        //displayed playlists is not null
        if (timelineDayPlaylists != null) {

            total_seconds = getTotalSeconds();
            dayUtcStartTime = timelineDayPlaylists.getDayUtcStartTime();
            TimelinePlaylistItem lastPl = timelineDayPlaylists.getLastDayPlaylist();
            startSecondCurrentTimezone = lastPl.getStartTimeInTimeZone() + lastPl.getDuration();

            recalculateSizes();

            this.timelineDayPlaylists.updatePlaylistsFloatCoords(total_seconds);
            // Thumbnail strips load later. Posting invalidate onto the view's message queue runs
            // the redraw on the UI thread, whatever thread the loader calls from.
            this.timelineDayPlaylists.setOnThumbnailsLoadedListener(new ImageWorker.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(BitmapDrawable value) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }

                @Override
                public void onImageLoadFailed() {

                }
            });

            currentLiveSecond = getInitialLiveSecond();

            // The start point is chosen in this order. A past day without a live marker and with
            // playlists starts the first playlist. Available live streaming shows the live marker
            // and sits at the live second, the current day also sits at the live second, and
            // anything else starts at second 0. updateXStart then centers that second.
            if (!skipJumpToPoint) {
                Log.d(TAG, "isCurrentDay: " + isCurrentDay + "; live second: " + currentLiveSecond);
                if (!shouldDisplayLiveMarker && this.timelineDayPlaylists.getListPlaylists().size() > 0 && !isCurrentDay) {
                    //set the current playback second to the beginning of the first video
                    currentPlaybackSecond = this.timelineDayPlaylists.getListPlaylists().get(0).getStartTime();

                    //start the video
                    onTimeSelected(currentPlaybackSecond);
                } else if (isLiveStreamingAvailable) {
                    //show live streaming marker when streaming is available
                    setLiveStreamingAvailable(true);

                    currentPlaybackSecond = currentLiveSecond;
                } else if (isCurrentDay) {
                    //jump directly to current second (end of timeline)
                    currentPlaybackSecond = currentLiveSecond;
                } else {
                    //should play from 0
                    currentPlaybackSecond = 0;
                }
                updateXStart();
            }
        }

        invalidate();
    }


    /**
     * @param time
     * @return - true if the given time is in range of a playlist interval or before a playlist
     */
    private boolean isPlaylistSelected(int time) {
        // True when time lies inside, or before, any playlist in list order, and that playlist's
        // start is stored in selectedPlaylistStartSecond. False with no data or when time is after
        // every playlist.
        if(timelineDayPlaylists != null) {
            for(TimelinePlaylistItem item : timelineDayPlaylists.getListPlaylists()) {
                if(item.getStartTime() <= time && item.getStartTime() + item.getDuration() > time
                        || time < item.getStartTime()) {
                    selectedPlaylistStartSecond = item.getStartTime();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Call the listener callback if the current position has a playlist.
     * @param time - in seconds
     */
    private void onTimeSelected(int time) {
        // Walks the playlists in list order and acts on the first that either contains time (play
        // from the offset into it) or starts after it (play it from 0 and center the view on its
        // start). Example: a playlist at 3600 lasting 600 with time 3900 plays from offset 300.
        if(timelineDayPlaylists != null) {
            for(TimelinePlaylistItem item : timelineDayPlaylists.getListPlaylists()) {
                if(item.getStartTime() <= time && item.getStartTime() + item.getDuration() > time) {
                    //in this interval
                    if(mTimelineActionListener != null) {

                        int offset = Math.max(0, time - item.getStartTime()); //offset relative to the playlist start
                        mTimelineActionListener.onPlaylistSelected(item.getContentURL(), offset);
                        currentPlaybackSecond = time;
                        selectedPlaylistStartSecond = item.getStartTime();
                        break;
                    }
                } else if(item.getStartTime() > time &&
                        mTimelineActionListener != null) {
                    //time is before this playlist, so start it from its beginning
                    mTimelineActionListener.onPlaylistSelected(item.getContentURL(), 0);

                    currentPlaybackSecond = item.getStartTime();
                    selectedPlaylistStartSecond = item.getStartTime();
                    updateXStart();
                    break;
                }
            }
        }
    }

    /**
     * Just go to next clip
     */
    public void goToNextClip() {
        // Plays, from its start, the first playlist in list order that starts after the current
        // playback second, and centers the view on it. Ignored while live streaming.
        if(!isLiveStreaming && timelineDayPlaylists != null) {
            for (TimelinePlaylistItem item : timelineDayPlaylists.getListPlaylists()) {
                if (item.getStartTime() > currentPlaybackSecond &&
                        mTimelineActionListener != null) {

                    //start the next playlist from its beginning
                    mTimelineActionListener.onPlaylistSelected(item.getContentURL(), 0);

                    currentPlaybackSecond = item.getStartTime();
                    selectedPlaylistStartSecond = item.getStartTime();
                    updateXStart();
                    break;
                }
            }
        }
    }


    public boolean hasNextClip() {
        // Uses the same test as goToNextClip, so a true result means goToNextClip will find a
        // playlist once a listener is set.
        if(!isLiveStreaming && timelineDayPlaylists != null) {
            for (TimelinePlaylistItem item : timelineDayPlaylists.getListPlaylists()) {
                if (item.getStartTime() > currentPlaybackSecond) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Clears any live or pending-live state before telling the listener to stop, so the view no
     * longer draws as streaming.
     */
    private void onStopRequest() {

        if(isLiveStreaming) {
            setLiveStreaming(false);
        }
        setWaitingForLiveStream(false);

        if(mTimelineActionListener != null) {
            mTimelineActionListener.onStopRequest();
        }
    }

    /**
     * Starts polling the player every 300 ms. The timer's whole run is one interval, so each
     * onFinish does the work and calls start() again. Any previous timer is cancelled first so
     * only one poll runs.
     */
    public void startPlaybackTimer() {

        if (updatePlaybackTimeTimer != null)
            updatePlaybackTimeTimer.cancel();

        isCVRPlayback = true;
        updatePlaybackTimeTimer = new UpdatePlaybackTimeTimer(300L, 300L);
        updatePlaybackTimeTimer.start();

    }

    /**
     * Stops the task that updates the video timeline for playback video, not for live streaming
     */
    public void stopPlaybackTimer() {
        isCVRPlayback = false;
        if (updatePlaybackTimeTimer != null)
            updatePlaybackTimeTimer.cancel();
    }

    public boolean isPlaybackTimerRunning() {
        return isCVRPlayback;
    }

    /**
     * The single playback poll, replaced on each startPlaybackTimer.
     */
    UpdatePlaybackTimeTimer updatePlaybackTimeTimer;
    /**
     * Updates the playback second from the player position
     */
    private class UpdatePlaybackTimeTimer extends CountDownTimer {

        public UpdatePlaybackTimeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // A position of 0 leaves the second unchanged. Example: playlist start 3600 and
            // position 12345 ms give 3600 + (int)(12.345 + 0.5) = 3612.
            if (mPlayerControl != null && mPlayerControl.getCurrentPosition() != 0) {
                //the playback second is the playlist start plus the player position, rounded to the nearest second
                int calculatedCurrentSecond = selectedPlaylistStartSecond + (int) ((float) mPlayerControl.getCurrentPosition() / 1000 + 0.5f);
                //move the marker only when the second has changed
                if (calculatedCurrentSecond != currentPlaybackSecond) {
                    currentPlaybackSecond = calculatedCurrentSecond;
                    //move the timeline only if the user is not dragging it
                    if(mode != MOVE) {
                        updateXStart();
                    }
                }
            }
            // Restarting here is what turns the one-shot timer into a repeating poll.
            start();
        }
    }

    public void setOnPlaylistSelectedListener(OnTimelineActionListener mTimelineActionListener) {
        this.mTimelineActionListener = mTimelineActionListener;
    }

    /**
     * Callbacks to the owner: which playlist URL to play and from which offset in seconds, a
     * request for live streaming, a request to stop, and a first touch when the time marker is
     * hidden.
     */
    public interface OnTimelineActionListener {
        void onPlaylistSelected(String contentURL, int startTime /* offset relative to the playlist start */);

        void onLiveStreamSelected();

        void onStopRequest();

        void onTouchEvent();
    }

    /**
     * Returns the view to its empty state. It detaches the thumbnail listener so loads of the old
     * data no longer redraw, stops both timers through their setters, and clears the live and
     * current-day flags. It then restores a full 86400 s day with no UTC day start.
     */
    public void resetData() {
        if (timelineDayPlaylists != null) {
            timelineDayPlaylists.setOnThumbnailsLoadedListener(null);
        }
        timelineDayPlaylists = null;
        stopPlaybackTimer();
        setLiveStreaming(false);
        setDisplayLiveMarkerAndUpdateLiveTimer(false);
        setWaitingForLiveStream(false);
        setCurrentDay(false);

        total_seconds = 24 * 60 * 60;
        currentPlaybackSecond = 0;
        dayUtcStartTime = -1;
        invalidate();
    }

    public boolean isLiveStreaming() {
        synchronized(lockLiveStreaming) {
            return isLiveStreaming;
        }
    }

    /**
     * Starting a stream scrolls the live position to the center; stopping only redraws.
     */
    public void setLiveStreaming(boolean isLiveStreaming) {
        synchronized(lockLiveStreaming) {
            this.isLiveStreaming = isLiveStreaming;
        }

        if(isLiveStreaming) {
            scrollToLiveMarker();
        }
        invalidate();
    }

    public void setWaitingForLiveStream(boolean waitingForLiveStream) {
        isWaitingForLiveStream = waitingForLiveStream;
        invalidate();
    }

    public boolean isWaitingForLiveStream() {
        return isWaitingForLiveStream;
    }

    public void setLiveStreamingAvailable(boolean isLiveStreamingAvailable) {
        this.isLiveStreamingAvailable = isLiveStreamingAvailable;

        invalidate();
    }

    /**
     * Set to true only if added timeZone from caller
     * @param shouldDisplayLiveMarker
     */
    public void setDisplayLiveMarkerAndUpdateLiveTimer(boolean shouldDisplayLiveMarker) {
        // Showing the marker needs timeZone; without it, both live availability and the marker are
        // turned off. Otherwise the live second is reseeded from the clock and a self-restarting
        // one-second timer advances it. Hiding the marker cancels that timer.
        this.shouldDisplayLiveMarker = shouldDisplayLiveMarker;

        if(shouldDisplayLiveMarker) {
            if (timeZone == null){
                Log.e(TAG, "You should define timeZone! Setting displayLiveStreaming back to false.");
                isLiveStreamingAvailable = false;
                this.shouldDisplayLiveMarker = false;
                invalidate();
                return;
            }
            currentLiveSecond = getInitialLiveSecond();

            if(this.updateLiveTimeTimer != null) this.updateLiveTimeTimer.cancel();

            //update the live second every second
            this.updateLiveTimeTimer = new UpdateLivePlaybackTimeTimer(1 * 1000, 1 * 1000);
            this.updateLiveTimeTimer.start();
        } else {
            if(this.updateLiveTimeTimer != null) this.updateLiveTimeTimer.cancel();
        }

        invalidate();
    }

    /**
     *
     * @return the current live second on the timeline
     */
    private int getInitialLiveSecond() {
        //get local time
        Date d = new Date();
        // With playlists, extrapolates from the last one: its timeline end plus the real seconds
        // since its UTC end. Start 80000, duration 600, ended 90 s ago gives 80690. Without
        // playlists it returns the wall-clock second of the day in timeZone, so 14:05:30 gives
        // 50730.
        long currentTimeUtc = d.getTime();
        if (timelineDayPlaylists != null && !timelineDayPlaylists.getListPlaylists().isEmpty()) {
            //get the last playlist.
            TimelinePlaylistItem lastPlaylistItem = timelineDayPlaylists.getLastDayPlaylist();

            long utcTimeForPlaylistEnd = lastPlaylistItem.getUtcTime() + (lastPlaylistItem.getDuration() * 1000);
            //seconds passed since the end of the last playlist
            int difSeconds = (int) ((currentTimeUtc - utcTimeForPlaylistEnd) / 1000);
            return lastPlaylistItem.getStartTime() + lastPlaylistItem.getDuration() + difSeconds;
        } else {
            Calendar cl = (GregorianCalendar) Calendar.getInstance();
            cl.setTimeZone(timeZone);
            cl.setTimeInMillis(currentTimeUtc);
            return cl.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cl.get(Calendar.MINUTE) * 60 + cl.get(Calendar.SECOND);
        }
    }

    /**
     * Checks if the user has clicked on the live marker
     * @param event
     * @return
     */
    private boolean isLiveMarkerClicked(MotionEvent event) {
        // The hit box starts at the live second's x and spans the marker's width and height to the
        // right of it.
        if(!isLiveStreamingAvailable) return false;

        float x = event.getX();
        float y = event.getY();

        float live_pointX = left_padding + x_start + (((float)currentLiveSecond / total_seconds ) * total_content_width);

        if(x > live_pointX && x < live_pointX + live_marker_width &&
                y > live_marker_top_y && y < live_marker_top_y + live_marker_height) {
            return true;
        }
        return false;
    }

    private boolean isLiveTriggerButtonClicked(MotionEvent event) {
        // Uses the same conditions under which onDraw draws the button; the hit area also reaches
        // 20 px above the button's top.
        if(!isLiveStreamingAvailable || isLiveStreaming || isWaitingForLiveStream
                || (shouldDisplayLiveMarker && isLiveMarkerVisible)) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        float live_start_x = getWidth() - live_trigger_button_width - dash_height*2;
        float live_start_y = getHeight() - live_trigger_button_height;

        if(x > live_start_x && x < live_start_x + live_trigger_button_width &&
                y > live_start_y - 20 && y < getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the second for the center selection marker
     * @return
     */
    private int getCurrentSelectedTime() {
        // Inverse of the x mapping at the center, rounded to the nearest second. Example: x_middle
        // and left_padding 540, x_start -1200 and a content width of 3600 for 86400 s give 1200 /
        // 3600 * 86400 = 28800.
        float realX = x_middle - x_start - left_padding;//from first second
        return (int) (((realX / total_content_width) * total_seconds) + .5f);
    }

    /**
     * Scrolls so the live second (while streaming) or the playback second lies under the center.
     * Since left_padding equals x_middle, this amounts to x_start = -second / total_seconds *
     * total_content_width, with no bounds clamp.
     */
    private void updateXStart() {
        float dif = isLiveStreaming ? (float)currentLiveSecond / total_seconds : (float)currentPlaybackSecond / total_seconds;
        float realX = dif * total_content_width;
        x_start = x_middle - left_padding - realX;

        invalidate();
    }

    /**
     * Moves the live second's x to the center, then keeps x_start between 0 and the value that
     * puts the content's end at the right edge.
     */
    private void scrollToLiveMarker() {
        //scroll to live marker position
        float live_pointX = left_padding + x_start + (((float)currentLiveSecond / total_seconds ) * total_content_width);
        float delta = getWidth() / 2 - live_pointX;
        x_start += delta;
        //check bounds
        if (x_start > 0) {
            x_start = 0;
        } else if (x_start + total_content_width + left_padding < getWidth()) {
            x_start = getWidth() - total_content_width - left_padding;
        }

        recalculateSizes();

        invalidate();
    }

    /**
     * Same centering and clamping as scrollToLiveMarker, for any timeline second.
     */
    private void scrollToSecond(int second) {
        //scroll to the given second
        float pointX = left_padding + x_start + (((float)second / total_seconds ) * total_content_width);
        float delta = getWidth() / 2 - pointX;
        x_start += delta;
        //check bounds
        if (x_start > 0) {
            x_start = 0;
        } else if (x_start + total_content_width + left_padding < getWidth()) {
            x_start = getWidth() - total_content_width - left_padding;
        }

        recalculateSizes();

        invalidate();
    }



    /**
     * Returns the number of seconds displayed on the timeline, computed in the selected time zone
     * @return
     */
    private int getTotalSeconds() {
        // Returns the timeline length: the last playlist's end second, extended to the next
        // midnight of the chosen zone when that end still falls on the day's date, or cut at the
        // end otherwise. Both paths round up ends within two seconds of a full hour, and
        // extra_seconds is set as a side effect.
        if(timelineDayPlaylists != null && !timelineDayPlaylists.getListPlaylists().isEmpty()) {
            //get the last playlist.
            TimelinePlaylistItem lastPl = timelineDayPlaylists.getLastDayPlaylist();

            // The current day uses the view's zone; past days use the last playlist's zone.
            TimeZone currentPlaylistTimezone;
            if (isCurrentDay) {
                currentPlaylistTimezone = timeZone;
            } else {
                currentPlaylistTimezone = lastPl.getTimeZone();
            }

            //start time
            int totalSeconds = 0 + lastPl.getStartTime() + lastPl.getDuration();
            extra_seconds = timelineDayPlaylists.getExtraSeconds();

            long utcTimeForPlaylistEnd = lastPl.getUtcTime() + (lastPl.getDuration() * 1000);
            // In that zone, the yyyyMMdd formatter is used to compare dates and, by formatting
            // then parsing, to get midnight of a date.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            df.setTimeZone(currentPlaylistTimezone);

            try {
                Calendar calendar = (GregorianCalendar) Calendar.getInstance();
                calendar.setTimeZone(currentPlaylistTimezone);
                calendar.setTimeInMillis(utcTimeForPlaylistEnd);
                String date = df.format(calendar.getTime());
                if (!date.equals(timelineDayPlaylists.getDate())) {
                    //we've passed to the next day date, we must check the min from one day to the next
                    //we account for eventual passing two hours at once
                    if (totalSeconds % 3600 >= 3600 - 2) {
                        totalSeconds += (3600 - (totalSeconds % 3600));
                    }
                    return totalSeconds;
                }

                //extend the timeline until the start of the next day
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                // Next midnight is the day after the end instant, cut to 00:00 by the date-only
                // pattern, and the real milliseconds until then are added. Example: an end at
                // second 81000 (22:30) is followed 5400 s later by midnight, giving 86400.
                Date d = df.parse(df.format(calendar.getTime()));
                long timeUntilPassDay = d.getTime() - utcTimeForPlaylistEnd;
                totalSeconds += (int) (timeUntilPassDay / 1000);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //account for rounding hours time in selected Timezone
            if (totalSeconds % 3600 >= 3600 - 2) {
                totalSeconds += (3600 - (totalSeconds % 3600));
            }
            return totalSeconds;
        } else {
            // Without playlists, a full 24-hour day is shown.
            return 60 * 60 * 24;
        }

    }

    /**
     * While streaming and not being dragged, the live marker is pinned to the center line, where
     * updateXStart keeps the live second. Otherwise it uses the shared mapping.
     */
    private float getLiveMarkerXCoord() {
        return (isLiveStreaming && mode != MOVE) ? x_middle :  (left_padding + x_start +
                (((float)currentLiveSecond / total_seconds ) * total_content_width));
    }

    public void setParentScrollView(BlockableScrollView mainScrollView) {
        this.parentScrollView = mainScrollView;
    }

    public boolean isShouldDisplayTimeMarker() {
        return shouldDisplayTimeMarker;
    }

    public void setShouldDisplayTimeMarker(boolean shouldDisplayTimeMarker) {
        this.shouldDisplayTimeMarker = shouldDisplayTimeMarker;
    }

    /**
     * The single live timer, replaced each time the live marker is shown.
     */
    UpdateLivePlaybackTimeTimer updateLiveTimeTimer;
    /**
     * Implements a mechanism to update the Live timer
     */
    private class UpdateLivePlaybackTimeTimer extends CountDownTimer {

        public UpdateLivePlaybackTimeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Counts up by one on each finish instead of rereading the clock.
            // setDisplayLiveMarkerAndUpdateLiveTimer and setTimelineDayPlaylists reseed it.
            currentLiveSecond++;


            // Reading isLiveStreaming under the lock pairs with setLiveStreaming. While streaming,
            // the view follows the live second; otherwise it only redraws the moved marker.
            synchronized(lockLiveStreaming) {
                //move the timeline only if the user is not dragging it
                if (isLiveStreaming && mode != MOVE) {
                    updateXStart();
                } else {
                    invalidate();
                }
            }
            start();
        }
    }

    /**
     * Affects getTotalSeconds, the zone used past the last playlist, and the start point in
     * setTimelineDayPlaylists, so set it before passing new data.
     */
    public void setCurrentDay(boolean isCurrentDay) {
        this.isCurrentDay = isCurrentDay;
    }

    /**
     * Used for the live features and, on the current day, for the timeline length and labels; the
     * constructor also sets it.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
    //endregion




}
