/*
 * Shows a list of RoleResName cells, inflating family_item_group for each and filling its avatar
 * and name from the cell's resource ids. The highlight follows a single index set through
 * setIsSeleted(). Setting it does not notify the grid, so the caller must refresh for the change
 * to show.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretec.tracker.R;

import java.util.List;

/**
 * The grid of family roles: each cell shows the role's avatar and name, the chosen one highlighted.
 */
public class GalleryAdapter extends BaseAdapter {
	private Context mContext;
	private List<RoleResName> mRoles;
	/**
	 * -1 means nothing is chosen: no position matches it, so every cell stays transparent.
	 */
	private int mSelected = -1;

	public GalleryAdapter(Context context, List<RoleResName> roles) {
		mContext = context;
		mRoles = roles;
	}

	public void setIsSeleted(int position) {
		mSelected = position;
	}

	@Override
	public int getCount() {
		return mRoles.size();
	}

	@Override
	public Object getItem(int position) {
		return mRoles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.family_item_group, parent, false);
		}
		RoleResName role = mRoles.get(position);
		((ImageView) convertView.findViewById(R.id.family_group_iv_avatar)).setImageResource(role.getDrawableResId());
		((TextView) convertView.findViewById(R.id.family_group_tv_name)).setText(role.getStringResId());
		// The background is set in both branches because views are recycled; a reused cell that
		// was highlighted must be cleared back to transparent.
		convertView.setBackgroundColor(position == mSelected ? Color.rgb(0xBB, 0xDE, 0xFB) : Color.TRANSPARENT);
		return convertView;
	}
}
