/*
 * A Gallery that adds no behaviour of its own. Its three constructors pass straight to Gallery, so
 * it can be built in code or inflated from layout XML.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The report-interval picker of the settings screen: a row of intervals whose centred item is the
 * selection, told to the screen's OnItemSelectedListener at layout and on each change.
 */
@SuppressWarnings("deprecation")
public class SetVoltGallery extends Gallery
{
	public SetVoltGallery(Context context)
	{
		super(context);
	}

	public SetVoltGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SetVoltGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
