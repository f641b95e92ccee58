/*
 * Sends adminchange.php the admin password, the new admin's role index and the question text.
 * After a success it clears the admin flag on the watch's Buddy, when one is found, and then sends
 * what=7.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Makes another family member the watch's admin. Done: what=7, and the account is no longer admin; refused: what=1 with the text.
 */
public class SendAdminChangeAynsc extends AynscRequest
{
	public SendAdminChangeAynsc(String userId, String password, String imei, String adminPsw, BuddyRole role, int index, BuddyRole newAdminRole,
			Handler handler, Context context, String questionInfo)
	{
		super("adminchange.php", userId, password, imei, index, role, handler, context);
		params.put("w", adminPsw);
		// A null role is sent as index 0.
		params.put("t", String.valueOf(newAdminRole == null ? 0 : newAdminRole.getRoleIndex()));
		params.put("q", questionInfo);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		Buddy buddy = buddy();
		if (buddy != null)
		{
			buddy.setAdmin(false);
		}
		send(7, 0, null);
	}
}
