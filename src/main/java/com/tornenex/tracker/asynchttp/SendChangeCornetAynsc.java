/*
 * Sends the family slot as "s" and the short number as "c" to changecornet.php. Success only sends
 * what=11, and no Buddy data is changed here.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets the short number of one family slot ("000" clears it). Done: what=11; refused: what=1 with the text.
 */
public class SendChangeCornetAynsc extends AynscRequest
{
	public SendChangeCornetAynsc(String userId, String password, String imei, int index, BuddyRole role, Handler handler, int slot,
			String cornet, Context context, Buddy buddy)
	{
		super("changecornet.php", userId, password, imei, index, role, handler, context);
		params.put("s", String.valueOf(slot));
		params.put("c", cornet);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(11, 0, null);
	}
}
