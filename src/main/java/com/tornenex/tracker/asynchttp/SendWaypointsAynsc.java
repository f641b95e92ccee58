/*
 * Requests one day's track for a watch and turns the reply into MapPoints. It stores them in the
 * watch's Buddy under the date string the server returns in "D", which is also the key sent to the
 * handler.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.handlewaypoints.MapPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches the watch's track of one day (pos: days before today) into its Buddy. Done: what=4 with
 * the date key of Buddy.fetchWaypoints; failed: what=2.
 */
public class SendWaypointsAynsc extends AynscRequest
{
	public SendWaypointsAynsc(String userId, String password, String imei, int index, BuddyRole role, int pos,
			Handler handler, Context context)
	{
		super("getwaypoints.php", userId, password, imei, index, role, handler, context);
		params.put("d", String.valueOf(pos));
	}

	@Override
	protected void onReply(JSONObject json) throws JSONException
	{
		String date = json.getString("D");
		JSONArray track = json.getJSONArray("W");
		ArrayList<MapPoint> points = new ArrayList<MapPoint>();
		// Each point is a [number, number, text] array passed in that order to MapPoint. All
		// points are built before the Buddy is touched, so a malformed point throws before any
		// track is stored. An empty "W" stores an empty track.
		for (int i = 0; i < track.length(); i++)
		{
			JSONArray point = track.getJSONArray(i);
			points.add(new MapPoint(point.getDouble(0), point.getDouble(1), point.getString(2)));
		}
		Buddy buddy = buddy();
		if (buddy != null)
		{
			buddy.addWaypoints(date, points);
		}
		send(4, 0, date);
	}

	@Override
	protected void onError(int code)
	{
		send(2, code, null);
	}

	@Override
	protected void onNoAnswer()
	{
		send(2, 0, null);
	}
}
