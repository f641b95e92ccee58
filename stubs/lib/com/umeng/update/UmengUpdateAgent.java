/*
 * Stand-in for the Umeng auto-update SDK, which no registry serves: an update check that finds no
 * newer version, so nothing is shown.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent
{
	/** Looks for a newer version of the app; there never is one here. */
	public static void update(Context context)
	{
	}
}
