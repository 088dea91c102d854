/*
 * Formats dates for display: formatDateWith applies a pattern, and friendlyTime picks a relative
 * or absolute form from the gap to now, using the device's default calendar and time zone.
 */
package cn.dalridex.safewatch.database;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 日期显示 **/
public class DateUtil {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;

	/**
	 * 按格式显示日期，日期为 null 时为空
	 */
	public static String formatDateWith(String pattern, Date date) {
		if (date == null) {
			return "";
		}
		// A new SimpleDateFormat is made on each call, with the default locale and time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 友好的时间：刚刚、N分钟前、N小时前（当天）、昨天 HH:mm、MM-dd HH:mm（今年）、yyyy-MM-dd HH:mm
	 */
	public static String friendlyTime(Date date) {
		if (date == null) {
			return "";
		}
		long now = System.currentTimeMillis();
		long diff = now - date.getTime();
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		Calendar time = Calendar.getInstance();
		time.setTime(date);
		boolean sameDay = today.get(Calendar.YEAR) == time.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
		// diff >= 0 keeps future dates out of the relative forms, so they fall through to the
		// yesterday and year checks.
		if (diff >= 0 && diff < MINUTE) {
			return "刚刚";
		}
		// The minute check comes before the same-day check, so 23:30 seen at 00:10 the next day
		// gives 40分钟前, not 昨天.
		if (diff >= 0 && diff < HOUR) {
			return diff / MINUTE + "分钟前";
		}
		if (diff >= 0 && sameDay) {
			// Whole hours, truncated: 150 minutes earlier on the same day gives 150/60 = 2, so
			// 2小时前.
			return diff / HOUR + "小时前";
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTimeInMillis(now);
		// Subtracting a day from now also rolls back across a year boundary, so the year
		// comparison below stays correct.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (yesterday.get(Calendar.YEAR) == time.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
			return "昨天 " + formatDateWith("HH:mm", date);
		}
		if (today.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
			return formatDateWith("MM-dd HH:mm", date);
		}
		return formatDateWith("yyyy-MM-dd HH:mm", date);
	}
}
