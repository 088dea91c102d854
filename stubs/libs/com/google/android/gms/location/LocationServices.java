/*
 * Stand-in for Play Services' location services entry point; the app only hands its API token to
 * GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");

	private LocationServices() {
	}
}
