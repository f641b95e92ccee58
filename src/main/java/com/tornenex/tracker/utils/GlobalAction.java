/*
 * Joins the package name and the given name with a dot: package a.b and the name refresh give
 * "a.b.refresh".
 */
package com.tornenex.tracker.utils;

import android.content.Context;

/**
 * Names of the app's broadcasts: the package name and the given name, so that a name is the same
 * whichever Context of the app builds it.
 */
public class GlobalAction
{
	public static String ActionCreator(Context context, String name)
	{
		return context.getPackageName() + "." + name;
	}
}
