/*
 * Reads the "W" array of the lastposition.php reply as one MapPoint and stores it in the watch's
 * Buddy as a one-point track under LAST_POSITION_KEY, then sends what=1. Failures send what=2: a
 * refusal carries the server's code in arg1, and a missing answer carries 0.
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
 * Fetches the watch's latest position into its Buddy, kept as the track under LAST_POSITION_KEY.
 * Done: what=1; failed: what=2.
 */
public class SendLastWayPositionAynsc extends AynscRequest
{
	/** The key of Buddy.fetchWaypoints that holds the latest position. */
	public static final String LAST_POSITION_KEY = "last";

	public SendLastWayPositionAynsc(String userId, String password, String imei, int index, BuddyRole role,
			Handler handler, Context context)
	{
		super("lastposition.php", userId, password, imei, index, role, handler, context);
	}

	@Override
	protected void onReply(JSONObject json) throws JSONException
	{
		JSONArray point = json.getJSONArray("W");
		ArrayList<MapPoint> points = new ArrayList<MapPoint>();
		// The first two entries must be numbers and the third is read as a string. A shorter or
		// malformed array throws before the Buddy changes or any message goes out.
		points.add(new MapPoint(point.getDouble(0), point.getDouble(1), point.getString(2)));
		Buddy buddy = buddy();
		if (buddy != null)
		{
			buddy.addWaypoints(LAST_POSITION_KEY, points);
		}
		send(1, 0, null);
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
