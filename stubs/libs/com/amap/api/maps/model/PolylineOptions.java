/*
 * Stand-in for the AMap polyline options, chained: the points in order, colour, width (pixels).
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10f;

	public PolylineOptions addAll(Iterable<LatLng> more) {
		for (LatLng point : more) {
			points.add(point);
		}
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}
