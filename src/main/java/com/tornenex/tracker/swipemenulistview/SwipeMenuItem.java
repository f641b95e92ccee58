package com.tornenex.tracker.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a background, a width in pixels, and an icon and/or a title.
 */
public class SwipeMenuItem {

	private Context mContext;
	private Drawable mBackground;
	private Drawable mIcon;
	private String mTitle;
	private int mTitleColor = Color.WHITE;
	private int mTitleSize = 16;
	private int mWidth;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public Drawable getBackground() {
		return mBackground;
	}

	public void setIcon(int resId) {
		mIcon = mContext.getResources().getDrawable(resId);
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitleColor(int color) {
		mTitleColor = color;
	}

	public int getTitleColor() {
		return mTitleColor;
	}

	/**
	 * In sp.
	 */
	public void setTitleSize(int size) {
		mTitleSize = size;
	}

	public int getTitleSize() {
		return mTitleSize;
	}

	/**
	 * In pixels.
	 */
	public void setWidth(int width) {
		mWidth = width;
	}

	public int getWidth() {
		return mWidth;
	}
}
