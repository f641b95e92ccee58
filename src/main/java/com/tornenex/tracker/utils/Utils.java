/*
 * Static date formatting, dp-to-pixel conversion and an mm:ss countdown label.
 */
package com.tornenex.tracker.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats, dp to pixels and the countdown label.
 */
public class Utils
{
	/** Dates as in the names of recorded and offline files: yyyyMMddHHmmss, no separators. */
	public static final SimpleDateFormat sdf_yMdHms_nocommond = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

	public static int dip2px(Context context, float dp)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5, which is 5.
		return (int) (dp * scale + 0.5f);
	}

	public static String stringFromDateWithFormat(Date date, SimpleDateFormat format)
	{
		// SimpleDateFormat keeps internal state, so a shared instance such as sdf_yMdHms_nocommond
		// must only be used from one thread at a time.
		return format.format(date);
	}

	/** The time left, given in milliseconds, as "mm:ss". */
	public static String formatTimeByLength(long millis)
	{
		long seconds = millis / 1000;
		// Fractions of a second are dropped: 125500 ms gives "02:05". Minutes above 99 simply
		// print more digits, as in "100:00".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
