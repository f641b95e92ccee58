package com.tornenex.tracker.service;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the screens that are open so that they can all be closed together.
 */
public class TorneNexApplication extends Application
{
	private static final List<Activity> activityList = new ArrayList<Activity>();

	public static void addActivity(Activity activity)
	{
		if (!activityList.contains(activity))
		{
			activityList.add(activity);
		}
	}

	/** Finishes every screen that was added and is still open. */
	public static void exitAll()
	{
		for (Activity activity : activityList)
		{
			if (!activity.isFinishing())
			{
				activity.finish();
			}
		}
		activityList.clear();
	}
}
