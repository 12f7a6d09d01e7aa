package com.torvilor.android.camera;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.OpenSans;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Grid adapter for one month. The first weekShortNames.length cells are weekday labels. Whole
 * weeks of formatted date strings follow, running from the end of the previous month into the
 * next.
 */
public class CalendarAdapter extends BaseAdapter {
    private static final String TAG_LOG = CalendarAdapter.class.getName();

    /**
     * Static, so every adapter shares one list. Constructing another adapter replaces it, and
     * refreshDays on any instance rewrites it.
     */
    public static List<String> dayString;
    private boolean isMax = false;
    private Context mContext;
    private Calendar month;
    public GregorianCalendar pmonth; // calendar instance for previous month
    /**
     * calendar instance for previous month for getting complete view
     */
    public GregorianCalendar pmonthmaxset;
    String itemvalue;

    private ArrayList<String> items;
    private String maxDateClick;
    int firstDay;
    int maxWeeknumber;
    int mnthlength;
    int maxP;
    int calMaxP;
    int lastWeekDay;
    int leftDays;
    private String[] weekShortNames;
    /**
     * true when the displayed month starts after the MAX date
     */
    boolean extraMonth = false;

    public CalendarAdapter(Context context) {
        mContext = context;
        this.dayString = new ArrayList<>();
        this.weekShortNames = AppSingleton.getInstance().getWeekShortNames();
        // Overwrites the names just read, trimming them and dropping index 0.
        this.refreshWeekDays();
        this.items = new ArrayList<>();
    }

    public void setCalendar(GregorianCalendar monthCalendar) {
        // Cloned so the caller's calendar is not moved. Pinned to the 1st so DAY_OF_WEEK gives the
        // weekday the month starts on.
        month = (GregorianCalendar) monthCalendar.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        this.refreshDays();

    }

    public void setItems(ArrayList<String> items) {
        // Entries one character long get a leading zero. The caller's list is changed in place and
        // kept, not copied. Call after setCalendar, because refreshDays clears items.
        for (int i = 0; i != items.size(); i++) {
            if (items.get(i).length() == 1) {
                items.set(i, "0" + items.get(i));
            }
        }
        this.items = items;
    }

    public int getCount() {
        return dayString.size();
    }

    public Object getItem(int position) {
        return dayString.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Context ctx = mContext;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, null);

        }
        try {
            TextView dayView = (TextView) v.findViewById(R.id.date);
            String currDay = dayString.get(position);
            if (position < weekShortNames.length) {
                // weekday label
                dayView.setText(currDay);
                dayView.setTypeface(OpenSans.SEMIBOLD);
            } else {
                //check is current day is MAX date
                boolean isLimit = false;
                if (currDay.equals(AppSingleton.getInstance().getMaxDateString())) {
                    isLimit = true;
                }

                // Day part with leading zeros stripped, e.g. "05" shows as "5".
                String gridvalue = AppSingleton.getInstance().getParsedDate(currDay)[2].replaceFirst("^0*", "");

                int gridValueInt = Integer.parseInt(gridvalue.trim());

                // Reset because a recycled convertView keeps the previous cell's styling. Later
                // setBackgroundResource calls win, and the items check runs last.
                dayView.setBackgroundResource(0);
                v.setBackgroundColor(Color.WHITE);

                //clear background for dates after the selected date once MAX date is in this month, and for months after MAX date
                if ((isMax && !isLimit && (AppSingleton.getInstance().getDate(currDay).getTime() > AppSingleton.getInstance().getSelectedDate().getTime().getTime()))
                        || extraMonth) {
                    v.setBackgroundResource(0);
                }

                //date color logic
                if (gridValueInt > 1 && position - weekShortNames.length < firstDay) {
                    // A day number above 1 before firstDay is a previous-month cell; the label
                    // cells are subtracted from the position first.
                    dayView.setTextColor(mContext.getResources().getColor(R.color.ng_medium_light_gray));
                } else if (gridValueInt < 7 && position > 28) {
                    // A day number below 7 past position 28 is a next-month cell.
                    dayView.setTextColor(mContext.getResources().getColor(R.color.ng_medium_light_gray));
                } else {
                    dayView.setTextColor(mContext.getResources().getColor(R.color.ng_medium_gray));
                }

                int top = mContext.getResources().getDimensionPixelSize(R.dimen.lib_cell_padding_top);
                int bottom = mContext.getResources().getDimensionPixelSize(R.dimen.lib_cell_padding_bottom);

                if (isLimit) {
                    //set background for Limit date
                    v.setBackgroundResource(R.drawable.lib_rightborder);
                }

                if (dayString.get(position).equals(AppSingleton.getInstance().getMaxDateString())) {
                    setSelected(v);
                }
                dayView.setText(gridvalue);
                dayView.setPadding(0, top, 0, bottom);

                // show icon if date is not empty and it contains in items array
                if (items != null) {
                    // Matched on the whole date string, so items must use the same format as
                    // dayString.
                    if (items.contains(currDay)) {
                        boolean isFilterOn = AppSingleton.getInstance().getLibFilter() != null;
                        if (isFilterOn) {
                            if (isLimit) {
                                //set background for filtered Limit date
                                v.setBackgroundResource(R.drawable.lib_circle_filtered_rightborder);
                            } else {
                                //set background for filtered simple date
                                v.setBackgroundResource(R.drawable.lib_calendar_filtered_circle);
                            }
                        } else {
                            if (isLimit) {
                                //set background for Not Filtered Limit date
                                v.setBackgroundResource(R.drawable.selector_lib_circle_rightborder);
                            } else {
                                //set background for Not Filtered simple date
                                v.setBackgroundResource(R.drawable.selector_lib_circle);
                            }
                        }
                        dayView.setTextColor(Color.WHITE);
                    }
                }

                v.setPadding(0, top, 0, bottom);
            }
        } catch (Throwable throwable) {
            // Any failure leaves this cell partly styled, but the view is still returned so the
            // grid keeps its size.
            Log.e(TAG_LOG,"Error Getting Calendar Day View");
            if (throwable.getMessage()!=null){
                Log.e(TAG_LOG,throwable.getMessage());
            }
        }

        return v;
    }

    /**
     * Hook for the MAX date cell; here it leaves the view unchanged.
     */
    public View setSelected(View view) {
        return view;
    }

    public void refreshDays() {
        // Also clears items, so setItems must follow every month change.
        Log.d(TAG_LOG, "refreshDays");
        // clear items
        items.clear();

        dayString.clear();
        isMax = false;
        pmonth = (GregorianCalendar) month.clone();
        Log.d(TAG_LOG,"-----------Current month:"+month.get(Calendar.MONTH));
        // mark months that start after the MAX date
        extraMonth = false;
        // Set when the 1st of the month is already past the MAX date; getView then clears every
        // date cell's background.
        if (month.getTimeInMillis() > AppSingleton.getInstance().getDate(AppSingleton.getInstance().getMaxDateString()).getTime()){
            extraMonth = true;
        }
        // month start day. ie; sun , mon, etc
        firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);
        // finding number of weeks in current month.
        maxWeeknumber = ((month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) + (firstDay - 1)) / 7) + (((month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) + (firstDay - 1)) % 7 > 0) ? 1 : 0);

        // A 31-day month starting Saturday (firstDay 7) needs 31 + 6 = 37 cells, which makes 6
        // weeks and 42 dates.
        mnthlength = maxWeeknumber * 7;
        // getMaxP moves pmonth to the previous month before it is cloned below.
        maxP = getMaxP(); // previous month maximum day 31,30....
        calMaxP = maxP - (firstDay - 1);// calendar offday starting 24,25 ...

        // Example: a Wednesday start (firstDay 4) after a 31-day month gives calMaxP 28, so the
        // grid opens on the 29th. A Sunday start gives maxP + 1, which rolls over to the 1st of
        // this month.
        pmonthmaxset = (GregorianCalendar) pmonth.clone();
        // calendar instance for previous month for getting complete view
        pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, calMaxP + 1);

        for (int n = 0; n < weekShortNames.length; n++) {
            //first put days of week in labels
            this.dayString.add(weekShortNames[n]);
        }
        for (int n = 0; n < mnthlength; n++) {

            itemvalue = AppSingleton.getInstance().getFormattedDate(pmonthmaxset.getTime().getTime());

            pmonthmaxset.add(GregorianCalendar.DATE, 1);
            dayString.add(itemvalue);
            // Records that the MAX date falls inside this grid.
            if (itemvalue.equals(AppSingleton.getInstance().getMaxDateString())) {
                isMax = true;
            }

        }
    }

    private int getMaxP() {
        int maxP;
        // January steps back to December of the prior year. pmonth is on the 1st, so stepping back
        // cannot overflow the day.
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMinimum(GregorianCalendar.MONTH)) {
            pmonth.set((month.get(GregorianCalendar.YEAR) - 1),
                    month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            pmonth.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) - 1);
        }
        maxP = pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

        return maxP;
    }


    public Date getMaxClickDateTime() {

        return AppSingleton.getInstance().getDate(maxDateClick);
    }

    public void refreshWeekDays() {
        String[] days = AppSingleton.getInstance().getWeekShortNames();
        // days must hold at least eight names. Index 0 is skipped and exactly seven are filled,
        // each cut to two characters.
        weekShortNames = new String[days.length - 1];
        for (int i = 0; i < 7; i++) {
            weekShortNames[i] = days[i + 1].substring(0, Math.min(2, days[i + 1].length()));
        }
    }
    /**
     * Positions below this value are weekday labels, not dates.
     */
    public int getWeekdayOffset(){
        //offset by length of weekday labels
        return weekShortNames.length;
    }
    public boolean isContainsDay(String day){
        return items.contains(day);
    }
}
