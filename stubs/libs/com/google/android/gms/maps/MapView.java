/*
 * Stand-in for the Play Services map view: a plain FrameLayout that owns one GoogleMap and hands it
 * to getMapAsync's callback on the main looper, like the real asynchronous call. A tap near a marker
 * is a marker click, any other tap a map click and a long press a long click; screen points and
 * map points are related by a Web Mercator projection of the camera. An open info window is a
 * child view placed above its marker. No map is drawn.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class MapView extends FrameLayout {
	private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final GestureDetector gestures;
	private GoogleMap map;
	private View infoWindow;
	private Marker infoWindowMarker;

	public MapView(Context context) {
		super(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				map().mapLongClicked(fromScreen(e.getX(), e.getY()));
			}
		});
	}

	private GoogleMap map() {
		if (map == null) {
			map = new GoogleMap(this);
		}
		return map;
	}

	/** Brings back the camera saved by onSaveInstanceState. */
	public void onCreate(Bundle savedInstanceState) {
		GoogleMap googleMap = map();
		double[] saved = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_KEY);
		if (saved != null) {
			googleMap.restoreCamera(new CameraPosition(new LatLng(saved[0], saved[1]), (float) saved[2]));
		}
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		final GoogleMap googleMap = map();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(googleMap);
			}
		});
	}

	/** Nothing to restart. */
	public void onResume() {
	}

	/** Nothing to stop. */
	public void onPause() {
	}

	/** Saves the camera. */
	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = map().getCameraPosition();
		outState.putDoubleArray(STATE_KEY,
				new double[] { camera.target.latitude, camera.target.longitude, camera.zoom });
	}

	/** A map-ready call still waiting is dropped. */
	public void onDestroy() {
		mainHandler.removeCallbacksAndMessages(null);
	}

	/** Nothing is cached. */
	public void onLowMemory() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	private void tap(float x, float y) {
		GoogleMap googleMap = map();
		// A marker is hit within 24 dp of its point, not by its icon's bounds as on the real map.
		float radius = 24 * getResources().getDisplayMetrics().density;
		List<Marker> markers = googleMap.markers;
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			float[] point = toScreen(marker.getPosition());
			if (Math.hypot(point[0] - x, point[1] - y) <= radius) {
				googleMap.markerClicked(marker);
				return;
			}
		}
		googleMap.mapClicked(fromScreen(x, y));
	}

	// Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.

	private double worldSize() {
		return 256 * getResources().getDisplayMetrics().density
				* Math.pow(2, map().getCameraPosition().zoom);
	}

	private static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double mercatorY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	float[] toScreen(LatLng point) {
		LatLng center = map().getCameraPosition().target;
		double size = worldSize();
		return new float[] {
				(float) ((mercatorX(point.longitude) - mercatorX(center.longitude)) * size + getWidth() / 2.0),
				(float) ((mercatorY(point.latitude) - mercatorY(center.latitude)) * size + getHeight() / 2.0) };
	}

	LatLng fromScreen(float x, float y) {
		LatLng center = map().getCameraPosition().target;
		double size = worldSize();
		double mx = mercatorX(center.longitude) + (x - getWidth() / 2.0) / size;
		double my = mercatorY(center.latitude) + (y - getHeight() / 2.0) / size;
		double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - my) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(latitude, mx * 360 - 180);
	}

	// Info window, kept as a child placed with its bottom centre on the marker.

	void showInfoWindow(final Marker marker, final View window) {
		onMain(new Runnable() {
			@Override
			public void run() {
				if (infoWindow != null) {
					removeView(infoWindow);
				}
				infoWindow = window;
				infoWindowMarker = marker;
				addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
			}
		});
	}

	void hideInfoWindow() {
		onMain(new Runnable() {
			@Override
			public void run() {
				if (infoWindow != null) {
					removeView(infoWindow);
				}
				infoWindow = null;
				infoWindowMarker = null;
			}
		});
	}

	/** The camera or the marker with the open window moved. */
	void layoutChanged() {
		onMain(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (infoWindow != null && infoWindowMarker != null) {
			// The window sits on the marker's point; the real map places it above the marker's
			// icon.
			float[] point = toScreen(infoWindowMarker.getPosition());
			infoWindow.setTranslationX(point[0] - infoWindow.getWidth() / 2f);
			infoWindow.setTranslationY(point[1] - infoWindow.getHeight());
		}
	}

	/** View changes run on the main thread; the app also moves the map from timer threads. */
	private void onMain(Runnable change) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			change.run();
		} else {
			mainHandler.post(change);
		}
	}
}
