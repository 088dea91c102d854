/*
 * Local database file name and schema version; raising databaseVersion makes SQLiteOpenHelper call
 * onUpgrade on existing files.
 */
package cn.dalridex.safewatch.database;

/** 本地数据库的文件名和版本 **/
public class WatchDatabaseHelper {
	public static final String databaseName = "safewatch.db";
	public static final int databaseVersion = 1;
}
