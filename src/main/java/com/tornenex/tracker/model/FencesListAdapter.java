/*
 * Binds a caller-owned fence list to rows and runs a two-step delete. A tap on a row's delete
 * button records that row and posts a message to the screen's handler. The screen later calls
 * deleteFence() to drop that same row. Because the list is shared, edits made elsewhere appear
 * only after dataChanged().
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.Fence;

import java.util.ArrayList;

/**
 * The fence list of FenceActivity: one row per fence, its name, centre and radius, and a delete
 * button that asks the screen's handler (message 11, obj the row's position) to confirm.
 */
public class FencesListAdapter extends BaseAdapter {
	private static final int MSG_CONFIRM_DELETE = 11;

	private final ArrayList<Fence> mFences;
	private final Context mContext;
	private final Handler mHandler;
	// The row the screen was last asked to delete.
	private int mDeletePosition = -1;

	public FencesListAdapter(ArrayList<Fence> fences, Context context, Handler handler) {
		mFences = fences;
		mContext = context;
		mHandler = handler;
	}

	/** Shows the list as it is now. */
	public void dataChanged() {
		notifyDataSetChanged();
	}

	/** Takes away the row whose deletion the server has done. */
	public void deleteFence() {
		// The bounds check skips a removal when the list has shrunk since the tap; for example, a
		// recorded position 3 in a list that now has 2 rows removes nothing, and the reset below
		// makes a second call a no-op.
		if (mDeletePosition >= 0 && mDeletePosition < mFences.size()) {
			mFences.remove(mDeletePosition);
		}
		mDeletePosition = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFences.size();
	}

	@Override
	public Object getItem(int position) {
		return mFences.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift after every removal.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fence_item, parent, false);
		}
		Fence fence = mFences.get(position);
		((TextView) convertView.findViewById(R.id.fence_title_name)).setText(fence.name);
		((TextView) convertView.findViewById(R.id.fence_center)).setText(mContext.getString(
				R.string.fence_center, fence.latitude, fence.longitude));
		((TextView) convertView.findViewById(R.id.fence_radius)).setText(mContext.getString(
				R.string.fence_radius_string, fence.radius));
		// The listener is set again on every bind because rows are recycled; a reused row then
		// reports its current position, not the one it was first inflated for.
		convertView.findViewById(R.id.fence_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletePosition = position;
				// The position travels as the message's obj, boxed, together with the record in
				// mDeletePosition that deleteFence() later reads.
				mHandler.obtainMessage(MSG_CONFIRM_DELETE, Integer.valueOf(position)).sendToTarget();
			}
		});
		return convertView;
	}
}
