package cn.dalridex.safewatch.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** 全局配置：服务器地址、当前用户和设备，以及保存在 SharedPreferences 里的设置 **/
public class ManbuConfig {
	public static final String APP_PACKAGE_NAME = "cn.dalridex.safewatch";
	/** 服务器地址（host:port，不带 http://），运行时可用系统属性 safewatch.domain 指定 **/
	public static final String S520WATCH_DOMAIN = System.getProperty("safewatch.domain", "127.0.0.1:8080");
	/** 登录时发给服务器的应用密钥 **/
	public static final String KEY = "S520WATCH_ANDROID";

	private static final String CONFIG = "config";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getFromConfig(Context context, String key, Class<T> clazz) {
		SharedPreferences sp = prefs(context);
		if (!sp.contains(key)) {
			return null;
		}
		if (clazz == Boolean.class) {
			return (T) Boolean.valueOf(sp.getBoolean(key, false));
		} else if (clazz == Integer.class) {
			return (T) Integer.valueOf(sp.getInt(key, 0));
		} else if (clazz == Long.class) {
			return (T) Long.valueOf(sp.getLong(key, 0));
		} else if (clazz == String.class) {
			return (T) sp.getString(key, null);
		}
		return (T) decode(sp.getString(key, null));
	}

	public static void putInConfig(Context context, String key, Object value) {
		SharedPreferences.Editor editor = prefs(context).edit();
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
			editor.putString(key, encode((Serializable) value));
		}
		editor.commit();
	}

	/** 对象序列化为 Base64 文本后存入配置 **/
	static String encode(Serializable value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	static Object decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
