/*
 * Retries login in the background every RETRY_DELAY milliseconds until ManbuConfig.reLogin()
 * returns true or the thread is interrupted; on success it sends the device time zone through
 * SetTimeZone. The constructor runs on the creating thread and captures that thread's Looper. The
 * caller then starts this thread and calls Looper.loop(), which returns once run() quits that
 * Looper.
 */
package cn.dalridex.safewatch.database;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;

/**
 * 重新登录失败后，在后台每隔几秒重试登录。创建它的线程随后进入消息循环等待，
 * 登录成功后本线程设置时区并结束那个消息循环，调用方继续执行。
 */
public class ReLoginThread extends Thread {
	/** 重试间隔 **/
	private static final long RETRY_DELAY = 5000;

	private final Logger logger = LoggerFactory.getLogger(this);
	private final WebServiceClient client;
	/** 等待登录的线程的消息循环 **/
	private final Looper callerLooper;

	public ReLoginThread(WebServiceClient client) {
		this.client = client;
		// Runs on the creating thread, not the new one, so it prepares a Looper for the caller
		// when none exists yet.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		callerLooper = Looper.myLooper();
	}

	@Override
	public void run() {
		boolean logined = false;
		while (!logined) {
			try {
				// Sleeps before each attempt, so the first retry comes after five seconds, not at
				// once.
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException e) {
				logger.warn("run()", "重新登录被中断");
				break;
			}
			logined = ManbuConfig.reLogin();
			logger.info("run()", "重新登录" + (logined ? "成功" : "失败"));
		}
		if (logined) {
			// 与登录成功时一样，再设置一次时区
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				// The raw offset in milliseconds divided by 60000 gives minutes; UTC+8 gives
				// 28800000/60000 = 480. Daylight saving is not included.
				map.put("offsetTime", TimeZone.getDefault().getRawOffset() / 60000);
				String rawResult = client.callWithMap("SetTimeZone", map, String.class, ManbuApplication.getInstance());
				logger.info("SetTimeZone", rawResult);
			} catch (Exception e) {
				logger.error("SetTimeZone", e);
			}
		}
		// 主线程的消息循环不能结束
		if (callerLooper != Looper.getMainLooper()) {
			callerLooper.quit();
		}
	}
}
