/*
 * Draws a bitmap clipped to a circle through a BitmapShader built once in the constructor. Each
 * bounds change recomputes the circle's centre and radius and the shader matrix, and draw() paints
 * that circle with the shader. Alpha and colour filter go to the same Paint and trigger a redraw.
 */
package com.jaldarix.selfiex;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Shows a bitmap as a circle: centre-cropped to the largest square in the bounds. A null bitmap
 * (e.g. a failed decode) draws nothing.
 */
public class RoundedAvatarDrawable extends Drawable {
	private final Bitmap mBitmap;
	private final Paint mPaint;
	private BitmapShader mShader;
	private float mCenterX;
	private float mCenterY;
	private float mRadius;

	public RoundedAvatarDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		if (bitmap != null) {
			// CLAMP only matters outside the bitmap; the scale below always covers the circle's
			// square.
			mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			mPaint.setShader(mShader);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The diameter is the shorter side, so bounds of 200x100 give size 100, radius 50, centred
		// in the bounds.
		float size = Math.min(bounds.width(), bounds.height());
		mRadius = size / 2f;
		mCenterX = bounds.exactCenterX();
		mCenterY = bounds.exactCenterY();
		// A zero-sized bitmap is skipped here, so no infinite scale is formed.
		if (mShader != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
			// The larger scale fills the square. A 400x200 bitmap with size 100 gives max(0.25,
			// 0.5) = 0.5, so it is drawn 200x100 and centred, and the circle shows its middle.
			float scale = Math.max(size / mBitmap.getWidth(), size / mBitmap.getHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate(mCenterX - mBitmap.getWidth() * scale / 2f,
					mCenterY - mBitmap.getHeight() * scale / 2f);
			mShader.setLocalMatrix(matrix);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mShader == null) {
			return;
		}
		canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		// -1 tells the framework there is no intrinsic size.
		return mBitmap != null ? mBitmap.getWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap != null ? mBitmap.getHeight() : -1;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// The area outside the circle stays transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
