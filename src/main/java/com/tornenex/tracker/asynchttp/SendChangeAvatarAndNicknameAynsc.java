/*
 * Sends the prepared avatar and nickname strings as "a" and "k" to changeavatarnick.php. The reply
 * only triggers what=2, and no local data is changed here.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets the family's avatars and nicknames (one entry a slot, each followed by ","). Done: what=2; refused: what=1 with the text.
 */
public class SendChangeAvatarAndNicknameAynsc extends AynscRequest
{
	public SendChangeAvatarAndNicknameAynsc(String userId, String password, String imei, int index, BuddyRole role, String avatarStr, String nickNameStr,
			Handler handler, Context context, Buddy buddy)
	{
		super("changeavatarnick.php", userId, password, imei, index, role, handler, context);
		params.put("a", avatarStr);
		params.put("k", nickNameStr);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(2, 0, null);
	}
}
