/*
 * Stand-in for the AMap route search. The app only implements its listener, which has exactly the
 * bus, drive and walk callbacks.
 */
package com.amap.api.services.route;

public class RouteSearch {
	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}
}
