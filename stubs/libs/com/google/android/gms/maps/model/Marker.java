/*
 * Stand-in for a Play Services marker (the app's renamed code also calls it model.e), made by
 * GoogleMap.addMarker. It keeps its position and title; its info window is opened, closed and
 * asked about through its map. Renamed calls: a(String) = setTitle, a() = showInfoWindow,
 * b() = hideInfoWindow, c() = isInfoWindowShown.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private LatLng position;
	private String title;
	private final BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private final boolean draggable;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		draggable = options.draggable;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		map.markerMoved(this);
	}

	public void a(String title) {
		this.title = title;
	}

	public void a() {
		map.showInfoWindow(this);
	}

	public void b() {
		map.hideInfoWindow(this);
	}

	public boolean c() {
		return map.isInfoWindowShown(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
