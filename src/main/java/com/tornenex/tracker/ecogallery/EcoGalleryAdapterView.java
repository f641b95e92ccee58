/*
 * Base for adapter views with one selected position. Subclasses supply the adapter and the
 * selected view, keep mSelectedPosition, and call fireOnSelected, which turns that position into a
 * listener call.
 */
package com.tornenex.tracker.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view whose children come from an Adapter, one of them selected, telling a listener when the
 * selection changes.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemSelectedListener {
		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}

	public static final int INVALID_POSITION = -1;

	/**
	 * Written directly by subclasses; INVALID_POSITION while nothing is selected.
	 */
	protected int mSelectedPosition = INVALID_POSITION;
	private OnItemSelectedListener mOnItemSelectedListener;

	public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public abstract View getSelectedView();

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	/** Tells the listener the current selection. */
	protected void fireOnSelected() {
		if (mOnItemSelectedListener == null) {
			return;
		}
		T adapter = getAdapter();
		// Any position outside the adapter, -1 included, counts as no selection; otherwise the id
		// comes from the adapter.
		if (adapter == null || mSelectedPosition < 0 || mSelectedPosition >= adapter.getCount()) {
			mOnItemSelectedListener.onNothingSelected(this);
		} else {
			mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
					adapter.getItemId(mSelectedPosition));
		}
	}
}
