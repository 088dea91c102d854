/*
 * Callback through which an upload reports the total number of bytes it will send.
 */
package cn.dalridex.safewatch.database;

/** 上传进度：先告知总字节数 **/
public interface ProgressListener {
	void setTotalSize(long totalSize);
}
