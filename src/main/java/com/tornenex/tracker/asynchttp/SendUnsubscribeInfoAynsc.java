/*
 * Sends the unbind request for one watch. On success it frees the watch's slot in the active
 * account and moves the selection off it before broadcasting. On failure it broadcasts its own
 * action and then falls back to the shared error handling.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;

import org.json.JSONObject;

/**
 * The account leaves the watch. Done: its Buddy slot is freed (another watch is selected when it
 * was the selected one), "unsubscribeSuccessfulAction" is broadcast and what=4. Refused:
 * "unsubscribeFailedAction" and what=1 with the text.
 */
public class SendUnsubscribeInfoAynsc extends AynscRequest
{
	public SendUnsubscribeInfoAynsc(String userId, String password, String imei, int index, BuddyRole role,
			String unknown, Handler handler, Context context, String questionInfo)
	{
		super("unsubscribe.php", userId, password, imei, index, role, handler, context);
		params.put("q", questionInfo);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		Buddy buddy = buddy();
		QQConnect user = QQConnectList.getInstance().activedUser;
		if (buddy != null)
		{
			// The slot is freed first so that hasValidBuddy and getAllValidBuddies below no longer
			// count it. With slots 2 and 4 bound and 2 selected, leaving 2 selects 4; leaving the
			// last watch selects 0.
			buddy.setValid(false);
			if (user.getActiveBuddyIndex() == buddy.getIndex())
			{
				user.setActiveBuddyIndex(user.hasValidBuddy() ? user.getAllValidBuddies().get(0).getIndex() : 0);
			}
		}
		context.sendBroadcast(new Intent("unsubscribeSuccessfulAction"));
		send(4, 0, null);
	}

	@Override
	protected void onError(int code)
	{
		context.sendBroadcast(new Intent("unsubscribeFailedAction"));
		super.onError(code);
	}
}
