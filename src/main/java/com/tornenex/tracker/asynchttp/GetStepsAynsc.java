/*
 * Asks getsteps.php for the watch's step history and forwards only the "H" array as the message
 * object, not the reply around it.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the watch's steps per day, newest first. Done: what=3 with the JSONArray of days, each
 * {"D": date, "S": steps, "M": distance in metres, "C": calories in kcal}; refused or no answer:
 * what=1 with the text.
 */
public class GetStepsAynsc extends AynscRequest
{
	public GetStepsAynsc(String userId, String password, String imei, int index, BuddyRole role, Handler handler,
			Context context)
	{
		super("getsteps.php", userId, password, imei, index, role, handler, context);
	}

	@Override
	protected void onReply(JSONObject json) throws JSONException
	{
		// A reply without "H" makes getJSONArray throw, so no what=3 is sent for it.
		send(3, 0, json.getJSONArray("H"));
	}
}
