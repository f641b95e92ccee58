/*
 * Sends the interval as "c" to reportinterval.php. Success only sends what=2 and updates no Buddy,
 * while a refusal and a missing answer both give what=3 without the server's code.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets how often, in seconds, the watch reports its position. Done: what=2; failed: what=3.
 */
public class SendModifyReportIntervalAynsc extends AynscRequest
{
	public SendModifyReportIntervalAynsc(String userId, String password, String imei, int index, BuddyRole role, int interval, Handler handler,
			Context context)
	{
		super("reportinterval.php", userId, password, imei, index, role, handler, context);
		params.put("c", String.valueOf(interval));
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(2, 0, null);
	}

	@Override
	protected void onError(int code)
	{
		send(3, 0, null);
	}

	@Override
	protected void onNoAnswer()
	{
		send(3, 0, null);
	}
}
