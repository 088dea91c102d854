/*
 * Shared static slots; both stay null until some code assigns them.
 */
package cn.dalridex.safewatch.gaode;

import com.amap.api.maps.model.LatLng;

/** 高德定位得到的手机位置 **/
public class Constants {
	public static LatLng myLocation;
	public static String cityCode;
}
