/*
 * Stand-in for the Play Services circle options, chained: center, radius (metres), a(int) = stroke
 * colour, b(int) = fill colour, a(float) = stroke width. Both a(int) and a(float) exist, so a colour
 * is never taken for a width.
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

	public CircleOptions a(int strokeColor) {
		this.strokeColor = strokeColor;
		return this;
	}

	public CircleOptions b(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public CircleOptions a(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}
}
