/*
 * Stand-in for the Play Services camera position: the point in the middle of the map and the zoom
 * level, c (the name the app's renamed code reads).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float c;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.c = zoom;
	}
}
