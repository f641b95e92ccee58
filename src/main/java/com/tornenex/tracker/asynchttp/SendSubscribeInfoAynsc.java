/*
 * Sends the bind request for one watch slot and role. On success it loads the watch list from the
 * reply into the active account before telling the rest of the app. roleIndex is kept only to name
 * the taken role in the refusal message.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;

import org.json.JSONObject;

/**
 * Binds the account to a watch in a family role, with the watch's admin password (MD5). Done: the
 * watch joins the account's Buddies, "subscribeSuccessfulAction" is broadcast and what=2. The role
 * is taken: what=3 with its name; the family is full: what=3 with "". Other refusals: what=10 with
 * the code; no answer: what=1 with the text.
 */
public class SendSubscribeInfoAynsc extends AynscRequest
{
	private final int roleIndex;

	public SendSubscribeInfoAynsc(String userId, String password, String imei, int index, int roleIndex,
			String adminPasswordMd5, String nicknameBase64, String unknown, Handler handler, Context context,
			String questionInfo, String devicePhone)
	{
		super("subscribe.php", userId, password, imei, index, BuddyRole.getRole(roleIndex), handler, context);
		params.put("w", adminPasswordMd5);
		params.put("k", nicknameBase64 == null ? "" : nicknameBase64);
		params.put("q", questionInfo);
		params.put("dp", devicePhone == null ? "" : devicePhone);
		this.roleIndex = roleIndex;
	}

	@Override
	protected void onReply(JSONObject json)
	{
		QQConnect user = QQConnectList.getInstance().activedUser;
		if (user != null)
		{
			// The reply carries the account's watches in the Login reply's "B" form. Without an
			// active account nothing is added, yet the broadcast and what=2 still go out.
			user.AddLoginBuddies(json);
		}
		context.sendBroadcast(new Intent("subscribeSuccessfulAction"));
		send(2, 0, null);
	}

	@Override
	protected void onError(int code)
	{
		if (code == 241)
		{
			send(3, 0, BuddyRole.getName(roleIndex, context));
		} else if (code == 242)
		{
			send(3, 0, "");
		} else
		{
			// The code rides in obj, not arg1, which stays 0.
			send(10, 0, Integer.valueOf(code));
		}
	}
}
