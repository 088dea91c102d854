/*
 * Stand-in for the renamed download helper's response (com.a.a.d.h): field a is the result, for a
 * download the File written.
 */
package com.a.a.d;

public class h<T> {
	public final T a;

	public h(T result) {
		a = result;
	}
}
