/*
 * Sends findsubpsw.php only the account and watch parameters; success sends what=7 without
 * touching local state.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Asks for an SMS code to the admin's number, to set a new admin password. Sent: what=7; a code sent
 * before is still valid: what=1 with "235"; refused: what=1 with the text.
 */
public class SendFindSubscribePswAynsc extends AynscRequest
{
	public SendFindSubscribePswAynsc(String userId, String password, String imei, BuddyRole role, int index,
			Handler handler, Context context)
	{
		super("findsubpsw.php", userId, password, imei, index, role, handler, context);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(7, 0, null);
	}

	@Override
	protected void onError(int code)
	{
		// Code 235 is sent as the fixed text "235" in obj, so the receiver can match that string
		// instead of showing a message; other codes go to the base handling.
		if (code == 235)
		{
			send(1, 0, "235");
		} else
		{
			super.onError(code);
		}
	}
}
