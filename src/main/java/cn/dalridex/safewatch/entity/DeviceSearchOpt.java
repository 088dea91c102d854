/*
 * Device list query options. toString serializes the four fields by reflection through JsonUtil
 * under the keys LoginName, IncludLow, PageIndex and PageSize, and an unset LoginName is sent as
 * null.
 */
package cn.dalridex.safewatch.entity;

import cn.dalridex.safewatch.database.JsonUtil;

/** 设备列表查询条件，toString() 即发给服务器的 JSON **/
public class DeviceSearchOpt {
	private String LoginName;
	/** 是否包括下级用户的设备 **/
	private boolean IncludLow;
	/** 页码，从 1 开始 **/
	private int PageIndex;
	private int PageSize;

	public DeviceSearchOpt() {
	}

	public void setLoginName(String loginName) {
		LoginName = loginName;
	}

	public void setIncludLow(boolean includLow) {
		IncludLow = includLow;
	}

	public void setPageIndex(int pageIndex) {
		PageIndex = pageIndex;
	}

	public void setPageSize(int pageSize) {
		PageSize = pageSize;
	}

	@Override
	public String toString() {
		return JsonUtil.toJson(this);
	}
}
