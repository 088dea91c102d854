/*
 * Stand-in for the Play Services polygon options, chained: add(point), a(float) = stroke width,
 * a(int) = stroke colour, b(int) = fill colour.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	float strokeWidth = 10f;
	int strokeColor = 0xff000000;
	int fillColor;

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolygonOptions a(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	public PolygonOptions a(int strokeColor) {
		this.strokeColor = strokeColor;
		return this;
	}

	public PolygonOptions b(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}
}
