/*
 * Adds only a one-argument constructor to CircleImageView, so it can be built in code but not
 * inflated from XML.
 */
package com.tornenex.tracker.widget.circularimage;

import android.content.Context;

import com.tornenex.tracker.widget.roundedimage.CircleImageView;

/**
 * An avatar drawn clipped to a circle: the friend screen's name for CircleImageView.
 */
public class CircularImage extends CircleImageView {

	public CircularImage(Context context) {
		super(context);
	}
}
