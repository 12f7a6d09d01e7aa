/*
 * Shows a horizontal strip of consecutive days ending today, in a given time zone, as RecyclerView
 * items. refreshDays builds two parallel lists from the current clock: "yyyyMMdd" keys and Date
 * objects. onBindViewHolder styles each day by whether its key appears in the list set by
 * setDayItems, and highlights the selected index. A click finds its position through the
 * RecyclerView passed to setRecyclerView, so that must be set before any click. setTimezone only
 * retargets the formatters, so refreshDays must follow it for the days themselves to move to the
 * new zone.
 */
package com.torvilor.android.timeline;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class HorizontalCalendarRecyclerViewAdapter extends RecyclerView.Adapter<HorizontalCalendarRecyclerViewAdapter.DateViewHolder> implements View.OnClickListener {
    public static final String TAG = HorizontalCalendarRecyclerViewAdapter.class.getName();

    //number of days to display on the horizontal calendar view
    public int maxDaysToDisplay = 8;

    /**
     * Parallel lists: index i of listDays is the "yyyyMMdd" key of the Date at index i of
     * listDates, and both hold maxDaysToDisplay entries after refreshDays.
     */
    protected ArrayList<String> listDays = new ArrayList<>();
    protected ArrayList<Date> listDates = new ArrayList<>();

    /**
     * Keys of days that have content, matched against listDays by string equality, so they must
     * use the same "yyyyMMdd" form.
     */
    ArrayList<String> items = new ArrayList<>();

    /**
     * Index of the highlighted day; the constructor resets it to -1, meaning nothing is selected.
     */
    protected int selected = maxDaysToDisplay - 1;

    /**
     * Renders only the day of month without padding, e.g. 5 for the fifth.
     */
    SimpleDateFormat formatterDay = new SimpleDateFormat("d", Locale.US);
    protected SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Colors are read once, when the adapter is created.
     */
    int colorWhite = AppSingleton.getInstance().getResources().getColor(android.R.color.white);
    int colorGray = AppSingleton.getInstance().getResources().getColor(R.color.arlo_gray_calendar_text);
    int colorBlack = AppSingleton.getInstance().getResources().getColor(android.R.color.black);

    RecyclerView mRecyclerView;

    private OnDateSelectionListener onDateSelectionListener;
    private boolean isHistory = false;
    protected TimeZone timeZone;

    /**
     * The formatters get the zone before refreshDays runs, so the first keys are computed in that
     * zone.
     */
    public HorizontalCalendarRecyclerViewAdapter(TimeZone timeZone, int maxDaysToDisplay) {
        this.timeZone = timeZone;
        formatterDay.setTimeZone(timeZone);
        formatter_yyyyMMdd.setTimeZone(timeZone);

        if (maxDaysToDisplay != -1)
            this.maxDaysToDisplay = maxDaysToDisplay;
        selected = -1;

        refreshDays();
    }

    /**
     * Leaves listDays and listDates as they are; keys already built stay in the old zone until
     * refreshDays is called.
     */
    public void setTimezone(TimeZone timeZone) {
        this.timeZone = timeZone;
        formatterDay.setTimeZone(this.timeZone);
        formatter_yyyyMMdd.setTimeZone(this.timeZone);
    }

    /**
     * In history mode today is not enabled automatically, and enabled days use black text instead
     * of white.
     */
    public void setIsHistory(boolean val) {
        isHistory = val;
    }

    public void setMaxDaysToDisplay(int max) {
        maxDaysToDisplay = max;
        refreshDays();
    }

    /**
     * Takes a copy and does not notify, so the caller must trigger a rebind to show the change.
     */
    public void setDayItems(ArrayList<String> list) {
        items = new ArrayList<>(list);
    }

    public void setRecyclerView(RecyclerView recyclerView){
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return listDays.size();
    }

    @Override
    public void onBindViewHolder(final DateViewHolder holder, int position) {
        holder.textView.setText(formatterDay.format(listDates.get(position)));
        String formattedDate = listDays.get(position);

        // A day is enabled if it has content, or if it is the last position (today) outside
        // history mode; with 8 days, position 7 is always enabled when isHistory is false.
        if (items.contains(formattedDate) || (position == maxDaysToDisplay - 1 && !isHistory)) {
            if (isHistory)
                holder.textView.setTextColor(colorBlack);
            else
                holder.textView.setTextColor(colorWhite);
            holder.textView.setAlpha(1);
            holder.dot.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setTextColor(colorGray);
            holder.textView.setAlpha(0.8f);
            holder.dot.setVisibility(View.GONE);
        }

        // Runs after the enabled styling so a selected day always ends up with white text, a
        // circle and no dot.
        if (position == selected) {
            holder.itemView.setBackgroundResource(R.drawable.horizontal_calendar_item_circle);
            holder.textView.setTextColor(colorWhite);
            holder.dot.setVisibility(View.GONE);
        } else {
            holder.itemView.setBackgroundResource(android.R.color.transparent);
        }

        // One adapter serves as listener for every row; onClick recovers which row was tapped.
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizontal_calendar_item_layout, null);
        return new DateViewHolder(itemView);
    }

    @Override
    public void onClick(View v) {
        int itemPosition = mRecyclerView.getChildLayoutPosition(v);
        // Same enabled rule as binding, so taps on greyed days are ignored.
        if (items.contains(listDays.get(itemPosition)) || (!isHistory && itemPosition == maxDaysToDisplay - 1)) {
            selected = itemPosition;

            if (onDateSelectionListener != null)
                onDateSelectionListener.onDateSelected(listDates.get(selected), true);

            // Rebinds every row so the old highlight is cleared along with drawing the new one.
            notifyDataSetChanged();
        }
    }

    /**
     * Requires a selection: while selected is -1, listDates.get throws IndexOutOfBoundsException.
     */
    public Date getSelectedDate() {
        return listDates.get(selected);
    }

    /**
     * Unknown keys leave the selection unchanged, and the listener is not called.
     */
    public void setSelectedDay(String day) {
        if (listDays.contains(day)) {
            selected = listDays.indexOf(day);

            notifyDataSetChanged();
        }
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Starts maxDaysToDisplay - 1 days back and steps forward one day at a time; with 8 days and
     * today being day 20 of a month, the list runs from day 13 through day 20. The selected index
     * is not reset, so it may now point at a different date.
     */
    public void refreshDays() {
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        cal.setTimeZone(timeZone);
        cal.setTimeInMillis(System.currentTimeMillis());

        // Adding to DAY_OF_YEAR rolls over month and year boundaries.
        cal.add(Calendar.DAY_OF_YEAR, -(maxDaysToDisplay - 1));
        listDays.clear();
        listDates.clear();
        for (int i = 0; i <= maxDaysToDisplay - 1; i++) {
            listDays.add(formatter_yyyyMMdd.format(cal.getTimeInMillis()));
            listDates.add(cal.getTime());

            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

    }

    /**
     * Caches the day text view and the content dot of one row.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {

        ArloTextView textView;
        View dot;
        View selectionIndicator;

        public DateViewHolder(View itemView) {
            super(itemView);
            textView = (ArloTextView) itemView.findViewById(R.id.horizontal_calendar_item_textview);
            dot = itemView.findViewById(R.id.horizontal_calendar_item_dot);
        }
    }

    public void setOnDateSelectionListener(OnDateSelectionListener listener) {
        onDateSelectionListener = listener;
    }

    /**
     * The click path always passes isUser as true.
     */
    public static interface OnDateSelectionListener {
        void onDateSelected(Date date, boolean isUser);
    }
}
