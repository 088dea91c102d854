/*
 * Stand-in for the AMap geocode result; the app only names it in its search listener.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
