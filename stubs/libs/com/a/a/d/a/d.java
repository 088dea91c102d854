/*
 * Stand-in for the renamed download helper's callback (com.a.a.d.a.d), called on the main looper:
 * a(total, current, isUploading) while loading, then a(h) on success or a(b, message) on failure.
 */
package com.a.a.d.a;

import com.a.a.c.b;
import com.a.a.d.h;

public abstract class d<T> {
	public d() {
	}

	/** Progress; total is -1 when the server does not say. */
	public void a(long total, long current, boolean isUploading) {
	}

	public abstract void a(h<T> response);

	public abstract void a(b error, String message);
}
