/*
 * Checks whether a whole string parses as a date in a SimpleDateFormat pattern, using strict
 * parsing.
 */
package cn.dalridex.safewatch.view.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/** 判断文字是否是某种格式的日期 **/
public class JudgeDate {
	/**
	 * 整段文字都能按 pattern 严格解析时返回 true，例如 isDate("2015-03-07 09:05", "yyyy-MM-dd HH:mm")。
	 */
	public static boolean isDate(String text, String pattern) {
		if (text == null || text.length() == 0) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Strict parsing rejects out-of-range fields, such as month 13 or February 30.
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		// parse with a ParsePosition returns null instead of throwing. The index check rejects
		// trailing text, so "2015-03-07 09:05x" fails.
		return format.parse(text, position) != null && position.getIndex() == text.length();
	}
}
