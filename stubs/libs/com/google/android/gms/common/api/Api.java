/*
 * Stand-in for a Play Services API token, the type of LocationServices' API field that
 * GoogleApiClient.Builder.addApi takes.
 */
package com.google.android.gms.common.api;

public final class Api {
	final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
