/*
 * Stand-in for the Play Services maps initializer. The stand-in map needs no set-up, so it answers
 * 0 (success).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return 0;
	}
}
