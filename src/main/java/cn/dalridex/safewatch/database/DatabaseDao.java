/*
 * Keeps local data in one SQLite file: a LoginHistory table of remembered accounts and one table
 * per class in ENTITY_TABLES, whose columns come from the class fields by reflection. The which
 * value fixed at construction decides which tables createTables builds. createTables runs from
 * both onCreate and onOpen, so helpers with different which values that open the same file each
 * add their own tables. Entity writes go through columnsOf and toValues, and reads go through
 * readAll and readColumn, so a field maps to the same column name and SQL type in both directions.
 * Each public query or write method opens the database, does its work and calls close() before it
 * returns.
 */
package cn.dalridex.safewatch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.dalridex.safewatch.entity.MG_UserMsgM;

/**
 * 本地数据库。<br>
 * 实体表：表名为实体类名，列名为 "S520WATCH_" + 字段名（"_id" 除外）；日期存毫秒数，布尔存 0/1。<br>
 * 登录记录：表 LoginHistory (name, password, isSaved, time)，最多保留最近的五个账户。<br>
 * 构造参数 which 指明用到的表：1 消息表，3 登录记录；打开时建好对应的表。
 */
public class DatabaseDao extends SQLiteOpenHelper {
	/** 列名前缀 **/
	private static final String COLUMN_PREFIX = "S520WATCH_";
	/**
	 * _id keeps its own name as a column and becomes the primary key; every other field name gets
	 * COLUMN_PREFIX in front.
	 */
	private static final String ID = "_id";

	/**
	 * Values for the which argument; any other value makes createTables build nothing.
	 */
	public static final int TABLES_MESSAGE = 1;
	public static final int TABLES_LOGIN = 3;

	private static final String LOGIN_TABLE = "LoginHistory";
	/** 最多记住的账户数 **/
	private static final int MAX_USERS = 5;

	/** 实体表 **/
	private static final Class<?>[] ENTITY_TABLES = { MG_UserMsgM.class };

	/**
	 * Fixed for the life of the instance; it is read only by createTables.
	 */
	private final int which;

	public DatabaseDao(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int which) {
		super(context, name, factory, version);
		this.which = which;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// 同一个库文件由不同的 which 打开，各自补建自己的表
		createTables(db);
	}

	/**
	 * Drops the login table and every entity table whatever which is, but rebuilds only this
	 * instance's tables; the other set comes back empty the next time a helper with that which
	 * opens the file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + LOGIN_TABLE);
		for (Class<?> clazz : ENTITY_TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + clazz.getSimpleName());
		}
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		if (which == TABLES_LOGIN) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + LOGIN_TABLE
					+ " (name TEXT PRIMARY KEY, password TEXT, isSaved INTEGER, time INTEGER)");
		} else if (which == TABLES_MESSAGE) {
			for (Class<?> clazz : ENTITY_TABLES) {
				createTable(db, clazz);
			}
		}
	}

	/** 按实体的字段建表 **/
	private static void createTable(SQLiteDatabase db, Class<?> clazz) {
		// For a class whose fields are _id (String) and IsRead (int), this builds CREATE TABLE IF
		// NOT EXISTS with columns _id TEXT PRIMARY KEY and S520WATCH_IsRead INTEGER, in
		// columnsOf's order.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(clazz.getSimpleName()).append(" (");
		boolean first = true;
		for (Map.Entry<String, Field> entry : columnsOf(clazz).entrySet()) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append(entry.getKey()).append(' ').append(sqlType(entry.getValue().getType()));
			// Only _id gets PRIMARY KEY; a class without that field gets a table with no key, and
			// CONFLICT_REPLACE in insertAll then has nothing to replace on.
			if (ID.equals(entry.getKey())) {
				sql.append(" PRIMARY KEY");
			}
		}
		sql.append(')');
		db.execSQL(sql.toString());
	}

	// ---------------- 登录记录 ----------------

	/**
	 * 记住的账户，最新的在前，最多五个
	 */
	public String[] getUsernames() {
		// When two rows share the same time, rowid desc puts the later insert first; LIMIT caps
		// the array at MAX_USERS even if more rows exist.
		SQLiteDatabase db = getWritableDatabase();
		List<String> names = new ArrayList<String>();
		Cursor cursor = db.query(LOGIN_TABLE, new String[] { "name" }, null, null, null, null,
				"time desc, rowid desc", String.valueOf(MAX_USERS));
		try {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
			// close() shuts the helper's open database, so the next call to any method opens it
			// again.
			close();
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * 账户保存的密码，没有此账户时为 null
	 */
	public String getPassword(String user) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(LOGIN_TABLE, new String[] { "password" }, "name=?", new String[] { user },
				null, null, null);
		try {
			// Returns null both for a missing account and for a stored NULL password.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
			close();
		}
	}

	/**
	 * 是否记住了密码：1 是，0 否（没有此账户时也为 0）
	 */
	public int getIsSaved(String user) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(LOGIN_TABLE, new String[] { "isSaved" }, "name=?", new String[] { user },
				null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
			close();
		}
	}

	/**
	 * Deletes the row with this name; an unknown name changes nothing.
	 */
	public void deleteUser(String user) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete(LOGIN_TABLE, "name=?", new String[] { user });
		} finally {
			close();
		}
	}

	/**
	 * 保存账户；已有的账户移到最前，超出五个的旧账户删除
	 */
	public void saveUser(String name, String pwd, int isSaved) {
		SQLiteDatabase db = getWritableDatabase();
		// Insert and trim commit together; if either one throws, setTransactionSuccessful is
		// skipped and endTransaction rolls both back.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("password", pwd);
			values.put("isSaved", isSaved);
			// A time of now makes this account sort first in getUsernames.
			values.put("time", System.currentTimeMillis());
			// 替换时删掉旧行再插入，新行的 rowid 最大
			db.insertWithOnConflict(LOGIN_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			// Keeps the MAX_USERS newest names in the same order getUsernames uses; saving a sixth
			// distinct account leaves five rows and drops the one with the oldest time.
			db.execSQL("DELETE FROM " + LOGIN_TABLE + " WHERE name NOT IN (SELECT name FROM " + LOGIN_TABLE
					+ " ORDER BY time desc, rowid desc LIMIT ?)", new Object[] { MAX_USERS });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

	// ---------------- 实体 ----------------

	/**
	 * 查询实体表（参数同 SQLiteDatabase.query），limit 可写 "开始,条数"
	 */
	public <T> List<T> query(Class<T> clazz, boolean distinct, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// The table name is the entity's simple name; readAll closes the cursor.
			Cursor cursor = db.query(distinct, clazz.getSimpleName(), columns, selection, selectionArgs, groupBy,
					having, orderBy, limit);
			return readAll(cursor, clazz);
		} finally {
			close();
		}
	}

	/**
	 * 用 SQL 语句查询实体表
	 */
	public <T> List<T> queryRaw(Class<T> clazz, String sql, String[] selectionArgs) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// readAll matches result columns to fields by name, so the SQL must select prefixed
			// column names (or _id) to fill fields; any other column is skipped.
			return readAll(db.rawQuery(sql, selectionArgs), clazz);
		} finally {
			close();
		}
	}

	/**
	 * 按条件更新实体的所有列，返回更新的行数
	 */
	public int update(Object entity, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Writes every mapped column, including _id, and writes null fields as NULL. Fields
			// left unset therefore overwrite stored values in every matching row.
			return db.update(entity.getClass().getSimpleName(), toValues(entity), whereClause, whereArgs);
		} finally {
			close();
		}
	}

	/**
	 * 插入一组实体；_id 已存在的行被替换
	 */
	public void insertAll(List<?> entities) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Each entity goes to the table named after its own class; if toValues throws for any
			// entity, nothing from the batch is committed.
			for (Object entity : entities) {
				db.insertWithOnConflict(entity.getClass().getSimpleName(), null, toValues(entity),
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

	/** 实体的列名和字段（含父类字段，不含 static、transient） **/
	private static Map<String, Field> columnsOf(Class<?> clazz) {
		Map<String, Field> columns = new LinkedHashMap<String, Field>();
		// Walks from the class up to, but not including, Object. If a parent declares a field with
		// the same name as the subclass, the parent's field, visited later, replaces the map value
		// while keeping the first position.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
						|| sqlType(field.getType()) == null) {
					continue;
				}
				// Lets private fields be read in toValues and set in readAll.
				field.setAccessible(true);
				String name = field.getName();
				columns.put(ID.equals(name) ? ID : COLUMN_PREFIX + name, field);
			}
		}
		return columns;
	}

	/** 字段类型对应的列类型；不能存的类型为 null **/
	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		// Date and boolean share INTEGER: toValues stores a Date as epoch milliseconds and a
		// boolean as 0 or 1.
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class || type == Date.class) {
			return "INTEGER";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		return null;
	}

	private static ContentValues toValues(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (Map.Entry<String, Field> entry : columnsOf(entity.getClass()).entrySet()) {
				String column = entry.getKey();
				Object value = entry.getValue().get(entity);
				// Only reference-typed fields can be null here; primitive fields always give a
				// value.
				if (value == null) {
					values.putNull(column);
				} else if (value instanceof String) {
					values.put(column, (String) value);
				} else if (value instanceof Date) {
					values.put(column, ((Date) value).getTime());
				} else if (value instanceof Boolean) {
					values.put(column, ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Double || value instanceof Float) {
					values.put(column, ((Number) value).doubleValue());
				} else {
					// What is left is Integer, Long, Short or Byte, because columnsOf admits only
					// the types sqlType maps.
					values.put(column, ((Number) value).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			// Rethrown unchecked so callers don't have to catch it.
			throw new IllegalArgumentException(e);
		}
		return values;
	}

	/** 把查询结果的每一行读成实体，读完关闭游标 **/
	private static <T> List<T> readAll(Cursor cursor, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		Map<String, Field> columns = columnsOf(clazz);
		try {
			while (cursor.moveToNext()) {
				// Needs a no-argument constructor; a missing one ends up as the
				// IllegalStateException below.
				T entity = clazz.getDeclaredConstructor().newInstance();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Columns are looked up by exact name, so an aliased or unprefixed column has
					// no field and is ignored.
					Field field = columns.get(cursor.getColumnName(i));
					// A NULL cell leaves the field at its constructor default instead of writing
					// null or zero.
					if (field == null || cursor.isNull(i)) {
						continue;
					}
					field.set(entity, readColumn(cursor, i, field.getType()));
				}
				list.add(entity);
			}
		} catch (Exception e) {
			// Any reflection or cursor failure stops the read and discards the rows read so far.
			throw new IllegalStateException("读取 " + clazz.getSimpleName() + " 失败", e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private static Object readColumn(Cursor cursor, int i, Class<?> type) {
		if (type == String.class) {
			return cursor.getString(i);
		}
		if (type == Date.class) {
			return new Date(cursor.getLong(i));
		}
		if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(i) != 0;
		}
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(i);
		}
		if (type == long.class || type == Long.class) {
			return cursor.getLong(i);
		}
		if (type == short.class || type == Short.class) {
			return cursor.getShort(i);
		}
		if (type == byte.class || type == Byte.class) {
			// Cursor has no byte getter, so the int is narrowed; a stored 300 comes back as 44.
			return (byte) cursor.getInt(i);
		}
		if (type == float.class || type == Float.class) {
			return cursor.getFloat(i);
		}
		// Only double types reach this point, given the types columnsOf admits.
		return cursor.getDouble(i);
	}
}
