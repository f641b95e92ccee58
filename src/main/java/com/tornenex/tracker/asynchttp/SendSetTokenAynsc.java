/*
 * Asks the server to register or drop this phone's push token for one watch slot, and mirrors the
 * result into that slot's Buddy. deleteState is kept so the reply handler knows which of the two
 * was asked for.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Registers this phone's push token for the watch (deleteState 0) or removes it (1). Done: what=4;
 * failed: what=5.
 */
public class SendSetTokenAynsc extends AynscRequest
{
	private final int deleteState;

	public SendSetTokenAynsc(String userId, String password, String imei, int index, int roleIndex, int deleteState,
			String token, int platform, Handler handler, Context context)
	{
		super("settoken.php", userId, password, imei, index, BuddyRole.getRole(roleIndex), handler, context);
		params.put("d", String.valueOf(deleteState));
		params.put("t", token == null ? "" : token);
		params.put("f", String.valueOf(platform));
		this.deleteState = deleteState;
	}

	@Override
	protected void onReply(JSONObject json)
	{
		Buddy buddy = buddy();
		if (buddy != null)
		{
			// Only 0 turns notifications on; any other deleteState, not just 1, leaves them off. A
			// missing slot is skipped, but what=4 is still sent.
			buddy.setReceiveNotificationEnable(deleteState == 0);
		}
		send(4, 0, null);
	}

	@Override
	protected void onError(int code)
	{
		send(5, code, null);
	}

	@Override
	protected void onNoAnswer()
	{
		send(5, 0, null);
	}
}
