package cn.dalridex.safewatch.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/** 通过 BluetoothDevice 的配对方法与设备配对或取消配对 **/
public class BluetoothPairer {

	/**
	 * Calls the named method on device by reflection and returns its boolean. A lookup or
	 * invocation failure is thrown to the caller.
	 */
	public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		Method createBond = btClass.getMethod("createBond");
		return (Boolean) createBond.invoke(device);
	}

	public static boolean removeBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		Method removeBond = btClass.getMethod("removeBond");
		return (Boolean) removeBond.invoke(device);
	}
}
