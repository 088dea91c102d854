/*
 * Push message record that DatabaseDao stores in the MG_UserMsgM table. Each field maps to a
 * column named S520WATCH_ plus the field name, except _id, which is the primary key. Renaming,
 * adding or retyping a field changes those columns. createTable only runs CREATE TABLE IF NOT
 * EXISTS, so an existing table keeps its old columns until databaseVersion rises and onUpgrade
 * rebuilds it.
 */
package cn.dalridex.safewatch.entity;

import java.io.Serializable;
import java.util.Date;

/** 推送消息（本地表 MG_UserMsgM 的一行） **/
public class MG_UserMsgM implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A TEXT primary key, so insertAll replaces a stored row that has the same _id.
	 */
	private String _id;
	private String From;
	private String To;
	/** 收到消息时登录的用户 **/
	private String UserId;
	private int SendState;
	/**
	 * Stored as INTEGER 0 or 1 and read back as a boolean.
	 */
	private boolean IIsSender;
	/**
	 * Stored as epoch milliseconds and read back with new Date.
	 */
	private Date CreateTime;
	/** 0 未读，1 已读 **/
	private int IsRead;
	private String Title;
	/** 推送的类别标签，如 [SHX520_004_Location] **/
	private String Desc;
	/** 1 报警，4 图片，5 语音，-2 带标签的消息 **/
	private int MsgType;
	/** 消息文字，语音消息时是语音文件名 **/
	private String Context;
	private String ContextData;
	private String Url;
	private String IsTODevice;
	private String From_U_Image;

	/**
	 * DatabaseDao.readAll and JsonUtil.fromJson create instances with this no-argument
	 * constructor, then set fields directly, so accessor names have no effect on storage.
	 */
	public MG_UserMsgM() {
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getFrom() {
		return From;
	}

	public void setFrom(String from) {
		From = from;
	}

	public String getTo() {
		return To;
	}

	public void setTo(String to) {
		To = to;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}

	public void setSendState(int sendState) {
		SendState = sendState;
	}

	public boolean getIIsSender() {
		return IIsSender;
	}

	public void setIIsSender(boolean iIsSender) {
		IIsSender = iIsSender;
	}

	public Date getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(Date createTime) {
		CreateTime = createTime;
	}

	/**
	 * An int, not a boolean, so queries on the column S520WATCH_IsRead compare it with 0 or 1.
	 */
	public int getIsRead() {
		return IsRead;
	}

	public void setIsRead(int isRead) {
		IsRead = isRead;
	}

	public String getTitle() {
		return Title;
	}

	public String getDesc() {
		return Desc;
	}

	public void setDesc(String desc) {
		Desc = desc;
	}

	public int getMsgType() {
		return MsgType;
	}

	public void setMsgType(int msgType) {
		MsgType = msgType;
	}

	public String getContext() {
		return Context;
	}

	public void setContext(String context) {
		Context = context;
	}

	/**
	 * There is no setter, so this is filled only by reflection when read from the database or
	 * JSON.
	 */
	public String getContextData() {
		return ContextData;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getIsTODevice() {
		return IsTODevice;
	}

	public void setIsTODevice(String isTODevice) {
		IsTODevice = isTODevice;
	}

	public String getFrom_U_Image() {
		return From_U_Image;
	}
}
