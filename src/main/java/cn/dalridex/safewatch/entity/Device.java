/*
 * Serializable holder for a watch's identity, online state, last position and fix details, battery
 * level, service expiry, a nested config and a circular safe zone. Only DeviecName has a setter,
 * so the other fields can be filled only by reflection, such as JsonUtil.fromJson. For that, the
 * JSON keys must match these field names exactly, including the spelling DeviecName.
 */
package cn.dalridex.safewatch.entity;

import java.io.Serializable;
import java.util.Date;

/** 设备（手表）信息和最后位置 **/
public class Device implements Serializable {
	private static final long serialVersionUID = 1L;

	private String Serialnumber;
	private String DeviecName;
	/** 27 手表，36 语音手表 **/
	private int DeviceTypeID;
	/** 0 在线，1 离线 **/
	private int DeviceOnLineState;
	private double OffsetLat;
	private double OffsetLng;
	/** "yyyy-MM-dd HH:mm:ss" **/
	private String GpsTime;
	private String Address;
	/** 定位类型：1 GPS，2 基站，3 WiFi **/
	private int Lty;
	/** 电量 0-100 **/
	private short Electricity;
	/** 服务到期时间 **/
	private Date OutDatetime;
	/**
	 * Nested object; JsonUtil.fromJson fills it from a JSON object under the key
	 * SHX520Device_Config.
	 */
	private SHX520Device_Config SHX520Device_Config;
	/** 安全区域圆心和半径 **/
	private double GF_Offset_Lat;
	private double GF_Offset_Lng;
	private int GF_Width;

	/**
	 * Reflective builders such as JsonUtil.fromJson call this no-argument constructor.
	 */
	public Device() {
	}

	public String getSerialnumber() {
		return Serialnumber;
	}

	public String getDeviecName() {
		return DeviecName;
	}

	public void setDeviecName(String deviecName) {
		DeviecName = deviecName;
	}

	public int getDeviceTypeID() {
		return DeviceTypeID;
	}

	public int getDeviceOnLineState() {
		return DeviceOnLineState;
	}

	public double getOffsetLat() {
		return OffsetLat;
	}

	public double getOffsetLng() {
		return OffsetLng;
	}

	/**
	 * Kept as text, so JsonUtil copies it as given instead of parsing it.
	 */
	public String getGpsTime() {
		return GpsTime;
	}

	public String getAddress() {
		return Address;
	}

	public int getLty() {
		return Lty;
	}

	/**
	 * A short; JsonUtil narrows JSON numbers with shortValue.
	 */
	public short getElectricity() {
		return Electricity;
	}

	/**
	 * A Date, so JsonUtil.fromJson needs yyyy-MM-dd HH:mm:ss text for it or throws.
	 */
	public Date getOutDatetime() {
		return OutDatetime;
	}

	public SHX520Device_Config getSHX520Device_Config() {
		return SHX520Device_Config;
	}

	public double getGF_Offset_Lat() {
		return GF_Offset_Lat;
	}

	public double getGF_Offset_Lng() {
		return GF_Offset_Lng;
	}

	public int getGF_Width() {
		return GF_Width;
	}
}
