/*
 * Stand-in for a Play Services polyline (renamed g in the app's code), made by GoogleMap.a(
 * PolylineOptions). It keeps a copy of its points, colour and width; a(List) = setPoints.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class g {
	private List<LatLng> points;
	private final int color;
	private final float width;

	public g(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
	}

	public void a(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}
}
