/*
 * Lays every adapter item out side by side in one row and scrolls them by a horizontal offset that
 * the finger changes. Views are not recycled: onLayout creates a view for each item whenever the
 * child count differs from the adapter count. reset, called on a new adapter or a data change,
 * removes every child and returns the offset to 0. Every touch is intercepted. A move beyond the
 * touch slop becomes a drag that keeps mOffsetX within 0 and maxOffset() and relays out the row.
 * An up without a drag is hit-tested against the children.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of the adapter's items, left to right, that the finger drags sideways when it is wider
 * than the view. A tap on an item reports its adapter position to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	private ListAdapter mAdapter;
	/**
	 * Pixels the row is shifted left, kept between 0 and maxOffset() by the drag.
	 */
	private int mOffsetX = 0;
	/**
	 * X of the last applied event. It is updated only once the drag has started, so moves within
	 * the slop add up until they pass it.
	 */
	private float mDownX = -1;
	/**
	 * Set once a move passes the touch slop; an up after that is not treated as a tap.
	 */
	private boolean mDragged = false;
	private final int mTouchSlop;
	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			reset();
		}

		@Override
		public void onInvalidated()
		{
			reset();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTouchSlop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (mAdapter != null)
		{
			// Unregistering from the old adapter keeps its changes from resetting this view.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null)
		{
			mAdapter.registerDataSetObserver(mObserver);
		}
		reset();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public void setSelection(int position)
	{
	}

	private void reset()
	{
		// With no children left, the counts differ at the next onLayout, so every item view is
		// rebuilt from the adapter.
		removeAllViewsInLayout();
		mOffsetX = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Without an exact height, the height is the first item's measured height plus padding;
		// the width stays as super measured it.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0)
		{
			// Before any children exist, a fresh view for item 0 is made only to be measured; it
			// is not added.
			View first = getChildCount() > 0 ? getChildAt(0) : mAdapter.getView(0, null, this);
			measureItem(first);
			height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(getMeasuredWidth(), height);
	}

	private void measureItem(View child)
	{
		LayoutParams params = child.getLayoutParams();
		// A positive size in the layout params is used exactly. WRAP_CONTENT and MATCH_PARENT are
		// negative constants, so those items measure unconstrained.
		int heightSpec = params != null && params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int widthSpec = params != null && params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (mAdapter == null)
		{
			return;
		}
		if (getChildCount() != mAdapter.getCount())
		{
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++)
			{
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null)
				{
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
				// Passing true for preventRequestLayout keeps this add from asking for another
				// layout pass while already inside onLayout.
				addViewInLayout(child, -1, params, true);
			}
		}
		// Example: with left padding 10 and offset 40, the first item starts at x = -30, and each
		// next item starts where the previous one ends.
		int x = getPaddingLeft() - mOffsetX;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			measureItem(child);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	/** How far the row may be dragged: its width beyond the view's. */
	private int maxOffset()
	{
		int width = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++)
		{
			width += getChildAt(i).getMeasuredWidth();
		}
		// Example: with no padding, three 120 px items make 360 px; in a 300 px view that allows
		// an offset of 60. A row narrower than the view gives 0, so it cannot be dragged.
		return Math.max(0, width - getWidth());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Every gesture is taken from the children, so item views get no touches and taps reach
		// the listener only through performItemClick below.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// A positive dx is a finger moving left, which raises the offset and brings later
			// items into view.
			float dx = mDownX - event.getX();
			if (mDragged || Math.abs(dx) > mTouchSlop)
			{
				mDragged = true;
				mOffsetX = Math.max(0, Math.min(maxOffset(), mOffsetX + (int) dx));
				mDownX = event.getX();
				requestLayout();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragged)
			{
				for (int i = 0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					// Child bounds and event.getX() are both in this view's coordinates. The child
					// index equals the adapter position because children are added in adapter
					// order, one per item.
					if (event.getX() >= child.getLeft() && event.getX() < child.getRight())
					{
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
			}
			return true;
		default:
			return true;
		}
	}
}
