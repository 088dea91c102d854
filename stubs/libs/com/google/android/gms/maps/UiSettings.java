/*
 * Stand-in for the Play Services map UI settings: the one switch the app sets, the zoom
 * controls. Kept, not drawn.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
