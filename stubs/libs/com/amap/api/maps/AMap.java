/*
 * Stand-in for the old AMap map object: keeps its map type, traffic switch, markers, lines, circles,
 * camera position and listeners in memory. Its MapView turns taps into the click callbacks and shows
 * the info window; nothing draws a map.
 */
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	private final MapView view;
	final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private Marker infoWindowMarker;

	AMap(MapView view) {
		this.view = view;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	/**
	 * The camera is at its new place at once; onCameraChange is told now and onCameraChangeFinish
	 * when the (undrawn) animation ends, on the next turn of the main looper.
	 */
	public void animateCamera(CameraUpdate update) {
		final CameraPosition position = new CameraPosition(update.target, update.zoom);
		camera = position;
		view.layoutChanged();
		final OnCameraChangeListener listener = cameraChangeListener;
		if (listener != null) {
			listener.onCameraChange(position);
			view.later(new Runnable() {
				@Override
				public void run() {
					listener.onCameraChangeFinish(position);
				}
			});
		}
	}

	/** Removes every marker, line and circle; camera, settings and listeners stay. */
	public void clear() {
		if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
		markers.clear();
		polylines.clear();
		circles.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
	}

	public List<Circle> getCircles() {
		return Collections.unmodifiableList(new ArrayList<Circle>(circles));
	}

	// Marker's calls into its map (public only because Marker lives in the model package).

	/** Asks the adapter for the marker's window (getInfoWindow, else getInfoContents) and shows it. */
	public void showInfoWindow(Marker marker) {
		if (!markers.contains(marker) || infoWindowAdapter == null) {
			return;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			return;
		}
		infoWindowMarker = marker;
		view.showInfoWindow(marker, window);
	}

	public void hideInfoWindow(Marker marker) {
		if (marker != null && infoWindowMarker == marker) {
			infoWindowMarker = null;
			view.hideInfoWindow();
		}
	}

	public boolean isInfoWindowShown(Marker marker) {
		return marker != null && infoWindowMarker == marker;
	}

	public void markerMoved(Marker marker) {
		if (infoWindowMarker == marker) {
			view.layoutChanged();
		}
	}

	// Calls from the MapView.

	void restoreCamera(CameraPosition position) {
		camera = position;
	}

	/** A tap on a marker: its listener first, else the info window opens. */
	void markerClicked(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		showInfoWindow(marker);
	}

	void mapClicked(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}
}
