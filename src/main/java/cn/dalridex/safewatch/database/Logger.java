/*
 * Wraps android.util.Log with a fixed tag. The two-argument forms join the title and message as
 * "title: msg", except error(title, Throwable), which passes the title as the message together
 * with the throwable.
 */
package cn.dalridex.safewatch.database;

import android.util.Log;

/** 日志：以所属类名为标签写入 android.util.Log **/
public class Logger {
	private final String tag;

	/**
	 * Package-private, so code elsewhere gets instances through LoggerFactory.getLogger.
	 */
	Logger(String tag) {
		this.tag = tag;
	}

	private static String join(String title, String msg) {
		return title + ": " + msg;
	}

	public void verbose(String msg) {
		Log.v(tag, msg);
	}

	public void verbose(String title, String msg) {
		Log.v(tag, join(title, msg));
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}

	public void debug(String title, String msg) {
		Log.d(tag, join(title, msg));
	}

	public void info(String msg) {
		Log.i(tag, msg);
	}

	public void info(String title, String msg) {
		Log.i(tag, join(title, msg));
	}

	public void warn(String title, String msg) {
		Log.w(tag, join(title, msg));
	}

	public void error(String title, String msg) {
		Log.e(tag, join(title, msg));
	}

	public void error(String title, Throwable e) {
		Log.e(tag, title, e);
	}
}
