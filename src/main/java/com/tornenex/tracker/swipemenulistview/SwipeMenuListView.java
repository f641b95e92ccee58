package com.tornenex.tracker.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide left under the finger to show a menu of buttons made by a
 * SwipeMenuCreator. At most one row's menu is open at a time.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		/**
		 * Returns true to keep the menu open, false to close it.
		 */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	public interface OnMenuStateChangeListener {
		void onMenuOpen(int position);

		void onMenuClose(int position);
	}

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_SWIPE = 1;
	private static final int TOUCH_SCROLL = 2;
	private static final int TOUCH_CLOSING = 3;

	/**
	 * The row the current or last gesture began on.
	 */
	public SwipeMenuLayout mTouchView;

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;
	private OnMenuStateChangeListener mOnMenuStateChangeListener;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private int mTouchState = TOUCH_NONE;
	private int mTouchPosition = INVALID_POSITION;

	public SwipeMenuListView(Context context) {
		super(context);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter, this));
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	SwipeMenuCreator getMenuCreator() {
		return mMenuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mOnSwipeListener = listener;
	}

	public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
		mOnMenuStateChangeListener = listener;
	}

	void onMenuItemClicked(SwipeMenuLayout layout, SwipeMenu menu, int index) {
		boolean keepOpen = false;
		if (mOnMenuItemClickListener != null) {
			keepOpen = mOnMenuItemClickListener.onMenuItemClick(layout.getPosition(), menu, index);
		}
		if (!keepOpen && layout.isOpen()) {
			layout.smoothCloseMenu();
		}
	}

	void onMenuStateChanged(int position, boolean open) {
		if (mOnMenuStateChangeListener != null) {
			if (open) {
				mOnMenuStateChangeListener.onMenuOpen(position);
			} else {
				mOnMenuStateChangeListener.onMenuClose(position);
			}
		}
	}

	/**
	 * A finger going down closes a menu open on another row and remembers the row under it.
	 * Returns true if it landed on the content of an open row, which then only closes.
	 */
	private boolean onDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mTouchState = TOUCH_NONE;
		mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
		View child = getChildAt(mTouchPosition - getFirstVisiblePosition());
		SwipeMenuLayout touched = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
		if (mTouchView != null && mTouchView.isOpen() && mTouchView != touched) {
			mTouchView.smoothCloseMenu();
		}
		mTouchView = touched;
		return touched != null && touched.isOpen()
				&& mDownX < touched.getWidth() - touched.getMenuView().getMenuWidth();
	}

	/**
	 * Decides, once the finger has moved past the slop, whether this gesture swipes a row or
	 * scrolls the list.
	 */
	private void decide(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		if (mTouchState == TOUCH_NONE && mTouchView != null && dx > mTouchSlop && dx > dy) {
			mTouchState = TOUCH_SWIPE;
			if (mOnSwipeListener != null) {
				mOnSwipeListener.onSwipeStart(mTouchPosition);
			}
		} else if (mTouchState == TOUCH_NONE && dy > mTouchSlop) {
			mTouchState = TOUCH_SCROLL;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (onDown(ev)) {
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				decide(ev);
				if (mTouchState == TOUCH_SWIPE) {
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (mTouchView != null && mTouchView.isOpen()) {
					// A tap on an open row closes its menu and is neither a click nor a scroll.
					mTouchView.smoothCloseMenu();
					mTouchState = TOUCH_CLOSING;
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchState == TOUCH_CLOSING) {
					return true;
				}
				decide(ev);
				if (mTouchState == TOUCH_SWIPE) {
					mTouchView.swipe((int) (mDownX - ev.getX()));
					cancelListTouch(ev);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mTouchState == TOUCH_SWIPE) {
					mTouchState = TOUCH_NONE;
					mTouchView.finishSwipe();
					if (mOnSwipeListener != null) {
						mOnSwipeListener.onSwipeEnd(mTouchPosition);
					}
					cancelListTouch(ev);
					return true;
				}
				if (mTouchState == TOUCH_CLOSING) {
					mTouchState = TOUCH_NONE;
					return true;
				}
				mTouchState = TOUCH_NONE;
				break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Keeps the list from scrolling, pressing or clicking the row during a swipe.
	 */
	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}
}
