package com.tornenex.tracker.swipemenulistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the list's adapter so that each row view sits in a SwipeMenuLayout with a menu made by
 * the list's creator for that row's view type.
 */
public class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuView.OnSwipeItemClickListener {

	private ListAdapter mAdapter;
	private SwipeMenuListView mListView;

	public SwipeMenuAdapter(ListAdapter adapter, SwipeMenuListView listView) {
		mAdapter = adapter;
		mListView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeMenuLayout layout;
		if (convertView instanceof SwipeMenuLayout) {
			layout = (SwipeMenuLayout) convertView;
			layout.closeMenu();
			layout.setContentView(mAdapter.getView(position, layout.getContentView(), parent));
		} else {
			View contentView = mAdapter.getView(position, null, parent);
			SwipeMenu menu = new SwipeMenu(mListView.getContext());
			menu.setViewType(mAdapter.getItemViewType(position));
			if (mListView.getMenuCreator() != null) {
				mListView.getMenuCreator().create(menu);
			}
			layout = new SwipeMenuLayout(contentView, new SwipeMenuView(menu, this), mListView);
		}
		layout.setPosition(position);
		return layout;
	}

	@Override
	public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
		mListView.onMenuItemClicked(view.getLayout(), menu, index);
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return mAdapter;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mAdapter.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mAdapter.isEmpty();
	}
}
