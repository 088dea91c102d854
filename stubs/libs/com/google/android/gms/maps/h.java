/*
 * Stand-in for the Play Services info window adapter, under the app's renamed name: b(marker) gives
 * the whole window, or null to fall back to c(marker), the window's contents.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

public interface h {
	View b(Marker marker);

	View c(Marker marker);
}
