/*
 * Writes to Android Log under the single tag SafeWatch as "title: msg". The Throwable overload
 * keeps the stack trace.
 */
package cn.dalridex.safewatch.fragment;

import android.util.Log;

/** 页面代码的日志 **/
class AppLogger {
	private static final String TAG = "SafeWatch";

	static void debug(String title, String msg) {
		Log.d(TAG, title + ": " + msg);
	}

	static void info(String title, String msg) {
		Log.i(TAG, title + ": " + msg);
	}

	static void error(String title, String msg) {
		Log.e(TAG, title + ": " + msg);
	}

	static void error(String title, Throwable e) {
		Log.e(TAG, title, e);
	}
}
