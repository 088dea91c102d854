package cn.dalridex.safewatch.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.database.ApiRequester;

import java.util.HashMap;

/** 推送消息服务：运行期间在后台线程循环接收推送（ApiAction.getPopMessage） **/
public class PopMessageService extends Service {
	private static final String CHANNEL_ID = "pop_message";
	public static boolean isRunning = false;
	private int notificationId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isRunning) {
			isRunning = true;
			ApiRequester.getInstance(this).execute(Api.getPopMessage, null, new HashMap<String, Object>());
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		PopSocket.getInstance(this).close();
		super.onDestroy();
	}

	public NotificationManager getNotificationManager() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.tuisongxiaoxi), NotificationManager.IMPORTANCE_DEFAULT));
		return nm;
	}

	public Notification createNotification() {
		return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.notification_icon)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).build();
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}
}
