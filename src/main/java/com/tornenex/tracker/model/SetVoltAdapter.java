/*
 * Lists report intervals given in seconds and shows each as whole minutes. Every getView()
 * inflates a fresh view and records it by position in a map. The screen reads that map through
 * getMap(), so it always holds the view last made for each position.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretec.tracker.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The report intervals of SetVoltGallery, in seconds, each shown as its minutes. getMap() keeps the
 * view made for each position, so the screen can mark the selected one.
 */
public class SetVoltAdapter extends BaseAdapter
{
	private final LayoutInflater mInflater;
	private final List<Integer> mTimes;
	private final Map<Integer, View> mViews = new HashMap<Integer, View>();

	public SetVoltAdapter(Context context, List<Integer> times)
	{
		mInflater = LayoutInflater.from(context);
		mTimes = times;
	}

	public Map<Integer, View> getMap()
	{
		return mViews;
	}

	@Override
	public int getCount()
	{
		return mTimes.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mTimes.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is never reused, so each map entry is a distinct view for its position.
		TextView view = (TextView) mInflater.inflate(R.layout.set_volt_item, parent, false);
		// Integer division truncates: 300 shows 5, 90 shows 1, and anything under 60 shows 0.
		view.setText("" + mTimes.get(position) / 60);
		mViews.put(position, view);
		return view;
	}
}
