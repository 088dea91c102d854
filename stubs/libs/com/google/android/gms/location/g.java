/*
 * Stand-in for Play Services' location services entry point (renamed g in the app's code); the app
 * only hands its API token, a, to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class g {
	public static final Api a = new Api("LocationServices.API");

	private g() {
	}
}
