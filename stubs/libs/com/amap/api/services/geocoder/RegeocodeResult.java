/*
 * Stand-in for the AMap reverse-geocode result; the app only names it in its search listener.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
