/*
 * Shows an array of drawable ids as square image views built in code, with the selected position
 * marked by a background. The selection is an index set by setIsSeleted(), and setting it does not
 * refresh the grid.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.miretec.tracker.R;

/**
 * The avatars of the avatar picker; the chosen one is drawn on a blue ring.
 */
public class NewGalleryAdapter extends BaseAdapter {
	private Context mContext;
	private int[] mResIDs;
	private int mSelected = -1;

	public NewGalleryAdapter(Context context, int[] resIDs) {
		mContext = context;
		mResIDs = resIDs;
	}

	public void setIsSeleted(int position) {
		mSelected = position;
	}

	@Override
	public int getCount() {
		return mResIDs.length;
	}

	@Override
	public Object getItem(int position) {
		return mResIDs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// Converts 64 dp to pixels and uses a sixteenth of that as padding. At density 2.0,
			// for example, the cell is 128 px square with 8 px padding, which leaves room for the
			// ring behind the image.
			int size = (int) (64 * mContext.getResources().getDisplayMetrics().density);
			int pad = size / 16;
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
			imageView.setPadding(pad, pad, pad, pad);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		imageView.setImageResource(mResIDs[position]);
		if (position == mSelected) {
			imageView.setBackgroundResource(R.drawable.dot_blue);
		} else {
			// Resource 0 removes the background, so a recycled view loses a ring it showed before.
			imageView.setBackgroundResource(0);
		}
		return imageView;
	}
}
