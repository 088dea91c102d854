/*
 * Draws the scan overlay: a centred square with a darkened mask around it, corner brackets and a
 * red line whose alpha pulses. onDraw reschedules a redraw of the square every 80 ms, so the
 * overlay animates while it is shown; drawViewfinder only forces a redraw.
 */
package cn.dalridex.safewatch.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 盖在预览上面的取景框：框外变暗，四个角，中间一条闪动的扫描线。
 */
public final class ViewfinderView extends View {
	private static final long ANIMATION_DELAY = 80L;
	/**
	 * scannerAlpha steps through these eight values, one per frame, so a full pulse takes 640 ms
	 * at 80 ms per frame.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final int MASK_COLOR = 0x60000000;
	private static final int CORNER_COLOR = 0xFF00C853;
	private static final int LASER_COLOR = 0xFFFF1744;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect frame = new Rect();
	private final float density;
	private int scannerAlpha;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void drawViewfinder() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// 居中的正方形
		int side = Math.min(width, height) * 5 / 8;
		// For a 1080 by 1920 view: side = 1080 * 5 / 8 = 675, left = (1080 - 675) / 2 = 202, top =
		// (1920 - 675) / 2 = 622.
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		frame.set(left, top, left + side, top + side);

		paint.setColor(MASK_COLOR);
		// Four strips cover everything outside the square without overlapping it: top and bottom
		// span the full width, left and right only the square's height.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		// Brackets are 4 dp thick and side / 8 long, which is 84 px for a side of 675.
		int thick = (int) (4 * density);
		int length = side / 8;
		paint.setColor(CORNER_COLOR);
		canvas.drawRect(frame.left, frame.top, frame.left + length, frame.top + thick, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + length, paint);
		canvas.drawRect(frame.right - length, frame.top, frame.right, frame.top + thick, paint);
		canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + length, paint);
		canvas.drawRect(frame.left, frame.bottom - thick, frame.left + length, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - length, frame.left + thick, frame.bottom, paint);
		canvas.drawRect(frame.right - length, frame.bottom - thick, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - thick, frame.bottom - length, frame.right, frame.bottom, paint);

		paint.setColor(LASER_COLOR);
		// Set after setColor, because setColor also sets the alpha from the colour's own opaque
		// byte.
		paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
		scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
		int middle = frame.top + side / 2;
		// A 3-pixel band from middle - 1 to middle + 2, inset by the bracket thickness.
		canvas.drawRect(frame.left + thick, middle - 1, frame.right - thick, middle + 2, paint);

		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}
}
