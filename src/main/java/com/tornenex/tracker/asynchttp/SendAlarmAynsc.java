/*
 * Sends the alarm command as "c" and echoes the caller's flag in arg1 of every answer, so the
 * receiver knows whether a set or a delete finished.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets the watch's alarm, "xx HH:MM" (a day mask in hex and the time; "00 00:00" deletes it). Done: what=2, failed: what=3, each with arg1 = the flag (0 set, 1 delete).
 */
public class SendAlarmAynsc extends AynscRequest
{
	public SendAlarmAynsc(String userId, String password, String imei, int index, BuddyRole role, String alarmCommand, int flag,
			Handler handler, Context context)
	{
		super("setalarm.php", userId, password, imei, index, role, handler, context);
		params.put("c", alarmCommand);
		this.flag = flag;
	}

	private final int flag;

	@Override
	protected void onReply(JSONObject json)
	{
		send(2, flag, null);
	}

	/**
	 * A refusal and a missing answer both give what=3, so the receiver cannot tell them apart; the
	 * server's code is dropped.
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
