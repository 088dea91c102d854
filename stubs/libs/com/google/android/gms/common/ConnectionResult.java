/*
 * Stand-in for the Play Services connection result. The app only
 * names it as the parameter type of its connection-failed callback.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
