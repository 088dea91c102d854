package cn.dalridex.safewatch.activity;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches child views in a SparseArray kept in the row's plain tag, so that tag must not be used
 * for anything else.
 */
public class PopMessageActivity$ViewHolder {
	public static <T extends View> T findViewCached(View view, int viewId) {
		SparseArray viewCache = (SparseArray) view.getTag();
		if (viewCache == null) {
			viewCache = new SparseArray<View>();
			view.setTag(viewCache);
		}
		View childView = (View) viewCache.get(viewId);
		if (childView == null) {
			childView = view.findViewById(viewId);
			viewCache.put(viewId, childView);
		}
		return (T) childView;
	}
}
