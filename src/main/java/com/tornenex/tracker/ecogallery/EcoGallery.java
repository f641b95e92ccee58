/*
 * Lays adapter items out in a row around a center. Each onLayout moves every child into mScrap,
 * rebuilds the selected view at the middle shifted by mOffset, then adds neighbours while they
 * still reach the screen. Touches go through a GestureDetector: a drag only changes mOffset and
 * asks for layout, while a release, fling or tap calls settle. settle turns the offset into whole
 * item steps, moves the selection and zeroes the offset. A selection change reaches the listener
 * through a post once layout has run.
 */
package com.tornenex.tracker.ecogallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * A horizontal strip of items with the selected one in the middle. Dragging moves the strip and it
 * settles on the item nearest the middle; a fling moves further; a tap selects the item tapped.
 * Only the items on screen have views, and views scrolled away are handed back to the adapter.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {
	private static final float UNSELECTED_ALPHA = 0.5f;

	private SpinnerAdapter mAdapter;
	/**
	 * Detached views waiting to go back to the adapter as convertView; onMeasure and onLayout fill
	 * it, obtainView takes from its end.
	 */
	private final ArrayList<View> mScrap = new ArrayList<View>();
	private final GestureDetector mGestureDetector;
	private final int mSpacing;
	/**
	 * Pixels the strip is dragged away from its settled place, positive to the right; settle
	 * always puts it back to 0.
	 */
	private float mOffset;
	private int mFirstPosition;
	/**
	 * Last position told to the listener, so a relayout without a selection change fires nothing.
	 */
	private int mNotifiedPosition = INVALID_POSITION;
	private boolean mFlung;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			clampSelection();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mFireSelection = new Runnable() {
		@Override
		public void run() {
			fireOnSelected();
		}
	};

	public EcoGallery(Context context) {
		this(context, null);
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) (8 * context.getResources().getDisplayMetrics().density);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event is what lets the detector receive the scroll, fling or
				// tap that follows.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				getParent().requestDisallowInterceptTouchEvent(true);
				// dx is the finger movement since the last event, positive leftwards, so
				// subtracting it keeps the strip under the finger.
				mOffset -= dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mFlung = true;
				// A quarter of the velocity is added as extra distance: at 800 px/s and a 116 px
				// step that is 200 px more, round(1.72) = 2 items.
				settle(mOffset + vx / 4);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The offset that would bring the tapped point to the middle: width 400, tap at x
				// 320, step 116 gives -120, round(-1.03) = -1, so the selection moves one item to
				// the right.
				settle(getWidth() / 2f - e.getX());
				return true;
			}
		});
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mScrap.clear();
		mOffset = 0;
		mNotifiedPosition = INVALID_POSITION;
		mSelectedPosition = INVALID_POSITION;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
			mSelectedPosition = 0;
			clampSelection();
		}
		requestLayout();
	}

	public void setSelection(int position) {
		mSelectedPosition = position;
		mOffset = 0;
		clampSelection();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mSelectedPosition - mFirstPosition);
	}

	private void clampSelection() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			mSelectedPosition = INVALID_POSITION;
		} else {
			mSelectedPosition = Math.max(0, Math.min(count - 1, mSelectedPosition));
		}
	}

	/** Selects the item that lies nearest the middle once the strip has moved by offset. */
	private void settle(float offset) {
		if (mSelectedPosition < 0) {
			return;
		}
		// A strip moved right selects earlier items: offset 250 with step 116 rounds to 2, so
		// selection 5 becomes 3; the clamp keeps long flings inside the adapter.
		mSelectedPosition -= Math.round(offset / step());
		mOffset = 0;
		clampSelection();
		requestLayout();
	}

	private int step() {
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		// Every item is taken to be as wide as child 0; with no children the step is only
		// mSpacing.
		return (child == null ? 0 : child.getMeasuredWidth()) + mSpacing;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mFlung = false;
		}
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// A drag that ended without a fling settles here; a fling has already settled in onFling.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !mFlung && mOffset != 0) {
			settle(mOffset);
		}
		return handled || super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is item 0's height plus padding; that view then goes to mScrap, so the next
		// layout reuses it.
		int height = getPaddingTop() + getPaddingBottom();
		if (mAdapter != null && mAdapter.getCount() > 0) {
			View child = obtainView(0);
			measureChild(child);
			height += child.getMeasuredHeight();
			mScrap.add(child);
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	private View obtainView(int position) {
		View convert = mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1);
		return mAdapter.getView(position, convert, this);
	}

	private void measureChild(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int w = lp != null && lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			mScrap.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		if (mAdapter == null || mSelectedPosition < 0) {
			return;
		}
		int width = r - l;
		View selected = obtainView(mSelectedPosition);
		measureChild(selected);
		int childWidth = selected.getMeasuredWidth();
		int step = childWidth + mSpacing;
		float center = width / 2f + mOffset;
		int first = mSelectedPosition;
		// Moves first left while item first-1 still ends right of 0: width 400, items 100 wide,
		// step 116, selection 5 and no offset stop at first 3, whose right edge is at 18.
		while (first > 0 && center - (mSelectedPosition - first + 1) * step + childWidth / 2f > 0) {
			first--;
		}
		mFirstPosition = first;
		for (int position = first; position < mAdapter.getCount(); position++) {
			float cx = center + (position - mSelectedPosition) * step;
			// Stops at the first item that starts past the right edge, but never before the
			// selected one is placed.
			if (cx - childWidth / 2f >= width && position > mSelectedPosition) {
				break;
			}
			View child = position == mSelectedPosition ? selected : obtainView(position);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
			measureChild(child);
			int left = Math.round(cx - childWidth / 2f);
			int top = getPaddingTop();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			child.setAlpha(position == mSelectedPosition ? 1f : UNSELECTED_ALPHA);
		}
		// Posted, so the listener runs after this layout pass and sees the new children.
		if (mNotifiedPosition != mSelectedPosition) {
			mNotifiedPosition = mSelectedPosition;
			post(mFireSelection);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
