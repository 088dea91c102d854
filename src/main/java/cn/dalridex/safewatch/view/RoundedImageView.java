/*
 * Clips an ImageView's drawing to a rounded rectangle with an 8 dp radius; the path is rebuilt on
 * each size change and applied around super.onDraw.
 */
package cn.dalridex.safewatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 圆角图片：按圆角矩形裁剪显示（用作头像） **/
public class RoundedImageView extends ImageView {
	/** 圆角半径，dp **/
	private static final float CORNER_RADIUS_DP = 8;
	private final Path clipPath = new Path();
	private final RectF rect = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example, at density 3 the radius is 24 px.
		float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
		rect.set(0, 0, w, h);
		clipPath.reset();
		clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring keeps the clip from affecting anything drawn on this canvas
		// afterwards.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
