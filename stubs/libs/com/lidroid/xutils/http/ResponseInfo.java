/*
 * Stand-in for xUtils 2's ResponseInfo: result is, for a download, the File written.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
