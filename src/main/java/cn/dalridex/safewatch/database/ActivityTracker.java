package cn.dalridex.safewatch.database;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;

/**
 * 记录前台的界面（须在 Application 中 registerActivityLifecycleCallbacks(new ActivityTracker())），
 * 查询服务是否在运行，以及用闹钟定时发送广播。
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	/** 前台的界面，没有时为 null **/
	private static volatile Activity currentActivity;

	/**
	 * 服务是否在运行
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// On recent Android versions only this app's own services are listed. A null list counts
		// as not running.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : services) {
			if (serviceClass.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * delayMs 毫秒后发出广播 intent，以后每隔 delayMs 毫秒再发一次，直到 cancelIntent
	 */
	public static void scheduleIntent(Context context, Intent intent, long delayMs) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The request code is always 0, and equal intents (Intent.filterEquals) give the same
		// PendingIntent. Scheduling an equal intent again replaces the old alarm, and cancelIntent
		// needs an equal intent.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, toApp(context, intent),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The alarm repeats at the same interval as the first delay: delayMs 60000 fires at +1,
		// +2, +3 min, and so on. It counts time while asleep and wakes the device.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, delayMs, pi);
	}

	/**
	 * 取消 scheduleIntent 安排的广播
	 */
	public static void cancelIntent(Context context, Intent intent) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, toApp(context, intent),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pi != null) {
			am.cancel(pi);
			pi.cancel();
		}
	}

	/** 隐式广播只发给本应用，才能到达清单里登记的接收器 **/
	private static Intent toApp(Context context, Intent intent) {
		Intent copy = new Intent(intent);
		// Used by both schedule and cancel so their intents stay equal.
		copy.setPackage(context.getPackageName());
		return copy;
	}

	/**
	 * 前台界面的类名，没有时为 null
	 */
	public static String getTopActivityName(Context context) {
		Activity activity = currentActivity;
		return activity == null ? null : activity.getClass().getName();
	}

	/**
	 * 前台的界面，没有时为 null
	 */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Cleared only if it is still the same activity, so a newer resumed activity is never
		// overwritten with null.
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}
}
