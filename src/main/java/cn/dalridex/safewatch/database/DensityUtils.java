/*
 * Converts dp to pixels by screen density, rounding to nearest: 3 dp at 1.5 gives 4.5+0.5 = 5.
 */
package cn.dalridex.safewatch.database;

import android.content.Context;

/** 尺寸换算 **/
public class DensityUtils {
	/** dp 转为像素 **/
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
