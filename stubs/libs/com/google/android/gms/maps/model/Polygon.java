/*
 * Stand-in for a Play Services polygon, made by GoogleMap.addPolygon: keeps what its options gave.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final List<LatLng> points;
	private final float strokeWidth;
	private final int strokeColor;
	private final int fillColor;

	public Polygon(PolygonOptions options) {
		points = new ArrayList<LatLng>(options.points);
		strokeWidth = options.strokeWidth;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}
}
