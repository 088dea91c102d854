/*
 * Stand-in for an AMap marker, made by AMap.addMarker. It keeps its position and title; its info
 * window is opened (by a tap), closed and asked about through its map.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;

public final class Marker {
	private final AMap map;
	private LatLng position;
	private String title;
	private final ArrayList<BitmapDescriptor> icons;
	private final float anchorU;
	private final float anchorV;
	private final boolean draggable;
	private final int period;

	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		icons = new ArrayList<BitmapDescriptor>(options.icons);
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		draggable = options.draggable;
		period = options.period;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		map.markerMoved(this);
	}

	public void setTitle(String title) {
		this.title = title;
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
