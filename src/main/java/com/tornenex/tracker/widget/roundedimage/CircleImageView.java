/*
 * Clips the ImageView's normal drawing to the largest circle centred in the view, then strokes a
 * border ring over it when the border width is above zero. It also keeps the bitmap given to
 * setImageBitmap so that recycleBitmap can free it later.
 */
package com.tornenex.tracker.widget.roundedimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle, with an optional border ring. Any scale type works.
 */
public class CircleImageView extends ImageView {
	private final Path mClip = new Path();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBorderWidth = 0;
	/**
	 * Only setImageBitmap sets this, so recycleBitmap leaves alone any image given as a drawable
	 * or resource.
	 */
	private Bitmap mBitmap;

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBorderWidth(int borderWidth) {
		mBorderWidth = borderWidth;
		invalidate();
	}

	public void setBorderColor(int borderColor) {
		mBorderPaint.setColor(borderColor);
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mBitmap = bm;
	}

	/**
	 * Frees the bitmap last given to setImageBitmap and shows nothing until a new image is set.
	 */
	public void recycleBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			// The drawable is cleared first so the view never draws the recycled bitmap.
			setImageDrawable(null);
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		mClip.reset();
		mClip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
		if (mBorderWidth > 0) {
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// The ring sits half its width inside the clip radius so its outer edge meets the
			// circle. A 100x80 view gives radius 40, and a border of 4 strokes a circle of radius
			// 38 that spans 36 to 40.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}
}
