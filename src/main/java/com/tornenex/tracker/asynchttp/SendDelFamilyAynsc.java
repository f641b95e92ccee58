/*
 * Sends delfamily.php the admin password, the member's number, its role index and the question
 * text. Success only sends what=5 and leaves the watch's Buddy unchanged.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Removes a family member (its number and role) from the watch. Done: what=5; refused: what=1 with the text.
 */
public class SendDelFamilyAynsc extends AynscRequest
{
	public SendDelFamilyAynsc(String userId, String password, String imei, String adminPsw, BuddyRole role, int index,
			String familyNumber, BuddyRole familyRole, Handler handler, Context context, String questionInfo)
	{
		super("delfamily.php", userId, password, imei, index, role, handler, context);
		params.put("w", adminPsw);
		params.put("m", familyNumber);
		// A null role is sent as index 0, the same fallback SendAdminChangeAynsc uses.
		params.put("t", String.valueOf(familyRole == null ? 0 : familyRole.getRoleIndex()));
		params.put("q", questionInfo);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(5, 0, null);
	}
}
