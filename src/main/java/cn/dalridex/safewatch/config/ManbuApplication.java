package cn.dalridex.safewatch.config;

import android.app.Activity;
import android.app.Application;

import cn.dalridex.safewatch.database.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

/** 应用入口：保存打开的界面列表和最后一次访问服务器的时间 **/
public class ManbuApplication extends Application {
	/**
	 * BaseActivity.onCreate adds to this list and onDestroy removes from it. Activities not
	 * derived from BaseActivity are never listed.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();
	private static ManbuApplication instance;
	private static long lastOperateTime;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Registered in onCreate, before any activity starts, so ActivityTracker sees every
		// resume.
		registerActivityLifecycleCallbacks(new ActivityTracker());
		// 只有第一次启动时为 true
		ManbuConfig.putInConfig(this, "isFirstRunApplication",
				ManbuConfig.getFromConfig(this, "isFirstRunApplication", Boolean.class) == null);
	}

	public static ManbuApplication getInstance() {
		return instance;
	}

	public static long getLastOperateTime() {
		return lastOperateTime;
	}

	public static void setLastOperateTime(long time) {
		lastOperateTime = time;
	}
}
