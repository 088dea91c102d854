/*
 * Stand-in for the old AMap location fix: a platform Location, copied from the fix the phone gave.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(Location location) {
		super(location);
	}
}
