/*
 * Stand-in for the AMap geocode search: the app makes one and sets its listener, but never starts
 * a search, so this keeps the two and does nothing else.
 */
package com.amap.api.services.geocoder;

import android.content.Context;

public class GeocodeSearch {
	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}
}
