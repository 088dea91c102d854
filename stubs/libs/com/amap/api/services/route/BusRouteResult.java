/*
 * Stand-in for the AMap route search result (BusRouteResult); the app only names it in its route listener.
 */
package com.amap.api.services.route;

public class BusRouteResult {
}
