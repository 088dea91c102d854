/*
 * Adds no fields or behaviour to Device and only gives the type its own serial version.
 */
package cn.dalridex.safewatch.entity;

/** 设备及其位置（与 Device 同样的字段） **/
public class MobileDevicAndLocation extends Device {
	private static final long serialVersionUID = 1L;

	public MobileDevicAndLocation() {
	}
}
