/*
 * Stand-in for the Play Services marker click listener, under the app's renamed name: true means
 * the click is handled, false lets the map show the marker's info window.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public interface k {
	boolean a(Marker marker);
}
