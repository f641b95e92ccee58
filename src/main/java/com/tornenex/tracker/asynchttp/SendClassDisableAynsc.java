/*
 * Sends the class-time string as "c" to classdisable.php and echoes the caller's flag in arg1 of
 * every answer, so the receiver can tell a set from a turn-off.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets the watch's class-time quiet hours, "xx HH:MM-HH:MM HH:MM-HH:MM" (a day mask in hex, the
 * morning and the afternoon period; mask "00" turns them off). Done: what=2, failed: what=3, each
 * with arg1 = the flag (0 set, 1 off).
 */
public class SendClassDisableAynsc extends AynscRequest
{
	private final int flag;

	public SendClassDisableAynsc(String userId, String password, String imei, int index, BuddyRole role, String classTime, int flag,
			Handler handler, Context context)
	{
		super("classdisable.php", userId, password, imei, index, role, handler, context);
		params.put("c", classTime);
		this.flag = flag;
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(2, flag, null);
	}

	/**
	 * A refusal and a missing answer share what=3, and both drop the server's code.
	 */
	@Override
	protected void onError(int code)
	{
		send(3, flag, null);
	}

	@Override
	protected void onNoAnswer()
	{
		send(3, flag, null);
	}
}
