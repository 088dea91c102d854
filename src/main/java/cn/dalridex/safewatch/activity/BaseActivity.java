package cn.dalridex.safewatch.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.dalridex.safewatch.broadcastreceiver.XSKSystemBroadcastReceiver;
import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ApiRequester;
import cn.dalridex.safewatch.database.Logger;
import cn.dalridex.safewatch.database.LoggerFactory;
import cn.dalridex.safewatch.database.WebServiceClient;

import java.util.HashMap;
import java.util.Map;

/** 所有界面的基类：登记界面，并提供配置、网络请求和提示的公共方法 **/
public class BaseActivity extends FragmentActivity {
	/** 界面之间共享的内存数据 **/
	private static final Map<String, Object> dataStore = new HashMap<String, Object>();

	/**
	 * Holds this activity, so anonymous listeners can pass it where a Context is needed.
	 */
	protected BaseActivity context;
	protected Logger logger;
	protected WebServiceClient webService;
	protected ApiRequester apiRequester;
	/** 界面事件处理器 **/
	protected Handler eventHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		logger = LoggerFactory.getLogger(this);
		webService = WebServiceClient.getInstance();
		apiRequester = ApiRequester.getInstance(this);
		// Every activity adds itself here and removes itself in onDestroy. A subclass that skips
		// super.onCreate is never listed.
		ManbuApplication.activityList.add(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before destruction so a visible one does not outlive its window.
		hideLoading();
		ManbuApplication.activityList.remove(this);
		super.onDestroy();
	}

	protected void initViews() {
	}

	protected void bindListeners() {
	}

	protected void initData() {
	}

	/** 聊天界面的公共设置：音量键调节播放语音的媒体音量 **/
	protected void initCommon() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public boolean hasConfig(String pref, String key) {
		return getSharedPreferences(pref, Context.MODE_PRIVATE).contains(key);
	}

	public Object getConfig(String pref, String key) {
		return ManbuConfig.readValue(getSharedPreferences(pref, Context.MODE_PRIVATE), key);
	}

	public void putConfig(String pref, String key, Object value) {
		ManbuConfig.writeValue(getSharedPreferences(pref, Context.MODE_PRIVATE), key, value);
	}

	public void putData(String key, Object value) {
		// dataStore is static, so values outlive this activity and are shared by all activities.
		// Putting the same key again replaces the earlier value.
		dataStore.put(key, value);
	}

	public Object getObject(String key) {
		return dataStore.get(key);
	}

	public void showToast(boolean longTime, int resId) {
		Toast.makeText(this, resId, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public void showToast(boolean longTime, String text) {
		Toast.makeText(this, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public boolean isNetworkAvailable() {
		return WebServiceClient.isNetworkAvailable(this);
	}

	public void showLoading(int strRes) {
		// The dialog is created once and reused. It cannot be cancelled, so only hideLoading or
		// onDestroy closes it.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.setMessage(getString(strRes));
		loadingDialog.show();
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void openActivity(Intent intent) {
		startActivity(intent);
	}

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/** 推送消息开关：关闭时通知 XSKSystemBroadcastReceiver 停止推送服务（OPTION=2）；打开时由定时广播（OPTION=1）启动 **/
	public void setMessagePush(boolean on) {
		// Turning push on does nothing here.
		if (!on) {
			Intent intent = new Intent(XSKSystemBroadcastReceiver.receiverName);
			// Limiting the intent to this package keeps the stop command inside the app.
			intent.setPackage(getPackageName());
			intent.putExtra("OPTION", 2);
			sendBroadcast(intent);
		}
	}
}
