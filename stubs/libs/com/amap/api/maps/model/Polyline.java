/*
 * Stand-in for an AMap polyline, made by AMap.addPolyline: keeps the points, colour and width its
 * options gave. Nothing is drawn.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
	private final List<LatLng> points;
	private final int color;
	private final float width;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
	}

	public List<LatLng> getPoints() {
		return Collections.unmodifiableList(points);
	}
}
