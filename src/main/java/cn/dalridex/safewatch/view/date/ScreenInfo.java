/*
 * Wraps a Context and reports the display height in pixels from its current display metrics.
 */
package cn.dalridex.safewatch.view.date;

import android.content.Context;

/** 屏幕尺寸 **/
public class ScreenInfo {
	private final Context context;

	public ScreenInfo(Context context) {
		this.context = context;
	}

	/** 屏幕高度，像素 **/
	public int getHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
