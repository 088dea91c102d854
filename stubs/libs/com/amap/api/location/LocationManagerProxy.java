/*
 * Stand-in for the old AMap location manager: it registers with the platform LocationManager and
 * hands each fix, as an AMapLocation, to the listener's LocationListener method
 * onLocationChanged(Location) on the main looper (the app's location handler is that overload;
 * onLocationChanged(AMapLocation) is not called). AMap's own "lbs" provider (its network
 * positioning) is the platform network provider here.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;

	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> registered = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy(context);
		}
		return instance;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		String platformProvider = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged((Location) new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String name, int status, Bundle extras) {
				listener.onStatusChanged(name, status, extras);
			}

			@Override
			public void onProviderEnabled(String name) {
				listener.onProviderEnabled(name);
			}

			@Override
			public void onProviderDisabled(String name) {
				listener.onProviderDisabled(name);
			}
		};
		removeUpdates(listener);
		locationManager.requestLocationUpdates(platformProvider, minTime, minDistance, forward,
				Looper.getMainLooper());
		registered.put(listener, forward);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = registered.remove(listener);
		if (forward != null) {
			locationManager.removeUpdates(forward);
		}
	}

	/** Stops every update still registered and lets getInstance make a fresh proxy (sic: destory). */
	public void destory() {
		for (LocationListener forward : registered.values()) {
			locationManager.removeUpdates(forward);
		}
		registered.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
