/*
 * Keeps the Context passed at construction in a final private field.
 */
package cn.dalridex.safewatch.network;

import android.content.Context;

/** 持有界面的 Context **/
public class ContextHelper {
	private final Context context;

	public ContextHelper(Context context) {
		this.context = context;
	}
}
