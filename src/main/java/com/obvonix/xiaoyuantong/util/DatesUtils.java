/*
 * Formats and parses the datetime text that the service and the database use, and builds the start
 * and end strings of query windows. Each method makes its own SimpleDateFormat, which is not
 * thread-safe, so no formatter is shared between threads.
 */
package com.obvonix.xiaoyuantong.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the school service and the local database keep them: "yyyy-MM-dd HH:mm:ss".
 */
public class DatesUtils {

	private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

	public static String formatDatetime(Date date) {
		return new SimpleDateFormat(DATETIME, Locale.CHINA).format(date);
	}

	public static Date parseDatetime(String datetime) throws ParseException {
		if (datetime == null) {
			throw new ParseException("no date", 0);
		}
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing. parse(String) also stops where the pattern ends and ignores any trailing text.
		return new SimpleDateFormat(DATETIME, Locale.CHINA).parse(datetime);
	}

	/**
	 * Parses a time of day, "HH:mm:ss".
	 */
	public static Date parseTime(String time) throws ParseException {
		if (time == null) {
			throw new ParseException("no time", 0);
		}
		// With no date fields in the pattern, the result falls on the epoch day, so only its time
		// of day is meaningful.
		return new SimpleDateFormat("HH:mm:ss", Locale.CHINA).parse(time);
	}

	public static String currentDatetime() {
		return formatDatetime(new Date());
	}

	/**
	 * The current time as a file name part, e.g. "20141016093000".
	 */
	public static String currentTimeStamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
	}

	public static String endOfTodayDatetime() {
		// The digits in the pattern are literal text, so only the date comes from now and the time
		// is always 23:59:59.
		return new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.CHINA).format(new Date());
	}

	public static Date getStartOfTody() {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * The start of a query window: the date at its whole minute.
	 */
	public static String fomartStartTime(Date date) {
		// Example: 09:30:45 on any day becomes the same day at 09:30:00.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.CHINA).format(date);
	}

	/**
	 * The end of a query window that starts at this date: the end of that day, or of today when
	 * the start is earlier, so that the window always reaches now.
	 */
	public static String getEndTimeString(Date start) {
		Date now = new Date();
		// Example: a start tomorrow gives tomorrow at 23:59:59, while a start yesterday gives
		// today at 23:59:59.
		return new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.CHINA).format(start.after(now) ? start : now);
	}

	/**
	 * The earlier of the date and the stored timestamp moved by offset milliseconds. An empty or
	 * unreadable timestamp leaves the date. The result is always a new Date.
	 */
	public static Date getStartTime(Date date, String timestamp, long offset) {
		Date start = new Date(date.getTime());
		if (!TextUtils.isEmpty(timestamp)) {
			try {
				// Example: a stored 10:00:00 with offset -60000 gives 09:59:00, which replaces the
				// date only when it is earlier.
				Date stored = new Date(parseDatetime(timestamp).getTime() + offset);
				if (stored.before(start)) {
					start = stored;
				}
			} catch (ParseException e) {
				Log.t("DatesUtils", e);
			}
		}
		return start;
	}
}
