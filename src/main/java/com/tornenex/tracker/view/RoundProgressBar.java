/*
 * Draws a ring with an arc over it and an optional centred percentage. The arc starts at the top
 * and sweeps progress/max of a full turn. Colours, ring width, text size and the stroke-or-fill
 * style are read once from the RoundProgressBar XML attributes at construction. setProgress clamps
 * the value and asks for a redraw, and onDraw reads it back through the synchronized getter.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.miretec.tracker.R;

/**
 * A ring that shows a progress as a share of its full circle: the chat screen's record progress.
 * A negative progress sweeps counter-clockwise from the top, so the chat screen's record countdown
 * (-99 rising to 0) shows the time still left as a shrinking arc.
 */
public class RoundProgressBar extends View
{
	/**
	 * These are the values of the style attribute: STROKE draws the arc as a line, and FILL draws
	 * it as a filled pie through the centre.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private boolean textIsDisplayable;
	private int style;

	private int max = 100;
	private int progress = 0;

	public RoundProgressBar(Context context)
	{
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.WHITE);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float centre = getWidth() / 2f;
		// Centre and radius come from the width alone. The radius is pulled in by half the stroke
		// so that the ring's outer edge meets the view's edge: a width of 100 with a ring width of
		// 5 gives centre 50 and radius 47.5.
		float radius = centre - roundWidth / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(centre, centre, radius, paint);

		oval.set(centre - radius, centre - radius, centre + radius, centre + radius);
		paint.setColor(roundProgressColor);
		paint.setStyle(style == FILL ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		// The sweep is 360 * progress / max. With max 100, progress 25 gives 90 degrees and -25
		// gives -90, a quarter of the ring either way.
		canvas.drawArc(oval, -90, 360f * getProgress() / max, style == FILL, paint);

		if (textIsDisplayable)
		{
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// The sign is dropped for the label, so -25 and 25 both read 25%.
			String text = Math.abs(getProgress()) + "%";
			canvas.drawText(text, centre - paint.measureText(text) / 2, centre + textSize / 2, paint);
		}
	}

	public synchronized int getProgress()
	{
		return progress;
	}

	/** Sets the progress, at most the full ring. */
	public synchronized void setProgress(int progress)
	{
		this.progress = Math.max(-max, Math.min(progress, max));
		// postInvalidate lets this be called off the UI thread. The clamp keeps the value within
		// [-max, max], so 150 becomes 100 and -150 becomes -100.
		postInvalidate();
	}

	/** Sets the record progress in percent of the ring; negative sweeps counter-clockwise. */
	public void setRecordProgress(int percent)
	{
		setProgress(percent);
	}
}
