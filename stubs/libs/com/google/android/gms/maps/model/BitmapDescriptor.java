/*
 * Stand-in for a Play Services marker image: either a default marker of some hue or a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final float hue;
	final Bitmap bitmap;

	BitmapDescriptor(float hue, Bitmap bitmap) {
		this.hue = hue;
		this.bitmap = bitmap;
	}
}
