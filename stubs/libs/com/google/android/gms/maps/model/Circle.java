/*
 * Stand-in for a Play Services circle, made by GoogleMap.addCircle: keeps what its options gave.
 */
package com.google.android.gms.maps.model;

public final class Circle {
	private final LatLng center;
	private final double radius;
	private final int strokeColor;
	private final int fillColor;
	private final float strokeWidth;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
		strokeWidth = options.strokeWidth;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
