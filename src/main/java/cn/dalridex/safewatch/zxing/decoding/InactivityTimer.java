/*
 * Finishes the given activity after five minutes without a call to onActivity. The constructor
 * starts the countdown on the main looper, each onActivity restarts it and shutdown cancels it.
 */
package cn.dalridex.safewatch.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面一段时间没有扫到码就关闭。
 */
public final class InactivityTimer {
	/** 5 分钟 **/
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishTask;

	public InactivityTimer(final Activity activity) {
		finishTask = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	/** 有动静：重新计时 **/
	public void onActivity() {
		// Removing first keeps at most one pending finish.
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finishTask);
	}
}
