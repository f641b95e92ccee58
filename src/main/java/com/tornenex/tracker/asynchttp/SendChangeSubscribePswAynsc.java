/*
 * Sends the SMS code as "c" and the new admin password as "a" to changesubpsw.php, along with the
 * account and watch parameters from the base. Success only sends what=2, and no local state is
 * changed.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets the watch's new admin password, given the SMS code that SendFindSubscribePswAynsc had sent
 * to the admin. Done: what=2; refused: what=1 with the text of the failure.
 */
public class SendChangeSubscribePswAynsc extends AynscRequest
{
	public SendChangeSubscribePswAynsc(String userId, String password, String imei, BuddyRole role, int index, String code,
			String newAdminPassword, Handler handler, Context context)
	{
		super("changesubpsw.php", userId, password, imei, index, role, handler, context);
		params.put("c", code);
		params.put("a", newAdminPassword);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(2, 0, null);
	}
}
