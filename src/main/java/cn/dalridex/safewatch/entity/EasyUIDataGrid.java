/*
 * A page of typed rows read from a JSON object with total and rows. setValue converts each row to
 * clazz through JsonUtil.toCollection, which builds an ArrayList.
 */
package cn.dalridex.safewatch.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import cn.dalridex.safewatch.database.JsonUtil;

/** 表格数据 {"total": n, "rows": [...]} **/
public class EasyUIDataGrid<T> {
	private int total;
	private List<T> rows;

	public EasyUIDataGrid() {
	}

	/**
	 * 从 {"total","rows"} 读入，每一行转换为 clazz 的对象
	 */
	public void setValue(JSONObject json, Class<T> clazz) {
		// optInt gives 0 when total is missing. rows is null when the rows array is missing,
		// because toCollection returns null for a null array.
		total = json.optInt("total");
		rows = (List<T>) JsonUtil.toCollection(json.optJSONArray("rows"), ArrayList.class, clazz);
	}

	public List<T> getRows() {
		return rows;
	}
}
