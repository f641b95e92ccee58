package com.tornenex.tracker.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown behind one list row when it is swiped left. The order in which items are added
 * is the index handed to SwipeMenuListView.OnMenuItemClickListener.
 */
public class SwipeMenu {

	private Context mContext;
	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();
	private int mViewType;

	public SwipeMenu(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}

	/**
	 * The adapter view type of the row this menu belongs to.
	 */
	public int getViewType() {
		return mViewType;
	}

	void setViewType(int viewType) {
		mViewType = viewType;
	}
}
