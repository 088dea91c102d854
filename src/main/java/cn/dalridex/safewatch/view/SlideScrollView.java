/*
 * Hands each touch gesture to the SlideView row under the finger. On ACTION_DOWN it finds the row
 * by screen coordinates and keeps it if there is no listener or the listener accepts it. Every
 * later event goes to that row's handleTouchEvent. While the row reports sliding, the children
 * receive one synthetic cancel and the ScrollView's own handling is skipped. The listener's
 * one-argument callback sees every event before any of this happens.
 */
package cn.dalridex.safewatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * 装有 SlideView 行的 ScrollView：按下时找出手指下的行，监听器同意后把这次手势交给该行；
 * 行在横向滑动时，本控件不滚动，行里的点击也取消。
 */
public class SlideScrollView extends ScrollView {
	private OnChildViewTouchListener listener;
	/** 本次手势交给的行 **/
	private SlideView touchedView;
	private boolean childrenCancelled = false;

	public SlideScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChildViewTouchListener(OnChildViewTouchListener listener) {
		this.listener = listener;
	}

	/**
	 * 在 parent 里往下找至多 depth 层，返回屏幕坐标 (x, y) 处的 SlideView；没有时返回 null。
	 */
	public SlideView findSlideView(int x, int y, ViewGroup parent, int depth) {
		int[] location = new int[2];
		// Children are searched from last to first, so the one drawn on top wins where children
		// overlap.
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			View child = parent.getChildAt(i);
			if (child.getVisibility() != VISIBLE) {
				continue;
			}
			child.getLocationOnScreen(location);
			if (x >= location[0] && x < location[0] + child.getWidth()
					&& y >= location[1] && y < location[1] + child.getHeight()) {
				if (child instanceof SlideView) {
					return (SlideView) child;
				}
				// depth counts the levels still allowed; the dispatch code passes
				// Integer.MAX_VALUE, which means no limit.
				if (depth > 1 && child instanceof ViewGroup) {
					SlideView found = findSlideView(x, y, (ViewGroup) child, depth - 1);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (listener != null) {
			// Called for every event, before the row is found or any dispatch takes place.
			listener.onChildViewTouch(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			childrenCancelled = false;
			touchedView = null;
			SlideView row = findSlideView((int) ev.getRawX(), (int) ev.getRawY(), this, Integer.MAX_VALUE);
			// With no listener, any row found is accepted; a listener that keeps the default
			// two-argument method returns false, so every row is rejected.
			if (row != null && (listener == null || listener.onChildViewTouch(row, ev))) {
				touchedView = row;
			}
		}
		boolean sliding = touchedView != null && touchedView.handleTouchEvent(ev);
		// Cleared only after the row has handled UP or CANCEL, so the row can still settle open or
		// closed.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchedView = null;
		}
		if (sliding) {
			// 横向滑动中：取消子控件的按下，本次手势不再滚动
			if (!childrenCancelled) {
				// A copy of the event, changed to CANCEL, goes through normal dispatch once per
				// gesture so pressed children let go and do not fire clicks.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				childrenCancelled = true;
			}
			// Returning true without calling super means the ScrollView does not scroll during the
			// slide.
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** SlideScrollView 把触摸事件告诉监听器；两种方法按需实现 **/
	public interface OnChildViewTouchListener {
		/** 按下落在一行 SlideView 上时调用；返回 true 则这次手势交给这一行滑动 **/
		default boolean onChildViewTouch(View v, MotionEvent e) {
			return false;
		}

		/** 每个触摸事件都先调用，监听器可自己找行并转交 **/
		default void onChildViewTouch(MotionEvent e) {
		}
	}
}
