/*
 * Sends the joined list of other numbers as one "c" string to changecontact.php and reports
 * success as what=6. The watch's Buddy is not updated here, so its contact list stays as it was.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets the watch's other numbers (slots 7 on, each followed by ","). Done: what=6; refused: what=1 with the text.
 */
public class SendChangeContactAynsc extends AynscRequest
{
	public SendChangeContactAynsc(String userId, String password, String imei, int index, BuddyRole role, String numbers, Handler handler,
			Context context, Buddy buddy)
	{
		super("changecontact.php", userId, password, imei, index, role, handler, context);
		params.put("c", numbers);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(6, 0, null);
	}
}
