/*
 * Stand-in for the Play Services client connection callbacks, under the app's renamed name:
 * a(Bundle) when connected, a(int) when the connection is suspended.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface l {
	void a(Bundle connectionHint);

	void a(int cause);
}
