/*
 * Read-only holder for SHX520 watch settings. Its fields are private and have getters only, so
 * values can reach it only through deserialization or reflection. Each getter returns the raw
 * value, which is 0 or null when the value was never filled.
 */
package cn.dalridex.safewatch.entity;

import java.io.Serializable;

/** SHX520 手表的设置：定时开关机、工作模式、亲情号码、SOS、监听号码、蓝牙 **/
public class SHX520Device_Config implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 定时开关机 1开 0关 **/
	private int PowerState;
	/** 开机时间 "H:M" **/
	private String PowerOnTime;
	/** 关机时间 "H:M" **/
	private String PowerOffTime;
	private int WorkMode;
	private String ButtonNo1;
	private String ButtonNo2;
	private String SOSNo;
	private String ListenNo;
	/** "true"/"false" **/
	private String BluetoothState;

	public SHX520Device_Config() {
	}

	public int getPowerState() {
		return PowerState;
	}

	public String getPowerOnTime() {
		return PowerOnTime;
	}

	public String getPowerOffTime() {
		return PowerOffTime;
	}

	public int getWorkMode() {
		return WorkMode;
	}

	public String getButtonNo1() {
		return ButtonNo1;
	}

	public String getButtonNo2() {
		return ButtonNo2;
	}

	public String getSOSNo() {
		return SOSNo;
	}

	public String getListenNo() {
		return ListenNo;
	}

	/**
	 * The state is kept as the text "true" or "false", not as a boolean, so callers compare the
	 * string.
	 */
	public String getBluetoothState() {
		return BluetoothState;
	}
}
