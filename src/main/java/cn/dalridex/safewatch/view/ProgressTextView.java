/*
 * Runs a status bar that either spins a progress arc or shows queued messages one after another,
 * all on the main thread. showMessage appends an Item, and when nothing is busy showNext pops it
 * and shows it. showNext then posts a task that, after item.delay, runs item.after and pops the
 * next item, so busy stays true through the whole chain until the queue empties. hideTask hides
 * the bar; it is posted for dismiss items and removed whenever progress or a new message is shown.
 * A null text with dismiss set clears the queue and every pending callback at once.
 */
package cn.dalridex.safewatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.LinkedList;

import cn.dalridex.safewatch.R;

/**
 * 地图上方的提示条：转圈的等待状态，以及按顺序显示的消息。
 * 每条消息至少停留 delay 毫秒后才显示排在它后面的消息；dismiss 的消息显示一会儿后隐藏提示条。
 */
public class ProgressTextView extends TextView {
	/** dismiss 的消息显示后多久隐藏 **/
	private static final long DISMISS_DELAY = 2000;

	/**
	 * Holds every timed step: hideTask and the chained showNext tasks are all posted here, which
	 * is why one removeCallbacksAndMessages(null) call stops all of them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinkedList<Item> queue = new LinkedList<Item>();
	/** 当前消息还在它的停留时间内 **/
	private boolean busy = false;
	private final Spinner spinner;

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			setSpinner(false);
			setVisibility(GONE);
		}
	};

	public ProgressTextView(Context context) {
		this(context, null);
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The default background and the 10 dp by 6 dp padding are applied only when the layout
		// set no background of its own.
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.progresstextview_bg);
			setPadding((int) (10 * density), (int) (6 * density), (int) (10 * density), (int) (6 * density));
		}
		setGravity(Gravity.CENTER);
		setCompoundDrawablePadding((int) (8 * density));
		// The spinner is sized from the text size in pixels, so the arc matches the height of a
		// line.
		spinner = new Spinner((int) getTextSize());
		setVisibility(GONE);
	}

	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}

	/** true：显示提示条并转圈；false：隐藏提示条 **/
	public void showProgress(boolean show) {
		// Cancels a pending hide from an earlier dismiss message, so it cannot hide the progress
		// just shown. The message queue keeps running, and a pending message will later replace
		// the spinner.
		handler.removeCallbacks(hideTask);
		if (show) {
			setSpinner(true);
			setVisibility(VISIBLE);
		} else {
			setSpinner(false);
			setVisibility(GONE);
		}
	}

	public void showMessage(int resId, long delay, Runnable after, boolean dismiss) {
		showMessage(getResources().getText(resId), delay, after, dismiss);
	}

	/**
	 * 排队显示一条消息。text 为 null 且 dismiss 时立即隐藏提示条，并丢掉还没显示的消息。
	 * @param delay 这条消息至少停留的毫秒数，之后才显示下一条
	 * @param after 这条消息的停留时间结束时执行，可为 null
	 * @param dismiss 显示后隐藏提示条
	 */
	public void showMessage(CharSequence text, long delay, Runnable after, boolean dismiss) {
		if (text == null && dismiss) {
			queue.clear();
			// This also removes the pending showNext step, so resetting busy to false leaves no
			// chain running in the background.
			handler.removeCallbacksAndMessages(null);
			busy = false;
			hideTask.run();
			if (after != null) {
				// On this path after runs at once, with no delay.
				after.run();
			}
			return;
		}
		queue.add(new Item(text, delay, after, dismiss));
		// While busy, the new item waits until the current item's delay ends.
		if (!busy) {
			showNext();
		}
	}

	private void showNext() {
		final Item item = queue.poll();
		// An empty queue ends the chain; with busy false, the next showMessage displays at once.
		if (item == null) {
			busy = false;
			return;
		}
		busy = true;
		// A hide posted by an earlier dismiss message is cancelled so it cannot hide this new
		// message.
		handler.removeCallbacks(hideTask);
		setSpinner(false);
		setText(item.text);
		setVisibility(VISIBLE);
		if (item.dismiss) {
			// The hide waits at least 2000 ms. For example, with delay 500 the next queued message
			// appears after 500 ms, and its showNext cancels this hide.
			handler.postDelayed(hideTask, Math.max(item.delay, DISMISS_DELAY));
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (item.after != null) {
					item.after.run();
				}
				showNext();
			}
		}, item.delay);
	}

	/** 文字左边的转圈图标 **/
	private void setSpinner(boolean on) {
		if (on) {
			// The color is copied from the current text color on each start, so it follows any
			// text color change.
			spinner.color = getCurrentTextColor();
			setCompoundDrawables(spinner, null, null, null);
			spinner.start();
		} else {
			spinner.stop();
			setCompoundDrawables(null, null, null, null);
		}
	}

	private static class Item {
		final CharSequence text;
		final long delay;
		final Runnable after;
		final boolean dismiss;

		Item(CharSequence text, long delay, Runnable after, boolean dismiss) {
			this.text = text;
			this.delay = delay;
			this.after = after;
			this.dismiss = dismiss;
		}
	}

	/** 一段旋转的圆弧 **/
	private static class Spinner extends Drawable implements Animatable, Runnable {
		/**
		 * Each 50 ms frame turns the arc 30 degrees, so a full turn takes 600 ms.
		 */
		private static final long FRAME = 50;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF oval = new RectF();
		private final int size;
		private boolean running = false;
		private float angle = 0;
		int color;

		Spinner(int size) {
			this.size = size;
			paint.setStyle(Paint.Style.STROKE);
			// The stroke is one eighth of the size but never under 2 px; for example, 40 px text
			// gives a 5 px stroke.
			paint.setStrokeWidth(Math.max(2, size / 8f));
			setBounds(0, 0, size, size);
		}

		@Override
		public void draw(Canvas canvas) {
			// The oval is inset by half the stroke so the stroke is not clipped at the bounds.
			float inset = paint.getStrokeWidth() / 2;
			oval.set(getBounds());
			oval.inset(inset, inset);
			paint.setColor(color);
			// Draws a 270-degree arc starting at the current angle, leaving a 90-degree gap that
			// rotates.
			canvas.drawArc(oval, angle, 270, false, paint);
		}

		@Override
		public void run() {
			angle = (angle + 30) % 360;
			invalidateSelf();
			// Reschedules itself through the drawable's callback, which keeps the animation going
			// until stop unschedules it.
			scheduleSelf(this, SystemClock.uptimeMillis() + FRAME);
		}

		@Override
		public void start() {
			// The guard keeps repeated start calls from scheduling several frame chains.
			if (!running) {
				running = true;
				scheduleSelf(this, SystemClock.uptimeMillis() + FRAME);
			}
		}

		@Override
		public void stop() {
			if (running) {
				running = false;
				unscheduleSelf(this);
			}
		}

		@Override
		public boolean isRunning() {
			return running;
		}

		@Override
		public int getIntrinsicWidth() {
			return size;
		}

		@Override
		public int getIntrinsicHeight() {
			return size;
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
