/*
 * Shows a ListView of string resources in a styled dialog. setList copies the given ids into the
 * dialog's own list and notifies the inner adapter, which inflates custom_dialog_item rows and
 * sets each row's text from its id. A tap goes through onItemClick to the listener with the row's
 * position, which is the index in the list last passed to setList. Nothing here dismisses the
 * dialog on a tap.
 */
package com.tornenex.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretec.tracker.R;

import java.util.ArrayList;

/**
 * A dialog listing a few choices, each given as a string resource id; a tap tells the listener
 * the position of the choice.
 */
public class CustomDialog extends Dialog implements AdapterView.OnItemClickListener
{
	public interface MyItemOnClickListener
	{
		void itemOnClick(int itemPosition);
	}

	private final ArrayList<Integer> mList = new ArrayList<Integer>();
	private final ItemAdapter mAdapter = new ItemAdapter();
	private MyItemOnClickListener mListener;

	public CustomDialog(Context context)
	{
		super(context, R.style.customDialog);
		// The content view has to be set before findViewById, or the list would not be found.
		setContentView(R.layout.custom_dialog);
		ListView listView = (ListView) findViewById(R.id.item_dialog_list_lv);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	public void setList(ArrayList<Integer> list)
	{
		// The list is copied, so later changes to the caller's list show only after setList is
		// called again.
		mList.clear();
		mList.addAll(list);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * May be set after show(): the listener is looked up when a choice is tapped.
	 */
	public void setItemOnClickListener(MyItemOnClickListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (mListener != null)
		{
			mListener.itemOnClick(position);
		}
	}

	private class ItemAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// A row is created only when there is no convertView to reuse. It is inflated
				// against the list but not attached, so the row's own layout params apply.
				convertView = getLayoutInflater().inflate(R.layout.custom_dialog_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.item)).setText(mList.get(position));
			return convertView;
		}
	}
}
