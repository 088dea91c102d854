/*
 * Stand-in for the Play Services map point: immutable, equal by value; b = latitude and
 * c = longitude, the field names the app's renamed code reads.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double b;
	public final double c;

	public LatLng(double latitude, double longitude) {
		b = latitude;
		c = longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.compare(b, other.b) == 0 && Double.compare(c, other.c) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(b) + Double.hashCode(c);
	}

	@Override
	public String toString() {
		return "lat/lng: (" + b + "," + c + ")";
	}
}
