/*
 * Backs a two-line list of devices and also offers the static request and cancel methods. request
 * tags each call with a fresh token in the shared pending map, runs the web call on a new thread
 * and posts the result to the main looper. The callback fires only if the token is still pending
 * there, which is how cancel silences every outstanding request for one API.
 */
package cn.dalridex.safewatch.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;
import cn.dalridex.safewatch.fragment.OpsListener;
import cn.dalridex.safewatch.fragment.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账户下的设备列表；也是向当前设备发命令的入口：request 自动带上当前设备的序列号，
 * 在后台发送，结果回到界面线程交给 OpsListener。
 */
public class DeviceListAdapter extends BaseAdapter {
	/**
	 * Static, so the static request can reach the main thread; every result is delivered through
	 * it.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());
	/** 等待结果的请求（标记 -> 接口）；取消某接口后它的结果不再回调 **/
	private static final Map<Object, Integer> pending = new HashMap<Object, Integer>();

	private List<MobileDevicAndLocation> rows;
	private final Context context;

	public DeviceListAdapter(List<MobileDevicAndLocation> rows, Context context) {
		this.rows = rows;
		this.context = context;
	}

	public void setRows(List<MobileDevicAndLocation> rows) {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		// A null row list counts as empty, so the list asks for no rows.
		return rows == null ? 0 : rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions after setRows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row views are recycled: one is inflated only when the list has none to reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		MobileDevicAndLocation device = rows.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getDeviecName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getSerialnumber());
		return convertView;
	}

	/** 向当前设备发送命令，params 为额外参数（可为 null） **/
	public static void request(final int api, final OpsListener listener, final Map<String, Object> params) {
		// A new object per call, so two requests for the same API still have distinct keys.
		final Object token = new Object();
		synchronized (pending) {
			pending.put(token, api);
		}
		new Thread() {
			@Override
			public void run() {
				Context context = ManbuApplication.getInstance();
				// 还没有当前设备时用登录的手表号
				String serial = ManbuConfig.getCurDeviceSerialnumber() != null ? ManbuConfig.getCurDeviceSerialnumber()
						: ManbuConfig.getFromConfig(context, "Serialnumber", String.class);
				Map<String, Object> map = new HashMap<String, Object>();
				Response response = null;
				String description = null;
				// The device-detail API uses the key "SerialNumber" and ignores params; every
				// other API uses "Serialnumber".
				if (api == Api.GetDeviceDetial) {
					map.put("SerialNumber", serial);
					MobileDevicAndLocation device = WebServiceClient.getInstance().callWithMap(
							Api.getApi(api), map, MobileDevicAndLocation.class, context);
					if (device != null) {
						// A found device becomes the current one. m_iResult stays at its default
						// of 0, and m_szDesc carries the device name.
						ManbuConfig.switchDevice(context, device);
						response = new Response();
						response.m_szDesc = device.getDeviecName();
					}
				} else {
					map.put("Serialnumber", serial);
					if (params != null) {
						// putAll runs after the serial is set, so a "Serialnumber" entry in params
						// replaces it.
						map.putAll(params);
					}
					String result = WebServiceClient.getInstance().callWithMap(Api.getApi(api), map,
							String.class, context);
					if (result != null) {
						response = new Response();
						// Only the exact reply "0" counts as sent: "0" gives 0 and command_sent,
						// while "1" or "" gives 1 and device_offline.
						response.m_iResult = "0".equals(result) ? 0 : 1;
						response.m_szDesc = context.getString(response.m_iResult == 0
								? R.string.command_sent : R.string.device_offline);
					}
				}
				// A null reply, or a device lookup that found nothing, leaves response null and
				// sets the failure text instead.
				if (response == null) {
					description = context.getString(R.string.operation_failed);
				}
				final Response answer = response;
				final String text = description;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (pending) {
							// A missing token means cancel ran for this API in the meantime. The
							// server call has already happened; only the callback is dropped.
							if (pending.remove(token) == null) {
								return;
							}
						}
						listener.onReceiveData(api, answer, text);
					}
				});
			}
		}.start();
	}

	/** 不再等待该命令的结果 **/
	public static void cancel(int api) {
		synchronized (pending) {
			// Removes every pending entry whose value equals api, boxed as an Integer; requests
			// started after this call are not affected.
			pending.values().removeAll(Collections.singleton(api));
		}
	}
}
