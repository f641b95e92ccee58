/*
 * Writes to Logcat under the single tag "Tracker", at info or error level, with an optional caller
 * location placed before the message.
 */
package com.tornenex.tracker.utils;

import android.util.Log;

/**
 * The app's logger: each line carries the place in the code that wrote it.
 */
public class TrackerLog
{
	private static final String TAG = "Tracker";

	/** The file, line and method of the caller, as "File.java:12 method()". */
	public static String getFileLineMethod()
	{
		// Element 0 is this method itself, so element 1 is the method that called
		// getFileLineMethod. Without debug info, the file name may be null and the line number
		// negative.
		StackTraceElement[] trace = new Throwable().getStackTrace();
		if (trace.length < 2)
		{
			return "";
		}
		StackTraceElement caller = trace[1];
		return caller.getFileName() + ":" + caller.getLineNumber() + " " + caller.getMethodName() + "()";
	}

	public static void println(String where, String msg)
	{
		Log.i(TAG, where + " " + msg);
	}

	public static void println(String msg)
	{
		Log.i(TAG, msg);
	}

	public static void e(String where, String msg)
	{
		Log.e(TAG, where + " " + msg);
	}
}
