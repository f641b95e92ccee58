/*
 * A plain holder of two strings that start empty rather than null, so a new alarm shows blank
 * text.
 */
package com.tornenex.tracker.model;

/**
 * One alarm of a watch as the alarm list shows it: its days and its time "HH:MM".
 */
public class AlarmData
{
	private String weekString = "";
	private String time = "";

	public String getWeekString()
	{
		return weekString;
	}

	public void setWeekString(String weekString)
	{
		this.weekString = weekString;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}
}
