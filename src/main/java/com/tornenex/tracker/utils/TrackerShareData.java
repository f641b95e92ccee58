/*
 * Stores the id and password of the last active account and of the last login as strings in the
 * app-private preferences file "TrackerShareData". Each GetShareInstance call makes a new wrapper,
 * but all of them reach the same preferences through the application context. Getters return null
 * for a key that was never set.
 */
package com.tornenex.tracker.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account last signed in, kept in SharedPreferences so that it outlives the process.
 */
public class TrackerShareData
{
	private static final String PREFS_NAME = "TrackerShareData";
	private static final String LAST_ACTIVED_USER_ID = "LastActivedUserID";
	private static final String LAST_ACTIVED_USER_PASSWORD = "LastActivedUserPassword";
	private static final String LAST_LOGIN_USER_ID = "LastLoginUserID";
	private static final String LAST_LOGIN_USER_PASSWORD = "LastLoginUserPassword";

	private final SharedPreferences preferences;

	private TrackerShareData(Context context)
	{
		// Using the application context means a wrapper does not hold on to the Activity it was
		// created from.
		preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static TrackerShareData GetShareInstance(Context context)
	{
		return new TrackerShareData(context);
	}

	private void put(String key, String value)
	{
		// commit writes synchronously and blocks the calling thread until the value is saved.
		preferences.edit().putString(key, value).commit();
	}

	public void SetLastActivedUserID(String userID)
	{
		put(LAST_ACTIVED_USER_ID, userID);
	}

	public String GetLastActivedUserID()
	{
		return preferences.getString(LAST_ACTIVED_USER_ID, null);
	}

	public void SetLastActivedUserPassword(String password)
	{
		put(LAST_ACTIVED_USER_PASSWORD, password);
	}

	public String GetLastActivedUserPassword()
	{
		return preferences.getString(LAST_ACTIVED_USER_PASSWORD, null);
	}

	public void SetLastLoginUserID(String userID)
	{
		put(LAST_LOGIN_USER_ID, userID);
	}

	public void SetLastLoginUserPassword(String password)
	{
		put(LAST_LOGIN_USER_PASSWORD, password);
	}
}
