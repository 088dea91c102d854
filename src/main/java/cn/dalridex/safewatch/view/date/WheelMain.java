/*
 * Drives up to five NumberPickers, found by id in a given view, for year, month, day, hour and
 * minute, and formats their values as "yyyy-MM-dd HH:mm". The constructor seeds the fields with
 * the current time and sets up whichever pickers exist. A missing picker stays null, and getTime
 * falls back to the stored field for it. Changing the year or month resets the day picker's
 * maximum to the length of that month. The month is 0-based in the fields and 1-based in the
 * picker.
 */
package cn.dalridex.safewatch.view.date;

import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

import cn.dalridex.safewatch.R;

/**
 * 日期时间选择：view 里 id 为 year、month、day、hour、min 的 NumberPicker（布局 timepicker）。
 * getTime() 返回 "yyyy-MM-dd HH:mm"。
 */
public class WheelMain {
	private static final int START_YEAR = 1970;
	private static final int END_YEAR = 2100;

	/** 屏幕高度，由调用方设置 **/
	public int screenHeight;
	private final View view;
	private final boolean hasTime;
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	private NumberPicker dayPicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	// view 里没有选择器时用这些值
	private int year;
	/**
	 * 0-based, as in Calendar.MONTH; the month picker shows this value plus 1.
	 */
	private int month0;
	private int day;
	private int hour;
	private int minute;

	public WheelMain(View view) {
		this(view, false);
	}

	/**
	 * @param hasTime 是否显示时、分
	 */
	public WheelMain(View view, boolean hasTime) {
		this.view = view;
		this.hasTime = hasTime;
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month0 = now.get(Calendar.MONTH);
		day = now.get(Calendar.DAY_OF_MONTH);
		hour = now.get(Calendar.HOUR_OF_DAY);
		minute = now.get(Calendar.MINUTE);
		findPickers();
	}

	/** true：只显示时、分，隐藏年月日 **/
	public void setShowTime(boolean showTimeOnly) {
		int dateVisibility = showTimeOnly ? View.GONE : View.VISIBLE;
		setVisibility(yearPicker, dateVisibility);
		setVisibility(monthPicker, dateVisibility);
		setVisibility(dayPicker, dateVisibility);
		// Passing false shows the date pickers but leaves the time pickers as hasTime set them.
		if (showTimeOnly) {
			setVisibility(hourPicker, View.VISIBLE);
			setVisibility(minutePicker, View.VISIBLE);
		}
	}

	/**
	 * 设置显示的时间
	 * @param month0 月份，从 0 开始（Calendar.MONTH）
	 */
	public void initDateTimePicker(int year, int month0, int day, int hour, int minute) {
		this.year = year;
		this.month0 = month0;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		if (yearPicker != null) {
			// The range is widened when the year falls outside 1970 to 2100, so setValue can show
			// it.
			yearPicker.setMinValue(Math.min(START_YEAR, year));
			yearPicker.setMaxValue(Math.max(END_YEAR, year));
			yearPicker.setValue(year);
		}
		if (monthPicker != null) {
			monthPicker.setValue(month0 + 1);
		}
		if (dayPicker != null) {
			// The maximum is set before the value, so day 31 is accepted even if the picker last
			// held a shorter month.
			dayPicker.setMaxValue(daysOfMonth(year, month0));
			dayPicker.setValue(day);
		}
		if (hourPicker != null) {
			hourPicker.setValue(hour);
		}
		if (minutePicker != null) {
			minutePicker.setValue(minute);
		}
	}

	/** "yyyy-MM-dd HH:mm"，各项补足两位 **/
	public String getTime() {
		int y = yearPicker != null ? yearPicker.getValue() : year;
		// The picker value is already 1-based; the fallback field adds 1.
		int m = monthPicker != null ? monthPicker.getValue() : month0 + 1;
		int d = dayPicker != null ? dayPicker.getValue() : day;
		int h = hourPicker != null ? hourPicker.getValue() : hour;
		int mi = minutePicker != null ? minutePicker.getValue() : minute;
		// Locale.US keeps ASCII digits; for example, 2015, 3, 7, 9, 5 gives "2015-03-07 09:05".
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", y, m, d, h, mi);
	}

	private void findPickers() {
		yearPicker = picker(R.id.year, START_YEAR, END_YEAR, year);
		monthPicker = picker(R.id.month, 1, 12, month0 + 1);
		// The day range follows the starting month; for example, February 2024 gives 1 to 29.
		dayPicker = picker(R.id.day, 1, daysOfMonth(year, month0), day);
		hourPicker = picker(R.id.hour, 0, 23, hour);
		minutePicker = picker(R.id.min, 0, 59, minute);
		int timeVisibility = hasTime ? View.VISIBLE : View.GONE;
		setVisibility(hourPicker, timeVisibility);
		setVisibility(minutePicker, timeVisibility);
		// 年、月变了，日的最大值跟着变
		NumberPicker.OnValueChangeListener dayUpdater = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (dayPicker != null && yearPicker != null && monthPicker != null) {
					// The picker's month is turned back to 0-based for Calendar; for example,
					// month 2 in 2023 sets the maximum to 28.
					dayPicker.setMaxValue(daysOfMonth(yearPicker.getValue(), monthPicker.getValue() - 1));
				}
			}
		};
		if (yearPicker != null) {
			yearPicker.setOnValueChangedListener(dayUpdater);
		}
		if (monthPicker != null) {
			monthPicker.setOnValueChangedListener(dayUpdater);
		}
	}

	private NumberPicker picker(int id, int min, int max, int value) {
		View found = view == null ? null : view.findViewById(id);
		// A missing id or a view that is not a NumberPicker gives null, which every caller checks
		// for.
		if (!(found instanceof NumberPicker)) {
			return null;
		}
		NumberPicker picker = (NumberPicker) found;
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		// Pads what is displayed to two digits, so 5 shows as "05".
		picker.setFormatter(TWO_DIGITS);
		return picker;
	}

	private static void setVisibility(View v, int visibility) {
		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	private static int daysOfMonth(int year, int month0) {
		Calendar c = Calendar.getInstance();
		// Clearing first and fixing the day at 1 stop today's date from rolling the month over;
		// for example, a current day of 31 would otherwise push February into March.
		c.clear();
		c.set(year, month0, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format(Locale.US, "%02d", value);
		}
	};
}
