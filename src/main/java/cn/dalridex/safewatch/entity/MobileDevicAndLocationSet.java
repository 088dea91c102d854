/*
 * Holds one page of devices. rows is the list for this page and total is a count set on its own,
 * so rows.size() need not equal total.
 */
package cn.dalridex.safewatch.entity;

import java.util.List;

/** 设备列表的一页：总数和本页的设备 **/
public class MobileDevicAndLocationSet {
	private int total;
	private List<MobileDevicAndLocation> rows;

	public MobileDevicAndLocationSet() {
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<MobileDevicAndLocation> getRows() {
		return rows;
	}

	public void setRows(List<MobileDevicAndLocation> rows) {
		this.rows = rows;
	}
}
