package cn.dalridex.safewatch.database;

/** SQL 文字的转义和存储文字的显示 **/
public class SqlFormatter {
	/**
	 * 转为 SQL 的文字常量：两边加单引号，里面的单引号写两次；null 为 NULL
	 */
	public static String quote(Object value) {
		if (value == null) {
			return "NULL";
		}
		// For example, it's becomes 'it''s'.
		return "'" + value.toString().replace("'", "''") + "'";
	}

	/**
	 * 存储的文字用于显示：null 显示为空
	 */
	public static String format(String text) {
		return text == null ? "" : text;
	}
}
