package com.torvilor.android.library;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.timeline.HorizontalCalendarRecyclerViewAdapter;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The library's day strip: the days of one month in the given time zone, at most
 * maxDaysToDisplay of them, and for the current month only the days up to today (or tomorrow,
 * when recordings of the time zone's next day are listed). Days listed in items are active and
 * can be selected.
 */
public class LibraryCalendarRecyclerViewAdapter extends RecyclerView.Adapter<LibraryCalendarRecyclerViewAdapter.DateViewHolder> implements View.OnClickListener {
    public static final String TAG = LibraryCalendarRecyclerViewAdapter.class.getName();

    private int maxDaysToDisplay;

    private ArrayList<String> listDays = new ArrayList<>();
    private ArrayList<Date> listDates = new ArrayList<>();

    private ArrayList<String> items = new ArrayList<>();

    /**
     * -1 means nothing is selected.
     */
    private int selected = -1;

    private SimpleDateFormat formatterDay = new SimpleDateFormat("d", Locale.US);
    private SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private int colorWhite = AppSingleton.getInstance().getResources().getColor(android.R.color.white);
    private int colorGray = AppSingleton.getInstance().getResources().getColor(R.color.arlo_gray_calendar_text);

    private RecyclerView mRecyclerView;

    private HorizontalCalendarRecyclerViewAdapter.OnDateSelectionListener onDateSelectionListener;
    private TimeZone timeZone;
    private Date month = new Date();
    private boolean isAddDay = false;

    public LibraryCalendarRecyclerViewAdapter(TimeZone timeZone, int maxDaysToDisplay) {
        this.timeZone = timeZone;
        this.maxDaysToDisplay = maxDaysToDisplay;
        formatterDay.setTimeZone(timeZone);
        formatter_yyyyMMdd.setTimeZone(timeZone);
        refreshDays();
    }

    /**
     * Shows the month holding the given date. The selection is kept by day, so a day of another
     * month is no longer selected.
     */
    public void setMonth(Date month) {
        String selectedDay = selected >= 0 && selected < listDays.size() ? listDays.get(selected) : null;
        this.month = month;
        refreshDays();
        selected = selectedDay != null ? listDays.indexOf(selectedDay) : -1;
    }

    /**
     * With true, the current month also shows the day after today.
     */
    public void setAddDayAndRefreshDays(boolean addDay) {
        if (isAddDay != addDay) {
            isAddDay = addDay;
            setMonth(month);
        }
    }

    /**
     * The list is copied. Entries must be yyyyMMdd strings.
     */
    public void setDayItems(ArrayList<String> list) {
        items = new ArrayList<>(list);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return listDays.size();
    }

    @Override
    public void onBindViewHolder(final DateViewHolder holder, int position) {
        holder.textView.setText(formatterDay.format(listDates.get(position)));

        if (position == selected) {
            holder.itemView.setBackgroundResource(R.drawable.horizontal_calendar_item_circle);
            holder.textView.setTextColor(colorWhite);
            holder.textView.setAlpha(1);
            holder.dot.setVisibility(View.GONE);
        } else {
            holder.itemView.setBackgroundResource(android.R.color.transparent);
            boolean isActive = items.contains(listDays.get(position));
            holder.textView.setTextColor(isActive ? colorWhite : colorGray);
            holder.textView.setAlpha(isActive ? 1 : 0.8f);
            holder.dot.setVisibility(isActive ? View.VISIBLE : View.GONE);
        }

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
        // Days without recordings ignore taps.
        if (itemPosition != RecyclerView.NO_POSITION && items.contains(listDays.get(itemPosition))) {
            selected = itemPosition;

            if (onDateSelectionListener != null)
                onDateSelectionListener.onDateSelected(listDates.get(selected), true);

            notifyDataSetChanged();
        }
    }

    /**
     * Days not shown are ignored. No listener callback is fired here.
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

    public void clearSelection() {
        selected = -1;
        notifyDataSetChanged();
    }

    /**
     * @return the position of the yyyyMMdd day, or -1 when it is not shown
     */
    public int getItemPosition(String day) {
        return listDays.indexOf(day);
    }

    private void refreshDays() {
        GregorianCalendar today = new GregorianCalendar(timeZone);
        if (isAddDay) {
            today.add(Calendar.DAY_OF_YEAR, 1);
        }
        GregorianCalendar cal = new GregorianCalendar(timeZone);
        cal.setTime(month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int monthShown = cal.get(Calendar.MONTH);

        listDays.clear();
        listDates.clear();
        while (cal.get(Calendar.MONTH) == monthShown && listDays.size() < maxDaysToDisplay && !cal.after(today)) {
            listDays.add(formatter_yyyyMMdd.format(cal.getTime()));
            listDates.add(cal.getTime());
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    class DateViewHolder extends RecyclerView.ViewHolder {

        ArloTextView textView;
        View dot;

        public DateViewHolder(View itemView) {
            super(itemView);
            textView = (ArloTextView) itemView.findViewById(R.id.horizontal_calendar_item_textview);
            dot = itemView.findViewById(R.id.horizontal_calendar_item_dot);
        }
    }

    public void setOnDateSelectionListener(HorizontalCalendarRecyclerViewAdapter.OnDateSelectionListener listener) {
        onDateSelectionListener = listener;
    }
}
