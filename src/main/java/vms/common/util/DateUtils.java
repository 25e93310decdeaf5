/*
 * Formats and parses dates with Joda-Time using three shared formatters: local date-time without a
 * zone, the same with a numeric offset, and day only. Overloads that take java.util.Date wrap it
 * in a DateTime in the default zone before formatting. It also labels a date as yesterday, today
 * or tomorrow relative to the current day, and computes the seconds left in the day at a fixed
 * UTC+8 offset.
 */
package vms.common.util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {
	public static final DateTimeFormatter dateFormat = DateTimeFormat
			.forPattern("yyyy-MM-dd'T'HH:mm:ss");

	public static final DateTimeFormatter fullFormat = DateTimeFormat
			.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	public static final DateTimeFormatter dayFormat = DateTimeFormat
			.forPattern("yyyy-MM-dd");

	public static String formatDate(Date date, String pattern) {
		DateTime dateTime = new DateTime(date);
		return formatDate(dateTime, pattern);
	}

	public static String formatDate(DateTime date, String pattern) {
		return date.toString(pattern);
	}

	public static String formatDate(DateTime date, DateTimeFormatter pattern) {
		return date.toString(pattern);
	}

	public static String formatDate(DateTime date) {
		return formatDate(date, dayFormat);
	}

	public static String formatFullDate(DateTime date) {
		return formatDate(date, fullFormat);
	}

	public static String formatFullDate(Date date) {
		return formatFullDate(new DateTime(date));
	}

	public static String formatISO8601(Date date) {
		// DateTime.toString() gives ISO-8601 with milliseconds and the zone offset. format below
		// returns the same text.
		return new DateTime(date).toString();
	}

	public static String format(Date date) {
		return new DateTime(date).toString();
	}

	public static String getNow() {
		DateTime date = new DateTime();
		return formatFullDate(date);
	}

	public static DateTime parseDate(String dateTime) {
		// The text is read as local time in the default zone. Text that does not match the pattern
		// throws IllegalArgumentException.
		return dateFormat.parseDateTime(dateTime);
	}

	public static DateTime parseDateGMT(String dateTime) {
		DateTime d = dateFormat.parseDateTime(dateTime);
		// withZone keeps the parsed instant and only changes the zone it is shown in. The input is
		// still read as default-zone local time.
		return d.withZone(DateTimeZone.UTC);
	}

	/**
	 * 描述日期：昨天、今天、明天
	 */
	public static String getDateDesc(Date date) {
		long time = date.getTime();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
		calendar.set(java.util.Calendar.MINUTE, 0);
		calendar.set(java.util.Calendar.SECOND, 0);
		calendar.set(java.util.Calendar.MILLISECOND, 0);
		// After the time fields are zeroed the calendar holds today's midnight. Stepping it back
		// one day and then forward three times gives four day boundaries that Calendar adjusts for
		// daylight saving.
		calendar.add(java.util.Calendar.DATE, -1);
		long yesterdayStartTime = calendar.getTime().getTime();
		calendar.add(java.util.Calendar.DATE, 1);
		long todayStartTime = calendar.getTime().getTime();
		calendar.add(java.util.Calendar.DATE, 1);
		long tomorrowStartTime = calendar.getTime().getTime();
		calendar.add(java.util.Calendar.DATE, 1);
		long afterTomorrowStartTime = calendar.getTime().getTime();
		try {
			// The window covers three whole days. For example, 23:00 yesterday is at or after the
			// yesterday start and before the today start, so it is labelled yesterday.
			if (time >= yesterdayStartTime && time < afterTomorrowStartTime) {
				if (time < todayStartTime) {
					return "昨天";
				} else if (time < tomorrowStartTime) {
					return "今天";
				} else {
					return "明天";
				}
			} else {
				// Dates outside the window show month and day without zero padding and without a
				// year.
				java.text.SimpleDateFormat MMdd = new java.text.SimpleDateFormat(
						"M月d日");
				return MMdd.format(date);
			}
		} catch (Exception ex) {
			return "";
		}
	}

	public static long getRemainingSecondsOfToday() {
		// Shifts epoch seconds by 8 hours to UTC+8 local time; modulo 86400 gives the seconds
		// since local midnight. At 23:00 local that is 82800, leaving 3600; at exactly midnight it
		// returns 86400, not 0.
		return DateUtils.DAY_SECONDS
				- (((System.currentTimeMillis()) / 1000 + 8 * 3600) % DateUtils.DAY_SECONDS);
	}

	private static final long DAY_SECONDS = 24 * 3600L;

	public static String getLocalDateNow() {
		DateTime date = new DateTime();
		return formatDate(date);
	}

	public static void main(String[] args) {
		System.out.println(formatFullDate(new Date()));
		System.out.println(formatISO8601(new Date()));
	}
}
