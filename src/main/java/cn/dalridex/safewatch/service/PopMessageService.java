/*
 * An Android service that starts the push receive loop once per service instance. The first
 * onStartCommand sets the flags and hands Api.getPopMessage to ApiRequester; later start commands
 * only return START_STICKY. onDestroy clears isRunning and closes the PopSocket belonging to this
 * service. It also builds the notification channels and a base notification.
 */
package cn.dalridex.safewatch.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.IBinder;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.database.ApiRequester;

import java.util.HashMap;

/** 推送消息服务：运行期间在后台线程循环接收推送（ApiAction.getPopMessage） **/
public class PopMessageService extends Service {
	public static final String CHANNEL_ID = "pop_message";
	/** 蓝牙丢失报警的通知渠道：8.0 起通知的声音由渠道决定，报警声 raw/bluetooth_disconnected_alarm 放在这里 **/
	public static final String ALARM_CHANNEL_ID = "bluetooth_alarm";
	/**
	 * volatile, so a write here is seen at once by other threads that read it.
	 */
	public static volatile boolean isRunning = false;
	private int notificationId = 0;
	/** 本服务是否已开始接收推送（XSKSystemBroadcastReceiver 在启动服务前已把 isRunning 设为 true） **/
	private boolean started = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Guards against starting a second receive loop when the service receives further start
		// commands.
		if (!started) {
			started = true;
			isRunning = true;
			ApiRequester.getInstance(this).execute(Api.getPopMessage, null, new HashMap<String, Object>());
		}
		// START_STICKY asks the system to recreate the service after it is killed; the new
		// instance starts with started false and begins receiving again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		// getInstance with this service returns its own socket, or a new one if the singleton
		// belonged to another instance.
		PopSocket.getInstance(this).close();
		super.onDestroy();
	}

	public NotificationManager getNotificationManager() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Both channels are created on each call. For an id that already exists, the system keeps
		// its settings such as the sound, so the alarm sound below takes effect only when the
		// channel is first created.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.tuisongxiaoxi), NotificationManager.IMPORTANCE_DEFAULT));
		NotificationChannel alarm = new NotificationChannel(ALARM_CHANNEL_ID,
				getString(R.string.bluetooth_alarm_channel), NotificationManager.IMPORTANCE_HIGH);
		alarm.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/bluetooth_disconnected_alarm"),
				new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
		nm.createNotificationChannel(alarm);
		return nm;
	}

	public Notification createNotification() {
		// Only the icon and time are set here. The notification uses the default channel, not the
		// alarm one, and auto-cancel removes it when tapped.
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
