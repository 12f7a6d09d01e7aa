/*
 * Date helpers built around the compact yyyyMMdd text form with Locale.US digits. Dates are
 * formatted from epoch milliseconds in the default or a given time zone, parsed back from that
 * form, and the first and last day of the current month are returned as a JSON object of two such
 * strings. Weekday names come from the locale given by LocaleUtils.getDefaultFormatLocale().
 */
package com.torvilor.android.utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CalendarUtils {
	
	/**
	 * A single shared formatter in the default time zone, used by getFormattedDate(long) and
	 * getDate.
	 */
	private static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US);
	
	
	public static String getFormattedDate(long time) {
		final Calendar instance = Calendar.getInstance();
		instance.setTimeInMillis(time);
		return formatter_yyyyMMdd.format(instance.getTime());
	}

	/**
	 * A fresh formatter per call, so its time zone setting does not change the shared one.
	 */
	public static String getFormattedDate(long time, TimeZone timeZone) {
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		formatter.setTimeZone(timeZone);
		return formatter.format(time);
	}
	
	/**
	 * Returns null when the text does not parse as yyyyMMdd.
	 */
	public static Date getDate(String date) {
		
		Date returnDate = null;
		
		try {
			returnDate = formatter_yyyyMMdd.parse(date);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return returnDate;
	}
	
	public static String[] getWeekShortNames() {
        // The array is indexed by Calendar.SUNDAY to Calendar.SATURDAY, 1 to 7, so index 0 is
        // empty.
        return new DateFormatSymbols(LocaleUtils.getDefaultFormatLocale()).getShortWeekdays();
	}
	
	public static String[] getWeekdayNames() {
		return new DateFormatSymbols(LocaleUtils.getDefaultFormatLocale()).getWeekdays();
	}

	public static JSONObject getCurrentFromTo() {
		final JSONObject result = new JSONObject();
		final GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		final int year = calendar.get(GregorianCalendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 turns February's 1 into 2, written as "02".
		final int mont = calendar.get(GregorianCalendar.MONTH)+1;
		final int minDay = calendar.getActualMinimum(calendar.DAY_OF_MONTH);
		// The actual maximum follows the month length: for February it is 28, or 29 in a leap
		// year, and 31 for March.
		final int maxDay = calendar.getActualMaximum(calendar.DAY_OF_MONTH);
		System.out.println("=========== year:" + year + " minDay:" + minDay + " maxDay:" + maxDay + " mont:" + mont);
		final String dateFrom = String.format(Locale.US, "%04d%02d%02d", year, mont, minDay);
		final String dateTo = String.format(Locale.US, "%04d%02d%02d", year,  mont, maxDay);
		
		try {
			// Errors while filling the object are printed, and whatever was put so far is still
			// returned.
			result.put("dateFrom", dateFrom);
			result.put("dateTo", dateTo);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

}
