/*
 * Stand-in for the Play Services map object: keeps its markers, polylines, circles, polygons,
 * camera position and listeners in memory. Its MapView turns taps into the click callbacks and
 * shows the info window; nothing draws a map.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	/** true means the click is handled, false lets the map show the marker's info window. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/**
	 * getInfoWindow(marker) gives the whole window, or null to fall back to getInfoContents(marker),
	 * the window's contents.
	 */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final MapView view;
	final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private Marker infoWindowMarker;

	GoogleMap(MapView view) {
		this.view = view;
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

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** Moves the camera at once and tells the camera listener. */
	public void moveCamera(CameraUpdate update) {
		// The zoom is kept as given; the real map clamps it to its zoom range.
		camera = new CameraPosition(update.target, update.zoom);
		view.layoutChanged();
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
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

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		return polygon;
	}

	/** Removes every marker, line, circle and polygon; camera and listeners stay. */
	public void clear() {
		if (infoWindowMarker != null) {
			hideInfoWindow(infoWindowMarker);
		}
		markers.clear();
		polylines.clear();
		circles.clear();
		polygons.clear();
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

	public List<Polygon> getPolygons() {
		return Collections.unmodifiableList(new ArrayList<Polygon>(polygons));
	}

	// Marker's calls into its map (public only because Marker lives in the model package).

	/**
	 * Asks the adapter for the marker's window (getInfoWindow, else getInfoContents) and shows it;
	 * one window at a time.
	 */
	public void showInfoWindow(Marker marker) {
		// With no adapter no window opens here; the real map then shows a default window with the
		// marker's title.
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
		// When the listener returns false, the real map also centres the camera on the marker;
		// this stub only opens the window.
		showInfoWindow(marker);
	}

	/** A tap on the map closes the open info window, then tells the click listener. */
	void mapClicked(LatLng point) {
		hideInfoWindow(infoWindowMarker);
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	void mapLongClicked(LatLng point) {
		if (mapLongClickListener != null) {
			mapLongClickListener.onMapLongClick(point);
		}
	}
}
