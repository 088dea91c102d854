/*
 * Stand-in for the renamed download helper's HTTP error (com.a.a.c.b): why a download failed.
 */
package com.a.a.c;

public class b extends Exception {
	public b(String message, Throwable cause) {
		super(message, cause);
	}
}
