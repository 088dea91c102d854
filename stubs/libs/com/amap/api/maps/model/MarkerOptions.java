/*
 * Stand-in for the AMap marker options, chained. icons and period describe an animated marker;
 * the stand-in keeps them and animates nothing.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;

public final class MarkerOptions {
	LatLng position;
	String title;
	float anchorU = 0.5f;
	float anchorV = 1f;
	final ArrayList<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();
	boolean draggable;
	int period = 20;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
		this.icons.clear();
		this.icons.addAll(icons);
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		icons.clear();
		icons.add(icon);
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions period(int period) {
		this.period = period;
		return this;
	}
}
