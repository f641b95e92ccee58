/*
 * Binds each AlarmData to a recycled alarm_item row. DataChanged swaps in a whole new list and
 * redraws. The first bind hooks the long press onto the parent list.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretec.tracker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarm list: one row per alarm, its time above its days. A long press on a row asks the
 * screen's handler (message 9) for the delete menu.
 */
public class AlarmAdapter extends BaseAdapter
{
	private static final int MSG_DELETE_MENU = 9;

	private final LayoutInflater mInflater;
	private final Handler mHandler;
	private List<AlarmData> mList;

	public AlarmAdapter(Context context, List<AlarmData> list, Handler handler)
	{
		mInflater = LayoutInflater.from(context);
		mList = list;
		mHandler = handler;
	}

	/**
	 * Shows the given list from now on; null shows none.
	 */
	public void DataChanged(List<AlarmData> list)
	{
		// The given list is kept, not copied, so later changes to it appear on the next redraw.
		mList = list == null ? new ArrayList<AlarmData>() : list;
		notifyDataSetChanged();
	}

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
		// Ids are just positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Installed once: later binds find the listener already set and skip this.
		if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemLongClickListener() == null)
		{
			// The list, not the row, takes the long press, so that taps still reach its item
			// click listener.
			((AdapterView<?>) parent).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id)
				{
					// The message carries no position; the handler receives only what = 9.
					mHandler.sendEmptyMessage(MSG_DELETE_MENU);
					return true;
				}
			});
		}
		if (convertView == null)
		{
			// Inflated only when no row is offered for reuse; attachToRoot is false because the
			// list adds the row itself.
			convertView = mInflater.inflate(R.layout.alarm_item, parent, false);
		}
		AlarmData alarm = mList.get(position);
		((TextView) convertView.findViewById(R.id.tv_time)).setText(alarm.getTime());
		((TextView) convertView.findViewById(R.id.tv_week)).setText(alarm.getWeekString());
		return convertView;
	}
}
