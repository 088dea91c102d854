/*
 * Stand-in for the Play Services polygon options, chained: add(point), stroke width, stroke colour,
 * fill colour.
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

	public PolygonOptions strokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	public PolygonOptions strokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		return this;
	}

	public PolygonOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}
}
