/*
 * Sends the lock flag as "c" to disablepoweroff.php. Any failure, a refusal or a missing answer,
 * gives the same what=13 with no code, so the receiver knows only that the change did not happen.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Locks (flag 1) or frees (0) the watch's power key. Done: what=12; failed: what=13.
 */
public class SendDisablePowerOffAynsc extends AynscRequest
{
	public SendDisablePowerOffAynsc(String userId, String password, String imei, int index, BuddyRole role, int flag, Handler handler,
			Context context)
	{
		super("disablepoweroff.php", userId, password, imei, index, role, handler, context);
		params.put("c", String.valueOf(flag));
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(12, 0, null);
	}

	@Override
	protected void onError(int code)
	{
		send(13, 0, null);
	}

	@Override
	protected void onNoAnswer()
	{
		send(13, 0, null);
	}
}
