/*
 * Sends requestuser.php the number as "m", without any account or watch parameters.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Asks whether a phone number has an account: what=5 when it has, what=4 when not; refused: what=1
 * with the text.
 */
public class SendRequestUserAynsc extends AynscRequest
{
	public SendRequestUserAynsc(String userNumber, Handler handler, Context context)
	{
		super("requestuser.php", handler, context);
		params.put("m", userNumber);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		// optInt falls back to 0, so only an "E" equal to 1 means an account exists; a missing or
		// other value, such as 0 or 2, gives what=4.
		send(json.optInt("E") == 1 ? 5 : 4, 0, null);
	}
}
