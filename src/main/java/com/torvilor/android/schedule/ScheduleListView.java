/*
 * Draws one day's schedule over a list whose rows each stand for one hour. Each ScheduleItem
 * becomes a full-width colored rectangle whose top and bottom come from its start and stop times,
 * labeled with its mode name, under a day-name heading and with divider lines between segments.
 * setScheduleAdapter must run first to supply the mode map and build the mode-to-paint table;
 * setSchedule supplies the day names and setScheduleList the items. Rectangles are rebuilt on
 * every draw from row height, divider height and top list padding read once from the first
 * laid-out child. A touch that goes down and up inside a rectangle without moving past a slop
 * distance is passed to the adapter as that item.
 */
package com.torvilor.android.schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.torvilor.android.R;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.settings.SettingsScheduleFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.AutoHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScheduleListView extends AutoHeightListView implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final int ALPHA = 170;
    //max number of custom mode colors
    static int MAX_MODES = 6;
    /**
     * A mode color whose HSV value (brightness, 0 to 1) is below this gets white label text. For
     * example, a color whose brightest channel is 80 has value 80/255 ≈ 0.31, so its label is
     * white.
     */
    public static float HSV_DARK_ENOUGH_FOR_WHITE_TEXT = .4f;
    public static final String TAG = ScheduleListView.class.getName();
    public static final int TEXT_SIZE = 12;
    /**
     * In dp; converted to pixels for both the gap added to the last segment's minimum height and
     * the day-name heading's top offset.
     */
    public static final int SPACER = 20;
    /**
     * Touch slop in dp. A move farther than this on either axis cancels the pending selection.
     */
    public static final int OFFSET_FOR_MOVING = 20;

    /**
     * Pixel forms of SPACER and the schedule text size, set in init.
     */
    private int textSpacer;
    private int textSize;

    private Rect activeRect;
    /**
     * Used only together with activeRect in getSelectedScheduleItem. setScheduleList clears
     * activeRect.
     */
    private int activeScheduleItemIndex;

    private Schedule schedule;
    /**
     * One rectangle per entry of scheduleList, at the same index. The touch lookups and the draw
     * loops rely on that pairing.
     */
    private ArrayList<Rect> rects = new ArrayList<>();
    private ArrayList<ScheduleItem> scheduleList;
    private ScheduleListAdapter adapter;

    /**
     * paintGreen, paintGray and textPaint are set up here, but onDraw fills and labels with its
     * own paints.
     */
    private Paint paintGreen, paintGray, borderPaint, textPaint, disarmedPaint, armedPaint;
    /**
     * Indexed by custom mode order: customPaint[0] takes shedule_mode_1 through customPaint[5]
     * with shedule_mode_6.
     */
    private Paint[] customPaint = new Paint[MAX_MODES];
    private int paddingTop, paddingLeft, paddingRight;
    /**
     * Index into rects of the segment under the current touch, or -1 after a move cancels it.
     */
    private int indexSelected;
    private int offsetForMoving;
    private boolean isLongClicking;
    /**
     * Where the current touch went down; each move is measured against it, not against the
     * previous move.
     */
    private Point prevCoords;
    /**
     * Day index being shown. Items that started on an earlier day are drawn from midnight.
     */
    private int currentDay;
    /**
     * Filled from Schedule by setSchedule. onDraw indexes it with the first item's start day.
     */
    String [] dayNames = new String[7];
    int iListPadding =0;            //top list padding
    int iHeight = 0;                //one row
    int iDividerHeight = 0;

    private Map<String, BaseMode> mapModes;
    /**
     * Mode id to fill paint, built from mapModes by initMapModesColors.
     */
    private Map<String, Paint> mapModesColors;

    Context context;

    public ScheduleListView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public ScheduleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    public ScheduleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context);
    }

    /**
     * Turns dimension resources into pixel sizes and builds every paint. The custom-mode palette
     * is fixed here, before any adapter is set.
     */
    private void init(Context context) {

        float fontSize = getResources().getDimensionPixelSize(R.dimen.text_size_schedule);
        // getDimensionPixelSize already returns pixels, and applying COMPLEX_UNIT_PX leaves the
        // value unchanged, so textSize is that dimension in pixels.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, fontSize, getResources().getDisplayMetrics());
        textSpacer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,SPACER,getResources().getDisplayMetrics());

        paintGreen = new Paint();
        paintGreen.setColor(context.getResources().getColor(R.color.arlo_green));
        paintGray = new Paint();
        paintGray.setColor(context.getResources().getColor(R.color.arlo_gray_schedule));
        borderPaint = new Paint();
        borderPaint.setColor(context.getResources().getColor(android.R.color.black));
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(AppTypeface.REGULAR);

        paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,SPACER,getResources().getDisplayMetrics());
        paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,getResources().getDisplayMetrics());
        paddingRight = paddingLeft;

        // The 20dp slop in pixels; at a density of 2 this is 40px.
        offsetForMoving = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,OFFSET_FOR_MOVING,getResources().getDisplayMetrics());

        prevCoords = new Point();

        disarmedPaint = new Paint();
        disarmedPaint.setColor(context.getResources().getColor(R.color.mode_disarmed_color));
        armedPaint = new Paint();
        armedPaint.setColor(context.getResources().getColor(R.color.shedule_armed));

        // Index 5 falls into the default branch, so each of the six slots gets a distinct color
        // resource.
        for(int i = 0; i< MAX_MODES;i++){
            customPaint[i] = new Paint();
            switch(i) {
                case 0:
                    customPaint[i].setColor(context.getResources().getColor(R.color.shedule_mode_1));
                  break;
                case 1:
                    customPaint[i].setColor(context.getResources().getColor(R.color.shedule_mode_2));
                    break;
                case 2:
                    customPaint[i].setColor(context.getResources().getColor(R.color.shedule_mode_3));
                    break;
                case 3:
                    customPaint[i].setColor(context.getResources().getColor(R.color.shedule_mode_4));
                    break;
                case 4:
                    customPaint[i].setColor(context.getResources().getColor(R.color.shedule_mode_5));
                    break;
                default:
                    customPaint[i].setColor(context.getResources().getColor(R.color.shedule_mode_6));
                    break;
            }
        }
    }

    /**
     * Must be called before the view can draw, since onDraw returns early while mapModes is null.
     * The adapter must also be a SettingsScheduleFragment.ScheduleAdapter, or the cast fails.
     */
    public void setScheduleAdapter(ScheduleListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        mapModes = ((SettingsScheduleFragment.ScheduleAdapter)adapter).getMapModes();
        initMapModesColors();
    }

    /**
     * Rebuilds the mode-to-paint table. Armed and disarmed types get their fixed paints. Other
     * modes are keyed by the number left after removing "mode" from the id: 0 and 1 reuse the
     * armed and disarmed paints, 2 to 6 take customPaint[0] to [4], and anything higher shares
     * customPaint[5].
     */
    private void initMapModesColors(){

        mapModesColors = new HashMap<>();
        for (BaseMode mode : mapModes.values()){
            if (mode.getModeType() == BaseMode.ModeType.DISARMED){
                mapModesColors.put(mode.getModeId(), disarmedPaint);
            } else if (mode.getModeType() == BaseMode.ModeType.ARMED){
                mapModesColors.put(mode.getModeId(), armedPaint);
            } else {

                // For example "mode3" gives 3 and so customPaint[1]. An id whose remainder is not
                // an integer makes parseInt throw NumberFormatException.
                int modeNum = Integer.parseInt(mode.getModeId().replace("mode", ""));
                switch (modeNum){
                    case 0:
                        mapModesColors.put(mode.getModeId(), armedPaint);
                        break;
                    case 1:
                        mapModesColors.put(mode.getModeId(), disarmedPaint);
                        break;
                    case 2:
                        mapModesColors.put(mode.getModeId(), customPaint[0]);
                        break;
                    case 3:
                        mapModesColors.put(mode.getModeId(), customPaint[1]);
                        break;
                    case 4:
                        mapModesColors.put(mode.getModeId(), customPaint[2]);
                        break;
                    case 5:
                        mapModesColors.put(mode.getModeId(), customPaint[3]);
                        break;
                    case 6:
                        mapModesColors.put(mode.getModeId(), customPaint[4]);
                        break;
                    default:
                        mapModesColors.put(mode.getModeId(), customPaint[5]);
                        break;
                }

            }
        }

    }

    /**
     * Stores the schedule and loads the short weekday names that onDraw uses for the heading.
     */
    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
        dayNames = Schedule.getWeekdayShortNamesArray();
    }

    /**
     * Copies the incoming list, so later changes to the caller's list are not seen until this is
     * called again. Then rebuilds the rectangles and requests a redraw.
     */
    public void setScheduleList(ArrayList<ScheduleItem> list, int currentDayIndex, int flatCount) {
        this.scheduleList = new ArrayList<>(list);
        activeRect = null;
        currentDay = currentDayIndex;
        populateModeRectsOnSchedule();
        invalidate();
    }

    /**
     * list contains rects, where 1 rect === 1 time interval
     */
    private void populateModeRectsOnSchedule(){

        if (scheduleList == null) return;
        rects.clear();

        int width = getWidth();
        int height = getHeight();

        int previousBottom = 0;

        // Row metrics are read from the first laid-out child only once. Before layout there is no
        // child, so rects stays empty. onDraw refills rects on every draw, so they are built once
        // a row has been laid out.
        if ( 0 == iHeight){
            View v = getChildAt(0);
            if ( v == null){
                return;
            }
            iHeight = v.getMeasuredHeight();
            iDividerHeight = getDividerHeight();
            iListPadding = getListPaddingTop();
        }

        // Converts each item's times to pixel offsets. Items are expected in time order, because
        // each top is pushed down to the previous bottom.
        for (int i = 0; i < scheduleList.size(); i++) {
            Rect rectForActiveTimeSegment = new Rect(0,0,0,0);

            int hour = scheduleList.get(i).getStartHour();
            int min = scheduleList.get(i).getStartMinute();
            int stopHour = scheduleList.get(i).getStopHour();

            int stopMin = scheduleList.get(i).getStopMinute();
            // A 00:00 stop means the end of this day, so it is treated as hour 24.
            if(stopHour == 0 && stopMin ==0 ){
                stopHour = 24;
            }
            // A start later than the stop means the segment began the day before, so it is drawn
            // from the top of the day.
            if ( hour > stopHour){
                hour = 0;
            }

            // Items carried over from an earlier day start at 00:00 unless they run to midnight.
            if((scheduleList.get(i).getStartDayIndex())<currentDay && stopHour != 24) {
                hour = 0;
                min = 0;
            }

            // The hour + 1 shifts every segment down by one row. For example, with a 40px row, a
            // 2px divider and 10px list padding, 08:30 gives 42*570/60 = 399, plus padding = 409.
            rectForActiveTimeSegment.top = HeightFromHourAndMinute(hour + 1, min);
            if ((previousBottom != 0) && (previousBottom > rectForActiveTimeSegment.top)) {
                // never start above the previous segment's bottom
                rectForActiveTimeSegment.top = previousBottom;
            }

            if (i == scheduleList.size() - 1) {
                //make sure our section will be high enough to display the mode name - we will show it as a midnight start/stop
                rectForActiveTimeSegment.bottom = Math.max(textSize*2 + textSpacer, HeightFromHourAndMinute(24, 59));

            } else {
                //make sure that if the stop is midnight from prev_day that it is displayed and NOT ALIGNED WITH AN HOUR
                if ( 0 == stopHour && 0 == stopMin && scheduleList.get(i).getStartDayIndex() < scheduleList.get(i).getStopDayIndex()){
                    rectForActiveTimeSegment.bottom = HeightFromHourAndMinute(24,59);
                } else if ( 23 < stopHour  ){
                    rectForActiveTimeSegment.bottom = HeightFromHourAndMinute(24,59);
                } else {
                    // Same one-row shift as the top. A 17:00 stop with the numbers above gives
                    // 42*1080/60 = 756, plus padding = 766.
                    rectForActiveTimeSegment.bottom = HeightFromHourAndMinute(stopHour + 1, stopMin);
                }
            }

            // Remembered so the next segment's top cannot overlap this one.
            previousBottom = rectForActiveTimeSegment.bottom;
            rectForActiveTimeSegment.left = paddingLeft;
            // Uses the width at the time of the call. A view that has not been laid out yet has no
            // child, so the method returns earlier.
            rectForActiveTimeSegment.right = width - paddingRight;
            rects.add(rectForActiveTimeSegment);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (scheduleList == null || mapModes == null) {
            return;
        }
        // Rebuilt on every frame so the rectangles follow the current width and row metrics.
        populateModeRectsOnSchedule();
        if (rects.size() == 0) {
            return;
        }
        View firstView = getChildAt(0);
        int firstVisiblePosition = getFirstVisiblePosition();
        // Pixels scrolled past the top, estimated from the first visible row. It is added only to
        // label positions; fills and divider lines use the unshifted rectangles.
        int correction = -firstView.getTop() + firstVisiblePosition * firstView.getHeight();
        for (int i = 0; i < rects.size(); i++) {
            Rect rectForActiveTimeSegment = rects.get(i);
            ScheduleItem item = scheduleList.get(i);

            if (mapModesColors == null){
                initMapModesColors();
            }

            // Any mode id missing from the table gets a freshly made paint in the green resource
            // color.
            Paint paint = mapModesColors.get(item.getModeId());

            if (paint == null) {
                paint = new Paint();
                paint.setColor(AppSingleton.getInstance().getResources().getColor(R.color.arlo_green));
            }

            canvas.drawRect(rectForActiveTimeSegment, paint);

        }

        // A local TextPaint that hides the field of the same name. Its size and color are changed
        // per label below.
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(AppTypeface.REGULAR);

        // The day heading spans the full canvas width, centered, and is drawn paddingTop below the
        // top. Saving and restoring keeps that translation from moving later drawing.
        StaticLayout labelLayout = new StaticLayout(dayNames[scheduleList.get(0).getStartDayIndex(false)],
                textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

        canvas.save();
        canvas.translate(0, paddingTop   );
        labelLayout.draw(canvas);
        canvas.restore();


        /**
         *  Shrink name
         */
        for (int i = 0; i < rects.size(); i++) {

            // Reset each pass, because shrinking a previous label may have lowered the size.
            textPaint.setTextSize(textSize);
            Rect rectForActiveTimeSegment = rects.get(i);
            ScheduleItem item = scheduleList.get(i);

            // Label anchor: the rectangle's vertical middle shifted by the scroll correction and
            // list padding, but never above one text height below the padding. For a 409 to 766
            // rectangle with no scroll and 10px padding, this is 587 + 10 = 597.
            int middleHeight = Math.max(iListPadding + textSize, iListPadding + correction + ((rectForActiveTimeSegment.top + rectForActiveTimeSegment.bottom) / 2));

            // Disarmed segments get no label.
            if(mapModes.get(item.getModeId())!=null && mapModes.get(item.getModeId()).getModeType()== BaseMode.ModeType.DISARMED){
                continue;
            }
            if (mapModes.get(item.getModeId())!= null) {
                Paint itemPaint = mapModesColors.get(item.getModeId());
                float[] hsv = new float[3];
                Color.colorToHSV(itemPaint.getColor(),hsv);
                // Decided from the fill color before the layout is drawn, so the text contrasts
                // with its own segment.
                boolean darkEnough = (hsv[2]<HSV_DARK_ENOUGH_FOR_WHITE_TEXT);

                // Wrapped to the canvas width less three left paddings, so long names can span
                // several lines.
                labelLayout = new StaticLayout(mapModes.get(item.getModeId()).getModeName(), textPaint,
                        canvas.getWidth() - paddingLeft * 3, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                canvas.save();

                //Set the rect bounding for that name - make sure that it is centered in Y to the rect, but use padding
                int translateX = rectForActiveTimeSegment.left + paddingLeft;
                // Starts the label one text height above the anchor, so its first line sits near
                // the middle.
                int translatedY = middleHeight - textSize;

                //Shrink the text name if exceeds bounds
                //Start from drawing it almost at the top, and sink it down until we find the biggest name.
                if ( translatedY + labelLayout.getHeight() > rectForActiveTimeSegment.bottom ){
                    // Moves the label to just under the top edge, then lowers the size by 1, 3, 5
                    // and so on while it still overflows and textSize - startFromZero stays above
                    // 16. For textSize 30 that allows seven tries, ending at 17. A textSize of 16
                    // or less is never shrunk.
                    int startFromZero = 0;
                    translatedY = rectForActiveTimeSegment.top + 2;
                    while ( (textSize - startFromZero) > 16 && (translatedY + labelLayout.getHeight() > rectForActiveTimeSegment.bottom) ){
                        textPaint.setTextSize(Math.max( 4, textSize - (startFromZero + 1)));
                        labelLayout = new StaticLayout(mapModes.get(item.getModeId()).getModeName(), textPaint,
                                canvas.getWidth() - paddingLeft * 3, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                        startFromZero += 2;
                    }
                    // If the smaller size still does not fit, characters are cut from the end.
                    // Each pass removes j more than the last: "Weekend" goes to "Weekend",
                    // "Weeken", then "Week", stopping early once it fits or is down to one
                    // character.
                    if ( translatedY + labelLayout.getHeight() > rectForActiveTimeSegment.bottom ) {
                        String label = mapModes.get(item.getModeId()).getModeName();
                        int j = 0;
                        while (label.length() - j > 1 && (translatedY + labelLayout.getHeight() > rectForActiveTimeSegment.bottom)) {
                            label = label.substring(0, label.length() - j);
                            labelLayout = new StaticLayout(label, textPaint, canvas.getWidth() - paddingLeft * 3, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                            j++;
                        }
                        // A remaining label longer than four characters has its last three
                        // replaced by "...", so "Weeken" becomes "Wee...". Shorter labels stay as
                        // cut.
                        if (label.length() > 4) {
                            label = label.substring(0, label.length() - 3) + "...";
                            labelLayout = new StaticLayout(label, textPaint, canvas.getWidth() - paddingLeft * 3, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                        }
                    }
                }

                if ( darkEnough ) {
                    textPaint.setColor(Color.WHITE);

                } else {
                    textPaint.setColor(Color.BLACK);
                }
                canvas.translate(translateX ,translatedY);

                labelLayout.draw(canvas);
                canvas.restore();
            }
        }

        // Draws a black line along the bottom of each segment except the last, which marks the end
        // of the day.
        for (int i = 0; i < rects.size(); i++) {

            Rect rectForActiveTimeSegment = rects.get(i);

            if (i < rects.size() - 1) {
                canvas.drawLine(rectForActiveTimeSegment.left, rectForActiveTimeSegment.bottom, rectForActiveTimeSegment.right, rectForActiveTimeSegment.bottom, borderPaint);
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Picks the segment under the finger and records the start point. Returning true keeps the
        // move and up events coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            //noinspection SuspiciousNameCombination
            indexSelected = getSelectedScheduleItemIndex((int) event.getY());
            // Set on down and cleared on a move past the slop or on up; nothing in this view reads
            // it.
            isLongClicking = true;
            invalidate();
            prevCoords.x = (int) event.getX();
            prevCoords.y = (int) event.getY();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Measured from the down point on each axis on its own. With the 40px slop from above,
            // a 41px drift in either direction cancels the selection.
            if (Math.abs(prevCoords.x - (int) event.getX()) > offsetForMoving
                    || Math.abs(prevCoords.y - (int) event.getY()) > offsetForMoving) {
                isLongClicking = false;
                indexSelected = -1;
                invalidate();
                return false;
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Nothing is reported if the touch missed every segment or moved too far.
            if ( -1 == indexSelected){
                return false;
            }

            isLongClicking = false;

            invalidate();

            if(adapter!=null) {
                // Reports the item at the same index as the touched rectangle. Nothing is reported
                // while no adapter has been set.
                adapter.onScheduleItemSelected(scheduleList.get(indexSelected));
                return true;
            }

            return false;
        }

        // Other actions are consumed without changing the selection.
        return true;
    }

    /**
     * Returns the first segment whose span holds yTouch, top included and bottom excluded, then
     * falls back to activeRect. Because indexOf compares rectangles by value, two identical
     * rectangles both map to the first one's item.
     */
    private ScheduleItem getSelectedScheduleItem(int yTouch) {

        for (Rect rect : rects) {
            if (rect.top <= yTouch && yTouch < rect.bottom) {
                return scheduleList.get(rects.indexOf(rect));
            }
        }

        if (activeRect != null) {
            if (activeRect.top <= yTouch && yTouch < activeRect.bottom) {
                return scheduleList.get(activeScheduleItemIndex);
            }
        }

        return null;
    }

    /**
     * Same search as getSelectedScheduleItem without the activeRect fallback. It returns -1 when
     * yTouch lies in no segment, for example in the heading area above the first one.
     */
    private int getSelectedScheduleItemIndex(int yTouch) {

        for (Rect rect : rects) {
            if (rect.top <= yTouch && yTouch < rect.bottom) {
                return rects.indexOf(rect);
            }
        }

        return -1;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only logs the vertical center of the tapped row.
        int centerY = (view.getTop() + view.getBottom()) / 2;
        Log.d(TAG, "center y of clicked view " + centerY);
    }

    /**
     * Maps a time to a vertical pixel offset, with one row plus its divider per hour. The product
     * is computed in int before the float conversion, so minutes are truncated. For example, 2:30
     * with 40px rows and 2px dividers is 42*150/60 = 105. List padding is added to every non-zero
     * result, so time zero stays at 0.
     */
    int HeightFromHourAndMinute( int iHour, int iMinute){
        float fHeight = ((iHeight + iDividerHeight) * (iHour*60 + iMinute) / 60);
        return (int)(fHeight)== 0 ? (int)fHeight : (int)fHeight + iListPadding;
    }

}
