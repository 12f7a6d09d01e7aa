package com.torvilor.android.library;

import com.torvilor.android.timeline.HorizontalCalendarRecyclerViewAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The library's day strip: the timeline's day strip in history mode (only days with recordings are
 * active), showing the days of one month in the given time zone, at most maxDaysToDisplay of them,
 * and for the current month only the days up to today (or tomorrow, when recordings of the time
 * zone's next day are listed).
 */
public class LibraryCalendarRecyclerViewAdapter extends HorizontalCalendarRecyclerViewAdapter {

    /** Null until setMonth: the base constructor lists the days before this class's fields are set. */
    private Date month;
    private boolean isAddDay;

    public LibraryCalendarRecyclerViewAdapter(TimeZone timeZone, int maxDaysToDisplay) {
        super(timeZone, maxDaysToDisplay);
        setIsHistory(true);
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

    @Override
    public void refreshDays() {
        GregorianCalendar today = new GregorianCalendar(timeZone);
        if (isAddDay) {
            today.add(Calendar.DAY_OF_YEAR, 1);
        }
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        today.set(Calendar.MILLISECOND, 999);
        GregorianCalendar cal = new GregorianCalendar(timeZone);
        cal.setTime(month != null ? month : today.getTime());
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
}
