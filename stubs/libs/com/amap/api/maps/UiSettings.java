/*
 * Stand-in for the AMap UI settings: keeps the zoom-controls switch the app sets. Nothing is drawn.
 */
package com.amap.api.maps;

public final class UiSettings {
	boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
