/*
 * Converts between Java objects and org.json values by reflection. toJsonValue turns objects,
 * maps, collections and arrays into JSONObject and JSONArray trees. fromJson and toFieldValue fill
 * a new instance field by field, and they recurse into nested objects, arrays and typed
 * collections. Both directions use fieldsOf, so a JSON key is always the declared field name, and
 * dates travel as text in DATE_FORMAT. Parse, reflection and JSON errors are rethrown as
 * IllegalArgumentException.
 */
package cn.dalridex.safewatch.database;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实体与 JSON 互相转换。JSON 的键就是实体（及其父类）的字段名，
 * 日期用 "yyyy-MM-dd HH:mm:ss" 文字表示。
 */
public class JsonUtil {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 转换为 JSON 文字：实体为对象，集合和数组为数组，字符串带引号
	 */
	public static String toJson(Object obj) {
		// A string "a" gives "\"a\"", the number 3 gives "3", and null gives "null" through
		// JSONObject.NULL.
		Object value = toJsonValue(obj);
		if (value instanceof String) {
			return JSONObject.quote((String) value);
		}
		if (value instanceof Number) {
			try {
				// numberToString throws for NaN or infinite values, which become
				// IllegalArgumentException here.
				return JSONObject.numberToString((Number) value);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		// JSONObject、JSONArray、Boolean 和 JSONObject.NULL
		return value.toString();
	}

	/**
	 * 同 toJson，但字符串已经是 JSON 文字，原样放入
	 */
	public static String toRawJson(Object obj) {
		// The string is returned verbatim, so the caller must pass text that is already valid
		// JSON; any other object goes through toJson.
		if (obj instanceof String) {
			return (String) obj;
		}
		return toJson(obj);
	}

	/**
	 * 是否简单类型：字符串、基本类型及其包装类
	 */
	public static boolean isSimpleType(Class<?> clazz) {
		// isPrimitive also covers char, so the char type and Character both count as simple.
		return clazz.isPrimitive() || clazz == String.class || clazz == Boolean.class
				|| clazz == Character.class || clazz == Byte.class || clazz == Short.class
				|| clazz == Integer.class || clazz == Long.class || clazz == Float.class
				|| clazz == Double.class;
	}

	/**
	 * 按字段名把 JSON 对象转换为 clazz 的对象；JSON 中没有或为 null 的字段保持默认值
	 */
	public static <T> T fromJson(JSONObject json, Class<T> clazz) {
		T obj;
		try {
			// clazz must have a no-argument constructor.
			obj = clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("无法创建 " + clazz.getName(), e);
		}
		for (Field field : fieldsOf(clazz)) {
			String name = field.getName();
			// isNull is true both for a missing key and for JSON null, so either one leaves the
			// field as the constructor set it.
			if (json.isNull(name)) {
				continue;
			}
			try {
				field.set(obj, toFieldValue(json.opt(name), field.getType(), field.getGenericType()));
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(name, e);
			}
		}
		return obj;
	}

	/**
	 * JSON 数组转换为 collectionClass 类型的集合，元素为 clazz 的对象
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T> Collection<T> toCollection(JSONArray array, Class<? extends Collection> collectionClass, Class<T> clazz) {
		// A null array gives null instead of an empty collection.
		if (array == null) {
			return null;
		}
		Collection<T> collection;
		try {
			// collectionClass needs a no-argument constructor, so an interface such as List fails
			// here; toFieldValue passes ArrayList in that case.
			collection = collectionClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("无法创建 " + collectionClass.getName(), e);
		}
		for (int i = 0; i < array.length(); i++) {
			// clazz serves as both the raw and the generic type, so nested generic element types
			// are not resolved.
			collection.add((T) toFieldValue(array.opt(i), clazz, clazz));
		}
		return collection;
	}

	/**
	 * JSON 数组转换为 clazz 的数组
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(JSONArray array, Class<T> clazz) {
		// array must be non-null, because its length is read first.
		T[] result = (T[]) Array.newInstance(clazz, array.length());
		for (int i = 0; i < array.length(); i++) {
			result[i] = (T) toFieldValue(array.opt(i), clazz, clazz);
		}
		return result;
	}

	/** 类及其父类中参与转换的字段（不含 static、transient） **/
	private static List<Field> fieldsOf(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		// Same walk as DatabaseDao.columnsOf, but every instance field is kept whatever its type.
		// If a subclass and its parent both declare a field with the same name, toJsonValue writes
		// that key twice, and the parent's value wins.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	/** 把 JSON 中的值转换为字段的类型 **/
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object toFieldValue(Object value, Class<?> type, Type genericType) {
		// Absent or JSON null gives the primitive's zero value or null; a null element in an int
		// array becomes 0.
		if (value == null || value == JSONObject.NULL) {
			return type.isPrimitive() ? defaultOf(type) : null;
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type == int.class || type == Integer.class) {
			// Numbers are narrowed, so 3.9 becomes 3. Strings are trimmed and parsed, so " 12 "
			// becomes 12, and non-numeric text throws NumberFormatException.
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
		}
		if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
		}
		if (type == short.class || type == Short.class) {
			return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(value.toString().trim());
		}
		if (type == byte.class || type == Byte.class) {
			return value instanceof Number ? ((Number) value).byteValue() : Byte.valueOf(value.toString().trim());
		}
		if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
		}
		if (type == float.class || type == Float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf is true only for "true" in any case, so "1" becomes false.
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
		}
		if (type == Date.class) {
			try {
				// The value must be text in DATE_FORMAT; a number of milliseconds is parsed as
				// text and throws.
				return new SimpleDateFormat(DATE_FORMAT).parse(value.toString());
			} catch (ParseException e) {
				throw new IllegalArgumentException("日期格式不对: " + value, e);
			}
		}
		// A field typed Object, JSONObject or JSONArray gets the JSON value as is.
		if (type.isInstance(value)) {
			// Object、JSONObject、JSONArray 等原样使用
			return value;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			// Elements recurse with the component type, so an int[] field filled from [1,"2"]
			// holds 1 and 2.
			if (type.isArray()) {
				Object result = Array.newInstance(type.getComponentType(), array.length());
				for (int i = 0; i < array.length(); i++) {
					Array.set(result, i, toFieldValue(array.opt(i), type.getComponentType(), type.getComponentType()));
				}
				return result;
			}
			if (Collection.class.isAssignableFrom(type)) {
				// List<X> 的元素转换为 X；未指明元素类型时保留 JSON 的值
				Class<?> itemType = Object.class;
				if (genericType instanceof ParameterizedType) {
					// For List<Device> the element type is Device; for List<List<X>> the argument
					// is not a Class, so elements stay raw JSON values.
					Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
					if (arg instanceof Class) {
						itemType = (Class<?>) arg;
					}
				}
				// An interface type is filled with an ArrayList; a concrete collection type is
				// instantiated directly.
				Class<? extends Collection> collectionClass = type.isInterface() ? ArrayList.class : (Class<? extends Collection>) type;
				return toCollection(array, collectionClass, itemType);
			}
		}
		if (value instanceof JSONObject) {
			// Nested objects recurse through fromJson with the field's declared type.
			return fromJson((JSONObject) value, type);
		}
		// Reached, for example, when a JSON number meets a field of an entity type.
		throw new IllegalArgumentException("不能把 " + value + " 转换为 " + type.getName());
	}

	private static Object defaultOf(Class<?> type) {
		if (type == boolean.class) {
			return false;
		}
		if (type == char.class) {
			return '\0';
		}
		// For the remaining primitives, element 0 of a new one-element array is that type's zero.
		return Array.get(Array.newInstance(type, 1), 0);
	}

	/** 转换为 JSONObject/JSONArray 能放入的值 **/
	@SuppressWarnings("rawtypes")
	private static Object toJsonValue(Object obj) {
		if (obj == null) {
			// JSONObject.NULL keeps the key with a JSON null, whereas putting a plain null would
			// drop the key.
			return JSONObject.NULL;
		}
		if (obj instanceof String || obj instanceof Number || obj instanceof Boolean
				|| obj instanceof JSONObject || obj instanceof JSONArray || obj == JSONObject.NULL) {
			return obj;
		}
		if (obj instanceof Character) {
			return obj.toString();
		}
		if (obj instanceof Date) {
			return new SimpleDateFormat(DATE_FORMAT).format((Date) obj);
		}
		try {
			if (obj instanceof Map) {
				JSONObject json = new JSONObject();
				for (Object entry : ((Map) obj).entrySet()) {
					Map.Entry e = (Map.Entry) entry;
					// Keys become text through String.valueOf, so map keys 1 and "1" land on the
					// same JSON key.
					json.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
				}
				return json;
			}
			if (obj instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Iterator it = ((Collection) obj).iterator(); it.hasNext();) {
					array.put(toJsonValue(it.next()));
				}
				return array;
			}
			if (obj.getClass().isArray()) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < Array.getLength(obj); i++) {
					array.put(toJsonValue(Array.get(obj, i)));
				}
				return array;
			}
			// 实体：每个字段一个键
			JSONObject json = new JSONObject();
			// One key per fieldsOf field, each value converted recursively; the object graph must
			// have no cycles, or the recursion does not end.
			for (Field field : fieldsOf(obj.getClass())) {
				json.put(field.getName(), toJsonValue(field.get(obj)));
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
