/*
 * Draws a two-state switch as a rounded track with a round thumb. A click flips the state in
 * performClick and reports the new value to the listener, while setSwitchStatus changes the state
 * without notifying anyone.
 */
package cn.dalridex.safewatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.dalridex.safewatch.R;

/** 开关控件：点击切换开/关，并通知监听器 **/
public class SwitchView extends View {
	private boolean switchStatus = false;
	private OnSwitchChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public interface OnSwitchChangeListener {
		void onSwitchChanged(View v, boolean status);
	}

	public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
		this.listener = listener;
	}

	/** 只改变显示的状态，不通知监听器 **/
	public void setSwitchStatus(boolean status) {
		if (switchStatus != status) {
			switchStatus = status;
			invalidate();
		}
	}

	/** 点击时切换状态，再通知监听器 **/
	@Override
	public boolean performClick() {
		// Toggling inside performClick means every click path, including a direct performClick
		// call, flips the state and notifies the listener.
		switchStatus = !switchStatus;
		invalidate();
		if (listener != null) {
			listener.onSwitchChanged(this, switchStatus);
		}
		// super.performClick still runs any OnClickListener, after the switch listener has been
		// told.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 默认大小 52dp x 30dp
		float density = getResources().getDisplayMetrics().density;
		// The default is 52x30 dp plus padding; resolveSize lets an exact or at-most measure spec
		// override it.
		int w = (int) (52 * density) + getPaddingLeft() + getPaddingRight();
		int h = (int) (30 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		// The radius is half the inner height, so the ends of the track are semicircles.
		float radius = (bottom - top) / 2;
		// 底条
		track.set(left, top, right, bottom);
		// The two-argument getColor needs API level 23 or later.
		paint.setColor(getResources().getColor(switchStatus ? R.color.switchview_on : R.color.switchview_off, null));
		canvas.drawRoundRect(track, radius, radius, paint);
		// 圆钮：开在右，关在左
		float inset = radius * 0.15f;
		// The thumb center sits one radius in from the chosen end of the track.
		float cx = switchStatus ? right - radius : left + radius;
		paint.setColor(getResources().getColor(R.color.switchview_thumb, null));
		canvas.drawCircle(cx, top + radius, radius - inset, paint);
	}
}
