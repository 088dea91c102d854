package cn.dalridex.safewatch.view;

import android.view.View;

/** SlideView 的滑动状态监听：state 0 收起，1 正在滑动，2 已滑开 **/
public interface SlideView$OnSlideListener {
	void onSlideStateChanged(View v, int state);
}
