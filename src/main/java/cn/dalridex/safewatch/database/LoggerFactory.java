/*
 * Builds a Logger tagged with a class's simple name; pass either the Class itself or any instance
 * of it.
 */
package cn.dalridex.safewatch.database;

/** 为每个类取得一个日志对象 **/
public class LoggerFactory {
	public static Logger getLogger(Object owner) {
		Class<?> clazz = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		return new Logger(clazz.getSimpleName());
	}
}
