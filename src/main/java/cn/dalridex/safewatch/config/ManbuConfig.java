package cn.dalridex.safewatch.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;

import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.Device_Geography;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;
import cn.dalridex.safewatch.entity.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** 全局配置：服务器地址、当前用户和设备，以及保存在 SharedPreferences 里的设置 **/
public class ManbuConfig {
	public static final String APP_PACKAGE_NAME = "cn.dalridex.safewatch";
	/** 服务器地址（host:port，不带 http://），运行时可用系统属性 safewatch.domain 指定 **/
	public static final String S520WATCH_DOMAIN = System.getProperty("safewatch.domain", "127.0.0.1:8080");
	/** 登录时发给服务器的应用密钥 **/
	public static final String KEY = "S520WATCH_ANDROID";
	/** 语音文件的下载地址前缀，后接文件名 **/
	public static final String RECORED_URL_BEFORE = "http://" + S520WATCH_DOMAIN + "/Server/Record/";
	/** 用户头像地址前缀 **/
	public static final String U_Image_Url_Before = "http://" + S520WATCH_DOMAIN + "/Server/UserImage.ashx?name";
	/** 本地录音目录 **/
	public static final String RECORED_DIR = Environment.getExternalStorageDirectory() + "/safewatch/record/";

	public static User curUser;
	public static MobileDevicAndLocation CurDevice;
	public static Device_Geography CurGeography;
	public static int S520WORK_MODE;

	private static final String CONFIG = "config";
	/** 以对象保存的配置值带此前缀 **/
	private static final String OBJECT_PREFIX = "object:";

	public static String getCurDeviceSerialnumber() {
		return CurDevice == null ? null : CurDevice.getSerialnumber();
	}

	/** 切换当前设备，并记下设备类型供推送服务使用 **/
	public static void switchDevice(Context context, MobileDevicAndLocation device) {
		CurDevice = device;
		// device must not be null. Its type is stored under "DeviceTypeID".
		putInConfig(context, "DeviceTypeID", device.getDeviceTypeID());
	}

	public static void switchWorkMode(Context context, int workMode) {
		S520WORK_MODE = workMode;
		putInConfig(context, "S520WORK_MODE", workMode);
	}

	/** 会话过期后用当前用户重新登录 **/
	public static boolean reLogin() {
		if (curUser == null) {
			return false;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("LoginName", curUser.getLoginName());
		params.put("PassWord", curUser.getPassWord());
		params.put("Key", KEY);
		WebServiceClient.cookieStore = null;
		Boolean result = WebServiceClient.getInstance().callWithMap(Api.getApi(Api.Login), params,
				Boolean.class, ManbuApplication.getInstance());
		// A null result counts as false.
		return result != null && result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getFromConfig(Context context, String key, Class<T> clazz) {
		// The cast is unchecked: a stored value of another type fails only where the caller uses
		// it. A missing key returns null.
		return (T) readValue(context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE), key);
	}

	public static void putInConfig(Context context, String key, Object value) {
		writeValue(context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE), key, value);
	}

	/** 读取一项配置：基本类型原样返回，对象由序列化文本还原 **/
	public static Object readValue(SharedPreferences sp, String key) {
		// getAll() keeps the stored type, so a Boolean comes back as a Boolean and an int as an
		// Integer.
		Object value = sp.getAll().get(key);
		// Any String starting with "object:" is treated as serialized. If it cannot be decoded,
		// the result is null.
		if (value instanceof String && ((String) value).startsWith(OBJECT_PREFIX)) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(
						((String) value).substring(OBJECT_PREFIX.length()), Base64.NO_WRAP)));
				return in.readObject();
			} catch (Exception e) {
				return null;
			}
		}
		return value;
	}

	/** 写入一项配置：null 删除该项，其他对象序列化为 Base64 文本 **/
	public static void writeValue(SharedPreferences sp, String key, Object value) {
		SharedPreferences.Editor editor = sp.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				// A value that is not Serializable fails this cast and is rethrown as
				// IllegalArgumentException, and nothing is written.
				out.writeObject((Serializable) value);
				out.close();
				editor.putString(key, OBJECT_PREFIX + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		// commit() writes before it returns, so a read straight after sees the new value.
		editor.commit();
	}
}
