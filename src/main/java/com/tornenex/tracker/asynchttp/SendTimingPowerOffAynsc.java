/*
 * Sends the timed power setting for one watch and reports back through the handler. deleteflag is
 * only echoed and never sent, so the receiver can tell a cancel from a set.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets the watch's timed power on and off, "HH:MM HH:MM" ("ff:ff ff:ff" cancels it). Done: what=2, failed: what=3, each with arg1 = the delete flag.
 */
public class SendTimingPowerOffAynsc extends AynscRequest
{
	public SendTimingPowerOffAynsc(String userId, String password, String imei, int index, BuddyRole role, String onOffTime, int deleteflag,
			Handler handler, Context context)
	{
		super("timingpower.php", userId, password, imei, index, role, handler, context);
		params.put("c", onOffTime);
		this.deleteflag = deleteflag;
	}

	private final int deleteflag;

	@Override
	protected void onReply(JSONObject json)
	{
		send(2, deleteflag, null);
	}

	@Override
	protected void onError(int code)
	{
		// The server's code is dropped here, and only the delete flag reaches the handler, the
		// same as when there is no answer.
		send(3, deleteflag, null);
	}

	@Override
	protected void onNoAnswer()
	{
		send(3, deleteflag, null);
	}
}
