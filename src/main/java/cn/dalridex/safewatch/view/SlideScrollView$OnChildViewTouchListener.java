package cn.dalridex.safewatch.view;

import android.view.MotionEvent;
import android.view.View;

/** SlideScrollView 把触摸事件告诉监听器；两种方法按需实现 **/
public interface SlideScrollView$OnChildViewTouchListener {
	/** 按下落在一行 SlideView 上时调用；返回 true 则这次手势交给这一行滑动 **/
	default boolean onChildViewTouch(View v, MotionEvent e) {
		return false;
	}

	/** 每个触摸事件都先调用，监听器可自己找行并转交 **/
	default void onChildViewTouch(MotionEvent e) {
	}
}
