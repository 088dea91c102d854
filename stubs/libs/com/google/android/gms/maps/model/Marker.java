/*
 * Stand-in for a Play Services marker, made by GoogleMap.addMarker. It keeps its position and
 * title; its info window is opened, closed and asked about through its map.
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

	public void setTitle(String title) {
		this.title = title;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.isInfoWindowShown(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
