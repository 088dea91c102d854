/*
 * Stand-in for the Google Play Services availability check. The stand-in map library is always
 * there, so the check answers 0 (success), and the error dialog is only built for another code.
 */
package com.google.android.gms.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}

	/** Error dialog for a result code; null for 0 (success). */
	public static Dialog getErrorDialog(int errorCode, Context context, int requestCode) {
		if (errorCode == 0) {
			return null;
		}
		return new AlertDialog.Builder(context)
				.setMessage("Google Play services error " + errorCode).create();
	}
}
