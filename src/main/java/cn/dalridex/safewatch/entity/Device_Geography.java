/*
 * Serializable fence record holding an _id, a name, the point list as text, the owning serial
 * number and the creation time. Name and Geography can be read back, while Serialnumber and
 * CreateTime only have setters.
 */
package cn.dalridex.safewatch.entity;

import java.io.Serializable;
import java.util.Date;

/** 电子围栏：名称和各点 "lat,lng;lat,lng;..." **/
public class Device_Geography implements Serializable {
	private static final long serialVersionUID = 1L;

	private String _id;
	private String Name;
	/**
	 * Plain text; nothing here parses or checks the point format.
	 */
	private String Geography;
	private String Serialnumber;
	/**
	 * JsonUtil writes this Date as yyyy-MM-dd HH:mm:ss text.
	 */
	private Date CreateTime;

	public Device_Geography() {
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getGeography() {
		return Geography;
	}

	public void setGeography(String geography) {
		Geography = geography;
	}

	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}

	public void setCreateTime(Date createTime) {
		CreateTime = createTime;
	}
}
