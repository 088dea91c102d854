/*
 * Stand-in for the Play Services circle options, chained: center, radius (metres), stroke colour,
 * fill colour, stroke width.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng center;
	double radius;
	int strokeColor = 0xff000000;
	int fillColor;
	float strokeWidth = 10f;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public CircleOptions strokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}
}
