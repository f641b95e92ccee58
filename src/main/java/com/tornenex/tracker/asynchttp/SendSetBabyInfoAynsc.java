/*
 * Sends the nickname and avatar to the watch. Once the server accepts them, it copies them into
 * the Buddy given to the constructor, not into one looked up by the base.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.tool.TorneNexTool;

import org.json.JSONObject;

/**
 * Sets the child's nickname (Base64) and avatar (Base64 PNG, "" for the default one) on the watch
 * (setbabyinfo.php, "nick", "avatar"); on success the Buddy keeps them and the Handler gets what=3,
 * else what=1 with the text of the failure.
 */
public class SendSetBabyInfoAynsc extends AynscRequest
{
	private final String nicknameBase64;
	private final String avatar;
	private final Buddy buddy;

	public SendSetBabyInfoAynsc(String userId, String password, String imei, int index, BuddyRole role,
			String nicknameBase64, String avatar, Handler handler, Context context, Buddy buddy)
	{
		super("setbabyinfo.php", userId, password, imei, index, role, handler, context);
		this.nicknameBase64 = nicknameBase64;
		this.avatar = avatar;
		this.buddy = buddy;
		params.put("nick", nicknameBase64);
		// The server gets "" for a null avatar, but the field keeps null, and null is what the
		// Buddy receives on success.
		params.put("avatar", avatar == null ? "" : avatar);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		// The Buddy stores the decoded nickname, while the server received the Base64 text.
		buddy.setNickName(TorneNexTool.getdecodeBase64(nicknameBase64));
		buddy.setAvatar(avatar);
		send(3, 0, null);
	}
}
