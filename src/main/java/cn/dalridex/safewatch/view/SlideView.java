/*
 * Runs a horizontal row that scrolls left by up to the holder view's width to reveal it. It is
 * driven only by events passed in through handleTouchEvent, not by its own touch handling. The
 * drag follows the finger once the movement passes the touch slop and is more horizontal than
 * vertical. On release, the row animates open or closed. The OnSlideListener is told about a state
 * only when it differs from the previous one.
 */
package cn.dalridex.safewatch.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import cn.dalridex.safewatch.R;

/**
 * 可向左滑开的一行：内容放在左边占满整行，右边藏着删除按钮（R.id.holder）。
 * 触摸事件由外面（SlideScrollView）通过 handleTouchEvent 交进来。
 */
public class SlideView extends LinearLayout {
	private static final int STATE_CLOSED = 0;
	private static final int STATE_SLIDING = 1;
	/**
	 * These are the values 0, 1 and 2 reported to OnSlideListener; only OPEN is visible to
	 * callers.
	 */
	public static final int STATE_OPEN = 2;

	private final LinearLayout contentHolder;
	private final View holder;
	private ValueAnimator scrollAnimator;
	private final int touchSlop;
	private OnSlideListener listener;
	private int state = STATE_CLOSED;
	private boolean sliding = false;
	private float downX;
	private float downY;
	private float lastX;

	public SlideView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.activity_listview_delete_slide_view_merge, this);
		contentHolder = (LinearLayout) findViewById(R.id.view_content);
		holder = findViewById(R.id.holder);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 放入这一行的内容 **/
	public void setContentView(View view) {
		contentHolder.removeAllViews();
		contentHolder.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener listener) {
		this.listener = listener;
	}

	/** 收起（滑回原位） **/
	public void collapse() {
		smoothScrollTo(0);
	}

	/**
	 * 处理一个触摸事件（屏幕坐标）。横向移动超过 touchSlop 后开始滑动，松手时滑过一半就滑开，否则收起。
	 * @return 这次手势是否在横向滑动这一行
	 */
	public boolean handleTouchEvent(MotionEvent e) {
		float x = e.getRawX();
		float y = e.getRawY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new press stops any running settle animation, so the drag starts from the current
			// scroll position.
			if (scrollAnimator != null) {
				scrollAnimator.cancel();
			}
			downX = x;
			downY = y;
			lastX = x;
			sliding = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!sliding) {
				float dx = Math.abs(x - downX);
				// For example, with a slop of 8, a move with dx 12 and dy 5 starts sliding; dx 12
				// with dy 20 does not, and later moves are checked again.
				if (dx > touchSlop && dx > Math.abs(y - downY)) {
					sliding = true;
					// lastX is reset here so the distance used to pass the slop is not applied as
					// a jump.
					lastX = x;
					setState(STATE_SLIDING);
				} else {
					break;
				}
			}
			// Moving the finger left lowers x and raises scrollX; the result is clamped between 0
			// and the holder's width.
			int target = getScrollX() + (int) (lastX - x);
			scrollTo(Math.max(0, Math.min(target, holder.getWidth())), 0);
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (sliding) {
				sliding = false;
				// For example, with a 200 px holder, release at scrollX 120 opens to 200, and
				// release at 90 closes to 0.
				smoothScrollTo(getScrollX() > holder.getWidth() / 2 ? holder.getWidth() : 0);
				// Returns true on release even though sliding has just been cleared, so
				// SlideScrollView still swallows this UP event.
				return true;
			}
			break;
		}
		return sliding;
	}

	private void smoothScrollTo(int x) {
		if (scrollAnimator != null) {
			scrollAnimator.cancel();
		}
		int dx = x - getScrollX();
		if (dx != 0) {
			scrollAnimator = ValueAnimator.ofInt(getScrollX(), x);
			// The duration is 2 ms per pixel, so a 100 px move takes 200 ms.
			scrollAnimator.setDuration(Math.abs(dx) * 2);
			scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scrollTo((Integer) animation.getAnimatedValue(), 0);
				}
			});
			scrollAnimator.start();
		}
		// The state is set at once, before the animation ends, and also when dx is 0; for example,
		// collapsing a row that is already closed sends no notification.
		setState(x == 0 ? STATE_CLOSED : STATE_OPEN);
	}

	private void setState(int newState) {
		if (state != newState) {
			state = newState;
			if (listener != null) {
				listener.onSlideStateChanged(this, newState);
			}
		}
	}

	/** SlideView 的滑动状态监听：state 0 收起，1 正在滑动，2 已滑开 **/
	public interface OnSlideListener {
		void onSlideStateChanged(View v, int state);
	}
}
