/*
 * Stand-in for the Play Services connection-failed listener, under the app's renamed name.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.common.a_2;

public interface m {
	void a(a_2 result);
}
