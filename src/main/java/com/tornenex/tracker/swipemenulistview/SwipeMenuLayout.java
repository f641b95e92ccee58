package com.tornenex.tracker.swipemenulistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * One list row: the adapter's own view, with the menu waiting beyond its right edge. Swiping
 * slides both left by the offset, at most the menu's width.
 */
public class SwipeMenuLayout extends FrameLayout {

	private static final int ANIMATION_MS = 200;

	private View mContentView;
	private SwipeMenuView mMenuView;
	private int mOffset;
	private boolean mOpen;
	private int mPosition;
	private ValueAnimator mAnimator;
	private SwipeMenuListView mListView;

	public SwipeMenuLayout(View contentView, SwipeMenuView menuView, SwipeMenuListView listView) {
		super(contentView.getContext());
		mMenuView = menuView;
		mListView = listView;
		menuView.setLayout(this);
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		addView(menuView, new LayoutParams(menuView.getMenuWidth(), LayoutParams.MATCH_PARENT,
				Gravity.RIGHT | Gravity.TOP));
		setContentView(contentView);
		applyOffset(0);
	}

	/**
	 * Puts the adapter's (possibly new) row view in place of the old one.
	 */
	void setContentView(View contentView) {
		if (contentView == mContentView) {
			return;
		}
		if (mContentView != null) {
			removeView(mContentView);
		}
		mContentView = contentView;
		addView(contentView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		contentView.setTranslationX(-mOffset);
	}

	public View getContentView() {
		return mContentView;
	}

	public SwipeMenuView getMenuView() {
		return mMenuView;
	}

	public int getPosition() {
		return mPosition;
	}

	void setPosition(int position) {
		mPosition = position;
	}

	public boolean isOpen() {
		return mOpen;
	}

	private void applyOffset(int offset) {
		mOffset = Math.max(0, Math.min(offset, mMenuView.getMenuWidth()));
		mContentView.setTranslationX(-mOffset);
		mMenuView.setTranslationX(mMenuView.getMenuWidth() - mOffset);
	}

	/**
	 * Follows the finger: dx is how far it has moved left since it went down.
	 */
	void swipe(int dx) {
		cancelAnimation();
		applyOffset((mOpen ? mMenuView.getMenuWidth() : 0) + dx);
	}

	/**
	 * The finger is up: the menu opens if it was pulled out at least halfway, else it closes.
	 */
	void finishSwipe() {
		if (mOffset * 2 >= mMenuView.getMenuWidth() && mMenuView.getMenuWidth() > 0) {
			smoothOpenMenu();
		} else {
			smoothCloseMenu();
		}
	}

	public void smoothOpenMenu() {
		animateTo(mMenuView.getMenuWidth(), true);
	}

	public void smoothCloseMenu() {
		animateTo(0, false);
	}

	/**
	 * Closes at once, as when the row view is reused for another position.
	 */
	void closeMenu() {
		cancelAnimation();
		applyOffset(0);
		mOpen = false;
	}

	private void animateTo(int target, final boolean open) {
		cancelAnimation();
		final boolean changed = open != mOpen;
		mOpen = open;
		mAnimator = ValueAnimator.ofInt(mOffset, target);
		mAnimator.setDuration(ANIMATION_MS);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (changed) {
					mListView.onMenuStateChanged(mPosition, open);
				}
			}
		});
		mAnimator.start();
	}

	private void cancelAnimation() {
		if (mAnimator != null) {
			ValueAnimator animator = mAnimator;
			mAnimator = null;
			animator.removeAllListeners();
			animator.cancel();
		}
	}
}
