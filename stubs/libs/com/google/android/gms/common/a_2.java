/*
 * Stand-in for the Play Services connection result (renamed a_2 in the app's code). The app only
 * names it as the parameter type of its connection-failed callback.
 */
package com.google.android.gms.common;

public class a_2 {
}
