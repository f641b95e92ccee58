/*
 * Builds a horizontal strip of buttons, one for each SwipeMenuItem of the menu, and reports
 * presses to a listener. Each button is a vertical LinearLayout tagged with its item's index,
 * holding an optional icon above an optional title, and the item widths are summed as the buttons
 * are added. A press is passed on only after setLayout has linked the strip to a SwipeMenuLayout
 * that reports itself open; before that, or while it is not open, presses are dropped.
 */
package com.tornenex.tracker.swipemenulistview;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The row of menu buttons that a swiped row reveals at its right edge.
 */
public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

	/**
	 * Told which button was pressed.
	 */
	public interface OnSwipeItemClickListener {
		void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
	}

	private SwipeMenu mMenu;
	private OnSwipeItemClickListener mListener;
	private SwipeMenuLayout mLayout;
	private int mMenuWidth;

	public SwipeMenuView(SwipeMenu menu, OnSwipeItemClickListener listener) {
		super(menu.getContext());
		mMenu = menu;
		mListener = listener;
		setOrientation(HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			addItem(items.get(i), i);
		}
	}

	private void addItem(SwipeMenuItem item, int index) {
		LinearLayout button = new LinearLayout(getContext());
		// The tag is the item's position in the menu's list, boxed as an Integer, which the cast
		// in onClick relies on to recover the index handed to the listener.
		button.setTag(index);
		button.setOrientation(VERTICAL);
		button.setGravity(Gravity.CENTER);
		button.setBackground(item.getBackground());
		button.setOnClickListener(this);
		addView(button, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
		// Example: items 90 and 120 px wide give getMenuWidth() 210.
		mMenuWidth += item.getWidth();
		if (item.getIcon() != null) {
			ImageView icon = new ImageView(getContext());
			icon.setImageDrawable(item.getIcon());
			button.addView(icon);
		}
		if (item.getTitle() != null) {
			TextView title = new TextView(getContext());
			title.setText(item.getTitle());
			title.setGravity(Gravity.CENTER);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
			title.setTextColor(item.getTitleColor());
			button.addView(title);
		}
	}

	/**
	 * Sum of the item widths, in pixels.
	 */
	public int getMenuWidth() {
		return mMenuWidth;
	}

	void setLayout(SwipeMenuLayout layout) {
		mLayout = layout;
	}

	public SwipeMenuLayout getLayout() {
		return mLayout;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null && mLayout != null && mLayout.isOpen()) {
			mListener.onItemClick(this, mMenu, (Integer) v.getTag());
		}
	}
}
