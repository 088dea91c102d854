/*
 * Stand-in for an AMap polyline. The app only declares a field of this type and never adds a
 * line to the map, so there is nothing in it.
 */
package com.amap.api.maps.model;

public final class Polyline {
	private Polyline() {
	}
}
