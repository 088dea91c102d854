/*
 * Stand-in for the AMap route search result (DriveRouteResult); the app only names it in its route listener.
 */
package com.amap.api.services.route;

public class DriveRouteResult {
}
