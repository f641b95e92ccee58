/*
 * A one-method callback that receives the text unparsed, so each implementer reads the server's
 * format itself.
 */
package com.tornenex.tracker.trackerinterface;

/**
 * Told the list of days that have a track, as the text the server sent.
 */
public interface GetWaypointListInterface
{
	void getWaypointListSucc(String timeListString);
}
