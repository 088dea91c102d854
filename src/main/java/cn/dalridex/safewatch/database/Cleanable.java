package cn.dalridex.safewatch.database;

/** 线程结束时的清理 **/
public interface Cleanable {
	/**
	 * Called by CleanableThread.clean() before the thread is interrupted.
	 */
	void clean();
}
