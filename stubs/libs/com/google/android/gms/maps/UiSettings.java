/*
 * Stand-in for the Play Services map UI settings: the one switch the app sets, a(boolean), turned
 * off at the spot where its AMap twin turns the zoom controls off. Kept, not drawn.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void a(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
