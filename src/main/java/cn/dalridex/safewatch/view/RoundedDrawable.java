/*
 * Draws a bitmap clipped to a rounded rectangle by painting a round rect with a clamped
 * BitmapShader. onBoundsChange maps the bitmap onto the bounds through the shader's local matrix,
 * so draw needs only the stored rect. Until bounds are set, that rect is empty and nothing is
 * drawn.
 */
package cn.dalridex.safewatch.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** 圆角的位图 Drawable（头像缓存里的类型） **/
public class RoundedDrawable extends Drawable {
	private final Bitmap bitmap;
	private final float cornerRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final BitmapShader shader;
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();

	public RoundedDrawable(Bitmap bitmap, float cornerRadius) {
		this.bitmap = bitmap;
		this.cornerRadius = cornerRadius;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		rect.set(bounds);
		// 位图拉伸到边界大小
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
		shader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		// Invalidates so that the new alpha shows on the next draw.
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the rounded corners leave transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
