/*
 * Stand-in for the Play Services marker options, chained as the app's code calls them:
 * position, icon, a(String) = title, a(float, float) = anchor, a(boolean) = draggable (the AMap
 * twin screen passes draggable(true) at the same spot).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1f;
	boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions a(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions a(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions a(boolean draggable) {
		this.draggable = draggable;
		return this;
	}
}
