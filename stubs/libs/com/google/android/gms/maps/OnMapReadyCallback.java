/*
 * Stand-in for the Play Services map-ready callback: MapView.getMapAsync hands it the map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
